package com.alnedor.marioowimbounanikosha;

/**
 * The launcher: the app's dashboard, with its action bar and the ad banner's place.
 */
public class MainDashboardActivity extends DashboardActivity
{
    @Override
    protected String[] getActivityNames()
    {
        return new String[] { "Audioplayer_1588725642_a2b6f18087" };
    }

    @Override
    protected boolean shouldHideActionBar()
    {
        return false;
    }

    @Override
    protected boolean shouldShowAds()
    {
        return true;
    }
}
