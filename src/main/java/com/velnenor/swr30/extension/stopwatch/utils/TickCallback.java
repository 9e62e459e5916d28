/*
 * Repeating timer that calls onTick every mDelay milliseconds on its own HandlerThread. start
 * creates the thread and a TickHandler when ticking is off, then posts the first tick; each TICK
 * handled while enabled posts the next one before onTick runs. stop is synchronized with
 * handleMessage; it clears the flag, drops the pending tick and quits the looper, so a tick never
 * runs during teardown.
 */
package com.velnenor.swr30.extension.stopwatch.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class TickCallback implements Handler.Callback {
    private static final String TAG = "Tick";

    private final AtomicBoolean mTickEnabled = new AtomicBoolean(false);

    private TickHandler mHandler;

    private Looper mLooper;

    private final long mDelay;

    public TickCallback(long delayMs) {
        mDelay = delayMs;
    }

    @Override
    public synchronized boolean handleMessage(Message msg) {
        // Ticks that arrive after stop has cleared the flag are swallowed; returning true keeps
        // the Handler from handling the message itself.
        if(mTickEnabled.get()) {
            switch(msg.what) {
                case TickHandler.TICK:
                    mHandler.sendTick();
                    onTick();
                    break;
                default:
                    break;
            }
        }

        return true;
    }

    private void createHandler() {
        HandlerThread ht = new HandlerThread(TAG);
        ht.start();
        mLooper = ht.getLooper();
        mHandler = new TickHandler(mLooper, this, mDelay);
        mTickEnabled.set(true);
    }

    private void destroyHandler() {
        if(mTickEnabled.get()) {
            mTickEnabled.set(false);
        }
        mLooper.quit();
        mHandler = null;
        mLooper = null;
    }

    public void start() {
        if(!mTickEnabled.get()) {
            createHandler();
        }
        mHandler.start();
    }

    public synchronized void stop() {
        if(mTickEnabled.get()) {
            mTickEnabled.set(false);
            mHandler.stop();
            destroyHandler();
        }
    }

    public abstract void onTick();
}
