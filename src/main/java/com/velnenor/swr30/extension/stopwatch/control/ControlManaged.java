/*
 * Base for controls that a ControlManager builds and switches in: it keeps the Intent the control
 * was created from, a main-thread Handler and an off-screen view tree. A subclass calls
 * setContentView to inflate a layout sized from the manager's display dimensions, changes views
 * found through findViewById, and then calls sendLayout to render that tree to a bitmap and show
 * it on the device. Wake-lock requests are passed on to the manager, and handleBroadcast is an
 * empty hook that the manager calls with the broadcasts it receives.
 */
package com.velnenor.swr30.extension.stopwatch.control;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * A base Control class for controls managed by a ControlManager
 */
public abstract class ControlManaged extends
        com.velnenor.smartwear.swr30.Control {
    protected static final int INVALID_ID = -1;

    /**
     * Bound to the main looper, so subclasses can post work to the UI thread whichever thread runs
     * the constructor.
     */
    protected final Handler mHandler;

    private View mLayout;

    private FrameLayout mRootLayout;

    private ViewGroup mLayoutHolder;

    private boolean mIsPortrait;

    /**
     * ControlManager.closeCurrentControl reads this through getIntent to remember it as the
     * previous control.
     */
    private final Intent mIntent;

    protected final ControlManager mControlManager;

    public ControlManaged(Context context, String controlInstanceId,
            Messenger messengerToHostApp, ControlManager controlManager, Intent intent) {
        super(context, controlInstanceId, messengerToHostApp);
        mIntent = intent;
        mControlManager = controlManager;
        mHandler = new Handler(Looper.getMainLooper());
    }

    public Intent getIntent() {
        return mIntent;
    }

    /**
     * Does nothing until setContentView has built a layout; the portrait flag saved there is
     * passed on to renderView.
     */
    protected void sendLayout() {
        /* Create bitmap of layout. */
        if (mLayout != null) {
            Bitmap screenBitmap = renderView(mLayout, mIsPortrait);
            showImage(screenBitmap);
        }
    }

    /**
     * Portrait uses the shortest display side as the width and the longest as the height, and
     * landscape swaps them. For example, shortest 120 and longest 240 give 120 by 240 in portrait
     * and 240 by 120 otherwise.
     */
    protected void setContentView(int layoutResID, boolean isPortrait) {
        mIsPortrait = isPortrait;

        final int displayWidth;

        if (isPortrait) {
            displayWidth = mControlManager.getDisplayShortest();
        } else {
            displayWidth = mControlManager.getDisplayLongest();
        }

        final int displayHeight;

        if (isPortrait) {
            displayHeight = mControlManager.getDisplayLongest();
        } else {
            displayHeight = mControlManager.getDisplayShortest();
        }

        mRootLayout = new FrameLayout(getContext());

        mRootLayout.setLayoutParams(new FrameLayout.LayoutParams(displayWidth, displayHeight));

        // ORing EXACTLY into the size builds an exact measure spec, the same as
        // MeasureSpec.makeMeasureSpec for a size that fits the spec's size bits.
        mRootLayout.measure(View.MeasureSpec.EXACTLY | displayWidth,
                View.MeasureSpec.EXACTLY | displayHeight);

        mRootLayout.layout(0, 0, displayWidth, displayHeight);

        mLayoutHolder = new RelativeLayout(mRootLayout.getContext());

        mLayoutHolder.setLayoutParams(new RelativeLayout.LayoutParams(displayWidth, displayHeight));

        // Because a root is passed, inflate attaches the layout to mLayoutHolder and returns the
        // holder itself, so mLayout and findViewById work on the holder.
        mLayout = LayoutInflater.from(getContext()).inflate(layoutResID, mLayoutHolder);

        // The tree is never attached to a window, so it is measured and laid out by hand; without
        // this it would render at zero size.
        mLayout.measure(View.MeasureSpec.EXACTLY | displayWidth,
                View.MeasureSpec.EXACTLY | displayHeight);

        mLayout.layout(0, 0, displayWidth, displayHeight);

        mRootLayout.addView(mLayoutHolder);
    }

    /**
     * Returns null before setContentView has run, or when the id is not in the layout.
     */
    public View findViewById(int id) {
        View view = null;

        if (mLayout != null) {
            view = mLayout.findViewById(id);
        }

        return view;
    }

    protected void startWakeLock() {
        // Works only when the managing ControlManager is a StopWatchControlManager; with any other
        // subclass the cast throws ClassCastException.
        StopWatchControlManager controlManager = (StopWatchControlManager) mControlManager;
        controlManager.startWakeLock();
    }

    protected void stopWakeLock() {
        StopWatchControlManager controlManager = (StopWatchControlManager) mControlManager;
        controlManager.stopWakeLock();
    }

    /**
     * Empty by default. ControlManager's receiver calls this on the current control after the
     * manager's own handleBroadcast.
     */
    public void handleBroadcast(Intent intent) {

    }
}
