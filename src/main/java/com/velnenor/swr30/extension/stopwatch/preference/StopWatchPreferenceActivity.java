/*
 * Hosts the stopwatch settings screen: a preference list loaded from XML, shown together with a
 * swipeable tips gallery and a page indicator. The gallery's selection callback drives the
 * indicator. The frequency picker preference reports when its dialog closes, and the summary is
 * then re-read from shared preferences. onCreate must set the content view before it looks up the
 * gallery and indicator, and must load the preferences before it finds the picker. The activity
 * reports RESULT_OK to its caller each time it starts.
 */
package com.velnenor.swr30.extension.stopwatch.preference;

import android.app.ActionBar;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.velnenor.swr30.extension.stopwatch.R;
import com.velnenor.swr30.extension.stopwatch.utils.ApplicationData;
import com.velnenor.swr30.extension.stopwatch.utils.EndlessGallery;
import com.velnenor.swr30.extension.stopwatch.utils.OSSDialogFragment;
import com.velnenor.swr30.extension.stopwatch.utils.StopWatchPicker;
import com.velnenor.swr30.extension.stopwatch.utils.StopWatchUtils;

public class StopWatchPreferenceActivity extends PreferenceActivity implements
        AdapterView.OnItemSelectedListener {
    private EndlessGallery mGallery;
    private CustomIndicator mIndicator;
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;
    private StopWatchPicker mStopWatchPicker;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(ApplicationData.getAppContext());
        mEditor = mSharedPreferences.edit();

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.list_view_main);
        addPreferencesFromResource(R.xml.list_view);
        // With readAgain false, the XML defaults are written only if defaults have not been
        // applied before, so stored user choices are kept.
        PreferenceManager.setDefaultValues(this, R.xml.list_view, false);
        final BaseAdapter adapter = new EugeneTapsInfoAdapter();
        mGallery = (EndlessGallery) this.findViewById(R.id.activity_eugene_taps_info_gallery);
        mGallery.setAdapter(adapter);
        // The activity itself receives gallery selections and forwards them to the indicator in
        // onItemSelected.
        mGallery.setOnItemSelectedListener(this);

        mIndicator = (CustomIndicator) this.findViewById(R.id.preference_page_indicator);
        // setNumberOfItems only stores the count and ignores zero, so generateIndicator must
        // follow to rebuild one image per page; with the two tips this yields two images, the
        // first one selected.
        mIndicator.setNumberOfItems(adapter.getCount());
        mIndicator.generateIndicator();

        mStopWatchPicker = (StopWatchPicker) findPreference(getString(R.string
                .key_stopwatch_frequency_picker));

        // Refreshes the summary after the dialog closes so that it shows the value just chosen.
        mStopWatchPicker.setDialogListener(new StopWatchPicker.DialogListener() {
            @Override
            public void onDialogClosed() {
                updateSummaryVibrationFeedback();
            }
        });

        mStopWatchPicker.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Returning true marks the preference click as handled by this listener.
                return true;
            }
        });
        if (mStopWatchPicker != null) {
            // Sets the initial summary from the stored value when the screen opens.
            updateSummaryVibrationFeedback();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.preferences_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.oss_license_menu) {
            OSSDialogFragment oss = new OSSDialogFragment();
            oss.show(getFragmentManager(), StopWatchUtils.LOG_TAG);
        } else {
            success = super.onOptionsItemSelected(item);
        }

        return success;
    }

    public void updateSummaryVibrationFeedback() {

        // The stored int, or the default when nothing is stored, is passed through
        // getTimeFeedbackChosen to get the count shown in the summary.
        int timeChoice = mSharedPreferences.getInt(StopWatchUtils.GROUP_KEY_FEEDBACK,
                StopWatchUtils.GROUP_KEY_FEEDBACK_DEFAULT);

        int timeChosen = StopWatchPicker.getTimeFeedbackChosen(timeChoice);

        // A count equal to the ONE value selects the singular-form string; any other count uses
        // the plural-form string, and both are formatted with the count as text.
        if (timeChosen == StopWatchUtils.VibrationFeedbackFrequency.ONE.getValue()) {
            mStopWatchPicker.setSummary(String.format(ApplicationData.getAppContext().getString(
                    R.string.PREFERENCE_LIST_ITEM_SUBTITLE_ONE_MINUTE), String
                    .valueOf(timeChosen)));
        } else {
            mStopWatchPicker.setSummary(String.format(ApplicationData.getAppContext().getString(
                    R.string.PREFERENCE_LIST_ITEM_SUBTITLE_MINUTES), String
                    .valueOf(timeChosen)));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports RESULT_OK to the caller each time the activity starts, whatever the user
        // changed.
        setResult(RESULT_OK);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id) {
        // The indicator ignores indices outside 0 to item count minus one; otherwise it moves its
        // highlight to the new index and notifies its own listener.
        mIndicator.setIndex(index);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
