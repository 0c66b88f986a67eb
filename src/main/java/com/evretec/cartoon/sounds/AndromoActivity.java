package com.evretec.cartoon.sounds;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: sets the screen's content, then shows the action bar when the
 * toolbar is enabled, with an Up button only for a detail screen or a reachable parent.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Tells whether a screen has a parent screen to go up to.
     */
    public static class ParentNavigator
    {
        /** A parent is reachable when the screen names a parent class other than its own. */
        public boolean isReachable(Activity activity, String scheme)
        {
            String ownName = activity.getClass().getName();
            for (String parent : ((AndromoActivity) activity).getParentClassNamesArray())
            {
                if (!ownName.equals(activity.getPackageName() + "." + parent))
                    return true;
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            if (isToolbarEnabled())
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            else
                actionBar.hide();
        }
    }

    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(titleId);
    }

    /** The inflater has filled the menu already; the flag is not used. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflate)
    {
        return super.onCreateOptionsMenu(menu);
    }

    /** Ads are not rebuilt, so nothing loads late. */
    public void onDelayedAdLoad()
    {
    }

    protected abstract void onToolbarSwatchReady(int vibrantColor, int vibrantDarkColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
