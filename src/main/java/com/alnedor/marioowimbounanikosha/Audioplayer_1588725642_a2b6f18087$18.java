package com.alnedor.marioowimbounanikosha;

final class Audioplayer_1588725642_a2b6f18087$18 implements Runnable
{
	final Audioplayer_1588725642_a2b6f18087 owner;
	final AudioItem item;
	
	Audioplayer_1588725642_a2b6f18087$18( Audioplayer_1588725642_a2b6f18087 audioplayer, AudioItem ai)
	{
		owner = audioplayer;
		item = ai;
	}
	
	@Override
	public final void run()
	{
		// Handles the case with no tags: dialog 3 is removed and dialog 2 opens with empty text
		// fields.
		owner.removeDialog( 3);
		Audioplayer_1588725642_a2b6f18087.cancelTagsRequest( owner);
		Audioplayer_1588725642_a2b6f18087.removeTrackInfoDialog( owner);
		owner.trackInfoUri = item.uri;
		owner.trackInfoTitle = "";
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoDescription = "";
		owner.trackInfoType = item.trackType;
		Audioplayer_1588725642_a2b6f18087.findTrackInfoItem( owner);
		owner.editingTrackInfo = true;
		
		// Fields are filled before showDialog so the dialog reads current values.
		owner.showDialog( 2);
	}
}
