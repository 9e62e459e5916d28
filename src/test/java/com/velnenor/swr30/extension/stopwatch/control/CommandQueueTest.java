/*
 * Tests CommandQueue with plain Runnables on the main looper. Added commands run only when the
 * looper is idled, one after another in the order they were added. The listener records the
 * isShutdown flag each time the queue runs empty, so the list shows how often that happened and
 * whether it was a shutdown.
 */
package com.velnenor.swr30.extension.stopwatch.control;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * CommandQueue with AsyncCommand: one command at a time, in order, and its shutdown.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandQueueTest {

    private final List<String> mRun = new ArrayList<String>();

    private final List<Boolean> mEmpty = new ArrayList<Boolean>();

    private final CommandQueue mQueue = new CommandQueue(new CommandQueue.CommandQueueListener() {
        @Override
        public void onEmptyQueue(boolean isShutdown) {
            mEmpty.add(isShutdown);
        }
    });

    @Test
    public void runsOneAtATimeInOrderAndKeepsDraining() {
        mQueue.add(command("a"));
        mQueue.add(command("b"));
        // Nothing has run yet on add, because the commands wait on the paused main looper.
        assertEquals(Arrays.asList(), mRun);
        idle();
        mQueue.add(command("c"));
        idle();
        assertEquals(Arrays.asList("a", "b", "c"), mRun);
        // The queue ran empty twice, after "b" and again after "c", and neither time was a
        // shutdown.
        assertEquals(Arrays.asList(false, false), mEmpty);
    }

    @Test
    public void clearAndAddDropsWhatWaits() {
        mQueue.add(command("running"));
        mQueue.add(command("waiting"));
        // The first command is already under way when clearAndAdd is called, so only "waiting" is
        // dropped and "new" runs after "running".
        mQueue.clearAndAdd(command("new"));
        idle();
        assertEquals(Arrays.asList("running", "new"), mRun);
    }

    @Test
    public void shutdownTakesNothingNewUntilInit() {
        mQueue.add(command("queued"));
        // After shutdown, add is ignored and "dropped" never runs, yet the command queued earlier
        // still runs. The single empty report carries true, and init() makes the queue accept
        // commands again.
        mQueue.shutdown();
        mQueue.add(command("dropped"));
        idle();
        assertEquals(Arrays.asList(true), mEmpty);
        mQueue.init();
        mQueue.add(command("taken"));
        idle();
        assertEquals(Arrays.asList("queued", "taken"), mRun);
    }

    private Runnable command(final String name) {
        return new Runnable() {
            @Override
            public void run() {
                mRun.add(name);
            }
        };
    }

    private static void idle() {
        // Runs every task that is due on the paused main looper, which is where the queued
        // commands execute.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
