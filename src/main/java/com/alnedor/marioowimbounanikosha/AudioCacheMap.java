package com.alnedor.marioowimbounanikosha;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of an audio cache by key, eldest first. Past its size the map drops its eldest item,
 * deletes that item's downloaded file and tells its DeleteListener.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> {
	private static final long serialVersionUID = 1L;

	public interface DeleteListener {
		void onDeleted(String key, String path, boolean success);
	}

	/** A shared map that is never written to. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public transient DeleteListener deleteListener;
	public transient StatusListener statusListener;
	private final int maxSize;

	public AudioCacheMap(int size, DeleteListener deleteListener) {
		this.maxSize = size;
		this.deleteListener = deleteListener;
	}

	/** Takes in every item of other; other's item wins where both hold a key. */
	public synchronized void merge(AudioCacheMap other) {
		putAll(other);
	}

	public boolean isTracked(String key) {
		return containsKey(key);
	}

	public CacheItem getItem(String key) {
		CacheItem item = get(key);
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	/** An unknown key starts being tracked. */
	public synchronized void setItemStatus(String key, CacheItem.Status status) {
		boolean tracked = containsKey(key);
		CacheItem item = track(key);
		if (tracked && item.status == status)
			return;
		item.status = status;
		if (statusListener != null)
			statusListener.onStatusChanged(key, status);
	}

	/** Sets whether the item's file is downloaded. */
	public synchronized void setItemFlag(String key, boolean downloaded) {
		track(key).downloaded = downloaded;
	}

	/** Sets the status from its ordinal in CacheItem.Status. */
	public void setItemInt(String key, int status) {
		setItemStatus(key, CacheItem.Status.values()[status]);
	}

	/** Sets the item's place (index) and its status. */
	public synchronized void setItemStateAt(String key, int index, CacheItem.Status status) {
		track(key).index = index;
		setItemStatus(key, status);
	}

	public synchronized void setItemPath(String key, String path) {
		track(key).path = path;
	}

	public boolean isDownloaded(String key) {
		return getItem(key).downloaded;
	}

	public String getFilePath(String key) {
		return getItem(key).path;
	}

	public String getFileName(String key) {
		return new File(getFilePath(key)).getName();
	}

	/** The folder of downloaded files, in the app's own temporary folder. */
	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	/** A path in getDirectory() whose file name is the key with each unsafe character as '_'. */
	public String createFilePath(String key) {
		return new File(getDirectory(), key.replaceAll("[^\\w.-]", "_")).getPath();
	}

	private CacheItem track(String key) {
		CacheItem item = get(key);
		if (item == null)
			put(key, item = CacheItem.empty());
		return item;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
		if (size() <= maxSize)
			return false;
		final String key = eldest.getKey();
		final String path = eldest.getValue().path;
		if (eldest.getValue().downloaded && path.length() > 0) {
			new FileDeleter(new FileDeleter.DeleteCallback() {
				@Override
				public void onComplete(boolean success) {
					if (deleteListener != null)
						deleteListener.onDeleted(key, path, success);
				}
			}).execute(path);
		}
		return true;
	}
}
