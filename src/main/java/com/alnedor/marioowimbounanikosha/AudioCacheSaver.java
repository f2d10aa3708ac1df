package com.alnedor.marioowimbounanikosha;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AudioCacheMap registered with AudioCacheService under FILENAME to the app file of
 * that name. Broadcasts SAVED, CANCELLED (nothing is registered under the name) or ERROR, with
 * FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA_FILENAME = "com.sampledev.songapp.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Writes a cache file that AudioCacheLoader.read reads back. The map's lock keeps its writers,
	 * the saver and the updater, from writing its file at once.
	 */
	static void write(Context context, String file, AudioCacheMap map) throws IOException {
		synchronized (map) {
			try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(context.openFileOutput(file, Context.MODE_PRIVATE)))) {
				out.writeObject(map);
			}
		}
	}

	/**
	 * A service started with startForegroundService must enter the foreground at once; it shows
	 * on the cache service's notification channel.
	 */
	static void startForeground(Service service) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			service.startForeground(R.id.audio_save_notification, new Notification.Builder(service, "audio_cache")
					.setSmallIcon(android.R.drawable.stat_sys_download).build());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		String file = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(file);
		String result = "SAVED";
		try {
			if (map == null)
				result = "CANCELLED";
			else
				write(this, file, map);
		}
		catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}

		Intent broadcast = new Intent("com.sampledev.songapp.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, file);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
