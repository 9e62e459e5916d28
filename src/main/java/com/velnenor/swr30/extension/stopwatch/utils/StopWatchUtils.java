/*
 * Shared constants for the stopwatch: tick and timeout durations, preference, intent and broadcast
 * keys, and the VibrationFeedbackFrequency enum of minute intervals offered by the picker. Two
 * static helpers use the context from ApplicationData.getAppContext, so they need the application
 * object to exist. getAccentColor picks an accent color by platform level, and
 * removePreferenceFile wipes the default preferences and deletes their file.
 */
package com.velnenor.swr30.extension.stopwatch.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;

import java.io.File;

public final class StopWatchUtils extends PreferenceActivity {

    public static final int ALARM_REQUEST_CODE = 13;

    // STOPWATCH
    public static final long STOPWATCH_TICK_DELAY = 1000;

    public static final String WAKE_LOCK_TAG = "wake log tag";

    /**
     * 30 * 60 * 1000 = 1,800,000 ms, i.e. thirty minutes.
     */
    public static final long TIMEOUT_MILLISECONDS = 30 * 60 * 1000;

    public static final long STOPWATCH_INITIAL_SECOND = 0;

    public static final String STOPWATCH_STATE = "stopwatch_state";

    public static final String PAUSED_TIME = "paused time";

    public static final String START_ALARM = "start alarm";

    public static final String SMARTBANDTALK_INITIAL_TIMER = "00:00";

    public static final String UPDATE_EUGENE_INFORMATION_ACTION =
            "com.velnenor.stopwatch.update.information.eugene.action";

    // INTENT
    public static final String INTENT_TIME_VALUE = "time";

    public static final String GROUP_KEY = "GROUP_KEY";

    public static final String GROUP_KEY_FEEDBACK = "GROUP_KEY_FEEDBACK";

    /**
     * Index into the picker's list; 1 selects FIVE.
     */
    public static final int GROUP_KEY_FEEDBACK_DEFAULT = 1;

    public static final String RADIO_GROUP_DEFAULT_VALUE = "-1";

    // TIME
    public static final int MIN_SECONDS_CONVERTER = 60;

    /**
     * Declaration order matters: StopWatchPicker builds its labels and maps indices 0 to 7 in this
     * order, so adding, removing or reordering constants changes what stored indices mean.
     */
    public enum VibrationFeedbackFrequency {

        ONE(1), FIVE(5), TEN(10), FIFTEEN(15), TWENTY(20), THIRTY(30), FORTY_FIVE(45), SIXTY(60);

        private VibrationFeedbackFrequency(int value) {
            mValue = value;
        }

        private int mValue;

        public int getValue() {
            return mValue;
        }
    }

    private static final String DEF_PACKAGE = "com.sonyericsson.uxp";

    private static final String DEF_TYPE_COLOR = "color";

    private static final String SEMC_THEME_COLOR = "semc_theme_accent_color";

    private static final String SOMC_THEME_COLOR_LIGHT = "somc_theme_accent_color_light";

    private static final String SHARED_PREFERENCES_PATH =
            "data/data/com.velnenor.stopwatch/shared_prefs/com.velnenor.stopwatch_preferences.xml";

    public static final String LOG_TAG = StopWatchUtils.class.getSimpleName(); // Tag for logcat
    /**
     * Starts from holo_blue_light. On API 21 and above it resolves colorAccent from a fresh
     * DeviceDefault Light theme. Below that it looks up the light accent color by name in
     * DEF_PACKAGE, then the other name. getIdentifier returns 0 for an unknown name and getColor
     * then throws NotFoundException, so after two misses the default stays.
     */
    public static int getAccentColor() {
        int color;

        Context context = ApplicationData.getAppContext();
        color = context.getResources().getColor(android.R.color.holo_blue_light);

        if(Build.VERSION.SDK_INT >= 21) {
            Resources.Theme theme = context.getResources().newTheme();
            theme.applyStyle(android.R.style.Theme_DeviceDefault_Light, false);
            TypedValue primaryValue = new TypedValue();
            theme.resolveAttribute(android.R.attr.colorAccent, primaryValue, true);
            color = primaryValue.data;

        } else {
            try {
                // SOMC uxp theme
                int colorId =
                        context.getResources().getIdentifier(SOMC_THEME_COLOR_LIGHT, DEF_TYPE_COLOR,
                                DEF_PACKAGE);
                color = context.getResources().getColor(colorId);
            } catch(Resources.NotFoundException e) {
                try {
                    // SEMC uxp theme
                    int colorId =
                            context.getResources().getIdentifier(SEMC_THEME_COLOR, DEF_TYPE_COLOR,
                                    DEF_PACKAGE);
                    color = context.getResources().getColor(colorId);
                } catch(Resources.NotFoundException ex) {
                    // Keep the default color
                }
            }
        }

        return color;
    }

    /**
     * Clears every key in the default preferences through apply, then deletes the file at the
     * fixed SHARED_PREFERENCES_PATH.
     */
    public static void removePreferenceFile() {

        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(ApplicationData.getAppContext());

        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();

        File preferenceFile = new File(SHARED_PREFERENCES_PATH);
        try {
            preferenceFile.delete();
        } catch(Exception e) {
            Log.d(LOG_TAG, "Problems deleting file!");
        }
    }

}
