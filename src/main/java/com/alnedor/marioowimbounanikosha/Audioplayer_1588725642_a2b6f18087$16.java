package com.alnedor.marioowimbounanikosha;

final class Audioplayer_1588725642_a2b6f18087$16 implements MetadataRetriever.Listener
{
	final Audioplayer_1588725642_a2b6f18087 owner;
	final AudioItem item;
	
	Audioplayer_1588725642_a2b6f18087$16( Audioplayer_1588725642_a2b6f18087 audioplayer, AudioItem ai)
	{
		owner = audioplayer;
		item = ai;
	}

	@Override
	public final void onMetadata( TrackMetadata metaData)
	{
		Audioplayer_1588725642_a2b6f18087.applyMetadata( owner, item, metaData);
	}
	
	@Override
	public final void onError( String errorCode, int errorType)
	{
		// Only a bad URI or an unreadable track records the code. Other types are ignored, and any
		// earlier code is kept.
		if( errorType == MetadataRetriever.ERROR_BAD_URI || errorType == MetadataRetriever.ERROR_UNREADABLE)
			owner.metadataErrorCode = errorCode;
	}
}
