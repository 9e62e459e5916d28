/*
 * Opens the phone side the way a user would: it sets up the launcher activity, clicks its button,
 * and builds the settings activity from the intent that the click recorded. It then prints each
 * screen's title, the frequency picker's title and summary, and where each screenshot was saved.
 * The @Config qualifiers fix the screen at 360 by 640 dp and xhdpi, so the saved images come out
 * the same on every run.
 */
package com.velnenor.swr30.extension.stopwatch.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;

import com.velnenor.swr30.extension.stopwatch.MonkeyTestActivity;
import com.velnenor.swr30.extension.stopwatch.R;
import com.velnenor.swr30.extension.stopwatch.preference.StopWatchPreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;

/**
 * The phone side's start: sets up the launcher as Android would, clicks its button, sets up the
 * settings screen that it starts, prints each screen's title and the picker's summary and saves
 * each screen under target/phone/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhoneStartExample {

    @Test
    public void run() throws IOException {
        Activity launcher = Robolectric.setupActivity(MonkeyTestActivity.class);
        System.out.println("launcher: " + launcher.getTitle() + ", " + save(launcher, "1-launcher"));

        ViewGroup content = (ViewGroup) launcher.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
        // Robolectric only records the started activity. The recorded intent is handed to
        // buildActivity, so the settings screen starts with exactly what the launcher sent.
        Intent intent = shadowOf(launcher).getNextStartedActivity();

        StopWatchPreferenceActivity settings = Robolectric
                .buildActivity(StopWatchPreferenceActivity.class, intent).setup().get();
        // findPreference on a PreferenceActivity is deprecated, hence the suppression for this one
        // lookup.
        @SuppressWarnings("deprecation")
        Preference picker = settings.findPreference(
                settings.getString(R.string.key_stopwatch_frequency_picker));
        System.out.println("settings: " + settings.getTitle() + ", " + save(settings, "2-settings"));
        System.out.println("picker: " + picker.getTitle() + " - " + picker.getSummary());
    }

    private static String save(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. This relies on setup having laid the
        // window out, because createBitmap throws when the width or height is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Reuses the band example's PNG writer, which creates target/phone/ when it does not
        // exist.
        return BandHostExample.save(bitmap, new File("target/phone/" + name + ".png"));
    }
}
