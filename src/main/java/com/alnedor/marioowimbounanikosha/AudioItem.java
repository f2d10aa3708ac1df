package com.alnedor.marioowimbounanikosha;

import android.text.format.DateUtils;

/** A track of the audio player's list, with what its row shows. */
final class AudioItem
{
	final String uri;
	final String trackType;
	String title;
	String description;
	String artist;
	String album;
	long duration;

	AudioItem( String uri, String trackType, String title, String description)
	{
		this.uri = uri;
		this.trackType = trackType;
		this.title = title;
		this.description = description;
	}

	/** The row's second line: artist, album, duration and description, as far as known. */
	String details()
	{
		StringBuilder details = new StringBuilder();
		for( String part : new String[] { artist, album, duration > 0 ? DateUtils.formatElapsedTime( duration / 1000) : null, description})
			if( part != null && part.length() > 0)
				details.append( details.length() > 0 ? " - " : "").append( part);
		return details.toString();
	}
}
