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
   public final void onError(String message, int code) {
      // Only codes -3 and -1 record the message in metadataError. Other codes are dropped.
      if(code == -3 || code == -1) {
         this.activity.lastBadHtml = message;
      }

   }
}
