package com.alnedor.marioowimbounanikosha;

final class Audioplayer_1588725642_a2b6f18087$17 implements TagsListener
{
	final Audioplayer_1588725642_a2b6f18087 owner;
	final AudioItem item;
	
	Audioplayer_1588725642_a2b6f18087$17( Audioplayer_1588725642_a2b6f18087 audioplayer, AudioItem ai)
	{
		owner = audioplayer;
		item = ai;
	}
	
	@Override
	public final void onTagsRead( TrackTags result)
	{
		// Dialog 3 is removed before dialog 2 is shown for editing.
		owner.removeDialog( 3);
		Audioplayer_1588725642_a2b6f18087.cancelTagsRequest( owner);
		owner.trackInfoUri = item.uri;
		if( result != null)
		{
			owner.trackInfoTitle = result.title;
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
		}
		else
		{
			// With no tags, the fields are cleared so the dialog does not show values left from an
			// earlier track.
			owner.trackInfoTitle = "";
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
		}
		// The description is always cleared, whether or not tags were read.
		owner.trackInfoDescription = "";
		owner.trackInfoType = item.trackType;
		Audioplayer_1588725642_a2b6f18087.findTrackInfoItem( owner);
		owner.editingTrackInfo = true;
		Audioplayer_1588725642_a2b6f18087.removeTrackInfoDialog( owner);
		
		// All track info fields and editingTrackInfo are set before the dialog is shown.
		owner.showDialog( 2);
	}
}
