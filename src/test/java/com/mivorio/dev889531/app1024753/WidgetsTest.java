/*
 * Exercises the app's custom views inside a Robolectric activity: DetachingRecyclerView,
 * TintableImageView, ScrimInsetsFrameLayout and SelectiveDividerItemDecoration. The divider tests
 * share showList(), which lays out a four-item list where only position 2 is selected, and NATIVE
 * graphics mode lets draw calls paint real pixels into bitmaps the tests then read.
 */
package com.mivorio.dev889531.app1024753;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

    /**
     * Selection follows adapter position, so exactly one row, position 2, is selected; the
     * decoration learns this through the Selectable interface.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable {
        Holder(View v) {
            super(v);
        }

        @Override
        public boolean isSelected() {
            return getAdapterPosition() == 2;
        }
    }

    /**
     * Four fixed 100-pixel items with nothing to bind, so a 1000-pixel list holds them all at
     * once.
     */
    static class Adapter extends RecyclerView.Adapter<Holder> {
        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = new View(parent.getContext());
            v.setLayoutParams(new RecyclerView.LayoutParams(100, 100));
            return new Holder(v);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return 4;
        }
    }

    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * Measuring and laying out by hand at exactly 1000 by 1000 puts all four children on screen
     * without a frame pass, so getChildAt(i) is the item at position i.
     */
    private RecyclerView showList(RecyclerView list, int orientation) {
        list.setLayoutManager(new LinearLayoutManager(activity, orientation, false));
        list.setAdapter(new Adapter());
        activity.setContentView(list, new ViewGroup.LayoutParams(1000, 1000));
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1000);
        return list;
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterOnceDetached() {
        RecyclerView list = showList(new DetachingRecyclerView(activity), LinearLayoutManager.VERTICAL);
        assertNotNull(list.getAdapter());
        // Replacing the content view detaches the list from the window, which is when it must drop
        // its adapter.
        activity.setContentView(new View(activity));
        assertNull(list.getAdapter());
    }

    @Test
    public void tintableImageViewTintsFromXmlAndFollowsState() {
        TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@android:color/primary_text_dark").build());
        // The tint attribute names a color state list; the filter must be a PorterDuffColorFilter
        // whose color is updated when the enabled state changes.
        int enabled = ((PorterDuffColorFilter) view.getColorFilter()).getColor();
        view.setEnabled(false);
        int disabled = ((PorterDuffColorFilter) view.getColorFilter()).getColor();
        assertTrue(enabled != disabled);
        // A negated state_enabled in a state set means not enabled, so this is the list's disabled
        // color.
        assertEquals(activity.getResources().getColorStateList(android.R.color.primary_text_dark)
                .getColorForState(new int[]{-android.R.attr.state_enabled}, 0), disabled);
    }

    @Test
    public void scrimInsetsLayoutConsumesInsetsAndDrawsScrim() {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build());
        View child = new View(activity);
        layout.addView(child, new FrameLayout.LayoutParams(100, 100));
        // A 10-pixel top inset must be consumed (true) and must turn drawing on, or draw() would
        // skip the scrim.
        assertTrue(layout.fitSystemWindows(new Rect(0, 10, 0, 0)));
        assertFalse(layout.willNotDraw());
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 100);
        Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(b));
        // Row 5 lies inside the 10-pixel top inset and gets the red scrim; the centre stays
        // transparent because the child draws nothing.
        assertEquals(Color.RED, b.getPixel(50, 5));
        assertEquals(0, b.getPixel(50, 50));
    }

    @Test
    public void dividerOffsetsFollowSelectionAndOrientation() {
        ColorDrawable divider = new ColorDrawable(Color.BLACK);
        int pad = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        for (int orientation : new int[]{LinearLayoutManager.VERTICAL, LinearLayoutManager.HORIZONTAL}) {
            RecyclerView list = showList(new RecyclerView(activity), orientation);
            SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, orientation);
            Rect out = new Rect();
            // The same Rect is reused across calls, so getItemOffsets must set all four sides each
            // time; State is null, so the decoration must not need it.
            decoration.getItemOffsets(out, list.getChildAt(1), list, null);
            // Item 1 expects pad on its leading side only, item 3, the last, on its trailing side
            // only; vertical lists use top and bottom, horizontal ones left and right.
            assertEquals(orientation == LinearLayoutManager.VERTICAL ? new Rect(0, pad, 0, 0) : new Rect(pad, 0, 0, 0), out);
            decoration.getItemOffsets(out, list.getChildAt(3), list, null);
            assertEquals(orientation == LinearLayoutManager.VERTICAL ? new Rect(0, 0, 0, pad) : new Rect(0, 0, pad, 0), out);
            decoration.getItemOffsets(out, list.getChildAt(2), list, null);
            // The selected item needs at least pad before it, room for the divider drawn there.
            assertTrue(orientation == LinearLayoutManager.VERTICAL ? out.top >= pad : out.left >= pad);
        }
    }

    @Test
    public void dividerIsDrawnInTheOffsetBeforeTheSelectedItem() {
        for (int orientation : new int[]{LinearLayoutManager.VERTICAL, LinearLayoutManager.HORIZONTAL}) {
            boolean vertical = orientation == LinearLayoutManager.VERTICAL;
            RecyclerView list = showList(new RecyclerView(activity), orientation);
            SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, orientation);
            ShapeDrawable divider = new ShapeDrawable();
            divider.getPaint().setColor(Color.BLACK);
            // A 6 by 2 shape swapped in by reflection for the constructor's drawable fixes the
            // thickness: vertical lists use its height, 2, horizontal ones its width, 6.
            divider.setIntrinsicWidth(6);
            divider.setIntrinsicHeight(2);
            ReflectionHelpers.setField(decoration, "divider", divider);
            Bitmap b = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
            decoration.onDraw(new Canvas(b), list, null);
            View selected = list.getChildAt(2);
            int start = vertical ? selected.getTop() : selected.getLeft();
            int size = vertical ? 2 : 6;
            // The divider must fill exactly size pixels ending at the selected item's leading
            // edge: with a vertical top T, row T-2 is black while T-3 and T stay empty.
            assertEquals(Color.BLACK, vertical ? b.getPixel(50, start - size) : b.getPixel(start - size, 50));
            assertEquals(0, vertical ? b.getPixel(50, start - size - 1) : b.getPixel(start - size - 1, 50));
            assertEquals(0, vertical ? b.getPixel(50, start) : b.getPixel(start, 50));
        }
    }

    @Test
    public void dividerRejectsBadOrientation() {
        try {
            // 7 is neither LinearLayoutManager.HORIZONTAL (0) nor VERTICAL (1), so construction
            // must throw.
            new SelectiveDividerItemDecoration(RuntimeEnvironment.getApplication(), null, 7);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
