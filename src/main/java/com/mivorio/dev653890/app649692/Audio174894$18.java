package com.mivorio.dev653890.app649692;

final class Audio174894$18 implements Runnable {
   final Audio174894 this$0;
   final AudioItem val$item;

   Audio174894$18(final Audio174894 activity, final AudioItem item) {
      this.this$0 = activity;
      this.val$item = item;
   }

   /**
    * Shows dialog 2 with only the item's title and description. All fetched fields are blanked.
    * Here access$5500 runs before the fields are filled.
    */
   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.metadataTask = null; this.this$0.pendingItem = null;
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
