/*
 * Gives the string resource id of the app label, or -1 when it has none, and turns such an id back
 * into the label text.
 */
package com.mivorio.dev889531.app1024753;

import android.content.Context;

/**
 * Finds the application's name, used as the argument of listening_to when sharing.
 */
public final class AppName
{
    private AppName()
    {
    }

    /** String id of the application label, -1 if it has none. */
    public static int getDefault(Context c)
    {
        int id = c.getApplicationInfo().labelRes;
        return id != 0 ? id : -1;
    }

    /**
     * With -1 the label comes from the package manager, which also covers a label given as plain
     * text instead of a resource.
     */
    public static String getName(Context c, int id)
    {
        if (id != -1)
        {
            return c.getString(id);
        }
        return String.valueOf(c.getApplicationInfo().loadLabel(c.getPackageManager()));
    }
}
