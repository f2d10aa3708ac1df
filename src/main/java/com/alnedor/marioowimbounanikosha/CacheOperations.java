package com.alnedor.marioowimbounanikosha;

import android.app.PendingIntent;

/**
 * Operations on the items of an audio cache, keyed by the URI that each file is downloaded from.
 */
public interface CacheOperations {
	/** Sets the item's status from its ordinal in CacheItem.Status. */
	void setItemInt(String key, int status);
	/** Sets whether the item's file is downloaded. */
	void setItemFlag(String key, boolean downloaded);
	void setItemStatus(String key, CacheItem.Status status);
	/** Sets the item's status and its place (index), such as its position in a playlist. */
	void setItemStateAt(String key, int index, CacheItem.Status status);
	boolean enqueueDownload(String key);
	boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
	void cancelDownload(String key);
	boolean deleteCachedFile(String key);
	String getCacheDirectory();
	CacheItem getItem(String key);
	boolean isTracked(String key);
	boolean isDownloaded(String key);
	String getFilePath(String key);
	String getFileName(String key);
}
