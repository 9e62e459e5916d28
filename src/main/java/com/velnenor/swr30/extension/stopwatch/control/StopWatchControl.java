/*
 * Runs the stopwatch screen as a three-state tap cycle: running, paused, then idle, with the next
 * tap starting a fresh run. A background ticker adds one to mTick per tick, corrects it against
 * SystemClock.elapsedRealtime every fifteen ticks, writes the mm:ss text and queues image updates
 * on mCommandQueue. The state and the paused time in milliseconds are saved to the default
 * SharedPreferences. The stopwatch API's already-counted seconds let onStart resume a run that
 * kept counting while this control was stopped. onStart must run before any tap, since it finds
 * the views, sets mSystemStartTime and initialises the queue; onStop stops the ticker and, while
 * time is still counted, schedules a wake-up alarm.
 */
package com.velnenor.swr30.extension.stopwatch.control;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Messenger;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.swr30.extension.stopwatch.R;
import com.velnenor.swr30.extension.stopwatch.utils.ApplicationData;
import com.velnenor.swr30.extension.stopwatch.utils.StopWatchPicker;
import com.velnenor.swr30.extension.stopwatch.utils.StopWatchStatus;
import com.velnenor.swr30.extension.stopwatch.utils.StopWatchUtils;
import com.velnenor.swr30.extension.stopwatch.utils.TickCallback;

import java.util.concurrent.TimeUnit;

/**
 * Control that shows and handles the stopwatch.
 */
public class StopWatchControl extends ControlManaged {

    public static final String LOG_TAG = StopWatchControl.class.getSimpleName();

    /**
     * mm:ss text written on each tick while running.
     */
    private static final String STR_FORMAT_SECONDS = "%02d:%02d";

    /**
     * mm:ss.d text shown when paused, with the tenths taken from a millisecond time.
     */
    private static final String STR_FORMAT_DECISECONDS = "%02d:%02d.%01d";

    /**
     * Quarter-of-a-minute indexes 0 to 3 that updateStopWatchScreen stores in mUpdateIndex to pick
     * entries of mDrawableClock and mDrawableProgressBar.
     */
    private static final int FIFTEEN_SECONDS_PASSED = 1;

    private static final int THIRTY_SECONDS_PASSED = 2;

    private static final int FORTY_FIVE_SECONDS_PASSED = 3;

    private static final int ZERO_SECONDS_PASSED = 0;

    /**
     * Tick count between drift corrections and full image refreshes in onTick.
     */
    private static final int QUARTER_STATE = 15;

    /**
     * Milliseconds per tenth of a second, so 430 ms within a second gives the digit 4.
     */
    private static final int TENTH_SECONDS = 100;

    /**
     *  Vibration properties constants
     */
    private static final int VIBRATION_ON_DURATION = 2000;

    private static final int VIBRATION_OFF_DURATION = 1000;

    private static final int VIBRATION_REPEAT = 1;

    private static final int MILIS_TO_MIN = 60000;

    private static final int MILIS_TO_SECONDS = 1000;

    private static final int INITIAL_VALUE = 0;

    /**
     * Sentinel in mUpdateIndex after a reset; updateStopWatchScreen turns it into index 0.
     */
    private static final int NO_TIME_PASSED = -1;

    /**
     * Whole seconds counted before mSystemStartTime; showTime and the drift correction add the
     * real time elapsed since then to it.
     */
    private long mTickStored;

    /**
     * Tick value before the latest drift correction, used for that tick's displayed time.
     */
    private long mTickLast;

    /**
     * Seconds counted so far; the ticker increments it and taps reset it.
     */
    private long mTick;

    private TextView mTimeText;

    private String mDisplay;

    private int mCurrentState;

    private ImageView mStopWatchClock;

    private ImageView mStopWatchProgress;

    private StopWatchTick mStopWatch;

    /**
     * Quarter index 0 to 3 for the images, or NO_TIME_PASSED after a reset; the array lookups fail
     * on any other value.
     */
    private int mUpdateIndex;

    private SharedPreferences mSharedPreferences;

    private SharedPreferences.Editor mEditor;

    private AlarmManager mAlarmManager;

    /**
     * elapsedRealtime at the start of the current counting segment, reset in onStart and on taps
     * out of the paused or idle state.
     */
    private long mSystemStartTime;

    /**
     * Static, so one ticker reference is shared by all instances; onStop and the pausing tap stop
     * whichever ticker was started last.
     */
    private static TickCallback sStopWatchTick;

    /**
     * Holds the saved feedback index until vibrateFeedback replaces it with the interval from
     * StopWatchPicker.
     */
    private int mFeedbackFrequency;

