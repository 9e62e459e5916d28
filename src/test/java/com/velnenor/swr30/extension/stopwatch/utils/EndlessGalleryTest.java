/*
 * Mounts an EndlessGallery in a Robolectric activity, 300 pixels wide with ten 100-pixel items,
 * and checks its selection behaviour. The three tests cover setSelection to positions whose views
 * may not be built yet, endless mode reporting real adapter positions while scrolled, and dropping
 * the adapter mid-scroll. The idle helper advances the main looper so that posted layout and
 * scroll work has run before each assertion.
 */
package com.velnenor.swr30.extension.stopwatch.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The tips gallery's selection rules, on ten items 100 pixels wide, three on screen.
 */
@RunWith(RobolectricTestRunner.class)
public class EndlessGalleryTest {

    private static final int ITEMS = 10;

    private EndlessGallery mGallery;

    @Before
    public void show() {
        final Activity activity = Robolectric.setupActivity(Activity.class);
        mGallery = new EndlessGallery(activity);
        // Items and ids equal their position, so getSelectedItem returning 7 confirms the item at
        // position 7 was reached.
        mGallery.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return ITEMS;
            }

            @Override
            public Object getItem(int position) {
                return position;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return new View(activity) {
                    @Override
                    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                        // Each view sizes itself to 100 by 100 whatever specs it is given, so
                        // exactly three fill the 300-pixel container set below.
                        setMeasuredDimension(100, 100);
                    }
                };
            }
        });
        activity.setContentView(mGallery, new ViewGroup.LayoutParams(300, 100));
        idle();
    }

    @Test
    public void setSelectionReachesItemsNotYetMadeAndTheLatestCallWins() {
        assertEquals(0, mGallery.getSelectedItemPosition());
        mGallery.setSelection(1);
        idle();
        assertEquals(1, mGallery.getSelectedItemPosition());
        // Position 7 lies well past the three views on screen after the first layout.
        mGallery.setSelection(7);
        idle();
        assertEquals(7, mGallery.getSelectedItemPosition());
        assertEquals(7, mGallery.getSelectedItem());
        mGallery.setSelection(2);
        idle();
        assertEquals(2, mGallery.getSelectedItemPosition());

        // Two animated calls are made back to back; up to 1000 single main-looper tasks are then
        // run so any queued animation can finish, and position 9, from the later call, must be the
        // one selected.
        mGallery.setSelection(0, true);
        mGallery.setSelection(9, true);
        for (int task = 0; task < 1000; task++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(9, mGallery.getSelectedItemPosition());
    }

    @Test
    public void endlessGalleryReportsOnlyAdapterPositions() {
        mGallery.setEndless(true);
        idle();
        final List<Integer> selected = new ArrayList<Integer>();
        // The listener is registered after the endless layout has settled, so any selection made
        // during setup is not recorded.
        mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selected.add(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Together the two scrolls move 120 pixels, more than one item width, and the only
        // position reported must be 9, an index inside the adapter's range of 0 to 9.
        mGallery.scrollBy(-20, 0);
        mGallery.scrollBy(-100, 0);
        assertEquals(Arrays.asList(9), selected);
    }

    @Test
    public void removingTheAdapterWhileScrolledEmptiesTheGallery() {
        // This leaves the gallery 150 pixels in, half an item past a boundary, before the adapter
        // is removed.
        mGallery.scrollBy(150, 0);
        mGallery.setAdapter(null);
        idle();
        assertEquals(0, mGallery.getChildCount());
    }

    private static void idle() {
        // This runs every main-looper task due within five seconds of virtual time, not just the
        // tasks that are already pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }
}
