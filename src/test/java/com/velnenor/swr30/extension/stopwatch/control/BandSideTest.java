/*
 * Runs the band side end to end through the real StopWatchControlManager inside a BandHost. Before
 * each test, the service's counted time is reset to zero and the manager is added and started.
 * Tests then drive it with taps, lifecycle calls and passed seconds, and read the results from
 * three places: the messages the host collected, the views of the current control (the time text
 * and the image resources) and StopWatchService's counted time. Afterwards, close() stops and
 * removes the manager unless the test already did, then lets one more second pass so the resulting
 * service starts and alarms run.
 */
package com.velnenor.swr30.extension.stopwatch.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.smartwear.swr30.Control;
import com.velnenor.swr30.extension.stopwatch.R;
import com.velnenor.swr30.extension.stopwatch.example.BandHost;
import com.velnenor.swr30.extension.stopwatch.service.StopWatchService;
import com.velnenor.swr30.extension.stopwatch.utils.ApplicationData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystem;

import java.util.List;

/**
 * The band side through the real StopWatchControlManager, played by the host.
 */
@RunWith(RobolectricTestRunner.class)
public class BandSideTest {

    private final Context mApp = RuntimeEnvironment.getApplication();

    private BandHost mHost;

    private StopWatchControlManager mManager;

    /** False once a test has stopped the manager itself. */
    private boolean mStarted = true;

    @Before
    public void open() {
        // The counted time is set through a static method, so it has to be reset before each test
        // or a value left by the previous test would carry over.
        StopWatchService.setTimeAlreadyCounted(0);
        mHost = new BandHost("band");
        mManager = mHost.getControl();
        mManager.onAdded();
        mManager.onStart();
    }

    @After
    public void close() {
        if (mStarted) {
            mManager.onStop();
            mManager.onRemoved();
        }
        // Service commands and alarms run only when the host settles, so this second lets the stop
        // and remove calls reach the service.
        mHost.passSeconds(1);
    }

    @Test
    public void startImageIsTheBandScreen() {
        Bitmap image = mManager.getStartImage();
        assertEquals(128, image.getWidth());
        assertEquals(296, image.getHeight());
    }

    @Test
    public void openShowsTheSelectScreenAndAutoStopMode() {
        // No time has passed yet, so these messages come from onAdded and onStart alone: first an
        // image, then the auto-stop mode.
        List<Message> messages = mHost.takeMessages();
        assertTrue(mManager.mCurrentControl instanceof StopWatchSelect);
        assertEquals("00:00", time());
        assertEquals(Control.MSG_SHOW_IMAGE, messages.get(0).what);
        assertEquals(Control.MSG_AUTO_STOP_MODE, messages.get(1).what);
        assertEquals(0, messages.get(1).arg1);
    }

    @Test
    public void tapRunsTheStopwatchAndTicksEverySecond() {
        mManager.onTap(0);
        assertTrue(mManager.mCurrentControl instanceof StopWatchControl);
        // Drops the messages caused by the tap itself, so each loop round counts only the image
        // sent for that one second.
        mHost.takeMessages();
        // Each passed second must bring exactly one image and move the text on by one. After the
        // second round, for example, the text reads 00:02.
        for (int second = 1; second <= 3; second++) {
            mHost.passSeconds(1);
            assertEquals(1, count(mHost.takeMessages(), Control.MSG_SHOW_IMAGE));
            assertEquals(String.format("00:%02d", second), time());
        }
        assertTrue(StopWatchService.getTimeAlreadyCounted() > 0);
        // After three seconds the watch still shows the 00 image, because the first change comes
        // at 15 seconds.
        assertEquals(R.drawable.eugene_stopwatch_00, image(R.id.stopwatch_watch_image));
    }

