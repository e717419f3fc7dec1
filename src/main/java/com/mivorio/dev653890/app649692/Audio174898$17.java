/*
 * Metadata callback that closes the progress dialog, clears the activity's pending task and item,
 * fills the track-info fields from the captured item and the fetched info, and opens the
 * track-info dialog.
 */
package com.mivorio.dev653890.app649692;

final class Audio174898$17 implements MetadataListener {
	final Audio174898 activity;

	private final AudioItem item;

	Audio174898$17 (Audio174898 activity, AudioItem item) {
		this.activity = activity;

		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Views are updated before the track-info dialog is shown. Title and description always come from the item.
		this.activity.removeDialog(Audio174898.PROGRESS_DIALOG_ID);
		this.activity.pendingTask = null; this.activity.pendingItem = null;

		this.activity.trackInfoTitle = this.item.title;
		if (info != null)
		{
			this.activity.trackInfoArtist      = info.artist;
			this.activity.trackInfoAlbum		  = info.album;
			this.activity.trackInfoYear		  = info.year;
		}
		else
		{
			// A null result blanks the artist, album and year so that values from an earlier track
			// are not shown.
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		
		// The SHOUTcast text is always cleared, and the dialog opens scrolled to the top.
		this.activity.trackInfoShoutcast  = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(Audio174898.TRACK_INFO_DIALOG_ID);
	}

}
