/*
 * Removes the owner's dialog 3 and shows a long toast built from the unable_to_get_track_info
 * string resource.
 */
package com.mivorio.dev653890.app649692;

import android.widget.Toast;

final class Audio174897$19 implements Runnable {
    final Audio174897 owner;

    Audio174897$19(Audio174897 activity) {
        this.owner = activity;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is removed before the toast.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
