package com.alnedor.marioowimbounanikosha;

/** Part of the ad service's stand-in. */
final class AdConstants {
	static final int DEFAULT_AD_TYPE = 0;

	private AdConstants() {
	}
}
