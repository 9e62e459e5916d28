/*
 * Tests that drive StopWatchService under Robolectric by three routes: through StopWatchAPI,
 * through a bare creation broadcast, and through StartCommand and StopCommand intents handed to a
 * built service. Each test asserts on the static counted time that the service exposes. Because
 * that count is static, it is shared by every test in the class and is set back to zero before
 * each one.
 */
package com.velnenor.swr30.extension.stopwatch.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.velnenor.swr30.extension.stopwatch.example.BandHost;
import com.velnenor.swr30.extension.stopwatch.service.command.StartCommand;
import com.velnenor.swr30.extension.stopwatch.service.command.StopCommand;
import com.velnenor.swr30.extension.stopwatch.utils.ApplicationData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * StopWatchAPI reaches StopWatchService through intent commands and binds to it.
 */
@RunWith(RobolectricTestRunner.class)
public class StopWatchServiceTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Before
    public void reset() {
        // The count is a static field, so without this reset a value left by one test would carry
        // into the next.
        StopWatchService.setTimeAlreadyCounted(0);
    }

    @Test
    public void apiStartsCountsBindsAndStops() {
        BandHost host = new BandHost("api");
        // This takes the API from ApplicationData, unlike the test below, which builds its own
        // StopWatchAPI.
        StopWatchAPI api = ApplicationData.getStopWatchApi();
        api.startStopWatch(0);
        host.passSeconds(3);
        assertTrue(api.isEnabled());
        assertEquals(2, StopWatchService.getTimeAlreadyCounted());

        api.startStopWatch(2);
        host.passSeconds(3);
        assertEquals(4, StopWatchService.getTimeAlreadyCounted());
        api.stopStopWatch();
        host.passSeconds(2);
        // After the stop and two more host seconds, the count is expected back at zero, not held
        // at 4.
        assertEquals(0, StopWatchService.getTimeAlreadyCounted());
    }

    @Test
    public void creationBroadcastWithoutIdBindsNothing() {
        StopWatchAPI api = new StopWatchAPI(mApp);
        api.stopStopWatch();
        // The broadcast carries only the action and no id; the receiver runs only when the main
        // looper is idled on the next line.
        mApp.sendBroadcast(new Intent(StopWatchService.SERVICE_CREATED_INTENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(api.isEnabled());
    }

    @Test
    public void newerCommandReplacesOneStillWaiting() {
        // Both commands are queued as started-service intents in this order, so the first
        // getNextStartedService call returns the stop and the second returns the start, with start
        // ids 1 and 2.
        new StopCommand().start(mApp);
        new StartCommand(0).start(mApp);
        ServiceController<StopWatchService> service =
                Robolectric.buildService(StopWatchService.class).create();
        service.withIntent(shadowOf(mApp).getNextStartedService()).startCommand(0, 1);
        service.withIntent(shadowOf(mApp).getNextStartedService()).startCommand(0, 2);
        new BandHost("replace").passSeconds(2);
        // The stop delivered with id 1 must not end the service once the newer start with id 2 has
        // arrived.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(1, StopWatchService.getTimeAlreadyCounted());
        service.get().stopStopWatch();
    }
}
