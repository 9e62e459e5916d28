/*
 * Lets callers start and stop the stopwatch and read or set its count, which lives in static state
 * on StopWatchService. Starting or stopping first registers a receiver for the broadcast
 * StopWatchService sends from onCreate, then sends a start or stop command. When that broadcast
 * arrives with a service id, the receiver binds to the service. onServiceConnected stores the
 * binder and marks the API enabled. A disconnect clears the binder, unregisters the receiver and
 * resets both flags, so the next start or stop registers again.
 */
package com.velnenor.swr30.extension.stopwatch.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.velnenor.swr30.extension.stopwatch.service.command.StartCommand;
import com.velnenor.swr30.extension.stopwatch.service.command.StopCommand;

import java.util.concurrent.atomic.AtomicBoolean;

public class StopWatchAPI implements ServiceConnection {

    private static final String CLASS_NAME = StopWatchAPI.class.getSimpleName();

    private final Context mContext;

    /**
     * True only between onServiceConnected and onServiceDisconnected; bindService checks it so a
     * second created-broadcast does not bind again.
     */
    private final AtomicBoolean mEnabled;

    /**
     * Tracks whether mReceiver is registered, so registerIfNeeded registers at most once until a
     * disconnect clears it.
     */
    private final AtomicBoolean mRegistered;

    private StopWatchService.StopWatchBinder mBinder;

    private final StopWatchReceiver mReceiver;

    public StopWatchAPI(Context context) {
        Log.d(CLASS_NAME, " contructor");
        // The application context holds the receiver registration and the binding, so they are not
        // tied to the lifetime of the caller's context.
        mContext = context.getApplicationContext();
        mReceiver = new StopWatchReceiver();
        mEnabled = new AtomicBoolean(false);
        mRegistered = new AtomicBoolean(false);
    }

    public boolean isEnabled() {
        return mEnabled.get();
    }

    public void startStopWatch(long timeAlreadyCounted) {
        Log.d(CLASS_NAME, "startTimer()");
        // Registering before the command is sent lets the receiver catch the broadcast the service
        // sends from onCreate.
        registerIfNeeded();
        new StartCommand(timeAlreadyCounted).start(mContext);
    }

    public void stopStopWatch() {
        Log.d(CLASS_NAME, "stopTimer()");
        // Clears the shared count before the stop command is sent.
        StopWatchService.setTimeAlreadyCounted(0);
        registerIfNeeded();
        new StopCommand().start(mContext);
    }

    public long getTimeAlreadyCounted() {
        return StopWatchService.getTimeAlreadyCounted();
    }

    public void setTimeAlreadyCounted(long sec) {
        StopWatchService.setTimeAlreadyCounted(sec);
    }

    private void bindService(long serviceId) {
        if (!mEnabled.get()) {

            Intent stopWatchIntent = new Intent(mContext, StopWatchService.class);
            // BIND_WAIVE_PRIORITY keeps this binding from raising the service process's priority.
            mContext.bindService(stopWatchIntent, this, Context.BIND_WAIVE_PRIORITY);

        }
    }

    private void registerIfNeeded() {
        if (!mRegistered.get()) {
            mContext.registerReceiver(mReceiver, StopWatchService.SERVICE_CREATED_INTENT_FILTER);
            mRegistered.set(true);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d(CLASS_NAME, "onServiceConnected()");
        mBinder = (StopWatchService.StopWatchBinder) service;
        mEnabled.set(true);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.d(CLASS_NAME, "onServiceDisconnected()");
        mBinder = null;
        mEnabled.set(false);
        mContext.unregisterReceiver(mReceiver);
        mRegistered.set(false);
    }

    private class StopWatchReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(CLASS_NAME, "onReceive()");
            // Broadcasts without a service id extra are ignored.
            if (intent.hasExtra(StopWatchService.SERVICE_ID_TAG)) {
                long serviceId = intent.getLongExtra(StopWatchService.SERVICE_ID_TAG, 0);
                if (TextUtils.equals(intent.getAction(),
                        StopWatchService.SERVICE_CREATED_INTENT.getAction())) {
                    bindService(serviceId);
                }
            }
        }

    }
}
