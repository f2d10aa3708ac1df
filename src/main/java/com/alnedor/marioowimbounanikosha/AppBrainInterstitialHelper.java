/*
 * Interstitial helper that names its provider "appbrain". Its enabled, canShow, shouldShow and
 * availability checks each return false, and reset does nothing.
 */
package com.alnedor.marioowimbounanikosha;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {
	@Override
	public final String getProviderName() {
		return "appbrain";
	}

	@Override
	protected final boolean isEnabled() {
		return false;
	}
	
	@Override
	protected final boolean canShow(final Activity activity) {
		return false;
	}

	@Override
	protected final boolean shouldShow(final Activity activity) {
		return false;
	}

	@Override
	protected final int getAdType() {
		// Only the ad type is taken from elsewhere, as the shared default in AdConstants.
		return AdConstants.DEFAULT_AD_TYPE;
	}

	@Override
	protected final boolean isAvailable() {
		return false;
	}

	@Override
	protected final void reset() {
	}
}
