package com.mivorio.dev653890.app649692;

final class Audio174894$17 implements MetadataListener {
   final Audio174894 activity;
   final AudioItem item;

   Audio174894$17(final Audio174894 activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   /**
    * Closes the progress dialog and opens the track-info dialog with the track details. Title and description always come
    * from the item, not from the fetched info.
    */
   @Override
   public final void onTrackInfo(final TrackInfo info) {
      this.activity.removeDialog(Audio174894.TRACK_FILE_OPERATION);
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
      this.activity.showDialog(Audio174894.TRACK_INFO);
   }
}
