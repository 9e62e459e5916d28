package com.velnenor.swr30.extension.stopwatch.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;

import com.velnenor.swr30.extension.stopwatch.control.StopWatchControlManager;
import com.velnenor.swr30.extension.stopwatch.service.StopWatchService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the band's host app under Robolectric (a stand-in, not the host itself): it creates the
 * real StopWatchControlManager with a Messenger whose handler keeps every message that the
 * extension sends, and lets time pass as Android would: the clock moves, the services that the
 * app started are delivered to StopWatchService, due alarms fire and the threads run.
 */
public class BandHost extends Handler {

    private final List<Message> mMessages = new ArrayList<Message>();

    private final Application mApp = RuntimeEnvironment.getApplication();

    private final StopWatchControlManager mControl;

    private ServiceController<StopWatchService> mService;

    private int mStartId;

    public BandHost(String controlInstanceId) {
        super(Looper.getMainLooper());
        mControl = new StopWatchControlManager(mApp, controlInstanceId, new Messenger(this));
    }

    public StopWatchControlManager getControl() {
        return mControl;
    }

    /**
     * @return The messages received since the last call, oldest first.
     */
    public List<Message> takeMessages() {
        settle();
        List<Message> messages = new ArrayList<Message>(mMessages);
        mMessages.clear();
        return messages;
    }

    @Override
    public void handleMessage(Message msg) {
        mMessages.add(Message.obtain(msg));
    }

    /**
     * Lets the given seconds pass, from one due task to the next, so that what is due at
     * different times runs in that order, as it would on the phone.
     */
    public void passSeconds(int seconds) {
        settle();
        long end = SystemClock.uptimeMillis() + seconds * 1000L;
        long next;
        do {
            long now = SystemClock.uptimeMillis();
            next = end;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                long due = shadowOf(looper).getNextScheduledTaskTime().toMillis();
                if (due > now && due < next) {
                    next = due;
                }
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(next - now));
            settle();
        } while (next < end);
    }

    /**
     * Runs all that is due: the app's threads, its loopers, its services and alarms.
     */
    public void settle() {
        for (int round = 0; round < 3; round++) {
            runLoopers();
            deliverServices();
            fireAlarms();
            shadowOf(Looper.getMainLooper()).idle();
        }
        runLoopers();
    }

    /**
     * Runs the due tasks of the app's loopers. Paused, a looper runs only here, one at a time,
     * so that tasks due at the same time don't race as they can't when time really passes.
     */
    private static void runLoopers() {
        awaitThreads();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                try {
                    shadowOf(looper).pause();
                    shadowOf(looper).idle();
                } catch (IllegalStateException quitting) {
                    // A looper that the app quits meanwhile has nothing left to run.
                }
            }
        }
    }

    /**
     * Waits for the plain threads that the app starts (StopWatchControl's tick starter).
     */
    private static void awaitThreads() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().matches("Thread-\\d+")) {
                try {
                    thread.join(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    private void deliverServices() {
        Intent intent;
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            // Robolectric records bindService calls among the started services too; their
            // intents carry no extras, unlike the app's commands, and are no start.
            if (intent.getExtras() == null) {
                continue;
            }
            if (mService == null) {
                mService = Robolectric.buildService(StopWatchService.class, intent).create();
                shadowOf(mApp).setComponentNameAndServiceForBindService(
                        new ComponentName(mApp, StopWatchService.class),
                        mService.get().onBind(intent));
            }
            mService.withIntent(intent).startCommand(0, ++mStartId);
        }
        if (mService != null && shadowOf(mService.get()).isStoppedBySelf()) {
            mService.destroy();
            mService = null;
        }
    }

    private void fireAlarms() {
        ShadowAlarmManager alarms =
                shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Robolectric instruments the app's package (robolectric.properties), so the app's
        // System.currentTimeMillis() is this clock, which moves with the time passed.
        while (alarm != null && alarm.getTriggerAtMs() <= ShadowSystem.currentTimeMillis()) {
            alarms.fireAlarm(alarm);
            alarm = alarms.peekNextScheduledAlarm();
        }
    }
}
