/*
 * Processes start intents one at a time on its own HandlerThread, passing each to onHandleIntent
 * there. It does not stop itself after handling an intent, so the service stays alive until it is
 * stopped elsewhere. Each new intent is posted with a 300 ms delay and removes any intent still
 * queued, so a quick burst is reduced to its last intent. A null intent stops the service.
 */
package com.velnenor.swr30.extension.stopwatch.service.command;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

public abstract class KeepAliveService extends Service {
    private final class ServiceHandler implements Handler.Callback {
        private volatile Looper mServiceLooper;

        private volatile Handler mServiceHandler;

        public ServiceHandler() {
            // The thread starts when the handler is built in onCreate and its looper quits in
            // onDestroy.
            HandlerThread thread = new HandlerThread("IntentService["
                    + mName + "]");
            thread.start();
            mServiceLooper = thread.getLooper();
            mServiceHandler = new Handler(mServiceLooper, this);
        }

        @Override
        public boolean handleMessage(Message msg) {
            onHandleIntent((Intent) msg.obj);
            return true;
        }

        public Message obtainMessage() {
            return mServiceHandler.obtainMessage();
        }

        public void destroy() {
            mServiceLooper.quit();
        }

        public void sendMessage(Message msg) {
            // The 300 ms delay leaves a window in which a newer command replaces this one.
            mServiceHandler.sendMessageDelayed(msg, 300); 
        }
    }

    private class MessageSenderCommand implements Runnable {
        private static final int COMMAND_WHAT = 1;

        private final int mStartId;

        private final Intent mIntent;

        public MessageSenderCommand(int startId, Intent intent) {
            mStartId = startId;
            mIntent = intent;
        }

        @Override
        public void run() {
            Message msg = mHandler.obtainMessage();
            msg.arg1 = mStartId;
            msg.obj = mIntent;
            msg.what = COMMAND_WHAT;
            // Drops any command not yet handled: a start followed by a stop within 300 ms runs
            // only the stop.
            mHandler.mServiceHandler.removeMessages(COMMAND_WHAT);
            mHandler.sendMessage(msg); 
        }
    }

    private ServiceHandler mHandler;

    private final String mName;

    public KeepAliveService(String name) {
        mName = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new ServiceHandler();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (intent != null) {
            new MessageSenderCommand(startId, intent).run();
        } else {
            // A null intent carries no command, so there is nothing to do but stop.
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        // START_NOT_STICKY: the system does not recreate the service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Quitting the looper discards commands still waiting in the queue.
        mHandler.destroy();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The base offers no binding; StopWatchService overrides this.
        return null;
    }

    protected abstract void onHandleIntent(Intent intent);

}
