/*
 * Dialog preference that lets the user pick a vibration feedback interval from eight fixed choices
 * on a NumberPicker. The constructor builds one label per VibrationFeedbackFrequency constant.
 * onBindDialogView then makes the picker scroll-only, colors its text and selects the index last
 * saved under GROUP_KEY_FEEDBACK. When the dialog closes with OK, the chosen index is written to
 * shared preferences and persisted, and any registered DialogListener is told.
 * getTimeFeedbackChosen turns a stored index back into minutes.
 */
package com.velnenor.swr30.extension.stopwatch.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.velnenor.swr30.extension.stopwatch.R;

import java.lang.reflect.Field;

public class StopWatchPicker extends DialogPreference {

    private LayoutInflater mInflater;

    private NumberPicker mMinutes = null;

    /**
     * Eight display labels in enum order; the fixed size must match the number of
     * VibrationFeedbackFrequency constants, or the constructor's loop runs past the end.
     */
    private String[] mNumberPickerValues = null;

    /**
     * Fallback for getValue and getFormatedValue while no picker view is bound.
     */
    private int mMinutesValue = MIN_VALUE;

    private SharedPreferences mSharedPreferences;

    private SharedPreferences.Editor mEditor;

    private int mIndex;

    /**
     * Name of NumberPicker's private wheel paint field, read by reflection.
     */
    private static final String SELECTOR_WHEEL_PAINT = "mSelectorWheelPaint";

    /**
     * Picker indices 0 to 7, in the same order as the VibrationFeedbackFrequency constants, so
     * index i labels and maps to the i-th constant.
     */
    private static final int FREQUENCY_ONE_MINUTE = 0;

    private static final int FREQUENCY_FIVE_MINUTES = 1;

    private static final int FREQUENCY_TEN_MINUTES = 2;

    private static final int FREQUENCY_FIFTEEN_MINUTES = 3;

    private static final int FREQUENCY_TWENTY_MINUTES = 4;

    private static final int FREQUENCY_THIRTY_MINUTES = 5;

    private static final int FREQUENCY_FORTY_FIVE_MINUTES = 6;

    private static final int FREQUENCY_SIXTY_MINUTES = 7;

    private static final int MIN_VALUE = 1;

    public StopWatchPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        mSharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(ApplicationData.getAppContext());
        mEditor = mSharedPreferences.edit();
        mNumberPickerValues = new String[8];
        int i = 0;
        for (StopWatchUtils.VibrationFeedbackFrequency frequency : StopWatchUtils.VibrationFeedbackFrequency
                .values()) {
            // Only the first entry, one minute, uses the singular format string; the rest use the
            // plural one, each filled with the constant's minute value.
            if (i == 0) {
                mNumberPickerValues[i] =
                        String.format(ApplicationData.getAppContext().getString(
                                R.string.PREFERENCE_PICKER_ONE_MINUTE), frequency
                                .getValue());
            } else {
                mNumberPickerValues[i] =
                        String.format(ApplicationData.getAppContext().getString(
                                R.string.PREFERENCE_PICKER_MINUTES), frequency.getValue());
            }
            i++;
        }

        mInflater =
                (LayoutInflater) ApplicationData.getAppContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    protected View onCreateDialogView() {
        return mInflater.inflate(R.layout.number_picker, null);
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        mMinutes = (NumberPicker) v.findViewById(R.id.minutes_stopwatch);
        // Only the first EditText child is locked: with no focus and no input type, the value can
        // be changed only by scrolling, not by typing.
        for (int i = 0; i < mMinutes.getChildCount(); i++) {
            View child = mMinutes.getChildAt(i);
            if (child != null && child instanceof EditText) {
                EditText editText = (EditText) child;
                editText.setFocusable(false);
                editText.setInputType(InputType.TYPE_NULL);
                break;
            }
        }

        setNumberPickerTextColor(mMinutes,
                ApplicationData.getAppContext().getResources().getColor(android.R.color.black));
        // With MIN_VALUE 1 the range is 0 to 7, so picker values are indices into the label array,
        // not minutes.
        mMinutes.setMinValue(MIN_VALUE - 1);
        mMinutes.setMaxValue(mNumberPickerValues.length - 1);
        mMinutes.setDisplayedValues(mNumberPickerValues);

        // Read from the default shared preferences, not from this preference's own key; the
        // default of 1 preselects the five-minute entry.
        mIndex =
                mSharedPreferences.getInt(StopWatchUtils.GROUP_KEY_FEEDBACK,
                        StopWatchUtils.GROUP_KEY_FEEDBACK_DEFAULT);
        mMinutes.setValue(mIndex);
        // Persisted seconds are converted to whole minutes by integer division, e.g. 300 gives 5
        // and 90 gives 1; with nothing persisted, the default 1 gives 0.
        int time = getPersistedInt(1);
        mMinutesValue = time / StopWatchUtils.MIN_SECONDS_CONVERTER;
    }

