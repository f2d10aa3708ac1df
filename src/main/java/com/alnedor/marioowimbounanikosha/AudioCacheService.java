/*
 * Keeps one current AudioCacheMap, named by currentKey, plus a static registry of maps by name,
 * and runs every cache operation against the current map. Loading, saving, downloading and
 * cross-cache updates are handed to helper services started with intents; their replies come back
 * as local broadcasts, which the four inner receivers turn into state changes and re-broadcast as
 * AudioCache actions for the rest of the app. loadingFileName and savingFileName stop a second
 * loader or saver for the same name. pendingDownloads and activeDownloads track foreground
 * downloads: when the count reaches zero, unsaved changes are saved and the foreground
 * notification is dropped. lastChangeTime and lastSaveTime decide whether a save is due, and
 * onCreate must run before anything that broadcasts, because it sets localBroadcastManager.
 */
package com.alnedor.marioowimbounanikosha;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maintains a cache (map) of audio files and cache operations that involve all of those files. The list of items in this cache is also saved to persistent storage.
 * This service also handles broadcasts from other cache services and reflects those changes to the cache in its map.
 */
public class AudioCacheService extends Service implements CacheOperations {
	/**
	 * Handles loader replies. A merge load (MERGE_AND_DELETE) adopts the loaded map after folding
	 * the current entries into it, then deletes the source file and marks it not found. A plain
	 * load is applied only when it is for currentKey. Cancel and error replies are reported only
	 * for the load that loadingFileName records.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.sampledev.songapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String file = intent.getStringExtra("com.sampledev.songapp.extra.FILENAME");
				if(file != null && file.length() > 0) {
					// The flag echoes the extra that mergeCache puts on its loader intent, so a
					// merge result can be told apart from a plain load of the same name.
					boolean merging = intent.getBooleanExtra("com.sampledev.songapp.extra.MERGE_AND_DELETE", false);

					if(merging) {
						boolean deleted = false;
						// A merge of currentKey itself is skipped, because the steps below would
						// delete the stored file of the cache in use and unregister it.
						if (file != null && file.length() > 0 && !file.equals(currentKey)) {
							// The loaded map is looked up in the static registry by its file name.
							// When no map is registered there, nothing is merged or deleted and no
							// LOADED broadcast is sent.
							AudioCacheMap cacheOther = getCache(file);
							if (cacheOther != null) {
								if (cacheOther != null) {
									// The listeners are moved onto the loaded map before it
									// becomes current, so its later status changes and deletions
									// reach this service.
									cacheOther.deleteListener = deleteListener;
									cacheOther.statusListener = cacheStatusListener;
									// The current entries are folded into the loaded map, which
									// then replaces the current one and is registered under
									// currentKey. The merged data therefore lives on under the
									// current name.
									if (cacheOther != cache && cache != null)
										cacheOther.merge(cache);

									cache = cacheOther;
									registerCache(currentKey, cache);
								}

								// getFileStreamPath resolves the name inside the app's private
								// files directory. The delete runs through FileDeleter with an
								// empty callback, so its outcome is not reported.
								File fileToDelete = getFileStreamPath(file);
								String pathToDelete = fileToDelete.getAbsolutePath();
								if (fileToDelete.exists()) {
									new FileDeleter(new FileDeleter.DeleteCallback() {
										@Override
										public void onComplete(boolean success) {
										}
									}).execute(pathToDelete);
								}

								// Stores notfound_<name> in shared preferences, so a later
								// mergeCache for this name returns without starting the loader.
								markNotFound(AudioCacheService.this, file);

								// Drops the source name from the registry, so the merged map is
								// reachable only through currentKey.
								if (file != null && file.length() > 0 && caches != null) {
									caches.remove(file);
								}

								deleted = true;
							}
						}

						// Moving lastChangeTime forward makes hasUnsavedChanges true, so the next
						// saveIfChanged writes the merged cache.
						if (deleted) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(file);
						}
					}
					else if(file.equals(currentKey)) {
						// With load set to true, the registered map takes over the listeners and
						// absorbs entries already added to the in-memory map, then becomes
						// current. If no map is registered, selectCache calls startLoader, which
						// returns at once because loadingFileName still equals this name.
						selectCache(file, true);

						if (file.equals(pendingKey))
							pendingKey = "";

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(file);

						// This is cleared last on purpose: while it still holds the name,
						// startLoader for that name is a no-op, so the selectCache call above
						// cannot start a second load.
						loadingFileName = "";
					}
				}
			}
			else if("com.sampledev.songapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.sampledev.songapp.extra.FILENAME");
				if(file != null && file.equals(loadingFileName)) {
					broadcastCancelled(file);
					loadingFileName = "";
				}
			}
			else if("com.sampledev.songapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String file = intent.getStringExtra("com.sampledev.songapp.extra.FILENAME");
				boolean merging = intent.getBooleanExtra("com.sampledev.songapp.extra.MERGE_AND_DELETE", false);
				// A missing merge source is only remembered as not found, and no error goes out. A
				// missing plain load reports an error only when it matches loadingFileName.
				if(merging) {
					markNotFound(AudioCacheService.this, file);
				}
				else if(file != null && file.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
			else if("com.sampledev.songapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.sampledev.songapp.extra.FILENAME");
				boolean merging = intent.getBooleanExtra("com.sampledev.songapp.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are dropped. Only the tracked plain load turns into an
				// AudioCache ERROR broadcast.
				if(!merging && file != null && file.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Ends the running save. Each reply for the name in savingFileName clears it and then starts
	 * any load that was deferred in pendingKey.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.sampledev.songapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String file = intent.getStringExtra("com.sampledev.songapp.extra.FILENAME");
				// Worked example: a change at time 100, a save starting at 200 and another change
				// at 250 give lastSaveTime 200 after SAVED, so 250 > 200 still counts as unsaved.
				if(file != null && file.equals(savingFileName)) {
					// Changes made after this save started keep hasUnsavedChanges true, so the next
					// save writes them.
					lastSaveTime = saveStartTime;

					Intent updateIntent = new Intent();
					updateIntent.setAction("com.sampledev.songapp.AudioCache.broadcast.SAVED");
					updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
					updateIntent.putExtra("com.sampledev.songapp.extra.FILENAME", file);
					localBroadcastManager.sendBroadcast(updateIntent);

					// Clearing the name lets startSaver run again for the same key.
					savingFileName = "";

					// startLoader also clears pendingKey when the names match. The explicit reset
					// covers the case where startLoader returned early because that name was
					// already loading.
					if(pendingKey != null && pendingKey.length() > 0) {
						startLoader(pendingKey);
						pendingKey = "";
					}
				}
			}
			else if("com.sampledev.songapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.sampledev.songapp.extra.FILENAME");
				// lastSaveTime is not advanced on cancel, so hasUnsavedChanges stays true and a
				// later saveIfChanged tries again.
				if(file != null && file.equals(savingFileName)) {
					broadcastCancelled(file);

					savingFileName = "";

					if(pendingKey != null && pendingKey.length() > 0) {
						startLoader(pendingKey);
						pendingKey = "";
					}
				}
			}
			else if("com.sampledev.songapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.sampledev.songapp.extra.FILENAME");
				// As with cancel, a failed save leaves lastSaveTime unchanged, so the changes
				// still count as unsaved.
				if(file != null && file.equals(savingFileName)) {
					broadcastError();

					savingFileName = "";

					if(pendingKey != null && pendingKey.length() > 0) {
						startLoader(pendingKey);
						pendingKey = "";
					}
				}
			}
		}
	}

	/**
	 * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
	 * that finished under a cache name other than currentKey.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.sampledev.songapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.sampledev.songapp.extra.KEY");
				if(key != null && key.length() > 0) {
					String toPath = intent.getStringExtra("com.sampledev.songapp.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.sampledev.songapp.extra.AUTOPLAY", false);

					// The autoplay PendingIntent fires before any bookkeeping. A CanceledException
					// is swallowed, so a stale intent does not stop the rest.
					if(autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.sampledev.songapp.extra.AUTOPLAY_INTENT");
						if(autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException cex) {}
						}
					}

					// Only a key counted in pendingDownloads decrements activeDownloads. Any other
					// key is simply re-broadcast as downloaded.
					boolean wasPending = isPendingDownload(key);
					if(wasPending) {
						if(pendingDownloads != null) {
							pendingDownloads.remove(key);
							// The set goes back to null when it empties. isPendingDownload and
							// addPendingDownload both accept null.
							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(key, toPath);
						activeDownloads--;
						// Example: two downloads started give activeDownloads 2. The first reply
						// leaves 1 and stays in the foreground. The second reaches 0, saves any
						// changes and removes the notification. Clamping keeps extra replies from
						// driving the count negative.
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
						broadcastDownloaded(key, toPath);
				}
			}
			else if("com.sampledev.songapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.sampledev.songapp.extra.KEY");
				// Cancel and error replies matter only for keys still pending here. The item
				// status in the current map is not touched in this receiver.
				if(key != null && key.length() > 0 && isPendingDownload(key)) {
					if(pendingDownloads != null) {
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					activeDownloads--;
					if(activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if("com.sampledev.songapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.sampledev.songapp.extra.KEY");
				if(key != null && key.length() > 0 && isPendingDownload(key)) {
					if(pendingDownloads != null) {
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty())
							pendingDownloads = null;
					}
					activeDownloads--;
					if(activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. Each one carries the cache name that download was started
	 * under, and isFromCurrentCache is true when that name matches currentKey. Events from other
	 * cache names still apply when the current map tracks the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioFile = intent.getStringExtra("com.sampledev.songapp.extra.AUDIO_CACHE_FILENAME");
			boolean isFromCurrentCache = false;
			// Example: a download starts under cache "a" and then switchToCache("b") runs. Later
			// broadcasts carry "a", so they update the current map only if "b" also tracks the
			// URI.
			if(audioFile != null && audioFile.equals(currentKey)) {
				isFromCurrentCache = true;
			}

			if("com.sampledev.songapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra("com.sampledev.songapp.extra.FROM_URI");
				if(key != null && key.length() > 0) {
					if(isFromCurrentCache || cache.isTracked(key)) {
						String toPath = intent.getStringExtra("com.sampledev.songapp.extra.TO_PATH");

						cache.setItemStatus(key, CacheItem.Status.DOWNLOADING);
						// download() has usually added the key already. A set ignores the repeat,
						// and activeDownloads is not incremented here.
						addPendingDownload(key);

						Intent updateIntent = new Intent();
						updateIntent.setAction("com.sampledev.songapp.AudioCache.broadcast.DOWNLOADING");
						updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
						updateIntent.putExtra("com.sampledev.songapp.extra.FROM_URI", key);
						updateIntent.putExtra("com.sampledev.songapp.extra.TO_PATH", toPath);
						// The broadcast is re-sent as an AudioCache DOWNLOADING action with the
						// same URI and target path.
						localBroadcastManager.sendBroadcast(updateIntent);
					}
				}
			}

			if("com.sampledev.songapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra("com.sampledev.songapp.extra.FROM_URI");
				if(key != null && key.length() > 0) {
					if(isFromCurrentCache || cache.isTracked(key)) {
						String toPath = intent.getStringExtra("com.sampledev.songapp.extra.TO_PATH");

						// Sets the downloaded flag before the DOWNLOADED status on the current
						// map.
						cache.setItemFlag(key, true);
						cache.setItemStatus(key, CacheItem.Status.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("com.sampledev.songapp.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.sampledev.songapp.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException cex) {
								}
							}
						}

						// A current-cache download counts as pending even when the key is missing
						// from the set, so it still decrements activeDownloads. The key is removed
						// from the set in every case.
						boolean wasPending = isFromCurrentCache || isPendingDownload(key);
						if(pendingDownloads != null) {
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(key, toPath);
						if(wasPending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// For a download started under another cache name, the result is passed to
					// AudioCacheUpdater as a foreground service so that stored cache can record
					// it. This happens even when the current map also tracks the URI. The reply
					// comes back through AudioCacheUpdaterReceiver.
					if (!isFromCurrentCache) {
						String toPath = intent.getStringExtra("com.sampledev.songapp.extra.TO_PATH");
						if(audioFile != null && audioFile.length() > 0 && key != null && key.length() > 0 && toPath != null && toPath.length() > 0) {
							Intent updaterIntent = new Intent("com.sampledev.songapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								Bundle intentExtras = intent.getExtras();
								// Every extra of the downloader broadcast is copied first, so the
								// three putExtra calls below overwrite any extras with the same
								// names.
								updaterIntent.putExtras(intentExtras);
							}
							updaterIntent.putExtra("com.sampledev.songapp.extra.AUDIO_CACHE_FILENAME", audioFile);
							updaterIntent.putExtra("com.sampledev.songapp.extra.KEY", key);
							updaterIntent.putExtra("com.sampledev.songapp.extra.PATH", toPath);
							android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if("com.sampledev.songapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra("com.sampledev.songapp.extra.FROM_URI");
				if(key != null && key.length() > 0 && (isFromCurrentCache || cache.isTracked(key))) {
					long progressBytes = intent.getLongExtra("com.sampledev.songapp.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.sampledev.songapp.extra.TOTAL_BYTES", 0L);
					// fileName becomes the last segment of TO_PATH, split on '/' and then on '\\'.
					// For example, "/dir/song.mp3" gives "song.mp3". A path with no separator
					// stays whole, and a null path leaves an empty label.
					String fileName = "";

					String toPath = intent.getStringExtra("com.sampledev.songapp.extra.TO_PATH");
					if(toPath != null) {
						fileName = toPath;

						int lastSlashPos = fileName.lastIndexOf('/');
						if(lastSlashPos < 0)
							lastSlashPos = fileName.lastIndexOf('\\');
						if(lastSlashPos >= 0)
							fileName = fileName.substring(lastSlashPos + 1);
					}

					// Reuses the shared builder under the same id that startForeground uses, so
					// progress replaces the foreground notification. The int casts truncate byte
					// counts above 2147483647.
					Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int)totalBytes, (int)progressBytes, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			else if("com.sampledev.songapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.sampledev.songapp.extra.FROM_URI");
				if(key != null && key.length() > 0) {
					if(isFromCurrentCache || cache.isTracked(key)) {
						// A cancelled download gets the CANCELLED status. The pending bookkeeping
						// runs only for downloads counted here.
						cache.setItemStatus(key, CacheItem.Status.CANCELLED);

						boolean wasPending = isFromCurrentCache || isPendingDownload(key);
						if (wasPending) {
							if(pendingDownloads != null) {
								pendingDownloads.remove(key);
								if(pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if("com.sampledev.songapp.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.sampledev.songapp.extra.FROM_URI");
				if(key != null && key.length() > 0) {
					if (isFromCurrentCache || cache.isTracked(key)) {
						// After ERROR is set, the ERROR_MESSAGE extra is re-sent as the FILE extra
						// of an AudioCache ERROR broadcast. Without a message, broadcastError
						// sends an empty FILE.
						cache.setItemStatus(key, CacheItem.Status.ERROR);

						String errMsg = intent.getStringExtra("com.sampledev.songapp.extra.ERROR_MESSAGE");
						if(errMsg != null && errMsg.length() > 0) {
							Intent updateIntent = new Intent();
							updateIntent.setAction("com.sampledev.songapp.AudioCache.broadcast.ERROR");
							updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
							updateIntent.putExtra("com.sampledev.songapp.extra.FILE", errMsg);
							localBroadcastManager.sendBroadcast(updateIntent);
						}
						else
							AudioCacheService.this.broadcastError();

						boolean wasPending = isFromCurrentCache || isPendingDownload(key);
						if (wasPending) {
							if(pendingDownloads != null) {
								pendingDownloads.remove(key);
								if(pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/** Key for the cache contained by this instance. */
	private String currentKey = "";
	/**
	 * Name of a load held back until the running save ends. The saver receivers start it, while
	 * startLoader and the LOADED handler clear it.
	 */
	private String pendingKey = "";
	/** The default size of the cache if it is created by this service. */
	static int getDefaultCacheSize() {
		return 1024;
	}
	/** Listener for deletions from the current cache. */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(String key, String path, boolean success) {
			if(success)
				broadcastDeleted(key, path);
			else {
				String errMsg = getString(R.string.unable_to_delete_file, path);
				broadcastErrorMessage(key, errMsg);
			}
		}
	};
	/** The current cache being operated on. */
	private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
	/** Listener for status changes to items in the current cache. */
	private StatusListener cacheStatusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();

			Intent updateIntent = new Intent();
			updateIntent.setAction("com.sampledev.songapp.AudioCache.broadcast.STATUS_CHANGE");
			updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
			updateIntent.putExtra("com.sampledev.songapp.extra.STATUS", status.name());
			updateIntent.putExtra("com.sampledev.songapp.extra.FILE", key);
			localBroadcastManager.sendBroadcast(updateIntent);

			if(statusListener != null)
				statusListener.onStatusChanged(key, status);
		}
	};
	/** Listener registered directly with this object. */
	private StatusListener statusListener;

	/**
	 * Carries every broadcast that this service sends and receives. It is null until onCreate
	 * runs.
	 */
	android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the save in progress, or empty when none runs. It matches saver replies and blocks a
	 * second saver for the same name.
	 */
	private String savingFileName;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the plain load in progress, or empty when none runs. Merge loads do not set it.
	 */
	private String loadingFileName;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Registered with the system for connectivity changes in onCreate and unregistered in
	 * onDestroy. download() asks NetworkChecker.isAvailable before starting a request.
	 */
	private NetworkChecker networkChecker;
	/** Time the cache was last modified. */
	private long lastChangeTime;
	/** Time the cache was last saved. */
	private long lastSaveTime;
	/** Time the running save started. */
	private long saveStartTime;
	/** Set of keys for items that are pending download. */
	private Set<String> pendingDownloads;
	/** Number of foreground download requests still active. */
	private int activeDownloads;

	/**
	 * Set in onCreate. The progress updates from FileDownloaderReceiver post through it.
	 */
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Each call counts one more active download and re-posts the shared notification as the
	 * foreground one. Every increment must be matched by a decrement in one of the receivers, or
	 * the service stays in the foreground.
	 */
	private void startForegroundNotification(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Registers an AudioCacheMap with a given key, or removes the key if the map is null.
	 * @param key Cache key.
	 * @param cacheMap Cache file.
	 */
	public static void registerCache(String key, AudioCacheMap cacheMap) {
		// A null or empty key is ignored. A null map unregisters the key, which is also needed
		// because ConcurrentHashMap rejects null values.
		if(key == null || key.length() <= 0)
			return;

		// The static registry is created on the first registration and is shared by every instance
		// of the service.
		if(caches == null)
			caches = new ConcurrentHashMap<String, AudioCacheMap>();
		if(caches == null)
			return;

		if(cacheMap != null) {
			caches.put(key, cacheMap);
		}
		else
			caches.remove(key);
	}
	/**
	 * Returns null for a null or empty key, when no registry exists yet, or when the key is not
	 * registered.
	 */
	public static AudioCacheMap getCache(String key) {
		if(key == null || key.length() <= 0)
			return null;
		if(caches == null)
			return null;

		return caches.get(key);
	}
	/** All registered caches, by key. */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * Writes notfound_<key> = true into the "AudioCacheService" preferences. apply() stores it
	 * asynchronously, and mergeCache reads it back.
	 */
	private static void markNotFound(Context context, String key) {
		if(key == null || key.length() <= 0)
			return;

		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putBoolean("notfound_" + key, true);
				prefsEditor.apply();
			}
		}
	}

	/**
	 * Returns when a save for this name is already running. The map is registered first so it can
	 * be found through getCache by name, and saveStartTime is recorded before the saver starts so
	 * the SAVED reply can turn it into lastSaveTime.
	 */
	private void startSaver(String key, AudioCacheMap cacheMap) {
		if(key == null || key.length() <= 0 || cacheMap == null || key.equals(savingFileName))
			return;

		Intent saverIntent = new Intent(this, AudioCacheSaver.class);
		registerCache(key, cacheMap);
		saverIntent.putExtra("com.sampledev.songapp.extra.FILENAME", key);
		savingFileName = key;
		saveStartTime = System.currentTimeMillis();
		// ContextCompat uses startForegroundService on API 26 and later, and plain startService
		// before that.
		android.support.v4.content.ContextCompat.startForegroundService(this, saverIntent);
	}

	private void saveCache(String key) {
		startSaver(key, cache);
	}

	/**
	 * An unregistered name gets a fresh empty map, which is registered and becomes current at once
	 * while the loader fills the stored data. A registered map takes over the listeners and, when
	 * load is true, absorbs the current map's entries.
	 */
	private void selectCache(String key, boolean load) {
		AudioCacheMap cacheMap = getCache(key);
		if(cacheMap == null) {
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			cache.statusListener = cacheStatusListener;
			registerCache(key, cache);

			startLoader(key);
		}
		else {
			cacheMap.deleteListener = deleteListener;
			cacheMap.statusListener = cacheStatusListener;
			// switchToCache passes false after saving the previous map under its own name, so that
			// map's entries are not copied into the new cache.
			if(load && cache != null && cacheMap != cache)
				cacheMap.merge(cache);
			cache = cacheMap;
		}

		currentKey = key;
	}

	/**
	 * Saves the current map under currentKey. startSaver returns when currentKey is empty.
	 */
	private void saveIfChanged() {
		if(hasUnsavedChanges()) {
			startSaver(currentKey, cache);
		}
	}

	private void broadcastAlreadyInCache(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.sampledev.songapp.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampledev.songapp.extra.FROM_URI", key);
		intent.putExtra("com.sampledev.songapp.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);

	}

	/** True if the cache has not been saved since the last modification. */
	private boolean hasUnsavedChanges() {
		// Example: a change at 500 and a save at 400 give true. With both at their initial 0,
		// nothing counts as unsaved.
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * The builder is created once on the "audio_cache" channel, which onCreate creates on API 26
	 * and later. Foreground posts and progress updates share it, so text and progress set on it
	 * persist until they are overwritten, as download does with an empty text.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");

			notificationBuilder.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}

		return notificationBuilder;
	}
	/**
	 * The set is created lazily, and adding a key that is already present changes nothing.
	 */
	private void addPendingDownload(String key) {
		if(pendingDownloads == null)
			pendingDownloads = new android.support.v4.util.ArraySet<String>();
		pendingDownloads.add(key);
	}

	/**
	 * Returns when that name is already loading. Unlike the saver, the loader starts as a plain
	 * service, and starting the deferred name also clears pendingKey.
	 */
	final void startLoader(String key) {
		if(key == null || key.length() <= 0 || key.equals(loadingFileName))
			return;

		Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
		loaderIntent.putExtra("com.sampledev.songapp.extra.FILENAME", key);
		loadingFileName = key;
		startService(loaderIntent);

		if(key.equals(pendingKey))
			pendingKey = "";
	}
	/**
	 * Each broadcast helper adds CATEGORY_DEFAULT, which every filter registered in onCreate also
	 * lists, so receivers that filter by category still match.
	 */
	final void broadcastLoaded(String key) {
		Intent intent = new Intent();
		intent.setAction("com.sampledev.songapp.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampledev.songapp.extra.FILENAME", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String key) {
		Intent intent = new Intent();
		intent.setAction("com.sampledev.songapp.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampledev.songapp.extra.FILENAME", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.sampledev.songapp.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampledev.songapp.extra.FROM_URI", key);
		intent.putExtra("com.sampledev.songapp.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String key, String path) {
		Intent intent = new Intent();
		intent.setAction("com.sampledev.songapp.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampledev.songapp.extra.FROM_URI", key);
		intent.putExtra("com.sampledev.songapp.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sends an ERROR with an empty FILE extra and no message, the form used when no detail is
	 * known.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.sampledev.songapp.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampledev.songapp.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Sends an ERROR with both the item key and a readable message, as the delete paths use.
	 */
	final void broadcastErrorMessage(String key, String message) {
		Intent intent = new Intent();
		intent.setAction("com.sampledev.songapp.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.sampledev.songapp.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.sampledev.songapp.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	/** Loads another stored cache to merge it into the current one, unless it was already found missing. */
	public final void mergeCache(String key) {
		if(key.length() > 0) {
			boolean notFound = false;
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(prefs != null)
				notFound = prefs.getBoolean("notfound_" + key, false);

			if(!notFound && !key.equals(currentKey)) {
				Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
				loaderIntent.putExtra("com.sampledev.songapp.extra.FILENAME", key);
				loaderIntent.putExtra("com.sampledev.songapp.extra.MERGE_AND_DELETE", true);
				startService(loaderIntent);
			}
		}
	}

	/** Makes the cache with the given key the current one, saving the previous one first. */
	public final void switchToCache(String key) {
		if(key.length() > 0) {
			if(cache != null) {
				if(key.equals(currentKey))
					return;

				if(currentKey == null || currentKey.length() <= 0) {
					selectCache(key, true);
					return;
				}

				// Registering here keeps the old map reachable by name even when startSaver
				// returns early because a save for that name is already running.
				registerCache(currentKey, cache);
				saveCache(currentKey);
			}
			selectCache(key, false);
		}
	}

	/**
	 * These setters delegate to the current map. Once onDestroy has set cache to null, they do
	 * nothing.
	 */
	@Override
	public final void setItemInt(String key, int status) {
		if(cache != null)
			cache.setItemInt(key, status);
	}
	@Override
	public final void setItemFlag(String key, boolean downloaded) {
		if(cache != null)
			cache.setItemFlag(key, downloaded);
	}
	@Override
	public final void setItemStatus(String key, CacheItem.Status status) {
		if(cache != null)
			cache.setItemStatus(key, status);
	}
	@Override
	public final void setItemStateAt(String key, int index, CacheItem.Status status) {
		if(cache != null)
			cache.setItemStateAt(key, index, status);
	}
	@Override
	public final boolean enqueueDownload(String key) {
		// A plain queued download: no overwrite, no autoplay and no callback intent.
		return download(key, false, false, null);
	}
	@Override
	public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A key that is already pending reports success without sending a second request.
		if(isPendingDownload(key))
			return true;

		if(cache != null && key != null && key.length() > 0) {
			// When the map says the file is downloaded and it still exists on disk, the item
			// becomes READY and ALREADY_IN_CACHE is sent without any network use. A missing file
			// falls through to a new download.
			if(!overwrite && cache.isDownloaded(key)) {
				String path = cache.getFilePath(key);
				File file = new File(path);
				if(file.exists()) {
					cache.setItemStatus(key, CacheItem.Status.READY);
					broadcastAlreadyInCache(key, path);
					return true;
				}
			}
			// With no network, the method returns false and changes no status.
			if(NetworkChecker.isAvailable()) {
				// The active download is counted before the request goes out, and the progress
				// text is reset to empty.
				startForegroundNotification(getNotificationBuilder().setContentText("").build());
				cache.setItemStatus(key, CacheItem.Status.QUEUED);

				File cacheDir = new File(cache.getDirectory());
				cacheDir.mkdirs();

				// A new path is created and stored on the item before TO_PATH reads it back with
				// getFilePath.
				String path = cache.createFilePath(key);
				cache.setItemPath(key, path);

				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra("com.sampledev.songapp.extra.FROM_URI", key);
				downloadIntent.putExtra("com.sampledev.songapp.extra.TO_PATH", cache.getFilePath(key));
				downloadIntent.putExtra("com.sampledev.songapp.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.sampledev.songapp.extra.AUTOPLAY", autoplay);
				// The current cache name travels with the request, so FileDownloaderReceiver can
				// tell after a switch whether the result belongs to the current map.
				downloadIntent.putExtra("com.sampledev.songapp.extra.AUDIO_CACHE_FILENAME", currentKey);
				downloadIntent.putExtra("com.sampledev.songapp.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null) {
					downloadIntent.putExtra("com.sampledev.songapp.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				// The downloader always receives false here. The overwrite argument only skips the
				// already-in-cache check above.
				downloadIntent.putExtra("com.sampledev.songapp.extra.OVERWRITE", false);
				ArrayList<String> badMimeTypes = new ArrayList<String>();
				badMimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.sampledev.songapp.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
				startService(downloadIntent);

				// The key is added after the service starts. The DOWNLOADING broadcast adds it
				// again, which has no effect.
				addPendingDownload(key);

				return true;
			}
		}

		// Returns false for a null or empty key, a null cache, or no network.
		return false;
	}
	@Override
	public final void cancelDownload(String key) {
		if(cache != null && key != null && key.length() > 0) {
			CacheItem.Status status = cache.getStatus(key);
			if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.sampledev.songapp.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.sampledev.songapp.extra.FROM_URI", key);
				cancelIntent.putExtra("com.sampledev.songapp.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.sampledev.songapp.extra.AUDIO_CACHE_FILENAME", currentKey);
				startService(cancelIntent);
			}
		}
	}
	@Override
	public final boolean deleteCachedFile(String key) {
		// Returns true whenever the map flags the key as downloaded, even with an empty path. The
		// file is deleted asynchronously and the callback reports the result. A file that is
		// already gone just resets the flag and status without a broadcast.
		if(cache != null && key != null && key.length() > 0) {
			if (cache.isDownloaded(key)) {
				final String path = cache.getFilePath(key);
				if (path != null && path.length() > 0) {
					File file = new File(path);
					if (file.exists()) {
						(new FileDeleter(new FileDeleter.DeleteCallback() {
							@Override
							public void onComplete(boolean success) {
								if (success) {
									cache.setItemFlag(key, false);
									cache.setItemStatus(key, CacheItem.Status.READY);

									broadcastDeleted(key, path);
								} else {
									String errorMsg = getString(R.string.unable_to_delete_file, path);
									broadcastErrorMessage(key, errorMsg);
								}
							}
						})).execute(path);
					}
					//Already deleted
					else {
						cache.setItemFlag(key, false);
						cache.setItemStatus(key, CacheItem.Status.READY);
					}
				}
				return true;
			}
		}

		return false;
	}
	@Override
	public final String getCacheDirectory() {
		if(cache != null)
			return cache.getDirectory();

		return "";
	}
	@Override
	public final CacheItem getItem(String key) {
		// Falls back to CacheItem.empty() when there is no current map.
		if(cache != null)
			return cache.getItem(key);

		return CacheItem.empty();
	}
	@Override
	public final boolean isTracked(String key) {
		if(cache != null)
			return cache.isTracked(key);

		return false;
	}
	@Override
	public final boolean isDownloaded(String key) {
		if(cache != null)
			return cache.isDownloaded(key);

		return false;
	}
	@Override
	public final String getFilePath(String key) {
		if(cache != null)
			return cache.getFilePath(key);

		return "";
	}
	@Override
	public final String getFileName(String key) {
		if(cache != null)
			return cache.getFileName(key);

		return "";
	}
	/**
	 * Accepts a null set and a null key, returning false for either.
	 */
	final boolean isPendingDownload(String key) {
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Clients get a ServiceBinder wrapping this instance and call the CacheOperations methods
		// on it directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}

	@Override
	public void onCreate() {
		// localBroadcastManager is assigned first because every receiver and listener sends
		// through it. The channel is created before any notification, since API 26 and later
		// require one.
		super.onCreate();

		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The field initializer has normally built the map already. Here AudioCacheMap.EMPTY is
		// also replaced, and the status listener is attached in every case.
		if(cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		cache.statusListener = cacheStatusListener;

		// Each receiver is created and registered only once. The loading and saving names are
		// reset together with their receivers.
		if(downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sampledev.songapp.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.sampledev.songapp.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.sampledev.songapp.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.sampledev.songapp.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.sampledev.songapp.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if(saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sampledev.songapp.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.sampledev.songapp.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.sampledev.songapp.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				savingFileName = "";
			}
		}

		if(loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sampledev.songapp.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.sampledev.songapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.sampledev.songapp.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.sampledev.songapp.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}

		if(updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sampledev.songapp.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.sampledev.songapp.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.sampledev.songapp.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}

		// NetworkChecker keeps the connection state that the platform reports.
		networkChecker = new NetworkChecker();
		// CONNECTIVITY_ACTION is a system broadcast, so this receiver is registered on the context
		// rather than with LocalBroadcastManager.
		registerReceiver(networkChecker, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The action selects the operation. SAVE_CACHE and LOAD_CACHE fall back to currentKey when
		// FILENAME is empty.
		String action = intent.getAction();

		if(action.equals("com.sampledev.songapp.AudioCache.action.START")) {
			//Ignore. Startup happens in onCreate
		}
		else if(action.equals("com.sampledev.songapp.AudioCache.action.SAVE_CACHE")) {
			String audioFile = intent.getStringExtra("com.sampledev.songapp.extra.FILENAME");
			if ((audioFile == null || audioFile.length() == 0) && currentKey != null && currentKey.length() > 0)
				audioFile = currentKey;

			boolean onlyIfChanged = intent.getBooleanExtra("com.sampledev.songapp.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true.
			// Otherwise it always runs, subject to the checks in startSaver.
			if(!onlyIfChanged || hasUnsavedChanges())
				saveCache(audioFile);
		}
		else if(action.equals("com.sampledev.songapp.AudioCache.action.LOAD_CACHE")) {
			String audioFile = intent.getStringExtra("com.sampledev.songapp.extra.FILENAME");

			if ((audioFile == null || audioFile.length() == 0) && currentKey != null && currentKey.length() > 0)
				audioFile = currentKey;

			// The loader's reply is applied only if the name still equals currentKey when LOADED
			// arrives.
			startLoader(audioFile);
		}
		else if(action.equals("com.sampledev.songapp.AudioCache.action.SET_ITEM")) {

		}
		else if(action.equals("com.sampledev.songapp.AudioCache.action.DOWNLOAD")) {
			String from = intent.getStringExtra("com.sampledev.songapp.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.sampledev.songapp.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.sampledev.songapp.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.sampledev.songapp.extra.AUTOPLAY_INTENT");

			download(from, overwrite, autoplay, autoplayIntent);
		}
		else if(action.equals("com.sampledev.songapp.AudioCache.action.DELETE")) {
			String from = intent.getStringExtra("com.sampledev.songapp.extra.FROM_URI");
			deleteCachedFile(from);
		}

		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// a new start request arrives.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// The receivers are unregistered and the tracked names cleared, so no late reply changes
		// state after destruction.
		if(downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}

		if(loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}

		if(updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		unregisterReceiver(networkChecker);

		// The save must run before cache is set to null, because startSaver returns for a null
		// map. The listeners are then detached, so a map kept in the static registry no longer
		// calls into this service.
		saveIfChanged();

		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

}
