package com.mivorio.dev653890.app649692;

final class Audio174894$17 implements MetadataListener {
   final Audio174894 this$0;
   final AudioItem val$item;

   Audio174894$17(final Audio174894 activity, final AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   /**
    * Closes dialog 3 and opens dialog 2 with the track details. Title and description always come
    * from the item, not from the fetched info.
    */
   @Override
   public final void onTrackInfo(final TrackInfo info) {
      this.this$0.removeDialog(3);
      this.this$0.metadataTask = null; this.this$0.pendingItem = null;
      this.this$0.trackInfoTitle = this.val$item.title;
      if(info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
