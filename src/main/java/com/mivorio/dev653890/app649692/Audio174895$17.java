/*
 * Fills the activity's track-info fields for one item once metadata arrives, then removes dialog 3
 * and shows dialog 2 with those fields.
 */
package com.mivorio.dev653890.app649692;

final class Audio174895$17
	implements MetadataListener
{

	Audio174895$17(Audio174895 activity, AudioItem item)
	{
		owner = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.metadataTask = null; owner.pendingTrackItem = null;
		owner.trackInfoTitle = item.title;
		// A null info leaves artist, album and year as empty strings, never null, while title and
		// description always come from the item itself.
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Reset to 0 so each item's info opens scrolled to the top.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio174895 owner;
	final AudioItem item;
}
