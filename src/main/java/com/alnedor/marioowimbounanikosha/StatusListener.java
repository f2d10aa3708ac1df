package com.alnedor.marioowimbounanikosha;

/** Told of each change to the status of an item in an AudioCacheMap. */
public interface StatusListener {
	void onStatusChanged(String key, CacheItem.Status status);
}
