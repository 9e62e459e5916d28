package com.velnenor.smartwear.swr30;

public final class R {
    public static final class attr {

        public static final int swr30ControlLabel = 0x7f010044;

        public static final int swr30ControlName = 0x7f010041;

        public static final int swr30ControlPreviewImage = 0x7f010042;

        public static final int swr30ControlSingleInstance = 0x7f010045;

        public static final int swr30ControlStartImage = 0x7f010043;

        public static final int swr30ExtensionMinApiVersion = 0x7f010040;
    }

    public static final class dimen {

        public static final int swr30_display_size_longest = 0x7f09004e;

        public static final int swr30_display_size_shortest = 0x7f09004f;

        public static final int swr30_text_size_large = 0x7f090050;

        public static final int swr30_text_size_medium = 0x7f090051;

        public static final int swr30_text_size_small = 0x7f090052;
    }

    public static final class string {

        public static final int app_name = 0x7f0c0026;
    }

    public static final class styleable {

        public static final int SWR30Attrs_swr30ControlLabel = 0x00000004;

        public static final int SWR30Attrs_swr30ControlName = 0x00000001;

        public static final int SWR30Attrs_swr30ControlPreviewImage = 0x00000002;

        public static final int SWR30Attrs_swr30ControlSingleInstance = 0x00000005;

        public static final int SWR30Attrs_swr30ControlStartImage = 0x00000003;

        public static final int SWR30Attrs_swr30ExtensionMinApiVersion = 0x00000000;

        public static final int[] SWR30Attrs = {
                0x7f010040, 0x7f010041, 0x7f010042, 0x7f010043,
                0x7f010044, 0x7f010045
        };
    }
}
