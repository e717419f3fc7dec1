/*
 * Runnable that shows an item's info without metadata: it removes dialog 3, clears the pending
 * task and item, takes title and description from the item, empties the other fields, then shows
 * dialog 2.
 */
package com.mivorio.dev653890.app649692;

final class Audio174896$18
	implements Runnable
{

	Audio174896$18(Audio174896 activity, AudioItem item)
	{
		owner = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null; owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio174896 owner;
	final AudioItem item;
}
