/*
 * Hosts the stopwatch controls for the accessory. getIntialControl opens StopWatchSelect when the
 * stopwatch API has no counted time, or StopWatchControl directly to resume a run. It also holds a
 * partial wake lock that startWakeLock and stopWakeLock acquire and release, registers the
 * broadcast action for settings updates, and deletes the preference file when the control is
 * removed.
 */
package com.velnenor.swr30.extension.stopwatch.control;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Messenger;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velnenor.swr30.extension.stopwatch.R;
import com.velnenor.swr30.extension.stopwatch.utils.ApplicationData;
import com.velnenor.swr30.extension.stopwatch.utils.StopWatchUtils;

/**
 * Control manager for the stopwatch.
 */
public class StopWatchControlManager extends ControlManager {

    public static final String LOG_TAG = StopWatchControlManager.class.getSimpleName();

    private final PowerManager mPowerManager;

    private final PowerManager.WakeLock mWakeLock;

    public final SharedPreferences mSharedPreferences = PreferenceManager
            .getDefaultSharedPreferences(ApplicationData.getAppContext());

    /**
     * Creates a control for the remote accessory
     * 
     * @param context The context.
     * @param controlInstanceId The control instance id.
     * @param messenger The messenger.
     */
    public StopWatchControlManager(Context context, String controlInstanceId, Messenger messenger) {
        super(context, controlInstanceId, messenger);
        mPowerManager = (PowerManager) ApplicationData.getAppContext().getSystemService(
                Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off, so ticking can continue.
        mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, StopWatchUtils.WAKE_LOCK_TAG);
    }

    @Override
    public void onAdded() {
        super.onAdded();
        Log.d(LOG_TAG, "onAdded control");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(LOG_TAG, "Starting control");
        setAutoStopMode(0);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(LOG_TAG, "onStop control");
    }

    @Override
    public Intent getIntialControl() {
        Class<?> targetClass;
        // A positive count skips the selection screen and resumes the running stopwatch.
        if (ApplicationData.getStopWatchApi().getTimeAlreadyCounted() <= 0L) {
            targetClass = StopWatchSelect.class;
        } else {
            targetClass = StopWatchControl.class;
        }
        return new Intent(getContext(), targetClass);
    }

    @Override
    public int getDisplayShortest() {
        return getContext().getResources().getDimensionPixelSize(R.dimen.swr30_display_size_shortest);
    }

    @Override
    public int getDisplayLongest() {
        return getContext().getResources().getDimensionPixelSize(R.dimen.swr30_display_size_longest);
    }

    @Override
    public void onRemoved() {
        super.onRemoved();
        Log.d(LOG_TAG, "onRemoved control");
        // Deleting the preferences drops the saved state and paused time, so the next start finds
        // neither.
        StopWatchUtils.removePreferenceFile();
    }

    @Override
    protected IntentFilter registerIntentFilter() {
        Log.d(LOG_TAG, "registerIntentFilter()");
        IntentFilter intentFilter = new IntentFilter();
        // StopWatchSelect.handleBroadcast redraws its time when this action arrives.
        intentFilter.addAction(StopWatchUtils.UPDATE_EUGENE_INFORMATION_ACTION);
        return intentFilter;
    }

    /**
     * Acquired with no timeout, so it stays held until stopWakeLock.
     */
    public void startWakeLock() {
        if (mWakeLock != null) {
            mWakeLock.acquire();
        }
    }

    public void stopWakeLock() {
        // isHeld is checked because releasing a wake lock that is not held throws.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }
}
