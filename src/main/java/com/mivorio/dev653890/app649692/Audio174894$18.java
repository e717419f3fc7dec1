/*
 * Bound to one activity and item, replacing the file-operation progress dialog with the track-info
 * dialog.
 */
package com.mivorio.dev653890.app649692;

final class Audio174894$18 implements Runnable {
   final Audio174894 activity;
   final AudioItem item;

   Audio174894$18(final Audio174894 activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   /**
    * Shows the track-info dialog with only the item's title and description. All fetched fields are blanked.
    */
   @Override
   public final void run() {
      this.activity.removeDialog(Audio174894.TRACK_FILE_OPERATION);
      // Clearing both references marks no fetch as outstanding before the dialog opens.
      this.activity.metadataTask = null; this.activity.pendingItem = null;
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // Resets scrolling so the new dialog opens at its top.
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(Audio174894.TRACK_INFO);
   }
}
