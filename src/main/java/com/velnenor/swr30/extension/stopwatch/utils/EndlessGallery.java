package com.velnenor.swr30.extension.stopwatch.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Scroller;

import com.velnenor.swr30.extension.stopwatch.R;

import java.util.LinkedList;

/**
 * A view that shows items in a horizontally scrolling list.
 * <p>
 * Will try to recycle views when scrolling. The items to display are selected
 * by the adapter linked to the widget.
 * </p>
 */
public class EndlessGallery extends AdapterView<BaseAdapter>
        implements GestureDetector.OnGestureListener {

    private static final int MOVE_TO_DURATION = 250;

    private static final int SELECTION_MOVE_DURATION = 750;

    private BaseAdapter mAdapter;

    /**
     * The adapter position of the next item to add on the left, i.e. the
     * position just before the first attached child.
     */
    private int mFirstChild = -1;

    /**
     * The adapter position of the next item to add on the right, i.e. the
     * position just after the last attached child.
     */
    private int mLastChild;

    /**
     * Used to enabled/disable triggering of layout. Used to break endless
     * recursions within onLayout, e.g. setting a item may trigger onLayout.
     */
    private boolean mInLayout;

    /**
     * Detects taps, long presses, scrolls and flings.
     */
    private GestureDetector mGestureDetector;

    private float mTouchDownX;

    private float mTouchDownY;

    private float mTouchSlop;

    private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;

    private boolean mScrolling;

    /**
     * All the views that are removed (visually) from the widget.
     * <p>
     * They can be recycled and added back to the widget to avoid the creation
     * of new views that can be heavy.
     * </p>
     */
    private LinkedList<View> mRecycledViews;

    private Scroller mScroller;

    private int mSpacing = 0;

    private boolean mEndlessMode = false;

    private int mSelectedIndex = 0;

    private ITransformation mTransformation;

    private Gravity mGravity = Gravity.CENTER;

    private ScrollingStyle mScrollingStyle = ScrollingStyle.VIEW_PAGER;

    /**
     * This runnable is used to animate the fling.
     */
    private Runnable mFlingAnimator = new Runnable() {

        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                // move to new position and loop.
                onScrollerChanged(mScroller.getCurrX());
                postOnAnimationLoop(this);
            } else {
                // done moving.
                // Scroller computeScroll will hand out final position so we can position items.
                positionItems();
            }
        }

    };

    /**
     * This runnable is used to animate the smooth scroll from a gesture.
     */
    private Runnable mScrollAnimator = new Runnable() {

        @Override
        public void run() {
            if (mScroller.computeScrollOffset()) {
                // move to new position and loop.
                onScrollerChanged(mScroller.getCurrX());
                postOnAnimationLoop(this);
            } else {
                // done moving.
                // Scroller computeScroll will hand out final position so we can remove unused
                // views.
                int left = getScrollX();
                // Recycling waits until the smooth scroll has finished, using the final scroll
                // position.
                int right = getScrollX() + getWidth();
                removeOutBoundViews(left, right);
            }
        }

    };

    /**
     * This runnable is used to move to the position given to setSelection.
     */
    private Runnable mSelectionAnimator;

    /* ================ Constructors & initialization ================ */
    /**
     * This constructor is used to construct a new object in code.
     *
     * @param context
     *            the context.
     */
    public EndlessGallery(Context context) {
        super(context);
        initialize();
    }

    /**
     * This constructor is used when creating the view from XML.
     *
     * @param context
     *            the context.
     * @param attrs
     *            the attributes.
     */
    public EndlessGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Defaults are set before the XML attributes are read, so the attributes override them.
        initialize();
        initializeAttributes(attrs);
    }

    /**
     * This constructor is used when creating the view from XML.
     *
     * @param context
     *            the context.
     * @param attrs
     *            the attributes.
     * @param defStyle
     *            the style.
     */
    public EndlessGallery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
        initializeAttributes(attrs);
    }

    private void initializeAttributes(AttributeSet attrs) {
        TypedArray typedArray =
                getContext().obtainStyledAttributes(attrs, R.styleable.EndlessGallery, 0, 0);
        try {
            mEndlessMode =
                    typedArray.getBoolean(R.styleable.EndlessGallery_endless, mEndlessMode);
            // Attribute values are used as enum ordinals. A value outside the range of values()
            // throws ArrayIndexOutOfBoundsException.
            mGravity = Gravity.values()[typedArray
                    .getInt(R.styleable.EndlessGallery_itemGravity, 0)];
            mScrollingStyle = ScrollingStyle.values()[typedArray
                    .getInt(R.styleable.EndlessGallery_scrollingStyle, 0)];
            mSpacing = typedArray
                    .getDimensionPixelSize(R.styleable.EndlessGallery_spacing, 0);
        } finally {
            // The TypedArray is recycled even if reading an attribute throws.
            typedArray.recycle();
        }
    }

    /**
     * Initializes the view.
     */
    private void initialize() {
        // Hardware layers exist only from Honeycomb onwards, so older platforms keep software
        // rendering.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Render this widget into a hardware layer.
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        mGestureDetector = new GestureDetector(getContext(), this);
        mScroller = new Scroller(getContext());
        mRecycledViews = new LinkedList<View>();
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // HapticFeedback.
        setHapticFeedbackEnabled(true);
    }

    /**
     * Get the adapter used for this widget.
     * <p>
     * This is the adapter that is used to fill the widget with items.
     * </p>
     *
     * @return the adapter used for this widget.
     */
    @Override
    public BaseAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Sets the adapter to use for this widget.
     * <p>
     * This is the adapter that is used to fill the widget with items.
     * </p>
     *
     * @param adapter
     *            the adapter to set.
     */
    @Override
    public void setAdapter(BaseAdapter adapter) {
        mAdapter = adapter;
        resetToInitialState();
    }

    /**
     * Resets this view to its initial state.
     */
    private void resetToInitialState() {
        // Animations are stopped first so no queued runnable touches children that are about to be
        // removed. The cleared views do not go into the recycle pool.
        stopScrolling();

        removeAllViewsInLayout();
        mFirstChild = -1;
        // Mark no views added yet. mLastChild is next item to be added.
        mLastChild = 0;

        // With no children attached, fixScroll leaves 0 unchanged, so the scroll returns to the
        // origin.
        scrollTo(fixScroll(0), 0);

        requestLayout(); // will trigger onLayout() which will fill the view.
    }

    /**
     * Get the number of items in this gallery .
     *
     * @return the number of items in the gallery .
     */
    @Override
    public int getCount() {
        // Without an adapter the count is 0.
        int count = 0;
        if (mAdapter != null) {
            count = mAdapter.getCount();
        }
        return count;
    }

    /**
     * Returns the selected view of for this gallery
     *
     * @return the selected view.
     */
    @Override
    public View getSelectedView() {
        // With no children the index is -1, and getChildAt then returns null.
        return getChildAt(getSelectedItemIndexInternal());
    }

    /**
     * Set the selection to a specific position.
     * <p>
     * Can animate the scrolling to the specified position.
     * </p>
     *
     * @param position
     *            the position to select.
     * @param animate
     *            the animation boolean.
     */
    public void setSelection(final int position, final boolean animate) {
        if (getChildCount() != 0) {
            int itemIndex = position;
            // Fix position if out-of-bounds.
            if (itemIndex < 0) {
                itemIndex = 0;
            } else if (itemIndex >= getCount()) {
                itemIndex = getCount() - 1;
            }

            if (itemIndex != getSelectedItemPosition()) {
                stopScrolling();
                removeCallbacks(mSelectionAnimator);

                // This picks the direction by comparing an adapter position against the left
                // cursor, not against the current selection.
                final boolean toRight = itemIndex >= mFirstChild;
                final int targetIndex = itemIndex;

                /*
                 * We need to check if the target view is currently created or
                 * not. This will decide how to scroll to the view. If the view
                 * is not yet created we need to wait for it to be created
                 * otherwise it is safe to animate the view. The simple solution
                 * is to run on loop and keep scrolling until the target item
                 * has been created.
                 */
                mSelectionAnimator = new Runnable() {

                    @Override
                    public void run() {
                        if (toRight) {
                            int targetOffset = targetIndex;
                            if (targetOffset > mFirstChild + getChildCount()) {
                                // child is not created yet.
                                int itemsTo = Math.abs(targetOffset - mFirstChild);
                                // The time for each step shrinks with distance. A target 5 items
                                // past mFirstChild gets 250 / 5 = 50 ms per child-width step.
                                // itemsTo is never zero here: in this branch it exceeds the child
                                // count, and in the left branch it is at least 1.
                                int animTime = MOVE_TO_DURATION / itemsTo;
                                if (animate) {
                                    smoothScroll(getScrollX(), getChildAt(0).getWidth(),
                                            animTime);
                                } else {
                                    scrollTo(getScrollX() + getChildAt(0).getWidth(), 0);
                                }
                                postOnAnimationLoop(this);
                            } else {
                                // child is already created. animate to it.
                                selectItem(targetOffset - mFirstChild - 1, animate);
                            }
                        } else {
                            if (targetIndex <= mFirstChild) {
                                // child is not created yet.
                                int itemsTo = Math.abs(targetIndex - mFirstChild) + 1;
                                int animTime = MOVE_TO_DURATION / itemsTo;
                                if (animate) {
                                    smoothScroll(getScrollX(), -getChildAt(0).getWidth(),
                                            animTime);
                                } else {
                                    scrollTo(getScrollX() - getChildAt(0).getWidth(), 0);
                                }
                                postOnAnimationLoop(this);
                            } else {
                                // child is already created. animate to it.
                                selectItem(targetIndex - mFirstChild - 1, animate);
                            }
                        }
                    }
                };
                postOnAnimationLoop(mSelectionAnimator);
            }
        }
    }

    /**
     * Set the selection to a specific position.
     * <p>
     * Moves to the specified position without animation.
     * </p>
     *
     * @param position
     *            the position to select.
     */
    @Override
    public void setSelection(int position) {
        setSelection(position, false);
    }

    /**
     * Post a runnable on the view loop. The implementation depends on the API
     * level used. Android 4.1 introduced pushing events to the host to make
     * animations even more smooth.
     *
     * @param runnable
     *            the runnable to be posted on the loop.
     */
    public void postOnAnimationLoop(Runnable runnable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            super.postOnAnimation(runnable);
        } else {
            super.post(runnable);
        }
    }

    /**
     * Post a runnable on the view loop. The implementation depends on the API
     * level used. Android 4.1 introduced pushing events to the host to make
     * animations even more smooth.
     * <p>
     * This version posts the runnable after the given delay.
     * </p>
     *
     * @param runnable
     *            The runnable to be posted on the loop.
     * @param time
     *            The delay in milliseconds.
     */
    public void postOnAnimationLoopDelayed(Runnable runnable, long time) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            super.postOnAnimationDelayed(runnable, time);
        } else {
            super.postDelayed(runnable, time);
        }
    }

    /**
     * Set endless mode.
     * <p>
     * You can specify whether the scrolling should reach to the end of the
     * items or not.
     * </p>
     *
     * @param enabled
     *            {@code true} to enable it or {@code false} to disable it.
     */
    public void setEndless(boolean enabled) {
        if (mEndlessMode != enabled) {
            mEndlessMode = enabled;
            if (getChildCount() != 0) {
                // update the views added to the widget.
                resetToInitialState();
            }
        }
    }

    /**
     * Get endless mode.
     *
     * @return {@code true} if endless mode is enabled or {@code false}
     *         otherwise.
     */
    public boolean isEndless() {
        return mEndlessMode;
    }

    /**
     * Set the item spacing.
     *
     * @param spacing
     *            the spacing in dp.
     */
    public void setSpacing(float spacing) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Converting from dp truncates. 4 dp at density 1.5 gives 6 px, and 3 dp gives 4.5, which
        // becomes 4 px.
        int pixels = (int) (spacing * metrics.density);
        if (pixels != mSpacing) {
            mSpacing = pixels;
            if (getChildCount() != 0) {
                // update the views added to the widget.
                resetToInitialState();
            }
        }
    }

    /**
     * Get the spacing between items.
     *
     * @return the spacing between items.
     */
    public int getSpacing() {
        return mSpacing;
    }

    /**
     * Set the alignment for this gallery.
     * <p>
     * This will align the items on the gallery. Default is center. 'Left' means
     * the items are aligned to the left edge, the center of the item is on the
     * center auf the edge etc.
     * </p>
     *
     * @param gravity
     *            the gravity to use.
     */
    public void setGravity(Gravity gravity) {
        mGravity = gravity;
        positionItems();
    }

    /**
     * Get the alignment for this gallery.
     *
     * @return the alignment for this gallery.
     */
    public Gravity getGravity() {
        return mGravity;
    }

    /**
     * Set the scroll style.
     *
     * @param style
     *            the scrolling style to set.
     */
    public void setScrollStyle(ScrollingStyle style) {
        mScrollingStyle = style;
    }

    /**
     * Get the current scrolling style.
     *
     * @return the current scrolling style.
     */
    public ScrollingStyle getScrollStyle() {
        return mScrollingStyle;
    }

    /**
     * Get the transformation used.
     *
     * @return the transformation used.
     */
    public ITransformation getTransformation() {
        return mTransformation;
    }

    /**
     * Set the transformation to use.
     *
     * @param transformation
     *            the transformation to use.
     */
    public void setTransformation(ITransformation transformation) {
        mTransformation = transformation;
        // getChildStaticTransformation is consulted only while static transformations are enabled,
        // so this follows whether a transformation is set.
        setStaticTransformationsEnabled(mTransformation != null);
        resetToInitialState();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = 0;

        if (widthMode == MeasureSpec.EXACTLY) {
            widthSize = MeasureSpec.getSize(widthMeasureSpec);
        }

        switch (heightMode) {
            case MeasureSpec.AT_MOST:
                heightSize = MeasureSpec.getSize(heightMeasureSpec);
                // The first adapter item decides the height, and the gallery shrinks to it when it
                // is smaller than the available space.
                if (mAdapter != null && mAdapter.getCount() != 0) {
                    View child = inflateView(0);
                    child.measure(widthSize
                            | MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST),
                            heightSize
                                    | MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST));
                    int childHeight = child.getMeasuredHeight();
                    // Since we would like to resize the view with the view
                    // height we would like to store it here.
                    if (childHeight < heightSize) {
                        heightSize = childHeight;
                    }
                }
                break;
            case MeasureSpec.EXACTLY:
                // Just check height size.
                heightSize = MeasureSpec.getSize(heightMeasureSpec);
                break;
            case MeasureSpec.UNSPECIFIED:
                // With no height constraint, the height equals the first item's measured height,
                // or 0 when there are no items.
                if (mAdapter != null && mAdapter.getCount() != 0) {
                    View child = inflateView(0);
                    child.measure(widthSize
                            | MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST),
                            MeasureSpec.UNSPECIFIED);
                    heightSize = child.getMeasuredHeight();
                }
                break;
        }

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (mAdapter != null && mAdapter.getCount() != 0 && !mInLayout) {
            // The guard stops child attachment and selection changes from re-entering onLayout
            // through requestLayout.
            mInLayout = true;

            if (getChildCount() == 0) {
                // With no children attached, the right cursor starts just after the left cursor.
                // The first fill therefore begins at mFirstChild + 1, which is item 0 after a
                // reset.
                mLastChild = mFirstChild + 1;
                int offset = mSpacing;

                int fillRight = getWidth();
                fillToRight(fillRight, offset);

                // This restores the remembered selection without animation, after the viewport has
                // been filled.
                selectItem(mSelectedIndex, false);
            } else {
                updateGallery();
            }

            mInLayout = false;
        }
    }

    /**
     * Request update and possible update of this gallery.
     */
    private void updateGallery() {
        // Recycling runs before filling, so the fill starts from the edges of the children that
        // remain visible.
        int fillLeft = getScrollX();
        int fillRight = getScrollX() + getWidth();
        removeOutBoundViews(fillLeft, fillRight);
        int offset = 0;

        if (getChildCount() != 0) {
            offset = getChildAt(0).getLeft();
            fillToLeft(fillLeft, offset);

            offset = getChildAt(getChildCount() - 1).getRight();
            fillToRight(fillRight, offset);
        } else {
            // When no child remains, filling restarts from content x 0 and from the gallery width.
            fillToLeft(fillLeft, offset);
            fillToRight(fillRight, getWidth());
        }
    }

    /**
     * Fill available space in the leftwards direction of the widget.
     * <p>
     * The layout will be done from the offset position in the given direction.
     * </p>
     *
     * @param fillLeft
     *            the left edge of the widget.
     * @param fillOffset
     *            the offset position.
     */
    private void fillToLeft(int fillLeft, int fillOffset) {
        int offset = fillOffset;
        int left;
        View currentView;
        // In non-endless mode the loop stops once item 0 has been added (mFirstChild drops to -1).
        // In endless mode it wraps to the last item and only stops when the gap up to fillLeft is
        // covered.
        while ((mEndlessMode || mFirstChild >= 0) && offset > fillLeft) {
            left = offset;

            // EndlessMode mode.
            if (mFirstChild < 0 && mEndlessMode) {
                mFirstChild = mAdapter.getCount() - 1;
            }

            currentView = inflateView(mFirstChild);
            // The new child's right edge sits one spacing left of the current leftmost edge. It is
            // inserted at index 0, so child order always matches left-to-right position.
            layoutChild(currentView, left - currentView.getMeasuredWidth() - mSpacing);
            offset -= currentView.getMeasuredWidth() + mSpacing;
            attachView(currentView, false);

            mFirstChild--;
        }
    }

    /**
     * Fill available space in the rightwards direction of the widget.
     * <p>
     * The layout will be done from the offset position in the given direction.
     * </p>
     *
     * @param fillRight
     *            the right edge of the widget.
     * @param fillOffset
     *            the offset position.
     */
    private void fillToRight(int fillRight, int fillOffset) {
        int offset = fillOffset;
        View currentView;
        int left;

        // This is the mirror of fillToLeft: in endless mode it wraps to item 0 after the last
        // item. The loop stops once the right edge passes fillRight.
        while ((mEndlessMode || mLastChild < mAdapter.getCount()) && offset < fillRight) {
            left = offset;
            // EndlessMode mode.
            if (mLastChild >= mAdapter.getCount() && mEndlessMode) {
                mLastChild = 0;
            }

            currentView = inflateView(mLastChild);

            // The spacing is added before each child, so the gap sits on the child's left. The
            // first fill in onLayout already starts at mSpacing.
            layoutChild(currentView, left + mSpacing);
            offset += currentView.getMeasuredWidth() + mSpacing;

            // connect view to the container.
            attachView(currentView, true);

            mLastChild++;
        }
    }

    /**
     * Inflates the view at the given position with the existing cached views as
     * convertView.
     *
     * @param position
     *            the position to inflate the view for.
     * @return the inflated view.
     */
    private View inflateView(int position) {
        // An empty pool gives a null convertView, so the adapter must then create a new view.
        // Children are measured AT_MOST against the gallery's last measured size.
        View view = mAdapter.getView(position, mRecycledViews.poll(), null);

        if (view != null) {
            LayoutParams params = view.getLayoutParams();
            if (params == null) {
                params = generateDefaultLayoutParams();
                view.setLayoutParams(params);
            }
            view.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
        }
        return view;
    }

    /**
     * Perform layout of child view.
     *
     * @param child
     *            the view to layout.
     * @param left
     *            the left coordinate of the view.
     */
    private void layoutChild(View child, int left) {
        int childLeft = left;
        int childRight = childLeft + child.getMeasuredWidth();
        // All children are laid out top-aligned at y 0. Their height comes only from their own
        // measurement.
        int childBottom = child.getMeasuredHeight();
        child.layout(childLeft, 0, childRight, childBottom);
    }

    /**
     * Attaches the given child view to the container.
     *
     * @param view
     *            the view to add.
     * @param viewAsFirst
     *            {@code true} adds the view after all others, {@code false}
     *            adds it before all others.
     * @return true if successful.
     */
    private boolean attachView(View view, boolean viewAsFirst) {
        LayoutParams viewParams = view.getLayoutParams();
        // An index of -1 appends the view at the end, and 0 inserts it in front.
        int index = viewAsFirst ? -1 : 0;
        return addViewInLayout(view, index, viewParams);
    }

    /* ================ View interaction handling ================ */

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean scrollStarted = false;
        int action = event.getAction();

        // Once scrolling has started, every move is intercepted at once so the rest of the drag
        // comes to onTouchEvent.
        if (action == MotionEvent.ACTION_MOVE && mScrolling) {
            scrollStarted = true;
        } else {
            if (getChildCount() != 0) {
                mGestureDetector.onTouchEvent(event);

                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // The pointer id and down position are the reference point for the slop
                        // check on later moves.
                        mActivePointerId = event.getPointerId(0);
                        mTouchDownX = event.getX();
                        mTouchDownY = event.getY();
                        // A new touch stops any fling or snap animation that is still running.
                        stopScrolling();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        mScrolling = false;
                        mActivePointerId = MotionEvent.INVALID_POINTER_ID;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        final int activePointerId = mActivePointerId;
                        final int pointerIndex = event.findPointerIndex(activePointerId);
                        if (activePointerId != MotionEvent.INVALID_POINTER_ID
                                && pointerIndex != -1) {
                            final MotionEvent ev = MotionEvent.obtain(event);
                            handleActionMove(ev);
                        }
                        break;
                    default:
                        break;
                }
                scrollStarted = mScrolling;
            }
        }
        return scrollStarted;
    }

    /**
     * Checks whether the touch event has moved enough to trigger a scroll.
     *
     * @param event
     *            the touch event.
     * @param pointerIndex
     *            the pointer index for the finger in the touch event.
     * @return true if the scroll threshold was exceeded otherwise false.
     */
    private boolean checkScrollDelta(MotionEvent event, final int pointerIndex) {
        final float x = event.getX(pointerIndex);
        final float y = event.getY(pointerIndex);
        final float yDiff = Math.abs(mTouchDownY - y);
        final float xDiff = Math.abs(mTouchDownX - x);

        // Calculate the distance moved
        return xDiff > mTouchSlop && xDiff > yDiff;
    }

    /**
     * Will compare the distance between the edge of the scrollview and let the
     * scrollview handle the touch event if it feels it wants it.
     *
     * @param ev
     *            Motion event.
     */
    private void handleActionMove(MotionEvent ev) {
        final int activePointerId = mActivePointerId;
        final int pointerIndex = ev.findPointerIndex(activePointerId);

        if (checkScrollDelta(ev, pointerIndex)) {
            mScrolling = true;
            ViewParent parent = getParent();
            if (parent != null) {
                // Once horizontal scrolling starts, the parent must not take over the gesture, for
                // example a vertically scrolling container.
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        boolean done = (action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL);

        if (action == MotionEvent.ACTION_MOVE && !mScrolling) {
            // we have moved over the current scrolling thresh-hold. if the
            // scrollStarted is false we do not update scroll position since we
            // do not known if we will trigger scroll for the gallery. but this
            // event is used by the gesture detector.
            final MotionEvent ev = MotionEvent.obtain(event);
            handleActionMove(ev);
        }

        boolean handled = mGestureDetector.onTouchEvent(event);
        // An up or cancel that is not a tap or fling ends the drag. The items then snap to the
        // nearest one, and the parent is allowed to intercept again.
        if (!handled && done) {
            // didn't handle event and we are in done state. notify touch ended.
            mScrolling = false;

            positionItems();

            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(false);
            }
        }

        // consume any events that we use.
        return true;
    }

    /**
     * Get the index of the clicked view or -1 if none.
     *
     * @param event
     *            the event to get the index for.
     * @return the index or -1.
     */
    private int getClickedViewIndex(MotionEvent event) {
        int scrollX = getScrollX();
        // Event coordinates are relative to the view, while child hit rects are in scrolled
        // content coordinates, so the scroll offset is added.
        int eventX = (int) (scrollX + event.getX());
        int eventY = (int) event.getY();
        int clickedItemIndex = AdapterView.INVALID_POSITION;
        Rect frame = new Rect();

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.getHitRect(frame);

            if (frame.contains(eventX, eventY)) {
                clickedItemIndex = i;
                break;
            }
        }

        return clickedItemIndex;
    }

    /* ======== GestureDetector.OnGestureListener interface ======== */

    @Override
    public boolean onDown(MotionEvent event) {
        stopScrolling();
        // The gesture detector needs true here to keep reporting the scroll, fling and tap events
        // that follow.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        boolean handled = false;
        int clickedItemIndex = getClickedViewIndex(event);

        // if there is a listener for item click then notify this.
        OnItemClickListener listener = getOnItemClickListener();

        if (clickedItemIndex != AdapterView.INVALID_POSITION) {
            // Child i holds adapter item mFirstChild + i + 1, wrapped by the item count for
            // endless mode. Java's % keeps the sign of the dividend, so a negative result is
            // shifted up by one count. For example, with 5 items, mFirstChild 3 and child 2 this
            // gives 6 % 5 = 1.
            int position = (mFirstChild + clickedItemIndex + 1) % mAdapter.getCount();
            if (position < 0) {
                position = position + mAdapter.getCount();
            }

            View childView = getChildAt(clickedItemIndex);
            if (listener != null) {
                listener.onItemClick(this, childView, position, childView.getId());
            }

            // just select this item
            selectItem(clickedItemIndex, true);

            handled = true;

        }
        return handled;
    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX,
            float distanceY) {
        // Drag distances are applied only after the slop check has set mScrolling, and they are
        // clamped to the content limits.
        if (mScrolling) {
            int scrollX = (int) (getScrollX() + distanceX);
            // limit scrolling to fit children.
            scrollX = fixScroll(scrollX);
            // do the scrolling
            super.scrollTo(scrollX, 0);
        }
        return mScrolling;

    }

    @Override
    public void onLongPress(MotionEvent event) {
        int clickedItemIndex = getClickedViewIndex(event);

        // if there is a listener for item long click then notify this.
        OnItemLongClickListener listener = getOnItemLongClickListener();

        // Selection and haptic feedback happen only when a long-click listener is set.
        if (listener != null && clickedItemIndex != AdapterView.INVALID_POSITION) {
            int position = (mFirstChild + clickedItemIndex + 1) % mAdapter.getCount();
            if (position < 0) {
                position = position + mAdapter.getCount();
            }

            View childView = getChildAt(clickedItemIndex);
            listener.onItemLongClick(this, childView, position, childView.getId());
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            // just select this item
            selectItem(clickedItemIndex, true);
        }

    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {

        if (ScrollingStyle.GALLERY.equals(mScrollingStyle)) {
            // The velocity is negated because scroll X grows while the finger moves left.
            fling(getScrollX(), (int) -velocityX);
        } else if (ScrollingStyle.VIEW_PAGER.equals(mScrollingStyle)) {
            // A finger moving left (negative velocity) selects the next child, and a finger moving
            // right selects the previous one. The change is one item per fling.
            boolean isRight = velocityX < 0;
            if (isRight) {
                selectItem(getSelectedItemIndexInternal() + 1, true);
            } else {
                selectItem(getSelectedItemIndexInternal() - 1, true);
            }
        }
        return true;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Without an adapter there is nothing to fill or select.
        if (mAdapter == null) {
            return;
        }
        // Every scroll step recycles children that left the viewport and fills the gaps on both
        // sides. This keeps mFirstChild and mLastChild in step with the scroll position.
        updateGallery();
        if (mTransformation != null) {
            // Static transformations are cached per child. Invalidating forces
            // getChildStaticTransformation to run again for the new scroll position.
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).invalidate();
            }
        }

        // handle item selection
        if (mItemSelectedListener != null) {
            int selectedIndex = getSelectedItemIndexInternal();
            // This is the adapter position of the selected child, using the same +1 mapping as the
            // tap handlers, wrapped past the last item in endless mode. The listener fires only
            // when this value changes between scroll steps.
            int adapterIndex = mFirstChild + selectedIndex + 1;
            if (adapterIndex >= mAdapter.getCount()) {
                adapterIndex = adapterIndex % mAdapter.getCount();
            }
            if (adapterIndex != mSelectedIndex) {
                mSelectedIndex = adapterIndex;
                View view = getChildAt(selectedIndex);
                if (view != null) {
                    mItemSelectedListener.onItemSelected(this, view, adapterIndex, view.getId());
                }
            }
        }
    }

    /**
     * Make sure the scroll value is within limits.
     *
     * @param scrollX
     *            the value currently used for scroll.
     * @return the value fixed to fit with the content.
     */
    private int fixScroll(int scrollX) {
        int origX = scrollX;
        if (!mEndlessMode && getChildCount() != 0) {
            boolean firstChildOnScreen = false;
            // mFirstChild below zero means no item is left to add on the left, so adapter item 0
            // is attached. Likewise mLastChild == count means the last item is attached. Only then
            // can an edge be reached, and clamping applies only outside endless mode.
            if (mFirstChild < 0) {
                firstChildOnScreen = true;
            }
            boolean lastChildOnScreen = false;
            if (mLastChild == mAdapter.getCount()) {
                lastChildOnScreen = true;
            }
            if (firstChildOnScreen) {
                scrollX = checkLeftLimit(scrollX);
                if (lastChildOnScreen) {
                    scrollX = checkRightLimit(scrollX);
                }

                // Hitting the left limit also ends any running scroll or fling, so the animator
                // stops pushing against the edge.
                if (scrollX != origX) {
                    stopScrolling();
                }
            } else if (lastChildOnScreen) {
                scrollX = checkRightLimit(scrollX);
            }
        }

        return scrollX;
    }

    /**
     * Check so the offset is not passing the left limit of the widget.
     *
     * @param offset
     *            the offset to check.
     * @return the left limit.
     */
    private int checkLeftLimit(int offset) {
        int newOffset = offset;
        int childWidth;
        int limit = 0;

        // Compare against left edge.
        switch (mGravity) {
            case LEFT:
                limit = 0;
                break;
            case CENTER:
                childWidth = getChildAt(0).getWidth();
                // The limit is measured from content x 0. With a 320-wide gallery and a 120-wide
                // first child it is -100, which lets that child sit in the middle of the screen.
                limit = -(getWidth() - childWidth) / 2;
                break;
            case RIGHT:
                childWidth = getChildAt(0).getWidth();
                limit = -(getWidth() - childWidth);
                break;
            default:
                break;
        }

        if (newOffset < limit) {
            newOffset = limit;
        }

        return newOffset;
    }

    /**
     * Check if the offset is not passing the right limit of the widget.
     *
     * @param offset
     *            the offset to check.
     * @return the right limit.
     */
    private int checkRightLimit(int offset) {
        int newOffset = offset;
        View lastView = getChildAt(getChildCount() - 1);
        int limit = 0;

        switch (mGravity) {
            case LEFT:
                limit = lastView.getLeft();
                break;
            case CENTER:
                int childWidth = lastView.getWidth();
                limit = lastView.getLeft() + (childWidth - getWidth()) / 2;
                break;
            case RIGHT:
                limit = lastView.getRight() - getWidth();
                break;
            default:
                break;
        }

        if (offset > limit) {
            // This re-enters fixScroll with the limit itself. If both ends are attached, the left
            // limit is applied too. The nested checkRightLimit sees offset == limit, so the
            // recursion stops after one level.
            newOffset = fixScroll(limit);
        }

        return newOffset;
    }

    /**
     * Position items in view to fit within bounds set by gravity.
     */
    private void positionItems() {
        // This snaps to whichever child is currently nearest the gravity position.
        selectItem(getSelectedItemIndexInternal(), true);
    }

    /**
     * Select an item to in the view. Called with position in current view
     * space.
     *
     * @param index
     *            the index to select.
     * @param center
     *            {@code true} to animate the scrolling to the item.
     */
    private void selectItem(int index, boolean center) {

        if (getChildCount() == 0) {
            return;
        }

        int itemIndex = index;
        /* Sanity check */
        if (itemIndex < 0) {
            itemIndex = 0;
        } else if (itemIndex >= getChildCount()) {
            itemIndex = getChildCount() - 1;
        }

        View positionToView = getChildAt(itemIndex);

        // center pos
        int targetPosition = 0;
        int sourcePosition = getScrollX();
        switch (mGravity) {
            case LEFT:
                targetPosition = positionToView.getLeft();
                targetPosition = -(getScrollX() - (targetPosition));
                break;
            case CENTER:
                // Get the center of the view.
                // i.e. the left edge + half the width.
                targetPosition = positionToView.getLeft() + positionToView.getWidth() / 2;
                // We also need to center the target.
                targetPosition = -(getScrollX() - targetPosition + getWidth() / 2);
                break;
            case RIGHT:
                targetPosition = positionToView.getLeft() + positionToView.getWidth();
                targetPosition = -(getScrollX() + getWidth() - targetPosition);
                break;
            default:
                break;
        }

        // The two negations cancel the current scroll, so the target is plain content geometry.
        // For CENTER it is the child centre minus half the width: a child at left 400, 100 wide,
        // in a 320-wide gallery gives 450 - 160 = 290, which puts its centre at 450, the middle of
        // the visible range 290..610. LEFT gives the child's left edge and RIGHT gives its right
        // edge minus the width.
        targetPosition = targetPosition + sourcePosition;

        if (center) {
            // An animated selection always takes SELECTION_MOVE_DURATION, whatever the distance.
            smoothScroll(sourcePosition, targetPosition - sourcePosition, SELECTION_MOVE_DURATION);
        } else {
            setScrollX(targetPosition);
        }
    }

    /**
     * Get the index of the item with current configuration.
     *
     * @return the current index of the selected element.
     */
    private int getSelectedItemIndexInternal() {
        int index = AdapterView.INVALID_POSITION;
        if (getChildCount() != 0) {
            // default to first view as lower bound.
            index = 0;

            switch (mGravity) {
                case LEFT: {
                    int lastValue = getChildAt(0).getLeft();
                    // This walks right while each left edge gets closer to the scroll position and
                    // stops at the first one that does not. It relies on children being ordered
                    // left to right.
                    for (int i = 1; i < getChildCount(); i++) {
                        View comparisonView = getChildAt(i);
                        if (Math.abs(getScrollX() - comparisonView.getLeft()) >= Math.abs(getScrollX()
                                - lastValue)) {
                            break;
                        }
                        lastValue = comparisonView.getLeft();
                        index = i;
                    }
                }
                    break;
                case CENTER: {
                    int currentPos = (getScrollX() + getWidth() / 2);
                    int lastValue = Integer.MIN_VALUE;
                    for (int i = 0; i < getChildCount(); i++) {
                        View comparisonView = getChildAt(i);
                        int comparisonPosition = comparisonView.getLeft() + comparisonView.getWidth()
                                / 2;
                        // The comparison is strict, so on equal distance the earlier child stays
                        // selected.
                        if (Math.abs(currentPos - comparisonPosition) < Math.abs(currentPos
                                - lastValue)) {
                            lastValue = comparisonPosition;
                            index = i;
                        }
                    }
                }
                    break;
                case RIGHT: {
                    int lastValue = Integer.MAX_VALUE;
                    // This walks from the last child leftwards, comparing right edges with the
                    // gallery's right edge.
                    for (int i = getChildCount() - 1; i >= 0; i--) {
                        View comparisonView = getChildAt(i);
                        int currentPosition = getScrollX() + getWidth();
                        if (Math.abs(currentPosition - comparisonView.getRight()) >= Math.abs(currentPosition
                                - lastValue)) {
                            break;
                        }
                        lastValue = comparisonView.getRight();
                        index = i;
                    }
                }
                    break;
                default:
                    break;
            }
        }
        return index;
    }

    @Override
    public int getSelectedItemPosition() {
        int index = getSelectedItemIndexInternal();
        return mFirstChild + index + 1;
    }

    @Override
    public long getSelectedItemId() {
        return getChildAt(getSelectedItemIndexInternal()).getId();
    }

    @Override
    public Object getSelectedItem() {
        return mAdapter.getItem(getSelectedItemPosition());
    }

    private OnItemSelectedListener mItemSelectedListener;

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mItemSelectedListener = listener;
        super.setOnItemSelectedListener(listener);
    }

    /**
     * Remove redundant views.
     *
     * @param left
     *            The left limit of the view port.
     * @param right
     *            The right limit of the view port.
     */
    private void removeOutBoundViews(int left, int right) {
        // Remove from left
        int numChildren = getChildCount();
        if (numChildren > 0) {
            int currentRight = getChildAt(0).getRight();
            View currentLeftView = getChildAt(0);
            // A child is removed only once it lies completely outside the viewport. Each removal
            // moves the cursor inward, and in endless mode the cursor wraps at the ends of the
            // adapter.
            while (currentRight < left && numChildren > 0) {
                removeViewInLayout(currentLeftView);

                numChildren--;
                // Removed views are appended to the recycle pool. inflateView takes them from the
                // head, oldest first, and passes them as convertView.
                mRecycledViews.add(currentLeftView);
                mFirstChild++;

                if (mFirstChild > mAdapter.getCount() - 1 && mEndlessMode) {
                    mFirstChild = 0;
                }

                currentLeftView = getChildAt(0);
                if (currentLeftView == null)
                    break;
                currentRight = getChildAt(0).getRight();
            }
        }

        // Remove from right
        if (numChildren > 0) {
            int currentLeft = getChildAt(numChildren - 1).getLeft();
            View currentRightView = getChildAt(numChildren - 1);

            while (currentLeft > right && numChildren > 0) {
                removeViewInLayout(currentRightView);
                numChildren--;
                mRecycledViews.add(currentRightView);
                mLastChild--;

                if (mLastChild < 0 && mEndlessMode) {
                    mLastChild = mAdapter.getCount() - 1;
                }

                currentRightView = getChildAt(numChildren - 1);
                if (currentRightView == null)
                    break;
                currentLeft = getChildAt(numChildren - 1).getLeft();
            }
        }
    }

    private void onScrollerChanged(int newX) {
        int fixedX = fixScroll(newX);
        super.scrollTo(fixedX, 0);
    }

    private void smoothScroll(int start, int distance) {
        stopScrolling();
        mScroller.startScroll(start, 0, distance, 0);
        postOnAnimationLoop(mScrollAnimator);
    }

    private void smoothScroll(int start, int distance, int time) {
        stopScrolling();
        mScroller.startScroll(start, 0, distance, 0, time);
        postOnAnimationLoop(mScrollAnimator);
    }

    private void fling(int startX, int velocity) {
        stopScrolling();
        mScroller.fling(startX, 0, velocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
        postOnAnimationLoop(mFlingAnimator);
    }

    private void stopScrolling() {
        mScrolling = false;
        // forceFinished makes computeScrollOffset return false. Both animators are also unposted,
        // so neither one runs another frame.
        mScroller.forceFinished(true);
        removeCallbacks(mFlingAnimator);
        removeCallbacks(mScrollAnimator);
    }

    /* ========= Saved lifecycle ========= */

    public static class SavedState extends BaseSavedState {
        private int mSelectedIndex;

        private int mFirstChild;

        private boolean mCircular;

        private int mScrollingStyle;

        private int mGravity;

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // The field order here must match the read order in the Parcel constructor.
            out.writeInt(mFirstChild);
            out.writeInt(mSelectedIndex);
            out.writeInt(mCircular ? 1 : 0);
            out.writeInt(mScrollingStyle);
            out.writeInt(mGravity);
        }

        @SuppressWarnings("hiding")
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };

        private SavedState(Parcel in) {
            super(in);
            mFirstChild = in.readInt();
            mSelectedIndex = in.readInt();
            mCircular = in.readInt() == 1;
            mScrollingStyle = in.readInt();
            mGravity = in.readInt();
        }

    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // State that did not come from this class is passed to the superclass unchanged.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        mFirstChild = ss.mFirstChild;
        mEndlessMode = ss.mCircular;
        // Enums are stored by ordinal. Reordering the constants of Gravity or ScrollingStyle
        // changes what a saved state restores to.
        mScrollingStyle = ScrollingStyle.values()[ss.mScrollingStyle];
        mGravity = Gravity.values()[ss.mGravity];
        mSelectedIndex = ss.mSelectedIndex;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);

        ss.mFirstChild = mFirstChild;
        // This saves the child index of the selected view, not an adapter position.
        ss.mSelectedIndex = getSelectedItemIndexInternal();
        ss.mCircular = mEndlessMode;
        ss.mScrollingStyle = mScrollingStyle.ordinal();
        ss.mGravity = mGravity.ordinal();

        return ss;
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        boolean result = false;
        if (mTransformation != null) {
            result = mTransformation.getChildTransformation(child, t);
        }
        return result;
    }

    /**
     * Values for setgravity method.
     */
    public enum Gravity {
        /**
         * Align items against left side of gallery.
         */
        LEFT,
        /**
         * Center items in the gallery.
         */
        CENTER,
        /**
         * Align items against right side of gallery.
         */
        RIGHT,
    }

    /**
     * Values for set scroll style method.
     */
    public enum ScrollingStyle {
        /**
         * Style as a gallery, the gallery is scrolled freely.
         */
        GALLERY,
        /**
         * Style as a ViewPager, the gallery is scrolled to an item.
         */
        VIEW_PAGER,
    }

}
