/*
 * Handler that posts a TICK message after a fixed delay; sendTick removes any pending TICK first,
 * so repeated calls keep a single one queued, and stop removes it.
 */
package com.velnenor.swr30.extension.stopwatch.utils;

import android.os.Handler;
import android.os.Looper;

public class TickHandler extends Handler {

    public static final int TICK = 1;

    private final long mDelay;

    public TickHandler(Looper looper, Handler.Callback callback, long delay) {
        super(looper, callback);
        mDelay = delay;
    }

    public final void start() {
        sendTick();
    }

    public final void stop() {
        removeMessages(TICK);
    }

    public final void sendTick() {
        removeMessages(TICK);
        sendMessageDelayed(obtainMessage(TICK), mDelay);
    }
}