    private final int[] mDrawableProgressBar = {
            R.drawable.eugene_progress_000, R.drawable.eugene_progress_025,
            R.drawable.eugene_progress_050, R.drawable.eugene_progress_075,
            R.drawable.eugene_progress_100
    };

    private final int[] mDrawableClock = {
            R.drawable.eugene_stopwatch_00, R.drawable.eugene_stopwatch_15,
            R.drawable.eugene_stopwatch_30, R.drawable.eugene_stopwatch_45
    };

    /**
     * Receives the image-update runnables queued from onTick; it is initialised in onStart and
     * shut down in onStop.
     */
    private final CommandQueue mCommandQueue = new CommandQueue(null);

    public StopWatchControl(Context context, String controlInstanceId, Messenger messenger,
            ControlManager controlManager, Intent controlIntent) {
        super(context, controlInstanceId, messenger, controlManager, controlIntent);

        // Seconds already counted by the stopwatch API; a positive value means a run is resuming,
        // so both counters start from it, and otherwise mTickStored stays 0.
        long timeService = ApplicationData.getStopWatchApi().getTimeAlreadyCounted();
        if (timeService > 0L) {
            mTick = timeService;
            mTickStored = mTick;
        } else {
            mTick = INITIAL_VALUE;
        }
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                ApplicationData.getAppContext());
        mEditor = mSharedPreferences.edit();
        // RUNNING is running, JUST_STOPPED paused, STOPPED idle; the default INITIAL_STATUS
        // matches no tap case until updateScreen assigns a state.
        mCurrentState = mSharedPreferences
                .getInt(StopWatchUtils.STOPWATCH_STATE, StopWatchStatus.INITIAL_STATUS);
        mFeedbackFrequency = mSharedPreferences
                .getInt(StopWatchUtils.GROUP_KEY_FEEDBACK,
                        StopWatchUtils.GROUP_KEY_FEEDBACK_DEFAULT);
        mAlarmManager = (AlarmManager) ApplicationData.getAppContext()
                .getSystemService(Context.ALARM_SERVICE);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(LOG_TAG, "onStart()");

        // Cancels the wake-up alarm that onStop may have set; createPendingIntent builds an equal
        // PendingIntent, so the cancel matches it.
        mAlarmManager.cancel(createPendingIntent());

        // The queue must be live before startStopWatch in updateScreen lets ticks add to it.
        mCommandQueue.init();
        setAutoStopMode(0);
        setContentView(R.layout.eugene_stopwatch_layout, true);

