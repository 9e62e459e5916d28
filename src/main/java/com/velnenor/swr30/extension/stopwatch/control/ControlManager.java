/*
 * A Control that holds one child control at a time and passes host events on to it. Child controls
 * are built by reflection from an Intent's component class name, with this manager as a
 * constructor argument. startControl swaps them in, stopping and removing the old child and
 * keeping its Intent as the previous control. onStart registers a broadcast receiver for the
 * filter returned by registerIntentFilter and, if no child exists yet, starts the one from
 * getIntialControl; onStop unregisters it. Each broadcast goes first to this manager's
 * handleBroadcast and then to the current child if that child is a ControlManaged.
 */
package com.velnenor.swr30.extension.stopwatch.control;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Messenger;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velnenor.smartwear.swr30.Control;
import com.velnenor.swr30.extension.stopwatch.R;
import com.velnenor.swr30.extension.stopwatch.utils.ApplicationData;
import com.velnenor.swr30.extension.stopwatch.utils.StopWatchUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * ControlManager is a special version of Control that creates and manages other controls
 * and forwards events to the current one. It holds at most one current control and forwards
 * events only while one exists.
 */
public abstract class ControlManager extends Control {

    public static final String LOG_TAG = ControlManager.class.getSimpleName();

    private static final String ERROR_MESSAGE = "ControlManager: Failed in creating control";

    /**
     * Kept so it can be passed to each child control's constructor in createControl.
     */
    private final Messenger mMessengerToHostApp;

    /**
     * Null until the first successful startControl; every forwarding method checks it, so events
     * arriving before then are dropped.
     */
    protected Control mCurrentControl = null;

    private boolean mIsAlive = true;

    private final ExtensionBroadcastReceiver mReceiver;

    private SharedPreferences mSharedPreferences;

    /**
     * Set only when the closed control is a ControlManaged; otherwise the earlier value is kept.
     */
    private Intent mPreviousControl = null;

    /**
     * Get the maximum supported display longest in pixels
     *
     * @return The maximum supported display longest in pixels
     */
    public abstract int getDisplayLongest();

    /**
     * Get the maximum supported display shortest in pixels
     *
     * @return The maximum supported display shortest in pixels
     */
    public abstract int getDisplayShortest();

    /**
     * Get the control intent for the first control started.
     * @return The control intent for the first control started.
     */
    public abstract Intent getIntialControl();

    public ControlManager(Context context, String controlId, Messenger msgToHostApp) {
        super(context, controlId, msgToHostApp);

        mMessengerToHostApp = msgToHostApp;
        mReceiver = new ExtensionBroadcastReceiver();
    }

    /**
     * Both overloads create the control and hand it to startControl(Control); if creation fails
     * and returns null, the current control keeps running.
     */
    public void startControl(final Intent controlIntent, final boolean allwaysShow) {
        Control control = createControl(controlIntent);

        startControl(control);
    }

    public void startControl(final Intent controlIntent) {
        Control control = createControl(controlIntent);

        startControl(control);
    }

    /**
     * Renders with the portrait flag set, matching the portrait orientation that ControlManaged
     * passes to renderView.
     */
    @Override
    public Bitmap getStartImage() {
        // Will show a stop watch image
        // Inflated into a throwaway FrameLayout so that the XML layout params apply. Because a
        // root is given, the FrameLayout is returned.
        View startImageLayout = LayoutInflater.from(getContext()).inflate(
                R.layout.eugene_stopwatch_layout, new FrameLayout(ApplicationData.getAppContext()));


        // The timer text is set to the initial value before rendering, so the start image shows
        // the timer's starting state.
        TextView start = (TextView) startImageLayout.findViewById(R.id.stopwatch_time);
        start.setText(StopWatchUtils.SMARTBANDTALK_INITIAL_TIMER);

        return renderView(startImageLayout, true);
    }

    /**
     * Loads the component's class with Class.forName and asks for a public constructor taking
     * exactly (Context, String, Messenger, ControlManager, Intent), the parameters ControlManaged
     * takes. Each reflection failure listed below is logged and gives null. An Intent without a
     * component makes getClassName throw NullPointerException, which is not caught here.
     */
    private Control createControl(Intent controlIntent) {
        String className;
        ComponentName componentName = controlIntent.getComponent();
        Control control = null;
        Constructor<?> ctor;
        Object obj;

        try {
            className = componentName.getClassName();
            Log.d(LOG_TAG, "Class name:" + className);

            Class<?> clazz = Class.forName(className);
            ctor = clazz.getConstructor(new Class[] {
                    Context.class, String.class, Messenger.class, ControlManager.class, Intent.class
            });

            if (ctor != null) {
                obj = ctor.newInstance(getContext(), getControlInstanceId(), mMessengerToHostApp,
                        this, controlIntent);

                // A class that has the right constructor but is not a Control is logged and
                // dropped, so null is returned.
                if (obj instanceof Control) {
                    control = (Control) obj;
                } else {
                    Log.w(LOG_TAG, "Created object not a ManagedControlException");
                }
            }
        } catch (SecurityException e) {
            Log.e(LOG_TAG, ERROR_MESSAGE, e);
        } catch (NoSuchMethodException e) {
            Log.e(LOG_TAG, ERROR_MESSAGE, e);
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, ERROR_MESSAGE, e);
        } catch (InstantiationException e) {
            Log.e(LOG_TAG, ERROR_MESSAGE, e);
        } catch (IllegalAccessException e) {
            Log.e(LOG_TAG, ERROR_MESSAGE, e);
        } catch (InvocationTargetException e) {
            Log.e(LOG_TAG, ERROR_MESSAGE, e);
        } catch (ClassNotFoundException e) {
            Log.e(LOG_TAG, ERROR_MESSAGE, e);
        }

