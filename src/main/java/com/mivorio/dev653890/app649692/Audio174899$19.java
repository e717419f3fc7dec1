/*
 * Reports a failed track-info fetch with a long toast.
 */
package com.mivorio.dev653890.app649692;

import android.widget.Toast;

final class Audio174899$19 implements Runnable {
	final Audio174899 audio;

	Audio174899$19(Audio174899 audio) {
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// Closes dialog 3 first.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
