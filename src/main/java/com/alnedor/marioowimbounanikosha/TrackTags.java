package com.alnedor.marioowimbounanikosha;

/** The tags of a track; each is null when the track has none. */
class TrackTags
{
	String title;
	String artist;
	String album;

	boolean isEmpty()
	{
		return title == null && artist == null && album == null;
	}
}
