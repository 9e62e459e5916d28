/*
 * Checks that the launcher's button, found as the first child of the content frame's first child,
 * records an activity start whose explicit component is StopWatchPreferenceActivity.
 */
package com.velnenor.swr30.extension.stopwatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;

import com.velnenor.swr30.extension.stopwatch.preference.StopWatchPreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The launcher's button opens the settings screen by explicit component.
 */
@RunWith(RobolectricTestRunner.class)
public class MonkeyTestActivityTest {

    @Test
    public void buttonOpensThePreferenceActivity() {
        MonkeyTestActivity activity = Robolectric.setupActivity(MonkeyTestActivity.class);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();

        // The intent is read back from Robolectric's record of started activities; no second
        // activity is actually launched.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(StopWatchPreferenceActivity.class.getName(),
                started.getComponent().getClassName());
    }
}
