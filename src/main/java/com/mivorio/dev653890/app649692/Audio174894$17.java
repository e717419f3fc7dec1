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
      Audio174894.access$5300(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      if(info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoGenre = info.genre;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoGenre = "";
      }

      this.this$0.trackInfoComment = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Audio174894.access$5100(this.this$0);
      this.this$0.trackInfoAvailable = true;
      Audio174894.access$5500(this.this$0);
      this.this$0.showDialog(2);
   }
}