    @Test
    public void tapsPauseResetAndRestartAndAPauseOutlastsLeaving() {
        // Tap, 3 seconds, 10 seconds away and 2 more seconds: about 15 seconds are counted before
        // the pausing tap.
        mManager.onTap(0);
        mHost.passSeconds(3);
        mManager.onStop();
        mHost.passSeconds(10);
        mManager.onStart();
        mHost.passSeconds(2);
        // The text is read just before the pausing tap. After one more second it must equal that
        // same time with ".0" appended, so pausing froze the time exactly where it was shown.
        String shown = time();
        mManager.onTap(0);
        mHost.passSeconds(1);
        assertEquals(shown + ".0", time());
        assertEquals(R.drawable.eugene_stopwatch_stopped, image(R.id.stopwatch_watch_image));
        // While paused, the service's counted time reads zero but the control still shows the
        // frozen time.
        assertEquals(0, StopWatchService.getTimeAlreadyCounted());

        // Leaving and coming back while paused keeps the pause: two seconds bring no image and the
        // text and image stay the same.
        mManager.onStop();
        mHost.passSeconds(5);
        mManager.onStart();
        mHost.takeMessages();
        mHost.passSeconds(2);
        assertEquals(0, count(mHost.takeMessages(), Control.MSG_SHOW_IMAGE));
        assertEquals(shown + ".0", time());
        assertEquals(R.drawable.eugene_stopwatch_stopped, image(R.id.stopwatch_watch_image));

        // A tap on the paused watch resets it to 00:00 with the idle image. The next tap starts
        // counting again from zero.
        mManager.onTap(0);
        assertEquals("00:00", time());
        assertEquals(R.drawable.eugene_idle, image(R.id.stopwatch_watch_image));

        mManager.onTap(0);
        mHost.passSeconds(2);
        assertEquals("00:02", time());
    }

    @Test
    public void idleStopwatchOpenedWhileTheServiceCountsRunsFromZero() {
        // The service counts for 20 seconds before the control opens with stopwatch_state stored
        // as 3. A tap and 16 seconds then give 00:16, not 00:36, so those earlier 20 seconds are
        // not carried over.
        ApplicationData.getStopWatchApi().startStopWatch(0);
        mHost.passSeconds(20);
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putInt("stopwatch_state", 3).commit();
        mManager.startControl(new Intent(mApp, StopWatchControl.class));
        mManager.onTap(0);
        mHost.passSeconds(16);
        assertEquals("00:16", time());
    }

    @Test
    public void quartersChangeTheClockAndProgress() {
        // Time adds up across calls: 15 seconds, then 30 more, reach 45, which shows the 45 image
        // and progress 075.
        mManager.onTap(0);
        mHost.passSeconds(15);
        assertEquals(R.drawable.eugene_stopwatch_15, image(R.id.stopwatch_watch_image));
        assertEquals(R.drawable.eugene_progress_025, image(R.id.stopwatch_screen_image));
        mHost.passSeconds(30);
        assertEquals(R.drawable.eugene_stopwatch_45, image(R.id.stopwatch_watch_image));
        assertEquals(R.drawable.eugene_progress_075, image(R.id.stopwatch_screen_image));
    }

    @Test
    public void vibratesAtTheChosenInterval() {
        // Feedback index 0 is the one-minute interval, as the picker test maps index 0 to one
        // minute. So 59 seconds bring no vibration, and the 60th second brings exactly one: 2000
        // ms on, 1000 ms off, repeated once.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putInt("GROUP_KEY_FEEDBACK", 0).commit();
        mManager.onTap(0);
        mHost.passSeconds(59);
        assertEquals(0, count(mHost.takeMessages(), Control.MSG_VIBRATE));
        mHost.passSeconds(1);
        List<Message> messages = mHost.takeMessages();
        assertEquals(1, count(messages, Control.MSG_VIBRATE));
        for (Message message : messages) {
            if (message.what == Control.MSG_VIBRATE) {
                assertEquals(2000, message.arg1);
                assertEquals(1000, message.arg2);
                assertEquals(1, message.obj);
            }
        }
    }

