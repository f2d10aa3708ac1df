package com.alnedor.marioowimbounanikosha;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache named AUDIO_CACHE_FILENAME (the
 * one registered in memory, else its file, else a new one) and saves that cache's file. Broadcasts
 * SAVED or ERROR with the extras of the request: KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among
 * them.
 */
public class AudioCacheUpdater extends IntentService {
	public static final String ACTION_SET_DOWNLOADED = "com.sampledev.songapp.AudioCacheUpdater.action.SET_DOWNLOADED";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction()))
			return;

		String file = intent.getStringExtra("com.sampledev.songapp.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.sampledev.songapp.extra.KEY");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCache(file);
			if (map == null) {
				try {
					map = AudioCacheLoader.read(this, file);
				}
				catch (FileNotFoundException e) {
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			map.setItemFlag(key, true);
			map.setItemPath(key, intent.getStringExtra("com.sampledev.songapp.extra.PATH"));
			map.setItemStatus(key, CacheItem.Status.DOWNLOADED);
			AudioCacheSaver.write(this, file, map);
		}
		catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}

		Intent broadcast = new Intent("com.sampledev.songapp.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
