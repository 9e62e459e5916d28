/*
 * Holds four integer codes for stopwatch states; the private constructor prevents instances.
 */
package com.velnenor.swr30.extension.stopwatch.utils;

public final class StopWatchStatus {

    public static final int INITIAL_STATUS = 0;

    public static final int RUNNING = 1;

    public static final int JUST_STOPPED = 2;

    public static final int STOPPED = 3;

    private StopWatchStatus() { }

}
