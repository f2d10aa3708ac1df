package com.alnedor.marioowimbounanikosha;

import android.app.Activity;
import android.view.MenuItem;

final class OptionsMenuHandler
{
    private OptionsMenuHandler()
    {
    }

    /**
     * Acts on the items of dashboard_options_menu.
     * @return False for an item that it does not know
     */
    static boolean handle(Activity activity, MenuItem item)
    {
        if (item.getItemId() == R.id.exit) {
            activity.finish();
            return true;
        }
        return false;
    }
}
