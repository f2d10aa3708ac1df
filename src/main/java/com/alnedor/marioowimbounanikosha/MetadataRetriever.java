package com.alnedor.marioowimbounanikosha;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Reads the metadata and tags of tracks with the platform's MediaMetadataRetriever, off the main
 * thread, and hands the results to their listeners on the main thread.
 */
final class MetadataRetriever
{
	interface Listener
	{
		void onMetadata( TrackMetadata metadata);
		void onError( String errorCode, int errorType);
	}

	/** The track could not be read. */
	static final int ERROR_UNREADABLE = -1;
	/** The track holds no tags. */
	static final int ERROR_NO_METADATA = -2;
	/** The track's URI is not one that can be opened. */
	static final int ERROR_BAD_URI = -3;

	private static final Executor worker = Executors.newSingleThreadExecutor();

	private MetadataRetriever()
	{
	}

	static void retrieve( final String uri, final Listener listener)
	{
		worker.execute( new Runnable()
		{
			@Override
			public void run()
			{
				String errorCode = null;
				int errorType = ERROR_NO_METADATA;
				TrackMetadata metadata = null;
				try
				{
					metadata = read( uri);
					if( metadata.isEmpty())
						errorCode = "no tags";
				}
				catch( IllegalArgumentException e)
				{
					errorCode = e.toString();
					errorType = ERROR_BAD_URI;
				}
				catch( RuntimeException e)
				{
					errorCode = e.toString();
					errorType = ERROR_UNREADABLE;
				}
				final TrackMetadata result = metadata;
				final String code = errorCode;
				final int type = errorType;
				new Handler( Looper.getMainLooper()).post( new Runnable()
				{
					@Override
					public void run()
					{
						if( code == null)
							listener.onMetadata( result);
						else
							listener.onError( code, type);
					}
				});
			}
		});
	}

	/**
	 * Reads the tags of a track. Exactly one of these runs, on the main thread: listener when
	 * there are tags, noTags when there are none, failed when reading fails or takes longer than
	 * timeoutMillis. Nothing runs once the returned request is cancelled.
	 */
	static Request readTags( final String uri, final TagsListener listener, final Runnable noTags, final Runnable failed, long timeoutMillis)
	{
		final Request request = new Request( failed);
		request.main.postDelayed( request.timeout, timeoutMillis);
		worker.execute( new Runnable()
		{
			@Override
			public void run()
			{
				Runnable result = failed;
				try
				{
					final TrackTags tags = read( uri);
					result = tags.isEmpty() ? noTags : new Runnable()
					{
						@Override
						public void run()
						{
							listener.onTagsRead( tags);
						}
					};
				}
				catch( RuntimeException e)
				{
					e.printStackTrace();
				}
				request.post( result);
			}
		});
		return request;
	}

	private static TrackMetadata read( String uri)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource( uri, new HashMap<String, String>());
			TrackMetadata metadata = new TrackMetadata();
			metadata.title = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_TITLE);
			metadata.artist = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ARTIST);
			metadata.album = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String duration = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_DURATION);
			if( duration != null)
				metadata.duration = Long.parseLong( duration);
			return metadata;
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch( IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/** A pending tag read, ended by its first result, its time-out or cancel(). */
	static final class Request
	{
		private final Handler main = new Handler( Looper.getMainLooper());
		private final Runnable timeout;
		private boolean ended;

		Request( final Runnable failed)
		{
			timeout = new Runnable()
			{
				@Override
				public void run()
				{
					end( failed);
				}
			};
		}

		/** Ends the request, so that no result or time-out runs. Main thread only. */
		void cancel()
		{
			ended = true;
			main.removeCallbacks( timeout);
		}

		private void post( final Runnable result)
		{
			main.post( new Runnable()
			{
				@Override
				public void run()
				{
					end( result);
				}
			});
		}

		private void end( Runnable result)
		{
			if( !ended)
			{
				cancel();
				result.run();
			}
		}
	}
}
