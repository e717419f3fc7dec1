/*
 * Runnable that removes dialog 3 and then shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev653890.app649692;

import android.widget.Toast;

final class Audio174900$19
    implements Runnable
{

    final Audio174900 activity;

    Audio174900$19(Audio174900 activity)
    {
        this.activity = activity;
    }

    @Override
    final public void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
