/*
 * Closes the file-operation progress dialog and shows a long toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev653890.app649692;

import android.widget.Toast;

final class Audio174894$19 implements Runnable {
   final Audio174894 activity;

   Audio174894$19(final Audio174894 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(Audio174894.TRACK_FILE_OPERATION);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
