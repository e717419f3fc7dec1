/*
 * Shows dialog 2 for an item with only its title and description. It first closes dialog 3 and
 * clears the pending task and item, then blanks every tag field and resets the scroll.
 */
package com.mivorio.dev653890.app649692;

final class Audio174899$18 implements Runnable {
	final Audio174899 audio;
	final AudioItem item;

	Audio174899$18(Audio174899 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.currentTask = null; audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