    @Test
    public void leavingSetsAnAlarmAndComingBackCountsTheTimeAway() {
        ShadowAlarmManager alarms =
                shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        mManager.onTap(0);
        mHost.passSeconds(20);
        // Leaving while running releases the wake lock and schedules an alarm about 1800000 ms
        // ahead of the wall clock, with a tolerance of 1000 ms.
        mManager.onStop();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1800000, alarms.peekNextScheduledAlarm().getTriggerAtMs()
                - ShadowSystem.currentTimeMillis(), 1000);
        mHost.takeMessages();
        // 1799 seconds stay just short of the alarm. No images are sent while away, but the
        // service keeps counting: 20 + 1799 = 1819 seconds, which is more than 1800.
        mHost.passSeconds(1799);
        assertEquals(0, count(mHost.takeMessages(), Control.MSG_SHOW_IMAGE));
        assertTrue(StopWatchService.getTimeAlreadyCounted() > 1800);

        // Coming back cancels the pending alarm and takes the wake lock again.
        mManager.onStart();
        assertNull(alarms.peekNextScheduledAlarm());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        mHost.passSeconds(2);
        long counted = StopWatchService.getTimeAlreadyCounted();
        // The shown time matches the service's count split into minutes and seconds. For example,
        // a count of 1821 reads 30:21.
        assertEquals(String.format("%02d:%02d", counted / 60, counted % 60), time());

        // Leaving again and passing 1801 seconds, past the 1800-second alarm, resets the count to
        // zero. mStarted is cleared so close() does not stop the manager a second time.
        mManager.onStop();
        mStarted = false;
        mHost.passSeconds(1801);
        assertEquals(0, StopWatchService.getTimeAlreadyCounted());
    }

    @Test
    public void removeStopsTheStopwatchAndClearsThePreferences() {
        // After removal and two more seconds, the count is zero and the stored stopwatch state is
        // gone from preferences.
        mManager.onTap(0);
        mHost.passSeconds(3);
        mManager.onStop();
        mManager.onRemoved();
        mStarted = false;
        mHost.passSeconds(2);
        assertEquals(0, StopWatchService.getTimeAlreadyCounted());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp)
                .contains("stopwatch_state"));
    }

    @Test
    public void updateBroadcastResendsTheSelectScreen() {
        // Drains the start-up messages, so the count below covers only the reply to the broadcast.
        // Storing GROUP_KEY as "5" then makes the resent select screen show 05:00.
        mHost.takeMessages();
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("GROUP_KEY", "5")
                .commit();
        mApp.sendBroadcast(new Intent("com.velnenor.stopwatch.update.information.eugene.action"));
        assertEquals(1, count(mHost.takeMessages(), Control.MSG_SHOW_IMAGE));
        assertEquals("05:00", time());
    }

    @Test
    public void controlThatCannotBeMadeLeavesTheCurrentOne() {
        Control current = mManager.mCurrentControl;
        // The intent names a class that does not exist. The manager must keep the very same
        // control instance rather than replace or clear it.
        mManager.startControl(new Intent().setComponent(new ComponentName(mApp, "no.Such")));
        assertSame(current, mManager.mCurrentControl);
    }

    /**
     * Casts the current control to ControlManaged, so this helper and image() work only while the
     * current control is of that type.
     */
    private String time() {
        ControlManaged control = (ControlManaged) mManager.mCurrentControl;
        return ((TextView) control.findViewById(R.id.stopwatch_time)).getText().toString();
    }

    private int image(int id) {
        ControlManaged control = (ControlManaged) mManager.mCurrentControl;
        // Robolectric's shadow reports which resource the drawable was created from, so tests can
        // compare it against R.drawable ids.
        return shadowOf(((ImageView) control.findViewById(id)).getDrawable())
                .getCreatedFromResId();
    }

    /**
     * Counts the messages of one kind. An empty list gives zero.
     */
    private static int count(List<Message> messages, int what) {
        int count = 0;
        for (Message message : messages) {
            if (message.what == what) {
                count++;
            }
        }
        return count;
    }
}
