package com.mivorio.dev653890.app649692;

final class Audio174897$18 implements Runnable {
    final Audio174897 owner;
    final AudioItem item;

    Audio174897$18(Audio174897 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // This fills the same fields as the metadata listener but with no metadata, blanking them
        // all. trackInfoReady is set before showAlbumCoverIfReady, as in the listener.
        this.owner.removeDialog(3);
        owner.updateTrackInfo();
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.setTrackInfoPublished();
        this.owner.trackInfoReady = true;
        this.owner.showAlbumCoverIfReady();
        this.owner.showDialog(2);
    }
}
