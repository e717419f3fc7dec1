/*
 * Fills the owner's track-info fields for one item from the received metadata, blanking artist,
 * album and year when none arrives, then marks the info ready and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev653890.app649692;

final class Audio174897$17 implements MetadataListener {
    final Audio174897 owner;
    final AudioItem item;

    Audio174897$17(Audio174897 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        owner.updateTrackInfo();
        owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is blanked whether or not metadata arrived.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.setTrackInfoPublished();
        this.owner.trackInfoReady = true;
        this.owner.showAlbumCoverIfReady();
        this.owner.showDialog(2);
    }
}
