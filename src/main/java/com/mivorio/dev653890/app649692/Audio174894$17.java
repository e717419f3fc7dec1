package com.mivorio.dev653890.app649692;

final class Audio174894$17 implements MetadataListener {
   final Audio174894 activity;
   final AudioItem item;

   Audio174894$17(final Audio174894 activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   /**
    * Closes dialog 3 and opens dialog 2 with the track details. Title and description always come
    * from the item, not from the fetched info.
    */
   @Override
   public final void onTrackInfo(final TrackInfo info) {
      this.activity.removeDialog(3);
      this.activity.metadataTask = null; this.activity.pendingItem = null;
      this.activity.trackInfoTitle = this.item.title;
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
