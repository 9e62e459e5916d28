package com.velnenor.smartwear.swr30;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;

/**
 * Stand-in for the band SDK's Control and its link to the band's host app; not the SDK itself.
 * The host creates a control, calls its lifecycle and events, and gets the control's answers as
 * messages on its Messenger: an image, a vibration or an auto-stop mode, told apart by what.
 */
public class Control {

    /** what of a message with a rendered image; obj is the Bitmap. */
    public static final int MSG_SHOW_IMAGE = 1;

    /** what of a vibration request; arg1 on ms, arg2 off ms, obj the repeats as Integer. */
    public static final int MSG_VIBRATE = 2;

    /** what of an auto-stop mode request; arg1 is the mode. */
    public static final int MSG_AUTO_STOP_MODE = 3;

    private static final String LOG_TAG = Control.class.getSimpleName();

    private final Context mContext;

    private final String mControlInstanceId;

    private final Messenger mMessengerToHostApp;

    public Control(Context context, String controlInstanceId, Messenger messengerToHostApp) {
        mContext = context;
        mControlInstanceId = controlInstanceId;
        mMessengerToHostApp = messengerToHostApp;
    }

    public Context getContext() {
        return mContext;
    }

    public String getControlInstanceId() {
        return mControlInstanceId;
    }

    public void onAdded() {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onRemoved() {
    }

    public void onTap(long timeStamp) {
    }

    public void onKey(int keyCode, long timeStamp) {
    }

    public void onError(int errorCode, String errorText) {
    }

    public void onBatteryStatus(boolean charging, int batteryLevel) {
    }

    public void onSetAlarmResult(int errorCode) {
    }

    public Bitmap getStartImage() {
        return null;
    }

    /**
     * Measures and lays out the view at the band's screen size and draws it into a bitmap.
     * Portrait is the shortest side wide and the longest tall; landscape the other way.
     */
    public Bitmap renderView(View view, boolean isPortrait) {
        int shortest = getDisplaySize("swr30_display_size_shortest");
        int longest = getDisplaySize("swr30_display_size_longest");
        int width = isPortrait ? shortest : longest;
        int height = isPortrait ? longest : shortest;

        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public void showImage(Bitmap bitmap) {
        send(Message.obtain(null, MSG_SHOW_IMAGE, bitmap));
    }

    public void vibrateStart(int onDuration, int offDuration, int repeats) {
        send(Message.obtain(null, MSG_VIBRATE, onDuration, offDuration, Integer.valueOf(repeats)));
    }

    public void setAutoStopMode(int mode) {
        send(Message.obtain(null, MSG_AUTO_STOP_MODE, mode, 0));
    }

    /**
     * The band's screen sizes are the app's dimens, looked up by name.
     */
    private int getDisplaySize(String name) {
        Resources resources = mContext.getResources();
        return resources.getDimensionPixelSize(
                resources.getIdentifier(name, "dimen", mContext.getPackageName()));
    }

    private void send(Message message) {
        try {
            mMessengerToHostApp.send(message);
        } catch (RemoteException e) {
            Log.e(LOG_TAG, "The host app is gone", e);
        }
    }
}
