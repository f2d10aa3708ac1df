package com.alnedor.marioowimbounanikosha;

import android.content.Context;

final class DisplayUtils
{
    private DisplayUtils()
    {
    }

    /** A tablet is a screen at least 600dp wide in both orientations. */
    static boolean isTablet(Context context)
    {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The width of the screen in pixels. */
    static int getScreenWidth(Context context)
    {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
