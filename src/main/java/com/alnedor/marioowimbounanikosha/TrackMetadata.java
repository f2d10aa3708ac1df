package com.alnedor.marioowimbounanikosha;

/** A track's tags and its duration in milliseconds, 0 when unknown. */
final class TrackMetadata extends TrackTags
{
	long duration;
}
