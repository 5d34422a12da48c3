/*
 * Subclasses choose behaviour by overriding the flag methods. The base reads isToolbarEnabled,
 * isParentReachable and getParentClassNamesArray in onCreate and again when Up is pressed, and it
 * reads getHandleCustomWindowColor in onPostCreate. NetworkState is initialised before any
 * subclass layout code runs. The handler is cleared in onDestroy, so a pending delayed ad call
 * never fires on a destroyed screen.
 */
package com.mivorio.dev889531.app1024753;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

import java.util.Locale;

/**
 * Base of the radio screens: sets the content through the setContentView() hook, installs the
 * toolbar, hands the toolbar colour to onToolbarSwatchReady and calls onDelayedAdLoad a second
 * after the first resume.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    private static final long AD_DELAY_MS = 1000;

    private final Handler handler = new Handler();
    /**
     * The flag is per instance, so a recreated activity, for example after rotation, schedules
     * onDelayedAdLoad again.
     */
    private boolean resumedOnce;

    /**
     * Tells whether the activity runs with a theme whose name contains a given word.
     */
    public static class ThemeHelper
    {
        public ThemeHelper()
        {
        }

        public boolean isThemeEnabled(Activity a, String themeName)
        {
            int theme;
            try
            {
                // The theme declared for this activity is preferred, with the application theme as
                // the fallback; 0 from both means there is no theme to match.
                theme = a.getPackageManager().getActivityInfo(a.getComponentName(), 0).getThemeResource();
            }
            catch (PackageManager.NameNotFoundException e)
            {
                theme = 0;
            }
            if (theme == 0)
            {
                theme = a.getApplicationInfo().theme;
            }
            if (theme == 0)
            {
                return false;
            }
            String name = a.getResources().getResourceEntryName(theme);
            // Case-insensitive substring match on the resource entry name, so "dark" matches a
            // theme named AppTheme.Dark.
            return name.toLowerCase(Locale.US).contains(themeName.toLowerCase(Locale.US));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        NetworkState.init(getApplicationContext());
        // This must run before the findViewById below, because R.id.toolbar only exists once the
        // subclass layout is set.
        setContentView();
        if (isToolbarEnabled())
        {
            Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
            if (toolbar != null)
            {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // The Up arrow is shown only when the subclass allows it and at least one parent
                // class name resolves; the same lookup runs again in onSupportNavigateUp.
                if (actionBar != null && isParentReachable() && findParentClass() != null)
                {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // getPrimaryColor is given 0 as its default. The colour goes to the status bar only when
        // the subclass asks for it, and always goes to onToolbarSwatchReady with -1 as the text
        // colour.
        int swatch = ThemeAttributes.getPrimaryColor(this, 0);
        if (getHandleCustomWindowColor())
        {
            getWindow().setStatusBarColor(swatch);
        }
        onToolbarSwatchReady(swatch, -1);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (!resumedOnce)
        {
            resumedOnce = true;
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    onDelayedAdLoad();
                }
            }, AD_DELAY_MS);
        }
    }

    @Override
    protected void onDestroy()
    {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        Class<?> parent = findParentClass();
        if (parent != null)
        {
            // CLEAR_TOP brings back an existing parent instance and closes what lies above it.
            // This activity finishes either way, so Up with no resolvable parent simply closes the
            // screen.
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        finish();
        return true;
    }

    private Class<?> findParentClass()
    {
        // Names are tried in array order and the first class that loads wins; the default empty
        // array yields null.
        for (String name : getParentClassNamesArray())
        {
            try
            {
                return Class.forName(name);
            }
            catch (ClassNotFoundException e)
            {
                // try the next name
            }
        }
        return null;
    }

    /** Sets the layout of the screen; called from onCreate before the toolbar is installed. */
    protected abstract void setContentView();

    /** The toolbar's colour is known; -1 = none. */
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected boolean isParentReachable()
    {
        return false;
    }

    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }

    protected String getActivityTypeForAnalytics()
    {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics()
    {
        return String.valueOf(getTitle());
    }

    public void onDelayedAdLoad()
    {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems)
    {
        return true;
    }

    /**
     * Updates both the activity title and, when a toolbar was installed, the action bar title.
     */
    public void setToolbarTitle(int resId)
    {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(resId);
        }
    }
}
