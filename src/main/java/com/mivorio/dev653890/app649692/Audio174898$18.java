/*
 * Runnable that closes the progress dialog, clears the pending task and item, and opens the
 * track-info dialog for the captured item showing only its title and description.
 */
package com.mivorio.dev653890.app649692;

final class Audio174898$18 implements Runnable {
	final Audio174898 activity;

	private final AudioItem item;

	Audio174898$18 (Audio174898 activity, AudioItem item) {
		this.activity = activity;

		this.item = item;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(Audio174898.PROGRESS_DIALOG_ID);
		this.activity.pendingTask = null; this.activity.pendingItem = null;

		this.activity.trackInfoTitle = this.item.title;
		// Artist, album, year and SHOUTcast text are blanked because no metadata is available on
		// this path.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = ""; 
		
		this.activity.trackInfoShoutcast  = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(Audio174898.TRACK_INFO_DIALOG_ID);
	}

}
