/*
 * Builds an intent that shares the app's share text as plain text, wrapped in the system chooser
 * titled with the share menu item's string.
 */
package com.alnedor.marioowimbounanikosha;

import android.app.Activity;
import android.content.Intent;

final class ShareIntents
{
    private ShareIntents()
    {
    }

    /** A chooser for sending the app's share text. */
    static Intent createShareIntent(Activity activity)
    {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text));
        return Intent.createChooser(send, activity.getString(R.string.options_menu_share));
    }
}
