/*
 * Builds a one-screen activity in code, with no XML layout: a vertical LinearLayout holding a
 * single button that fills it. onCreate gets the button from createButton, whose click listener
 * passes the app package and a class-name suffix to startApp. startApp joins them into an explicit
 * component and launches that activity.
 */
package com.velnenor.swr30.extension.stopwatch;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A activity to start preference activity
 */
public class MonkeyTestActivity extends Activity {

    private static final String APP_PACKAGE = "com.velnenor.swr30.extension.stopwatch";

    private static final String PREFERENCE_ACTIVITY_EUGENE = ".preference.StopWatchPreferenceActivity";

    private static final String ACTIVITY_TEXT = "Preference Activity";

    private static final String BUTTON_TEXT_EUGENE = "Eugene Preference Activity";

    private static final int BUTTON_TEXT_SIZE = 25;

    /**
     * With only one child in the LinearLayout, a weight of 1.0 gives the button all the space that
     * is left.
     */
    private static final float LINEAR_LAYOUT_WEIGHT = 1.0f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(ACTIVITY_TEXT);

        // These weighted params are given to addView below, so they replace the params set inside
        // createButton.
        LinearLayout.LayoutParams buttonParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT,
                LINEAR_LAYOUT_WEIGHT);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        /* setup a button to start the preference activity for eugene */
        View butEugene = createButton(PREFERENCE_ACTIVITY_EUGENE, BUTTON_TEXT_EUGENE);
        content.addView(butEugene, buttonParam);

        setContentView(content);
    }

    /**
     * activityName is final so the anonymous click listener can capture it and pass it to startApp
     * on each click.
     */
    private View createButton(final String activityName, String text) {
        Button button = new Button(this);
        button.setText(text);
        // The size is in density-independent pixels, so the 25 scales with screen density instead
        // of being raw pixels.
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BUTTON_TEXT_SIZE);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startApp(APP_PACKAGE, activityName);
            }
        });
        // These params are overwritten when onCreate adds the button with its own weighted params.
        button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));

        return button;
    }

    private void startApp(String packageName, String className) {
        Intent intent = new Intent();
        // Explicit component whose class is package plus suffix, e.g.
        // "com.velnenor.swr30.extension.stopwatch" + ".preference.StopWatchPreferenceActivity".
        intent.setComponent(new ComponentName(packageName, packageName + className));
        // If no activity with that component is declared, startActivity throws
        // ActivityNotFoundException.
        startActivity(intent);
    }

}
