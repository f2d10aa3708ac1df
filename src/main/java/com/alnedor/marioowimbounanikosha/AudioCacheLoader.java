/*
 * Loads a saved audio cache on the IntentService's single worker thread, so requests are handled
 * one at a time. The broadcast's action tells the outcome, and the request's MERGE_AND_DELETE flag
 * is passed back unchanged for the receiver to act on. AudioCacheUpdater also calls read directly.
 */
package com.alnedor.marioowimbounanikosha;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Reads the app file named FILENAME into a new AudioCacheMap and registers it under that name with
 * AudioCacheService. Broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE
 * as asked.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * The same key as in AudioCacheSaver, so requests and broadcasts of both services carry the
	 * file name under one extra.
	 */
	private static final String EXTRA_FILENAME = "com.sampledev.songapp.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.sampledev.songapp.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/** Reads a cache file written by AudioCacheSaver.write. */
	static AudioCacheMap read(Context context, String file) throws IOException {
		try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput(file)))) {
			return (AudioCacheMap) in.readObject();
		}
		catch (ClassNotFoundException | ClassCastException e) {
			// A file that holds an unknown class or something other than an AudioCacheMap becomes
			// an IOException, so callers handle one checked type.
			throw new IOException(e);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		String file = intent.getStringExtra(EXTRA_FILENAME);
		String result = "LOADED";
		try {
			// A missing file throws FileNotFoundException, which is caught first because it is a
			// subclass of IOException; it is an expected case and is not logged.
			AudioCacheService.registerCache(file, read(this, file));
		}
		catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		}
		catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}

		// For example, a missing file gives the action ending ".broadcast.FILE_NOT_FOUND".
		Intent broadcast = new Intent("com.sampledev.songapp.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, file);
		// The flag defaults to false when the request has none.
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
