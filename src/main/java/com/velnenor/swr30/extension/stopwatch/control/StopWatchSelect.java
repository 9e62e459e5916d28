/*
 * Shows the minutes chosen in preferences as mm:00, or the initial timer text when none is chosen.
 * On a tap it saves the RUNNING state and starts StopWatchControl. Because RUNNING is saved first,
 * that control's constructor loads it, and with no counted time its updateScreen begins a fresh
 * run.
 */
package com.velnenor.swr30.extension.stopwatch.control;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import com.velnenor.swr30.extension.stopwatch.R;
import com.velnenor.swr30.extension.stopwatch.utils.ApplicationData;
import com.velnenor.swr30.extension.stopwatch.utils.StopWatchStatus;
import com.velnenor.swr30.extension.stopwatch.utils.StopWatchUtils;

import java.util.concurrent.TimeUnit;

/**
 * Choose the minutes for stopwatch.
 */
public class StopWatchSelect extends ControlManaged {
    public static final String LOG_TAG = StopWatchUtils.class.getSimpleName();

    private final SharedPreferences mSharedPreferences = PreferenceManager
            .getDefaultSharedPreferences(ApplicationData.getAppContext());

    private final SharedPreferences.Editor mEditor = mSharedPreferences.edit();

    /**
     * Stays 0 until showLayout parses a chosen value.
     */
    private long mMinutesValue = 0;

    private String mKeyValue;

    public StopWatchSelect(Context context, String controlInstanceId, Messenger messenger,
            ControlManager controlManager, Intent controlIntent) {
        super(context, controlInstanceId, messenger, controlManager, controlIntent);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(LOG_TAG, "StopWatchSelect start");
        setContentView(R.layout.eugene_stopwatch_layout, true);
        showLayout();
    }

    @Override
    public void onTap(long timeStamp) {
        super.onTap(timeStamp);
        Log.d(LOG_TAG, "StopWatchSelect tap");

        Intent startIntent = new Intent(getContext(), StopWatchControl.class);
        // Minutes converted to seconds, so 5 becomes 300.
        startIntent.putExtra(StopWatchUtils.INTENT_TIME_VALUE, TimeUnit.SECONDS.convert(mMinutesValue, TimeUnit.MINUTES));
        mEditor.putInt(StopWatchUtils.STOPWATCH_STATE, StopWatchStatus.RUNNING);
        mEditor.apply();
        mControlManager.startControl(startIntent);
    }

    private void showLayout() {
        TextView timeText = (TextView)findViewById(R.id.stopwatch_time);
        // The stored value must be the default marker or digits, since anything else makes
        // parseLong throw.
        mKeyValue = mSharedPreferences.getString(StopWatchUtils.GROUP_KEY,
                StopWatchUtils.RADIO_GROUP_DEFAULT_VALUE);
        if (mKeyValue.equals(StopWatchUtils.RADIO_GROUP_DEFAULT_VALUE)) {
            timeText.setText(StopWatchUtils.SMARTBANDTALK_INITIAL_TIMER);
        } else {
            mMinutesValue = Long.parseLong(mKeyValue);
            // A stored value of 5 shows as 05:00.
            timeText.setText(String.format("%02d:00", mMinutesValue));
        }
        sendLayout();
    }

    @Override
    public void handleBroadcast(Intent intent) {
        super.handleBroadcast(intent);
        Log.d(LOG_TAG, "StopWatch handleBroadCast");

        if (StopWatchUtils.UPDATE_EUGENE_INFORMATION_ACTION.equals(intent.getAction())) {
            showLayout();
        }
    }
}
