/*
 * Static helpers that read theme attributes through a Context and compute colours from them. The
 * colour from getPrimaryColor can be passed to getContrastColor and getAccentColor, which work
 * only on the ints they are given. The private constructor keeps the class from being
 * instantiated.
 */
package com.mivorio.dev889531.app1024753;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Reads colours from the theme for the toolbar and the controls below the list.
 */
public final class ThemeAttributes
{
    private ThemeAttributes()
    {
    }

    /** Resource id the theme attribute points to, 0 if none. */
    public static int resolveAttribute(Context c, int attr)
    {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so reference chains are followed to the end; resourceId stays 0
        // when the final value is a literal such as a raw colour.
        if (c.getTheme().resolveAttribute(attr, value, true))
        {
            return value.resourceId;
        }
        return 0;
    }

    /** colorPrimary of the given theme or style; the context theme's when the style has none. */
    public static int getPrimaryColor(Context c, int themeResId)
    {
        int[] attrs = { R.attr.colorPrimary };
        TypedArray a = c.obtainStyledAttributes(themeResId, attrs);
        try
        {
            // hasValue tells an absent attribute apart from one set to black, so only a missing
            // colorPrimary falls through to the context theme.
            if (a.hasValue(0))
            {
                return a.getColor(0, Color.BLACK);
            }
        }
        finally
        {
            // The array is recycled before the second lookup, including on the early return above.
            a.recycle();
        }
        a = c.obtainStyledAttributes(attrs);
        try
        {
            // When neither the style nor the context theme has colorPrimary, the result is
            // Color.BLACK.
            return a.getColor(0, Color.BLACK);
        }
        finally
        {
            a.recycle();
        }
    }

    /** A readable text colour on the given background. */
    public static int getContrastColor(int color)
    {
        // Luminance runs from 0 for black to 1 for white, and below 0.5 counts as dark. Pure red,
        // at about 0.21, gets white text; yellow, at about 0.93, gets the dark 0xDE000000.
        return ColorUtils.calculateLuminance(color) < 0.5 ? Color.WHITE : 0xDE000000;
    }

    /** Icon tint between the text colour and the primary colour. */
    public static int getAccentColor(int primaryColor, int textColor)
    {
        // A ratio of 0.3 keeps 70% of the text colour and takes 30% of the primary in every
        // channel, alpha included. For example, white text with a black primary gives about
        // 0xFFB2B2B2.
        return ColorUtils.blendARGB(textColor, primaryColor, 0.3f);
    }
}
