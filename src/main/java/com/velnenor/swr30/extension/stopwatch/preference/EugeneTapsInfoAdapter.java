/*
 * Supplies the pages of a usage-tips carousel: two tip entries built from string and drawable
 * resources, each rendered into an inflated tips layout. Views are reused through a holder kept in
 * the view's tag, so each getView call only rebinds the title, the HTML description, the
 * accent-tinted overlay and the page image.
 */
package com.velnenor.swr30.extension.stopwatch.preference;

import android.content.res.Resources;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnenor.swr30.extension.stopwatch.R;
import com.velnenor.swr30.extension.stopwatch.utils.ApplicationData;
import com.velnenor.swr30.extension.stopwatch.utils.StopWatchUtils;

import java.util.ArrayList;
import java.util.List;

public class EugeneTapsInfoAdapter extends BaseAdapter {
    /**
     * Filled only in the constructor, so its size of two is the fixed page count that getCount
     * reports.
     */
    private final List<EugeneTapInfo> mTipsList = new ArrayList<EugeneTapInfo>();

    /**
     * Strings are read through the application context, so that context must be available before
     * the adapter is constructed.
     */
    public EugeneTapsInfoAdapter() {
        final Resources resources = ApplicationData.getAppContext().getResources();
        final EugeneTapInfo applicationUsageTipsPageOne =
                new EugeneTapInfo(
                        resources.getString(R.string.USAGE_TIPS_PREFERENCE_TITLE_PAGE_ONE),
                        resources.getString(R.string.USAGE_TIPS_PREFERENCE_TEXT_PAGE_ONE),
                        R.drawable.usage_tips_02, R.drawable.usage_tips_overlay);
        mTipsList.add(applicationUsageTipsPageOne);
        final EugeneTapInfo applicationUsageTipsPageTwo =
                new EugeneTapInfo(
                        resources.getString(R.string.USAGE_TIPS_PREFERENCE_TITLE_PAGE_TWO),
                        resources.getString(R.string.USAGE_TIPS_PREFERENCE_TEXT_PAGE_TWO),
                        R.drawable.usage_tips_03, R.drawable.usage_tips_overlay);
        mTipsList.add(applicationUsageTipsPageTwo);
    }

    /**
     * Caches the four child views of one inflated page so that recycled views skip the
     * findViewById lookups.
     */
    private static class ViewHolder {
        private TextView title;
        private TextView desc;
        private ImageView image;
        private ImageView imageAccent;

        public ViewHolder(View view) {
            title = (TextView) view.findViewById(R.id.smartbandtalk_usage_tips_title);
            desc = (TextView) view.findViewById(R.id.smartbandtalk_usage_tips_text);
            image = (ImageView) view.findViewById(R.id.smartbandtalk_usage_tip_image);
            imageAccent =
                    (ImageView) view.findViewById(R.id.smartbandtalk_accent_collor_image);
        }
    }

    @Override
    public int getCount() {
        return mTipsList.size();
    }

    @Override
    public EugeneTapInfo getItem(int position) {
        return mTipsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as IDs because the list never changes after construction.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final EugeneTapInfo info = getItem(position);
        // The description resource is used as a format pattern with the accent color int as its
        // argument, and the result is parsed as HTML below; a pattern with no specifier simply
        // ignores the argument.
        final String description =
                String.format(info.getDescription(), StopWatchUtils.getAccentColor());
        ViewHolder holder;
        if (view == null) {
            final LayoutInflater inflater =
                    LayoutInflater.from(ApplicationData.getAppContext());
            // With a null parent, the layout attributes of the inflated root are not applied at
            // inflation time.
            view = inflater.inflate(R.layout.smartbandtalk_preference_usage_tips, null);

            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            // A recycled view already carries the holder that was set in its tag when it was first
            // inflated.
            holder = (ViewHolder) view.getTag();
        }

        holder.title.setText(info.getTitle());
        holder.title.setTextColor(StopWatchUtils.getAccentColor());
        holder.desc.setText(Html.fromHtml(description), TextView.BufferType.SPANNABLE);
        holder.desc.setTextColor(Color.BLACK);
        // With only two entries, both positions take this branch, so every page gets the overlay
        // tinted with the current accent color.
        if ((position == 0) || (position == 1)) {
            holder.imageAccent.setImageResource(R.drawable.usage_tips_overlay);
            holder.imageAccent.setColorFilter(StopWatchUtils.getAccentColor());
        }

        holder.image.setImageResource(info.getImage());
        return view;
    }
}
