package com.alnedor.marioowimbounanikosha;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the app runs with no ad network, so no banner is ever loaded and
 * the banner's place is hidden.
 */
final class AdManager
{
    private AdManager()
    {
    }

    static void showBannerAd(Activity activity, LinearLayout adLayout)
    {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Nothing to set up without an ad network. */
    static void onActivityCreated()
    {
    }
}
