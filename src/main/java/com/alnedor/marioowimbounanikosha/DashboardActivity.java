/*
 * Base screen for dashboard-style activities, where subclasses decide whether the action bar is
 * hidden and whether a banner ad is shown. On creation it either hides the action bar or, if
 * tabIndex is still -1, sets tabIndex to this class's position among getActivityNames, matched by
 * package-qualified class name. It builds an options menu from the dashboard menu resource plus an
 * always-visible share item. It routes the share item to a share intent and other items to
 * OptionsMenuHandler before the base class.
 */
package com.alnedor.marioowimbounanikosha;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

public abstract class DashboardActivity extends AndromoRecyclerActivity
{
    /**
     * Position of this activity in getActivityNames, or -1 when not found or not yet computed.
     */
    int tabIndex = -1;

    private ImageView imageView;

    protected abstract boolean shouldHideActionBar();
    protected abstract boolean shouldShowAds();

    @Override public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        boolean hideActionBar = shouldHideActionBar();
        if (hideActionBar) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
        else if (tabIndex == -1) {
            // Find the index of this activity's class among the listed activity names
            String[] tabs = getActivityNames();
            String thisTab = getClass().getName();
            String packageName = getPackageName() + ".";
            // E.g. names {"Home", "News"} in this class's package, with the class named News: the
            // loop breaks at i = 1; with no match i reaches the array length and becomes -1.
            int i = 0;
            for (String tab : tabs) {
                if (thisTab.equals(packageName + tab)) {
                    break;
                }
                i ++;
            }
            if (i == tabs.length) {
                i = -1;
            }
            tabIndex = i;
        }

        // Insert ad banner
        if (shouldShowAds()) {
            // Null if contentAdLayout is not in the current layout.
            AdManager.showBannerAd(this,
                findViewById(R.id.contentAdLayout));
        }
        // Runs whether or not an ad was shown.
        AdManager.onActivityCreated();        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the dashboard menu items
        MenuInflater inflater = getMenuInflater();
        if (inflater != null) {
            inflater.inflate(R.menu.dashboard_options_menu, menu);
        }

        // Create Share menu icon
        MenuItem menuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
        if (menuItem != null) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        // Allow base class to add it's own menu items
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Release references to UI objects
        if (imageView != null) {
            // Drops the drawables so the view stops referencing images after the activity is gone.
            imageView.setImageDrawable(null);
            imageView.setBackgroundDrawable(null);
            imageView = null;
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.share:
                startActivity(ShareIntents.createShareIntent(this));
                return true;
        }
        // Items other than share go to OptionsMenuHandler first, and the base class handles them
        // only if it returns false.
        return OptionsMenuHandler.handle(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override public void onStart()
    {
        super.onStart();
    }

    @Override public void onStop()
    {
        super.onStop();
    }

}
