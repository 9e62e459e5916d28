package com.velnenor.swr30.extension.stopwatch.preference;

/**
 * One page of the usage tips: a title, an HTML description and an image with its overlay.
 */
public class EugeneTapInfo {
    private final String mTitle;
    private final String mDescription;
    private final int mImage;

    /**
     * The drawable drawn over the image, tinted with the accent colour.
     */
    private final int mOverlay;

    public EugeneTapInfo(String title, String description, int image, int overlay) {
        mTitle = title;
        mDescription = description;
        mImage = image;
        mOverlay = overlay;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * A format string that takes the accent colour as its only argument.
     */
    public String getDescription() {
        return mDescription;
    }

    public int getImage() {
        return mImage;
    }
}
