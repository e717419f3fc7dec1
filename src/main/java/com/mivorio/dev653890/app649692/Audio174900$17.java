package com.mivorio.dev653890.app649692;

final class Audio174900$17
    implements MetadataListener
{

    final Audio174900 activity;
    final AudioItem item;

    Audio174900$17(Audio174900 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
     * item. A null info leaves artist, album and year blank.
     */
    @Override
    final public void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        activity.pendingTrackTask = null; activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        if(info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Fields are applied and showingTrackInfo is set before the layout update and the dialog,
        // which read them.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
