/*
 * A LinearLayout that paints a drawable over the edge strips covered by system windows, using the
 * attributes declared for ScrimInsetsFrameLayout. fitSystemWindows stores the insets and turns
 * drawing on when the insetForeground drawable exists, and draw paints the top, bottom, left and
 * right strips after the children. The drawable's callback is set only while the view is attached
 * to a window.
 */
package com.mivorio.dev889531.app1024753;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout
{
    private Drawable scrimDrawable;

    /**
     * Stays null until the first fitSystemWindows call, so draw skips the scrim until then.
     */
    private Rect insets;

    /**
     * One Rect is shared by all four strips, which avoids an allocation on each draw.
     */
    private Rect scrimBounds = new Rect();

    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attributeSet, int defaultStyle)
    {
        super(context, attributeSet, defaultStyle);

        initAttributes(context, attributeSet, defaultStyle);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);

        initAttributes(context, attributeSet, 0);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        TypedArray attributes = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);

        if (attributes == null)
        {
            return;
        }

        scrimDrawable = attributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

        attributes.recycle();

        // Drawing stays off until fitSystemWindows supplies insets and finds a drawable.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas)
    {
        // Children are drawn before the scrim so the strips cover them.
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        if ((insets != null) && (scrimDrawable != null))
        {
            final int sc = canvas.save();
            // The scroll offset is added so the strips stay at the visible edges of scrolled
            // content.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // The side strips stop at the top and bottom insets to avoid overlapping those strips.
            // For example, with height 1920, top 63 and bottom 126, they run from y 63 to 1794.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Right
            scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets)
    {
        // The insets are copied, super is not called, so no padding is added, and returning true
        // consumes the insets.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);

        // Schedules a redraw on the next animation frame.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        return true;
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        if (scrimDrawable != null)
        {
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        if (scrimDrawable != null)
        {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback)
    {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback
    {
    }
}
