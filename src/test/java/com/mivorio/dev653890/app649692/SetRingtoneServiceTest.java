/*
 * Runs SetRingtoneService synchronously with an asset track and a ringtone type, then reads its
 * reply broadcast. On success it checks the MediaStore row of the copied file, including its
 * directory and type flag, and that the default sound for the type now points at that file. On
 * failure it checks the ERROR action and the toast text. set builds the intent, handles it on the
 * calling thread, idles the main looper so the reply is delivered, and returns the newest reply.
 */
package com.mivorio.dev653890.app649692;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sends SetRingtoneService the intent the screens send and checks the copied file, the default
 * sound of each type and the reply.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Shared prefix for the service's action names and extra keys.
     */
    private static final String S = "com.mivorio.dev653890.app649692.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> replies = new ArrayList<>();

    @Before
    public void setUp() {
        // Only the RINGTONE_SET and ERROR replies are collected.
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, filter);
    }

    private Intent set(String uri, int type) {
        // The item is an asset, looked up under the folder passed in AUDIO_FOLDER.
        AudioItem item = new AudioItem(uri, "Sample track", "", AudioItem.ASSET);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(S + "AUDIO_ITEM", item)
                .putExtra(S + "AUDIO_FOLDER", "Audio174895")
                .putExtra(S + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work on this thread, so the copy and the settings change
        // are finished before the main looper is idled to deliver the reply.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // If no reply arrived, the list is empty and this lookup throws.
        return replies.get(replies.size() - 1);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSound() {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // The three arrays line up by index: the ringtone type, the directory the file is expected
        // in, and the flag column expected to be 1. The copied row's SIZE must also be above 44.
        String[] columns = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            Intent reply = set("174895_asset.wav", types[i]);
            // Any error message in the reply becomes the assertion message, so a failure shows
            // why.
            assertEquals(reply.getStringExtra(S + "ERROR_MESSAGE"), S + "RINGTONE_SET", reply.getAction());
            Uri uri = Uri.parse(reply.getStringExtra(S + "RINGTONE_URI"));
            assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            Cursor row = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.RELATIVE_PATH,
                    MediaStore.MediaColumns.SIZE, columns[i]}, null, null, null);
            assertTrue(row.moveToFirst());
            assertEquals(dirs[i] + "/", row.getString(0));
            assertTrue(row.getLong(1) > 44);
            assertEquals(1, row.getInt(2));
            row.close();
        }
        // Only the latest toast is checked, which is the one from the alarm pass.
        assertEquals("Track set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportsAnErrorForAnUnknownTypeOrAMissingTrack() {
        // Type 3 is none of TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM and is rejected. A
        // missing asset also fails, and it leaves no default ringtone set.
        assertEquals(S + "ERROR", set("174895_asset.wav", 3).getAction());
        assertEquals(S + "ERROR", set("missing.wav", RingtoneManager.TYPE_RINGTONE).getAction());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Unable to set the ringtone", ShadowToast.getTextOfLatestToast());
    }
}