        return control;
    }

    /**
     * The old child gets onStop and onRemoved before the new one gets onAdded and then onStart, so
     * two children are never active together.
     */
    protected void startControl(Control control) {
        if (control != null) {
            closeCurrentControl();

            mCurrentControl = control;

            mCurrentControl.onAdded();

            mCurrentControl.onStart();
        }
    }

    /**
     * Stops and removes the current control, remembering its intent as the previous control.
     */
    protected void closeCurrentControl() {
        // The field is not cleared here; startControl replaces it right after the call.
        if (mCurrentControl != null) {
            if (mCurrentControl instanceof ControlManaged) {
                ControlManaged managedControl = (ControlManaged)mCurrentControl;
                // The Intent is read before onStop and onRemoved, while the child is still whole.
                mPreviousControl = managedControl.getIntent();
            }

            mCurrentControl.onStop();

            mCurrentControl.onRemoved();
        }
    }

    public Intent getPreviousControl() {
        return mPreviousControl;
    }

    @Override
    public void onBatteryStatus(boolean charging, int batteryLevel) {
        if (mCurrentControl != null) {
            mCurrentControl.onBatteryStatus(charging, batteryLevel);
        }
    }

    @Override
    public void onAdded() {
        if (mCurrentControl != null) {
            mCurrentControl.onAdded();
        }
    }

    @Override
    public void onError(int errorCode, String errorText) {
        if (mCurrentControl != null) {
            mCurrentControl.onError(errorCode, errorText);
        }
    }

    @Override
    public void onKey(int keyCode, long timeStamp) {
        if (mCurrentControl != null) {
            mCurrentControl.onKey(keyCode, timeStamp);
        }
    }

    @Override
    public void onSetAlarmResult(int errorCode) {
        if (mCurrentControl != null) {
            mCurrentControl.onSetAlarmResult(errorCode);
        }
    }

    @Override
    public void onTap(long timeStamp) {
        if (mCurrentControl != null) {
            mCurrentControl.onTap(timeStamp);
        }
    }

    @Override
    public void onStart() {
        Log.d(LOG_TAG, "onStart!!!");

        if (mReceiver != null) {
            // Nothing is registered when the filter is null, which is what the base
            // registerIntentFilter returns.
            mReceiver.registerReceivers(registerIntentFilter());
        }

        if (mCurrentControl != null) {
            mCurrentControl.onStart();
        }

        // Checked after forwarding. On the first start there is no child, so the initial control
        // is created and startControl gives it onAdded and onStart; on later starts the existing
        // child only gets the forwarded onStart.
        if (mCurrentControl == null) {
            Log.d(LOG_TAG, "onStart creating initial control extension!!!");
            startControl(getIntialControl(), true);
        }
    }

    @Override
    public void onStop() {
        if (mReceiver != null) {
            mReceiver.unregisterReceivers();
        }

        if (mCurrentControl != null) {
            mCurrentControl.onStop();
        }
    }

    @Override
    public void onRemoved() {
        if (mCurrentControl != null) {
            mCurrentControl.onRemoved();
        }

        // Removing the manager also stops the stopwatch through ApplicationData, whether or not a
        // child existed.
        ApplicationData.getStopWatchApi().stopStopWatch();

        mIsAlive = false;
    }

    /**
     * Subclasses override this to receive broadcasts; the null returned here means no receiver is
     * registered.
     */
    protected IntentFilter registerIntentFilter() {
        return null;
    }

    protected void handleBroadcast(Intent intent) {

    }

    /**
     * Forwards received broadcasts to the manager and the current managed control
     */
    private class ExtensionBroadcastReceiver extends BroadcastReceiver {

        /**
         * Stays null until a non-null filter is registered, so unregisterReceivers never calls
         * unregisterReceiver for a receiver that was never registered, which would throw
         * IllegalArgumentException.
         */
        private IntentFilter mIntentFilter;

        public void registerReceivers(IntentFilter intentFilter) {
            Log.d(LOG_TAG, "registerReceivers!!");

            if (intentFilter != null) {
                mIntentFilter = intentFilter;
                getContext().registerReceiver(this, mIntentFilter);
            }
        }

        public void unregisterReceivers() {
            if (mIntentFilter != null) {
                getContext().unregisterReceiver(this);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // The manager sees each broadcast before the current child does.
            handleBroadcast(intent);

            Log.d(LOG_TAG, "onReceive in ExtensionBroadcast Receiver!!!");

            if (mCurrentControl != null && mCurrentControl instanceof ControlManaged) {
                ControlManaged managedControl = (ControlManaged)mCurrentControl;
                managedControl.handleBroadcast(intent);
            }

        }

    }

}
