package com.mivorio.dev653890.app649692;

import android.widget.Toast;

final class Audio174898$19 implements Runnable {
	final Audio174898 activity;

	Audio174898$19 (Audio174898 activity) {
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// Removes the progress dialog and shows a long toast instead of the track-info dialog.
		this.activity.removeDialog(Audio174898.PROGRESS_DIALOG_ID);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
