/*
 * Downloads files for the audio cache on one worker thread, so queued requests wait their turn.
 * Cancels are recorded in the shared cancelTimes map as soon as they arrive. The running download
 * checks that map before it connects and again after each chunk it reads. Each outcome is
 * broadcast as DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR. Each broadcast is built by
 * result so that receivers can match it to its request.
 */
package com.alnedor.marioowimbounanikosha;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and reports each step as a local
 * broadcast carrying FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. CANCEL with FROM_URI stops the
 * requests for that URI made up to the cancel's TIMESTAMP, queued or running.
 */
public class FileDownloader extends IntentService {
	public static final String ACTION_CANCEL = "com.sampledev.songapp.FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.sampledev.songapp.FileDownloader.broadcast.";
	private static final String EXTRA_PREFIX = "com.sampledev.songapp.extra.";

	/** The time of the latest cancel of each URI. */
	private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches the download
		// that is running.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
			if (uri != null)
				cancelTimes.put(uri, intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
		}
		// The cancel is still queued by super, and onHandleIntent drops it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
			return;

		File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
		try {
			// A request that was cancelled while it waited in the queue ends before any connection
			// is made.
			if (isCancelled(intent)) {
				send(result(intent, "CANCELLED"));
				return;
			}
			send(result(intent, "DOWNLOADING"));

			HttpURLConnection connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI")).openConnection();
			try {
				connection.setConnectTimeout(30000);
				connection.setReadTimeout(30000);
				String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
				if (accept != null)
					connection.setRequestProperty("Accept", accept);

				int code = connection.getResponseCode();
				// A code of 400 or more takes the error path, so the partial file is deleted and
				// ERROR is sent with a message such as "java.io.IOException: HTTP 404 Not Found".
				if (code >= 400)
					throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
				String type = connection.getContentType();
				ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
				// Only the media type before any parameters is compared: "audio/mpeg; charset=x"
				// is checked as "audio/mpeg".
				if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
					throw new IOException("Unacceptable content type " + type);

				// This is -1 when the server sends no length, and it is broadcast as it is.
				long totalBytes = connection.getContentLengthLong();
				long progressBytes = 0;
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[65536];
					int count;
					while ((count = in.read(buffer)) > 0) {
						// Checked for each chunk of up to 64 KiB. The stream is closed before the
						// partial file is deleted.
						if (isCancelled(intent)) {
							out.close();
							file.delete();
							send(result(intent, "CANCELLED"));
							return;
						}
						out.write(buffer, 0, count);
						progressBytes += count;
						Intent progress = result(intent, "PROGRESS");
						progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes);
						progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes);
						// Each chunk gives one PROGRESS broadcast with the running total: after
						// two full chunks, 131072 bytes.
						send(progress);
					}
				}
			}
			finally {
				// This also runs when a cancel returns from the loop or an error is thrown.
				connection.disconnect();
			}
			// The request's own extras go along, so the cache service can hand them on.
			Intent downloaded = result(intent, "DOWNLOADED");
			downloaded.putExtras(intent);
			send(downloaded);
		}
		catch (IOException e) {
			// TO_PATH is deleted on every I/O failure, including one before the file was written.
			file.delete();
			Intent error = result(intent, "ERROR");
			error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.toString());
			send(error);
		}
	}

	private static boolean isCancelled(Intent request) {
		Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
		// A cancel stops requests stamped at or before its time. A cancel at 5000 stops requests
		// stamped 4000 and 5000 but not 6000. A request with no TIMESTAMP counts as 0, so any
		// recorded cancel for its URI stops it.
		return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0L);
	}

	private static Intent result(Intent request, String name) {
		Intent intent = new Intent(BROADCAST_PREFIX + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Only these three extras are copied; one the request lacks is put as null.
		for (String extra : new String[] { "FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME" })
			intent.putExtra(EXTRA_PREFIX + extra, request.getStringExtra(EXTRA_PREFIX + extra));
		return intent;
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
