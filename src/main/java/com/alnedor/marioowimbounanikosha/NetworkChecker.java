package com.alnedor.marioowimbounanikosha;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Keeps the connection state that the platform last reported with CONNECTIVITY_ACTION; the cache
 * service registers it. Until the first report, a connection is taken to be up.
 */
public class NetworkChecker extends BroadcastReceiver {
	private static volatile boolean available = true;

	public static boolean isAvailable() {
		return available;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
			available = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
	}
}
