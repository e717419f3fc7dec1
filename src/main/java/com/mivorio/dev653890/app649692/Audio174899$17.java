/*
 * Fills the activity's track-info fields from the item and the fetched tags, after closing dialog
 * 3 and clearing the pending task and item, then opens dialog 2 scrolled to the top.
 */
package com.mivorio.dev653890.app649692;

final class Audio174899$17 implements MetadataListener {
	final Audio174899 audio;
	final AudioItem item;

	Audio174899$17(Audio174899 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.currentTask = null; audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		// Without track info, artist, album and year become empty strings and do not keep earlier
		// values.
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
