/*
 * Interstitial helper whose enabled, canShow, shouldShow and availability checks all return false
 * and whose reset does nothing. Unlike the appbrain helper, it does not override the provider
 * name.
 */
package com.alnedor.marioowimbounanikosha;

import android.app.Activity;

public final class NullInterstitialHelper extends InterstitialHelperBase {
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
