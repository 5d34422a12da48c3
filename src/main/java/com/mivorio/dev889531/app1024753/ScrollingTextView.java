/*
 * A TextView that always reports itself as focused and passes on only focus gains, so
 * focus-dependent behaviour such as marquee scrolling keeps running without real focus.
 */
package com.mivorio.dev889531.app1024753;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView
{
    public ScrollingTextView(Context context)
    {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused()
    {
        // Returning true makes TextView treat the view as focused whatever the real focus state
        // is.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
    {
        // Focus losses are dropped, so the superclass never reacts to them.
        if (focused)
        {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        // Window focus losses are dropped for the same reason.
        if (hasWindowFocus)
        {
            super.onWindowFocusChanged(hasWindowFocus);
        }
    }
}
