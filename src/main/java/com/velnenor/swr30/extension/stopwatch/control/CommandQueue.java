package com.velnenor.swr30.extension.stopwatch.control;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A command queue to run commands asynchronous.
 */
public class CommandQueue implements AsyncCommand.CommandListener {
    /**
     * Runs one command at a time. The next command starts only when the executor reports it
     * finished.
     */
    private final List<Runnable> mReadyCommands = new ArrayList<Runnable>();

    private final CommandExecutor mExecutor = new CommandExecutor(this);

    private final CommandQueueListener mListener;

    /**
     * True after shutdown(). While true, add and clearAndAdd drop the command they are given. It
     * starts false.
     */
    private final AtomicBoolean mIsShutdown = new AtomicBoolean(false);

    private final AtomicBoolean mRunning = new AtomicBoolean(false);

    private static class CommandExecutor extends AsyncCommand {
        private Runnable mCommand;
        public CommandExecutor(AsyncCommand.CommandListener listener) {
            super(listener);
        }

        @Override
        protected boolean execute() {
            // A null command is skipped and still reported as a success.
            if (mCommand != null) {
                mCommand.run();
            }
            return true;
        }

        public void setCommand(Runnable command) {
            mCommand = command;
        }
    }

    public interface CommandQueueListener {
        /**
         * Called when the command list is empty.
         *
         * @param isShutdown True if the queue has been shut down.
         */
        void onEmptyQueue(boolean isShutdown);
    }

    /**
     * Initiate queue instance.
     *
     * @param listener
     *            a shutdown listener
     */
    public CommandQueue(CommandQueueListener listener) {
        mListener = listener;
    }

    /**
     * Add command to the command queue. The command hasn't to be executed to be added to the
     * queue.
     *
     * @param command The Runnable to add to the queue.
     *            Should do one action when run.
     */
    public void add(Runnable command) {
        synchronized (mReadyCommands) {
            if (!mIsShutdown.get()) {
                mReadyCommands.add(command);
                // If a command is already running, this one waits until onCommandFinished takes
                // it.
                if (!mRunning.get()) {
                    updateQueue();
                }
            }
        }
    }

    /**
     * Clear the queue and add command to the command queue.
     * The command hasn't to be executed to be added to the queue.
     *
     * @param command The Runnable to add to the queue.
     *            Should do one action when run.
     */
    public void clearAndAdd(Runnable command) {
        synchronized (mReadyCommands) {
            if (!mIsShutdown.get()) {
                // Drops only pending commands. A command already running is not interrupted.
                mReadyCommands.clear();
                mReadyCommands.add(command);
                if (!mRunning.get()) {
                    updateQueue();
                }
            }
        }
    }

    public void init() {
        mIsShutdown.set(false);
    }

    /**
     * Blocks new commands. Commands already queued still run.
     */
    public void shutdown() {
        mIsShutdown.set(true);
    }

    private void start() {
        synchronized (mReadyCommands) {
            // The list is never empty here, because updateQueue calls this only after checking
            // that its size is above zero.
            Runnable command = mReadyCommands.remove(0);
            mExecutor.setCommand(command);
            mExecutor.start();
            mRunning.set(true);
        }
    }

    private void updateQueue() {
        synchronized (mReadyCommands) {
            int queueSize = mReadyCommands.size();

            if (queueSize > 0) {
                start();
            } else {
                if (mListener != null) {
                    // Passes true if the queue was shut down, or false if it simply drained.
                    mListener.onEmptyQueue(mIsShutdown.get());
                }
            }
        }

    }

    @Override
    public void onCommandFinished(boolean success) {
        // Clears the running flag first, so that updateQueue can start the next command.
        mRunning.set(false);
        updateQueue();
    }
}