        mStopWatchProgress = (ImageView)findViewById(R.id.stopwatch_screen_image);
        mStopWatchClock = (ImageView)findViewById(R.id.stopwatch_watch_image);
        mTimeText = (TextView)findViewById(R.id.stopwatch_time);
        mTimeText.setText(StopWatchUtils.SMARTBANDTALK_INITIAL_TIMER);
        startWakeLock();
        // Base for elapsed real time; the seconds counted before it are in mTickStored.
        mSystemStartTime = SystemClock.elapsedRealtime();
        // Chooses a fresh run, a resumed run or the paused display from the saved state.
        updateScreen();

    }

    @Override
    public void onStop() {
        // The shared ticker can still be null if none was ever started.
        if (sStopWatchTick != null) {
            sStopWatchTick.stop();
        }
        // Dropping the runnable makes the next startStopWatch create a new one.
        mStopWatch = null;
        stopWakeLock();
        mCommandQueue.shutdown();

        // While the service is still counting, a wall-clock alarm 30 minutes ahead is set to wake
        // the device.
        if (ApplicationData.getStopWatchApi().getTimeAlreadyCounted() > 0) {
            mAlarmManager
                    .setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                            + StopWatchUtils.TIMEOUT_MILLISECONDS,
                            createPendingIntent());
        }
    }

    @Override
    public void onTap(long timeStamp) {
        // Each tap moves one step, RUNNING to JUST_STOPPED to STOPPED to RUNNING, and
        // updateStopWatchScreen after the switch repaints for the new state.
        switch (mCurrentState) {
            case StopWatchStatus.RUNNING:
                /** First state;
                 * the stopwatch is running and gets paused.
                 */
                sStopWatchTick.stop();
                ApplicationData.getStopWatchApi().stopStopWatch();
                // Shows mm:ss.d from real elapsed time plus mTickStored and saves it as
                // PAUSED_TIME for updateScreen to restore.
                showTime();
                mTickStored = mTick;
                mCurrentState = StopWatchStatus.JUST_STOPPED;
                saveStopWatchState(StopWatchStatus.JUST_STOPPED);
                // The decrement only matters when it lands on NO_TIME_PASSED (from 0), which sends
                // updateStopWatchScreen to index 0; otherwise the index is recomputed from mTick.
                mUpdateIndex--;
                break;

            case StopWatchStatus.JUST_STOPPED:
                /** Second state;
                 * is the stopwatch paused and user taps again.
                 */
                mCurrentState = StopWatchStatus.STOPPED;
                saveStopWatchState(StopWatchStatus.STOPPED);
                // Zeroes the counters and sets NO_TIME_PASSED, so the repaint below shows the idle
                // images and the initial timer.
                restoreStopWatch();
                ApplicationData.getStopWatchApi().stopStopWatch();
                mSystemStartTime = SystemClock.elapsedRealtime();
                break;

            case StopWatchStatus.STOPPED:
                /** Third state;
                 * the stopwatch is idle and user taps to start it again.
                 */
                mTick = INITIAL_VALUE;
                mTickStored = INITIAL_VALUE;
                startWakeLock();
                mSystemStartTime = SystemClock.elapsedRealtime();
                // The new thread ticks from mTick 0 while the API is started with
                // STOPWATCH_INITIAL_SECOND.
                startStopWatch();
                ApplicationData.getStopWatchApi()
                        .startStopWatch(StopWatchUtils.STOPWATCH_INITIAL_SECOND);
                mCurrentState = StopWatchStatus.RUNNING;
                // Makes the repaint after the switch use index 0.
                mUpdateIndex = NO_TIME_PASSED;
                saveStopWatchState(StopWatchStatus.RUNNING);
                break;

            default:
                break;
        }
        updateStopWatchScreen();
    }

    /**
     * FLAG_UPDATE_CURRENT with the same action and request code yields a PendingIntent equal to
     * earlier ones, which lets the cancel in onStart find the alarm set in onStop.
     */
    private PendingIntent createPendingIntent() {
        Intent intent = new Intent(StopWatchUtils.START_ALARM);
        return PendingIntent
                .getBroadcast(ApplicationData.getAppContext(), StopWatchUtils.ALARM_REQUEST_CODE,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Example: 5000 ms since mSystemStartTime with mTickStored 70 gives 75000 ms, shown as 01:15.0
     * and saved as PAUSED_TIME.
     */
    public void showTime() {
        long passedTime = SystemClock.elapsedRealtime() - mSystemStartTime + TimeUnit.SECONDS
                .toMillis(mTickStored);
        calculateTimeToShow(passedTime);
        mEditor.putLong(StopWatchUtils.PAUSED_TIME, passedTime);
        mEditor.apply();
    }

    /**
     * Splits milliseconds into minutes, seconds within the minute and tenths, so 75430 gives 1, 15
     * and 4, shown as 01:15.4; minutes are not capped, so 61 minutes prints as 61.
     */
    public void calculateTimeToShow(long passedTime) {
        long minutes = TimeUnit.MILLISECONDS.toMinutes(passedTime);
        long seconds = TimeUnit.MILLISECONDS
                .toSeconds(passedTime % MILIS_TO_MIN);
        long deciseconds = (passedTime % MILIS_TO_MIN
                % MILIS_TO_SECONDS) / TENTH_SECONDS;
        mDisplay = String.format(STR_FORMAT_DECISECONDS, minutes, seconds,
                deciseconds);
        mTimeText.setText(mDisplay);
    }

    /**
     * apply writes to disk asynchronously, but the in-memory preferences hold the value at once
     * for the next read by updateScreen.
     */
    private void saveStopWatchState(int state) {
        mEditor.putInt(StopWatchUtils.STOPWATCH_STATE, state);
        mEditor.apply();
    }

    /**
     * Clearing mStopWatch makes startStopWatch build a new runnable.
     */
    private void restoreStopWatch() {
        mStopWatch = null;
        mUpdateIndex = NO_TIME_PASSED;
        mTick = INITIAL_VALUE;
        mTickStored = INITIAL_VALUE;
    }

    private void updateStopWatchScreen() {
        Log.d(LOG_TAG, "UpdateStopWatch initial mUpdateIndex: " + mUpdateIndex);

        // A reset or a zero count gives index 0; otherwise the second within the minute is
        // bucketed by the FIFTEEN, THIRTY and FORTY_FIVE values of VibrationFeedbackFrequency.
        if (mUpdateIndex != NO_TIME_PASSED && mTick != INITIAL_VALUE) {
            // TimeUnit.SECONDS.toSeconds is an identity here, so the result is mTick modulo 60,
            // and 75 ticks give 15.
            long seconds = TimeUnit.SECONDS.toSeconds(mTick % TimeUnit.MINUTES.toSeconds(1));
            if (seconds >= ZERO_SECONDS_PASSED && seconds < StopWatchUtils.VibrationFeedbackFrequency.FIFTEEN.getValue()) {
                mUpdateIndex = ZERO_SECONDS_PASSED;
            } else if (seconds >= StopWatchUtils.VibrationFeedbackFrequency.FIFTEEN.getValue() && seconds < StopWatchUtils.VibrationFeedbackFrequency.THIRTY.getValue()) {
                mUpdateIndex = FIFTEEN_SECONDS_PASSED;
            } else if (seconds >= StopWatchUtils.VibrationFeedbackFrequency.THIRTY.getValue() && seconds < StopWatchUtils.VibrationFeedbackFrequency.FORTY_FIVE.getValue()) {
                mUpdateIndex = THIRTY_SECONDS_PASSED;
            } else {
                mUpdateIndex = FORTY_FIVE_SECONDS_PASSED;
            }


        } else {
            mUpdateIndex = ZERO_SECONDS_PASSED;
        }
        updateImageTimeProgress();
    }

    /**
     * Needs mUpdateIndex from 0 to 3: paused shows the stopped clock, idle shows the idle images
     * and resets the text, and any other state shows the quarter images.
     */
    private void updateImageTimeProgress() {
        if (mCurrentState == StopWatchStatus.JUST_STOPPED) {
            mStopWatchClock.setImageDrawable(ApplicationData.getAppContext().getResources().getDrawable(R.drawable.eugene_stopwatch_stopped));
            mStopWatchProgress.setImageDrawable(ApplicationData.getAppContext().getResources().getDrawable(mDrawableProgressBar[mUpdateIndex]));
        } else if (mCurrentState == StopWatchStatus.STOPPED) {
            mStopWatchClock.setImageDrawable(ApplicationData.getAppContext().getResources().getDrawable(R.drawable.eugene_idle));
            mStopWatchProgress.setImageDrawable(ApplicationData.getAppContext().getResources().getDrawable(R.drawable.eugene_progress_000));
            mTimeText.setText(StopWatchUtils.SMARTBANDTALK_INITIAL_TIMER);
        } else {
            mStopWatchClock.setImageDrawable(ApplicationData.getAppContext().getResources().getDrawable(mDrawableClock[mUpdateIndex]));
            mStopWatchProgress.setImageDrawable(ApplicationData.getAppContext().getResources().getDrawable(mDrawableProgressBar[mUpdateIndex]));
        }
        sendLayout();
    }

    /**
     * Reads the saved state and the API's counted seconds to choose one of three starts; a saved
     * STOPPED or INITIAL_STATUS with a positive count matches no branch, leaving only the final
     * repaint.
     */
    private void updateScreen() {
        int sharedPrefStatus = mSharedPreferences
                .getInt(StopWatchUtils.STOPWATCH_STATE, StopWatchStatus.INITIAL_STATUS);
        long timeService = ApplicationData.getStopWatchApi().getTimeAlreadyCounted();
        // Not paused and nothing counted by the service: reset and begin a fresh run in RUNNING.
        if (sharedPrefStatus != StopWatchStatus.JUST_STOPPED && timeService <= 0) {
            // This paint still uses the loaded mCurrentState; the repaint at the end redraws it as
            // RUNNING.
            restoreStopWatch();
            updateStopWatchScreen();

            mCurrentState = StopWatchStatus.RUNNING;
            mEditor.putInt(StopWatchUtils.STOPWATCH_STATE, StopWatchStatus.RUNNING);
            mEditor.apply();
            startStopWatch();
            ApplicationData.getStopWatchApi()
                    .startStopWatch(StopWatchUtils.STOPWATCH_INITIAL_SECOND);
        } else if (sharedPrefStatus == StopWatchStatus.RUNNING) {
            // Running: resumes from the service's count, which holds the time away, as the
            // constructor does.
            mTick = timeService;
            mTickStored = mTick;
            // Runs before updateStopWatchScreen, so it uses the current mUpdateIndex, which is 0
            // on a new instance.
            updateImageTimeProgress();
            startStopWatch();
        } else if (sharedPrefStatus == StopWatchStatus.JUST_STOPPED) {
            // Milliseconds saved by showTime when pausing, or 0 if none were saved.
            long passedTime = mSharedPreferences.getLong(StopWatchUtils.PAUSED_TIME, 0L);
            calculateTimeToShow(passedTime);
            mCurrentState = StopWatchStatus.JUST_STOPPED;
            updateImageTimeProgress();
            // Zeroing the count makes onStop skip the alarm and getIntialControl pick
            // StopWatchSelect.
            ApplicationData.getStopWatchApi().setTimeAlreadyCounted(0L);
        }
        updateStopWatchScreen();
    }

    private void updateStopWatchSeconds() {
        // Only the clock image changes between quarters, using the index from the last full
        // update.
        mStopWatchClock.setImageDrawable(ApplicationData.getAppContext().getResources().getDrawable(mDrawableClock[mUpdateIndex]));
        sendLayout();
    }

    /**
     * Each call starts a new thread on the same runnable; the thread only creates and starts a
     * TickCallback, replacing sStopWatchTick.
     */
    private void startStopWatch() {
        try {
            if (mStopWatch == null) {
                mStopWatch = new StopWatchTick();
            }

            Thread stopWatchThread = new Thread(mStopWatch);
            stopWatchThread.start();
        } catch (RuntimeException e) {
            Log.d(LOG_TAG, "Failed to start new stopwatch!");
        }
    }

    /**
     * StopWatchTick starts a TickCallback that counts the stopwatch time
     * every second.
     */
    public class StopWatchTick implements Runnable {
        private int mMinutes;
        private int mSeconds;

        /**
         * Set on each tick and read later by the queued runnable to choose a full update or a
         * clock-only one.
         */
        private boolean mQuarterUpdate;

        @Override
        public void run() {
            sStopWatchTick = new TickCallback(StopWatchUtils.STOPWATCH_TICK_DELAY) {

                @Override
                public void onTick() {
                    mTick++;
                    // Vibration is checked against the count before any drift correction.
                    vibrateFeedback();
                    if (mTick % QUARTER_STATE == 0) {
                        // Correct the tick count against the elapsed real time
                        long delay = mTickStored + TimeUnit.MILLISECONDS
                                .toSeconds(SystemClock.elapsedRealtime() - mSystemStartTime)
                                - mTick;
                        mTickLast = mTick;
                        // The count only moves forward: with mTickStored 0, 47 s elapsed and mTick
                        // 45, delay is 2, the text shows 00:45 from mTickLast, and the next tick
                        // gives 48.
                        if (delay > 0) {
                            mTick = mTick + delay;
                        }
                        mMinutes = (int) TimeUnit.SECONDS
                                .toMinutes(mTickLast);
                        mSeconds = (int)TimeUnit.SECONDS
                                .toSeconds(mTickLast % TimeUnit.MINUTES.toSeconds(1));
                        mQuarterUpdate = true;
                    } else {
                        mMinutes = (int) TimeUnit.SECONDS
                                .toMinutes(mTick);
                        mSeconds = (int) TimeUnit.SECONDS
                                .toSeconds(mTick % TimeUnit.MINUTES.toSeconds(1));
                        mQuarterUpdate = false;
                    }

                    // The running text has no tenths; only the paused text from showTime has them.
                    mDisplay = String.format(STR_FORMAT_SECONDS, mMinutes, mSeconds);
                    mTimeText.setText(mDisplay);

                    // Image work is handed to mCommandQueue instead of being done inside the tick.
                    mCommandQueue.add(new Runnable() {

                        @Override
                        public void run() {
                            if (mQuarterUpdate) {
                                updateStopWatchScreen();
                            } else {
                                updateStopWatchSeconds();
                            }
                        }
                    });
                }
            };
            sStopWatchTick.start();
        }
    }

    /**
     * vibrateFeedback send a vibration according to user preference.
     */
    private void vibrateFeedback() {
        // The preference is read on every tick, so a changed choice applies without a restart.
        int index = mSharedPreferences
                .getInt(StopWatchUtils.GROUP_KEY_FEEDBACK,
                        StopWatchUtils.GROUP_KEY_FEEDBACK_DEFAULT);
        mFeedbackFrequency = StopWatchPicker.getTimeFeedbackChosen(index);
        // Vibrates when mTick is a multiple of the chosen value times MIN_SECONDS_CONVERTER; a
        // product of 60 fires at ticks 60, 120 and so on.
        if (mTick % (mFeedbackFrequency * StopWatchUtils.MIN_SECONDS_CONVERTER) == 0) {
            vibrateStart(VIBRATION_ON_DURATION, VIBRATION_OFF_DURATION, VIBRATION_REPEAT);
        }
    }
}
