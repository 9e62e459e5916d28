package com.velnenor.swr30.extension.stopwatch.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnenor.swr30.extension.stopwatch.R;
import com.velnenor.swr30.extension.stopwatch.utils.StopWatchUtils;

/**
 * A horizontal row of one ImageView per item, where the selected item shows mResourceSelected and
 * the others show mResourceNotSelected. Each child's view id equals its index, so a click maps
 * straight to an index.
 */
public class CustomIndicator extends LinearLayout {
    private static final float DEFAULT_WEIGHT = 1;
    private static final String ACCENT_COLOR_PACKAGE = "com.sonyericsson.uxp";
    private static final String ACCENT_COLOR_NAME_SOMC = "somc_theme_accent_color_light";
    private static final String ACCENT_COLOR_NAME_SEMC = "semc_theme_accent_color";
    private static final String ACCENT_COLOR_TYPE = "color";

    /**
     * The index of the selected child, which is also that child's view id.
     */
    private volatile int mSelectedIndex = 0;
    private int mResourceSelected = 0;
    private int mResourceNotSelected = 0;
    private int mNumberOfItems = 0;
    private boolean mEnableTouch = true;
    private boolean mUseAccentColor = false;

    private ICustomIndicatorListener mCustomIndicatorListener;

    public interface ICustomIndicatorListener {

        void onIndexChanged(int previousIndex, int newIndex);
    }

    public CustomIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.CustomIndicator, 0, 0);

        try {
            // The defaults are 0 items, touch enabled and accent color enabled.
            mNumberOfItems = a.getInt(R.styleable.CustomIndicator_numberOfItems, 0);
            mResourceSelected =
                    a.getResourceId(R.styleable.CustomIndicator_resourceSelected, 0);
            mResourceNotSelected =
                    a.getResourceId(R.styleable.CustomIndicator_resourceNotSelected, 0);
            mEnableTouch = a.getBoolean(R.styleable.CustomIndicator_touchEnabled, true);
            mUseAccentColor =
                    a.getBoolean(R.styleable.CustomIndicator_useAccentColor, true);
        } finally {
            // release the TypedArray so that it can be reused.
            a.recycle();
        }
        // Built only after the attributes are read, so the first set of children reflects the
        // styled count, resources and touch setting.
        this.generateIndicator();
    }

    /**
     * The click listener
     */
    private final OnClickListener mClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // generateIndicator sets each child's id to its index, so the id can be used as the
            // index.
            updateViews(view.getId());
        }
    };

    /**
     * Update views and notify listener
     * 
     * @param viewId The ID of the view that was selected
     */
    private void updateViews(int viewId) {
        // Kept before mSelectedIndex is overwritten, so the listener receives both the old and the
        // new index.
        int previousIndex = mSelectedIndex;
        // getChildAt returns null for an index outside the current children, so a missing view is
        // skipped rather than updated.
        ImageView previousImageView = (ImageView) getChildAt(mSelectedIndex);
        if (previousImageView != null) {
            previousImageView.setImageResource(mResourceNotSelected);
            if (mUseAccentColor) {
                previousImageView.setColorFilter(Color.BLACK);
            }
        }
        mSelectedIndex = viewId;
        ImageView currentImageView = (ImageView) getChildAt(mSelectedIndex);
        if (currentImageView != null) {
            currentImageView.setImageResource(mResourceSelected);
            if (mUseAccentColor) {
                currentImageView.setColorFilter(StopWatchUtils.getAccentColor());
            }
        }

        // This is called on every update, including when the new index equals the previous one.
        if (mCustomIndicatorListener != null) {
            mCustomIndicatorListener.onIndexChanged(previousIndex, mSelectedIndex);
        }
    }

    /**
     * For generating one image per item
     */
    public void generateIndicator() {
        // Clears old children first, so calling this again rebuilds the row instead of adding
        // duplicates. The setters only store values, and only this method applies them to the
        // children.
        this.removeAllViews();
        if (mNumberOfItems > 0) {
            for (int i = 0; i < mNumberOfItems; i++) {
                final int resourceId =
                        (mSelectedIndex == i) ? mResourceSelected : mResourceNotSelected;
                final ImageView imageView = new ImageView(this.getContext());
                final LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT,
                                                            LayoutParams.WRAP_CONTENT,
                                                            DEFAULT_WEIGHT);
                imageView.setLayoutParams(param);
                imageView.setImageResource(resourceId);
                // The id is the index that the click listener passes to updateViews.
                imageView.setId(i);
                if (mSelectedIndex == i && mUseAccentColor) {
                    imageView.setColorFilter(StopWatchUtils.getAccentColor());
                }
                // Touch is wired only while the row is built, so setTouchEnabled has no effect
                // until the next rebuild.
                if (mEnableTouch) {
                    imageView.setOnClickListener(mClickListener);
                }
                this.addView(imageView);
            }
        }
    }

    /**
     * For getting the selected index
     * 
     * @return Selected index
     */
    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    /**
     * Set custom indicator listener
     * 
     * @param customIndicatorListener Custom indicator listener to set
     */
    public void setCustomIndicatorListener(ICustomIndicatorListener customIndicatorListener) {
        this.mCustomIndicatorListener = customIndicatorListener;
    }

    /**
     * Get number of items
     * 
     * @return Number of items
     */
    public int getNumberOfItems() {
        return mNumberOfItems;
    }

    /**
     * Set number of items
     * 
     * @param numberOfItems Number of items
     */
    public void setNumberOfItems(int numberOfItems) {
        // Zero or a negative count is ignored, so the previous count stays.
        if (numberOfItems > 0) {
            this.mNumberOfItems = numberOfItems;
        }
    }

    /**
     * Set whether touch is enabled or not
     * 
     * @param enabled Whether touch is enabled or not
     */
    public void setTouchEnabled(boolean enabled) {
        mEnableTouch = enabled;
    }

    /**
     * Check if touch is enabled
     * 
     * @return Whether touch is enabled or not
     */
    public boolean isTouchEnabled() {
        return mEnableTouch;
    }

    /**
     * Set whether, or not it should use accent color.
     * 
     * @param useAccentColor Whether, or not to use accent color
     */
    public void setUseAccentColor(boolean useAccentColor) {
        this.mUseAccentColor = useAccentColor;
    }

    /**
     * Check if it uses some accent color or not
     * 
     * @return Whether it uses some accent color or not
     */
    public boolean isUsingAccentColor() {
        return mUseAccentColor;
    }

    /**
     * Set resources for selected and not selected
     * 
     * @param resourceSelected Resource for selected index
     * @param resourceNotSelected Resource for not selected index
     */
    public void setResources(int resourceSelected, int resourceNotSelected) {
        mResourceSelected = resourceSelected;
        mResourceNotSelected = resourceNotSelected;
    }

    /**
     * Selects the index and update the views
     * 
     * @param index to set
     */
    public void setIndex(int index) {
        // Accepts only 0 to mNumberOfItems - 1. For example, with 2 items only 0 and 1 update the
        // views, and any other value is silently ignored.
        if (index >= 0 && index <= mNumberOfItems - 1) {
            updateViews(index);
        }
    }
}
