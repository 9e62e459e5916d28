package com.velnenor.swr30.extension.stopwatch.control;

import android.os.Handler;
import android.os.Looper;

/**
 * A command that runs asynchronous on the main thread and reports its result to a listener. One
 * instance can be started again and again; each start runs execute() once.
 */
public abstract class AsyncCommand {

    public interface CommandListener {
        /**
         * Called on the main thread after execute() has returned.
         *
         * @param success The result of execute().
         */
        void onCommandFinished(boolean success);
    }

    private final CommandListener mListener;

    /**
     * Bound to the main looper, so execute() runs on the UI thread whichever thread starts it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public AsyncCommand(CommandListener listener) {
        mListener = listener;
    }

    /**
     * Posts execute() to the main thread and hands its result to the listener.
     */
    public void start() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                boolean success = execute();
                if (mListener != null) {
                    mListener.onCommandFinished(success);
                }
            }
        });
    }

    /**
     * @return true if the command succeeded.
     */
    protected abstract boolean execute();
}