    /**
     * Maps a picker index to minutes, e.g. index 3 gives FIFTEEN, i.e. 15; any index outside 0 to
     * 7 gives 0.
     */
    public static int getTimeFeedbackChosen(int index) {
        int timeFeedbackChosen = 0;

        switch (index) {
            case FREQUENCY_ONE_MINUTE:
                timeFeedbackChosen = StopWatchUtils.VibrationFeedbackFrequency.ONE.getValue();
                break;
            case FREQUENCY_FIVE_MINUTES:
                timeFeedbackChosen = StopWatchUtils.VibrationFeedbackFrequency.FIVE.getValue();
                break;
            case FREQUENCY_TEN_MINUTES:
                timeFeedbackChosen = StopWatchUtils.VibrationFeedbackFrequency.TEN.getValue();
                break;
            case FREQUENCY_FIFTEEN_MINUTES:
                timeFeedbackChosen =
                        StopWatchUtils.VibrationFeedbackFrequency.FIFTEEN.getValue();
                break;
            case FREQUENCY_TWENTY_MINUTES:
                timeFeedbackChosen = StopWatchUtils.VibrationFeedbackFrequency.TWENTY.getValue();
                break;
            case FREQUENCY_THIRTY_MINUTES:
                timeFeedbackChosen = StopWatchUtils.VibrationFeedbackFrequency.THIRTY.getValue();
                break;
            case FREQUENCY_FORTY_FIVE_MINUTES:
                timeFeedbackChosen =
                        StopWatchUtils.VibrationFeedbackFrequency.FORTY_FIVE.getValue();
                break;
            case FREQUENCY_SIXTY_MINUTES:
                timeFeedbackChosen = StopWatchUtils.VibrationFeedbackFrequency.SIXTY.getValue();
                break;
            default:
                break;

        }

        return timeFeedbackChosen;

    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Cancelling or dismissing leaves the stored value and mIndex unchanged and notifies no
        // one.
        if (positiveResult) {
            saveSelectedPreference();
            // Notify activity about changes (to update preference summary line)
            if (mDialogListener != null) {
                mDialogListener.onDialogClosed();
            }
        }
    }

    public int getValue() {
        // Once the dialog is bound, this is the picker index from 0 to 7, not a number of minutes.
        return mMinutes != null ? mMinutes.getValue() : mMinutesValue;
    }

    public String getFormatedValue() {
        return String.valueOf(mMinutes != null ? mMinutes.getValue() : mMinutesValue);
    }

    /**
     * Colors both the wheel paint, reached through a private field, and the EditText. Returns true
     * when an EditText child was recolored; if the field cannot be read, the failure is only
     * logged and false is returned.
     */
    public static boolean setNumberPickerTextColor(NumberPicker numberPicker, int color) {
        boolean result = false;
        final int count = numberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = numberPicker.getChildAt(i);
            if (child != null && child instanceof EditText) {
                try {
                    Field selectorWheelPaintField =
                            numberPicker.getClass().getDeclaredField(SELECTOR_WHEEL_PAINT);
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint) selectorWheelPaintField.get(numberPicker)).setColor(color);
                    ((EditText) child).setTextColor(color);
                    numberPicker.invalidate();
                    result = true;
                } catch (NoSuchFieldException e) {
                    Log.w("setNumberPickerTxtColor", e);
                } catch (IllegalAccessException e) {
                    Log.w("setNumberPickerTxtColor", e);
                } catch (IllegalArgumentException e) {
                    Log.w("setNumberPickerTxtColor", e);
                }
            }
        }
        return result;
    }

    /**
     * The same index goes to two places: GROUP_KEY_FEEDBACK in the default preferences, which
     * onBindDialogView reads back, and this preference's own key via persistInt. apply writes
     * asynchronously.
     */
    private void saveSelectedPreference() {
        mEditor.putInt(StopWatchUtils.GROUP_KEY_FEEDBACK, getValue());
        mEditor.apply();

        mIndex = getValue();

        persistInt(mIndex);
    }

    public interface DialogListener {
        public void onDialogClosed();
    }

    private DialogListener mDialogListener;

    /**
     * Only one listener is kept; a later call replaces the earlier one, and null turns
     * notification off.
     */
    public void setDialogListener(DialogListener dialogListener) {
        mDialogListener = dialogListener;
    }
}
