/*
 * Opens the settings screen the way the launcher does: it sets up the launcher, clicks its button
 * and builds StopWatchPreferenceActivity from the recorded intent. The tests then check the tips
 * gallery and its page dots, the up button, the vibration-interval picker and the summary it
 * writes, the licence dialog, and how the page indicator handles indexes out of range. Values are
 * read from the default shared preferences, where the picker stores the chosen index rather than a
 * number of minutes.
 */
package com.velnenor.swr30.extension.stopwatch.preference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.velnenor.swr30.extension.stopwatch.MonkeyTestActivity;
import com.velnenor.swr30.extension.stopwatch.R;
import com.velnenor.swr30.extension.stopwatch.utils.EndlessGallery;
import com.velnenor.swr30.extension.stopwatch.utils.OSSDialogFragment;
import com.velnenor.swr30.extension.stopwatch.utils.StopWatchPicker;
import com.velnenor.swr30.extension.stopwatch.utils.StopWatchUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings screen, opened from the launcher as the app does.
 */
@RunWith(RobolectricTestRunner.class)
public class StopWatchPreferenceActivityTest {

    private StopWatchPreferenceActivity mActivity;

    private SharedPreferences mPreferences;

    @Before
    public void open() {
        MonkeyTestActivity launcher = Robolectric.setupActivity(MonkeyTestActivity.class);
        ViewGroup content = (ViewGroup) launcher.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
        mActivity = Robolectric.buildActivity(StopWatchPreferenceActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
    }

    @Test
    public void showsTipsPagesWithDotsThatFollowTheGallery() {
        EndlessGallery gallery = (EndlessGallery) mActivity.findViewById(
                R.id.activity_eugene_taps_info_gallery);
        CustomIndicator indicator =
                (CustomIndicator) mActivity.findViewById(R.id.preference_page_indicator);
        // There are two tip pages: the gallery and the indicator each hold two children, and the
        // first page starts selected.
        assertEquals(2, gallery.getChildCount());
        assertEquals(2, indicator.getChildCount());
        assertEquals(0, gallery.getSelectedItemPosition());
        View page = gallery.getChildAt(0);
        assertEquals(mActivity.getString(R.string.USAGE_TIPS_PREFERENCE_TITLE_PAGE_ONE),
                text(page, R.id.smartbandtalk_usage_tips_title));
        // Only the start of the description is compared, so a change to the rest of the text does
        // not affect this check.
        assertTrue(text(page, R.id.smartbandtalk_usage_tips_text).startsWith("Open the"));
        assertEquals(R.drawable.usage_tips_02, shadowOf(((ImageView) page.findViewById(
                R.id.smartbandtalk_usage_tip_image)).getDrawable()).getCreatedFromResId());

        // Scrolls by the distance between the two pages' left edges, which brings the second page
        // into place. The indicator follows and selects index 1, the same as the gallery.
        gallery.scrollBy(gallery.getChildAt(1).getLeft() - page.getLeft(), 0);
        assertEquals(1, indicator.getSelectedIndex());
        assertEquals(1, gallery.getSelectedItemPosition());
    }

    @Test
    public void upButtonClosesTheScreen() {
        // The up button is the home menu item, and clicking it must finish the activity.
        shadowOf(mActivity).clickMenuItem(android.R.id.home);
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void pickerOkStoresTheIndexAndCancelStoresNothing() {
        // OK with index 0 stores 0, and the summary reads one minute. The default of -1 tells
        // "nothing stored" apart from index 0. Picking 7 and cancelling then leaves both the
        // stored value and the summary unchanged.
        Preference picker = pickPicker(0, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, mPreferences.getInt(StopWatchUtils.GROUP_KEY_FEEDBACK, -1));
        assertEquals("The band vibrates every 1 minute", picker.getSummary());

        pickPicker(7, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, mPreferences.getInt(StopWatchUtils.GROUP_KEY_FEEDBACK, -1));
        assertEquals("The band vibrates every 1 minute", picker.getSummary());
    }

    @Test
    public void pickerOffersEightChoicesFromOneToSixtyMinutes() {
        pickPicker(0, DialogInterface.BUTTON_NEGATIVE);
        NumberPicker numbers = (NumberPicker) ShadowDialog.getLatestDialog()
                .findViewById(R.id.minutes_stopwatch);
        // A maximum of 7 means eight values, 0 to 7, shown as labels from 1 minute to 60 minutes.
        assertEquals(7, numbers.getMaxValue());
        assertEquals("1 minute", numbers.getDisplayedValues()[0]);
        assertEquals("60 minutes", numbers.getDisplayedValues()[7]);
        // The mapping is checked from index -1 to 7, so the array has nine slots and slot 0 holds
        // index -1's result. Index -1 gives 0 minutes, and 0 to 7 give 1, 5, 10, 15, 20, 30, 45
        // and 60.
        int[] minutes = new int[9];
        for (int index = -1; index < 8; index++) {
            minutes[index + 1] = StopWatchPicker.getTimeFeedbackChosen(index);
        }
        assertArrayEquals(new int[] {0, 1, 5, 10, 15, 20, 30, 45, 60}, minutes);
    }

    @Test
    public void licenceMenuShowsTheLicenceText() throws InterruptedException {
        shadowOf(mActivity).clickMenuItem(R.id.oss_license_menu);
        // Idling the main looper runs the pending fragment transaction, so findFragmentByTag can
        // find the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        OSSDialogFragment dialog = (OSSDialogFragment) mActivity.getFragmentManager()
                .findFragmentByTag(StopWatchUtils.LOG_TAG);
        TextView licence = (TextView) dialog.getDialog().findViewById(R.id.license_text);
        // The licence text is filled in later, so this loop sleeps 20 ms and idles the looper up
        // to 100 times, about two seconds, until any text appears.
        for (int i = 0; i < 100 && licence.getText().length() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(licence.getText().toString().startsWith("Open source licences\n"));
    }

    @Test
    public void indicatorIgnoresIndexesOutsideItsItems() {
        // A fresh two-item indicator: indexes 2 and -1 lie outside it and must not call the
        // listener. Only the move to 1 is reported, as the change from 0 to 1.
        CustomIndicator indicator = new CustomIndicator(mActivity, null);
        indicator.setNumberOfItems(2);
        indicator.generateIndicator();
        final List<int[]> changes = new ArrayList<int[]>();
        indicator.setCustomIndicatorListener(new CustomIndicator.ICustomIndicatorListener() {
            @Override
            public void onIndexChanged(int previousIndex, int newIndex) {
                changes.add(new int[] {previousIndex, newIndex});
            }
        });
        indicator.setIndex(2);
        indicator.setIndex(-1);
        assertTrue(changes.isEmpty());
        indicator.setIndex(1);
        assertArrayEquals(new int[] {0, 1}, changes.get(0));
        assertEquals(1, indicator.getSelectedIndex());
    }

    @SuppressWarnings("deprecation")
    private Preference pickPicker(int index, int button) {
        ListView list = mActivity.getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.minutes_stopwatch)).setValue(index);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        return mActivity.findPreference(mActivity.getString(R.string.key_stopwatch_frequency_picker));
    }

    private static String text(View page, int id) {
        // Reads a text view's text from the given page by id.
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
