/*
 * Runnable that shows dialog 2 with only the item's title and description: it removes dialog 3,
 * clears the pending track task and item, resets the scroll to zero and sets showingTrackInfo
 * first.
 */
package com.mivorio.dev653890.app649692;

final class Audio174900$18
    implements Runnable
{

    final Audio174900 activity;
    final AudioItem item;

    Audio174900$18(Audio174900 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    final public void run()
    {
        activity.removeDialog(3);
        activity.pendingTrackTask = null; activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast get empty strings rather than null, as no track info
        // is at hand here.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
