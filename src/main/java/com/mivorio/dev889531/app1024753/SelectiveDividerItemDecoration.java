/*
 * Adds spacing and dividers between RecyclerView items in a linear list of either orientation,
 * drawing a divider only before items whose view holder reports itself selected. getItemOffsets
 * reserves room for the divider plus padding before each such item. It also adds extra spacing
 * before the first item after the header and after the last item. onDraw then paints the divider
 * into that reserved gap. Both methods use shouldDecorate and skip position 0, so reserved space
 * and drawn dividers stay in step.
 */
package com.mivorio.dev889531.app1024753;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Implemented by view holders whose divider should appear only while they are selected.
     */
    public interface Selectable {
        boolean isSelected();
    }

    private Drawable divider;
    private int spacing;
    private int padding;
    private int orientation;
    private boolean hasHeader;
    private boolean defaultSelected;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // The divider drawable comes from the theme's listDivider attribute, resolved against the
        // given attrs.
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();

        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;

        hasHeader = true;
        // Padding and spacing both come from the material_padding dimension in pixels, so the
        // extra gap at the list ends equals the padding added before a divider.
        this.padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        this.spacing = padding;
    }

    /**
     * Holders that don't implement Selectable get defaultSelected, which keeps its default of
     * false in this class.
     */
    private boolean shouldDecorate(View view, RecyclerView parent) {
        RecyclerView.ViewHolder vh = parent.getChildViewHolder(view);
        if (vh instanceof Selectable) {
            return ((Selectable) vh).isSelected();
        }
        return defaultSelected;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);

        // Extra spacing before the first item (after the header) and after the last one
        int leading = 0;
        int trailing = 0;
        // An item that is both first and last gets both.
        if (position == (hasHeader ? 1 : 0)) {
            leading = this.spacing;
        }
        if (position == parent.getAdapter().getItemCount() - 1) {
            trailing = this.spacing;
        }

        // Example, vertical, header on, padding 16 px, 1 px divider, 5 items: a selected item at
        // position 1 gets top 1 + 16 + 16 = 33 and bottom 0, while an unselected last item at
        // position 4 gets top 0 and bottom 16.
        if (position > 0 && shouldDecorate(view, parent)) {
            leading += padding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight() + leading, 0, trailing);
            } else {
                outRect.set(divider.getIntrinsicWidth() + leading, 0, trailing, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, leading, 0, trailing);
            } else {
                outRect.set(leading, 0, trailing, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int height = divider.getIntrinsicHeight();

            // As in getItemOffsets, position 0 never has a divider.
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDecorate(child, parent)) {
                    final RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The divider ends at the child's top margin, at the bottom of the reserved
                    // gap, so the padding lies above the divider.
                    int top = child.getTop() - layoutParams.topMargin - height;
                    // Adding the translation, rounded to the nearest pixel, keeps the divider with
                    // the child while item animations move it.
                    int translationY = (int) (child.getTranslationY() + 0.5f);
                    top += translationY;
                    final int bottom = top + height;

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int width = divider.getIntrinsicWidth();

            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDecorate(child, parent)) {
                    final RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Same placement along x: the divider ends at the child's left margin and
                    // follows its translation.
                    int left = child.getLeft() - layoutParams.leftMargin - width;
                    int translationX = (int) (child.getTranslationX() + 0.5f);
                    left += translationX;
                    final int right = left + width;

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
