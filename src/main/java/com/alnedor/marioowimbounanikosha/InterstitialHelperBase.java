package com.alnedor.marioowimbounanikosha;

import android.app.Activity;

/**
 * Part of the ad service's stand-in: the base of the interstitial ad helpers, one per ad provider.
 */
public abstract class InterstitialHelperBase {
	/** The ad provider's name; a helper that names none has "none". */
	public String getProviderName() {
		return "none";
	}

	protected abstract boolean isEnabled();

	protected abstract boolean canShow(Activity activity);

	protected abstract boolean shouldShow(Activity activity);

	protected abstract int getAdType();

	protected abstract boolean isAvailable();

	protected abstract void reset();
}
