/*
 * Gets the non-empty tags that MetadataRetriever.readTags read, on the main thread.
 */
package com.alnedor.marioowimbounanikosha;

interface TagsListener
{
	void onTagsRead( TrackTags result);
}
