/*
 * Runs the stopwatch inside a KeepAliveService, which hands each start intent to
 * IntentCommand.executeFromIntent on its worker thread. The count is the static sTick, raised by
 * one on each tick of a TickCallback with period STOPWATCH_TICK_DELAY. Because it is static,
 * StopWatchAPI reads and writes it without going through the binder. onCreate broadcasts a created
 * intent carrying an id, which StopWatchAPI uses as its cue to bind. While running, a START_ALARM
 * broadcast stops the stopwatch and then the service.
 */
package com.velnenor.swr30.extension.stopwatch.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.velnenor.swr30.extension.stopwatch.service.command.IntentCommand;
import com.velnenor.swr30.extension.stopwatch.service.command.KeepAliveService;
import com.velnenor.swr30.extension.stopwatch.utils.ApplicationData;
import com.velnenor.swr30.extension.stopwatch.utils.StopWatchUtils;
import com.velnenor.swr30.extension.stopwatch.utils.TickCallback;

public class StopWatchService extends KeepAliveService {
    /**
     * Returned from onBind; exposes the static count and the id set in onCreate.
     */
    public class StopWatchBinder extends Binder {

        public long getTimeAlreadyCounted() {
            return StopWatchService.getTimeAlreadyCounted();
        }

        public long getServiceId() {
            return mServiceId;
        }
    }

    public class ServiceTick implements Runnable {

        @Override
        public void run() {
            // Each run builds a new TickCallback and replaces the static reference, so the caller
            // must stop the previous one first or both keep ticking.
            sStopWatchTick = new TickCallback(StopWatchUtils.STOPWATCH_TICK_DELAY) {
                @Override
                public void onTick() {
                    sTick++;
                }
            };
            sStopWatchTick.start();
        }

    }

    /**
     * Its action is shared by the broadcast in onCreate and by the filter StopWatchAPI registers.
     */
    public static final Intent SERVICE_CREATED_INTENT = new Intent(
            "com.velnenor.swr30.extension.stopwatch.TIMER_CREATED");

    public static final IntentFilter SERVICE_CREATED_INTENT_FILTER = new IntentFilter(
            SERVICE_CREATED_INTENT.getAction());

    private static final String CLASS_NAME = StopWatchService.class.getSimpleName();

    private static TickCallback sStopWatchTick;

    public static final String SERVICE_ID_TAG = "service_id";

    private long mServiceId;

    private static long sSecondsAlreadyCounted;

    private static long sTick;

    private ServiceTick mStopWatch;

    /**
     * Registered on the application context in startStopWatch and unregistered in stopStopWatch.
     */
    private ServiceReceiver mReceiver = new ServiceReceiver();

    private class ServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(CLASS_NAME, "onReceive()");

            // Only START_ALARM is acted on; it stops the stopwatch and the service.
            if (intent.getAction().equals(StopWatchUtils.START_ALARM)) {

                stopStopWatch();

            }
        }
    }

    public StopWatchService() {
        super(CLASS_NAME);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new StopWatchBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Current wall-clock milliseconds serve as the id sent with the created broadcast and
        // returned by the binder.
        mServiceId = System.currentTimeMillis();

        // Announces creation, with the service id, so StopWatchAPI can bind.
        sendBroadcast(new Intent(SERVICE_CREATED_INTENT).putExtra(SERVICE_ID_TAG, mServiceId));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the handler thread of KeepAliveService, not the main thread.
        IntentCommand.executeFromIntent(this, intent);
    }

    public void startStopWatch(long secondsAlreadyCounted) {

        Log.d(CLASS_NAME, " startStopWatch()");

        // Counts on from the seconds passed in.
        sTick = secondsAlreadyCounted;

        // The Runnable is reused, but each run() creates a fresh TickCallback, so one still
        // ticking is stopped first.
        if (sStopWatchTick != null) {
            sStopWatchTick.stop();
        }
        if (mStopWatch == null) {
            mStopWatch = new ServiceTick();
        }
        // Called directly, so the TickCallback is created and started on this worker thread.
        mStopWatch.run();

        IntentFilter startFilter = new IntentFilter(StopWatchUtils.START_ALARM);
        ApplicationData.getAppContext().registerReceiver(mReceiver, startFilter);

    }

    public void stopStopWatch() {

        Log.d(CLASS_NAME, " stopStopWatch()");

        if (sStopWatchTick != null) {
            sStopWatchTick.stop();
        }

        StopWatchAPI api = ApplicationData.getStopWatchApi();

        // Zeroes the same static count through the API object held by ApplicationData.
        api.setTimeAlreadyCounted(0);

        // Only a started stopwatch registered the receiver.
        if (mStopWatch != null) {
            ApplicationData.getAppContext().unregisterReceiver(mReceiver);
            mStopWatch = null;
        }

        // Ends the started service once ticking and the receiver are torn down.
        stopSelf();
    }

    /**
     * Static so the count can be read without a bound instance.
     */
    public static long getTimeAlreadyCounted() {

        return sTick;
    }

    public static void setTimeAlreadyCounted(long sec) {

        sTick = sec;

    }
}
