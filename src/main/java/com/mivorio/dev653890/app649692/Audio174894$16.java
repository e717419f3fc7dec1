/*
 * Relays the outcome of one item's metadata fetch to the activity. A result shows that item's
 * track info with the fetched station info; the two listed error codes leave the failing url on
 * the activity.
 */
package com.mivorio.dev653890.app649692;

final class Audio174894$16 implements MetadataFetchTask.ResultCallback {
   final Audio174894 activity;
   final AudioItem item;

   Audio174894$16(final Audio174894 activity, final AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(ShoutcastInfo info) {
      this.activity.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String url, int code) {
      // Only these two codes record the url in lastBadUrl. Other codes are dropped.
      if(code == MetadataFetchTask.ERROR_NO_STATUS_PAGE || code == MetadataFetchTask.ERROR_BAD_HTML) {
         this.activity.lastBadUrl = url;
      }

   }
}
