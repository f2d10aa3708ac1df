package com.alnedor.marioowimbounanikosha;

import android.widget.Toast;

final class Audioplayer_1588725642_a2b6f18087$19 implements Runnable
{
	final Audioplayer_1588725642_a2b6f18087 owner;
	
	Audioplayer_1588725642_a2b6f18087$19( Audioplayer_1588725642_a2b6f18087 audioplayer)
	{
		owner = audioplayer;
	}

	@Override
	public final void run()
	{
		// Dialog 3 is removed first and a toast is shown instead. No edit dialog opens.
		owner.removeDialog( 3);
		Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
