/*
 * Handles one ringtone request per intent on the IntentService worker thread. It reads the track,
 * type and asset folder from the extras, opens the track from the first source that has it, writes
 * it into MediaStore and sets it as the system default for that type. Whatever the outcome, a
 * local broadcast carries the type and item, plus either the new uri or, under the ERROR action,
 * the exception text. A toast is then posted on the main thread.
 */
package com.mivorio.dev653890.app649692;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track to the public ringtones, notifications or alarms folder, registers it with
 * MediaStore and makes it the default sound of that type. The screens' receivers ignore the reply
 * broadcasts, so the outcome is also shown as a toast.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.init(getApplicationContext());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev653890.app649692.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev653890.app649692.SetRingtoneService.AUDIO_FOLDER");
        // A missing type defaults to -1, which the check below rejects like any other value
        // outside the three RingtoneManager types.
        int type = intent.getIntExtra("com.mivorio.dev653890.app649692.SetRingtoneService.RINGTONE_TYPE", -1);
        // Starts as the success action; the catch block switches it to the ERROR action but keeps
        // the type and item extras already added.
        Intent reply = new Intent("com.mivorio.dev653890.app649692.SetRingtoneService.RINGTONE_SET");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev653890.app649692.SetRingtoneService.RINGTONE_TYPE", type);
        reply.putExtra("com.mivorio.dev653890.app649692.SetRingtoneService.AUDIO_ITEM", item);
        String message;
        try {
            // Only the three RingtoneManager types; the screens' alarm code 3 arrives as 4.
            if (item == null || (type != RingtoneManager.TYPE_RINGTONE
                    && type != RingtoneManager.TYPE_NOTIFICATION && type != RingtoneManager.TYPE_ALARM)) {
                throw new IOException("Invalid parameters");
            }
            Uri ringtoneUri = saveTrack(item, folder, type);
            // The default changes only after saveTrack has returned the uri of a fully written and
            // updated entry; an exception from either step goes to the catch block.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
            reply.putExtra("com.mivorio.dev653890.app649692.SetRingtoneService.RINGTONE_URI", ringtoneUri.toString());
            message = getString(R.string.ringtone_set, getString(getTypeName(type)));
        } catch (IOException | RuntimeException e) {
            reply.setAction("com.mivorio.dev653890.app649692.SetRingtoneService.ERROR");
            reply.putExtra("com.mivorio.dev653890.app649692.SetRingtoneService.ERROR_MESSAGE", e.toString());
            // getTypeName maps an invalid type to the ringtone label, so the error toast always
            // has a label.
            message = getString(R.string.unable_to_set_ringtone, getString(getTypeName(type)));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        final String toast = message;
        // onHandleIntent runs on a worker thread, so the toast is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * String resource naming the type; any value other than notification or alarm falls back to
     * the ringtone name.
     */
    private static int getTypeName(int type) {
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            return R.string.notification_sound;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            return R.string.alarm_sound;
        }
        return R.string.ringtone;
    }

    /**
     * Saves the track in the public folder of its type through MediaStore, flagged for that type
     * only, and replaces an earlier copy of the same name. The file is named after the title (or
     * the uri's last segment) with the uri's extension.
     */
    private Uri saveTrack(AudioItem item, String folder, int type) throws IOException {
        InputStream in = openTrack(item, folder);
        // The input stream is closed even when writing to MediaStore fails.
        try {
            return saveTrack(item, type, in);
        } finally {
            in.close();
        }
    }

    private Uri saveTrack(AudioItem item, int type, InputStream in) throws IOException {
        // Public folder for the type, with ringtones as the fallback, matching the flags set
        // below.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String segment = Uri.parse(item.uri).getLastPathSegment();
        String name = segment != null ? segment : "track";
        int dot = name.lastIndexOf('.');
        // dot > 0 means a name starting with a dot, as in .mp3, gives no extension; with no
        // extension and a title, the name becomes the title followed by a bare dot.
        String extension = dot > 0 ? name.substring(dot + 1) : "";
        if (item.title != null && item.title.length() > 0) {
            name = item.title + "." + extension;
        }
        // Every character other than letters, digits, space, dot, underscore and hyphen becomes an
        // underscore, so Rock/Pop: Live becomes Rock_Pop_ Live.
        name = name.replaceAll("[^A-Za-z0-9 ._-]", "_");
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri collection;
        // From API 29 MediaStore places the file itself and refuses a DATA path.
        if (Build.VERSION.SDK_INT >= 29) {
            collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Earlier copies are found by folder and display name and deleted first, so the new
            // entry takes that name again instead of sitting beside the old copy.
            Cursor old = resolver.query(collection, new String[] {MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                    new String[] {directory + "/", name}, null);
            if (old != null) {
                while (old.moveToNext()) {
                    resolver.delete(ContentUris.withAppendedId(collection, old.getLong(0)), null, null);
                }
                old.close();
            }
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            // IS_PENDING 1 keeps the new entry hidden from other apps while it is written; the
            // final update clears it.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        } else {
            // Before API 29 the file path is chosen here and stored in DATA; mkdirs makes sure the
            // public folder exists.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            String path = new File(dir, name).getAbsolutePath();
            collection = MediaStore.Audio.Media.getContentUriForPath(path);
            // Removes a row already pointing at this path, replacing an earlier copy.
            resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
            values.put(MediaStore.MediaColumns.DATA, path);
        }
        Uri uri = resolver.insert(collection, values);
        if (uri == null) {
            throw new IOException("MediaStore insert failed for " + name);
        }
        long size = 0;
        OutputStream out = resolver.openOutputStream(uri);
        try {
            byte[] buffer = new byte[8192];
            int n;
            // Copies until read returns no bytes; out is closed even if a read or write fails.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                size += n;
            }
        } finally {
            out.close();
        }
        ContentValues done = new ContentValues();
        done.put(MediaStore.MediaColumns.SIZE, size);
        // Duration is read back from the written entry; if the retriever fails or returns a
        // non-numeric value, the DURATION column is left unset.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(this, uri);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                done.put(MediaStore.Audio.AudioColumns.DURATION, Long.parseLong(duration));
            }
        } catch (RuntimeException e) {
            // unknown duration
        } finally {
            retriever.release();
        }
        if (Build.VERSION.SDK_INT >= 29) {
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
        }
        // SIZE, DURATION and, on API 29 and later, the cleared pending flag go in one update, so
        // the entry appears complete.
        resolver.update(uri, done, null, null);
        return uri;
    }

    /**
     * Sources in the order AudioService plays them: asset, cached file, local file, then the
     * remote file itself.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // Asset tracks are looked up under the given folder when one is set; for example, folder
        // sounds and uri bell.mp3 open sounds/bell.mp3.
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // Only cacheable items are looked up in the cache; a null path falls through to the uri
        // itself.
        String cachedPath = item.isCacheable() ? AudioService.getCachedPath(item.uri) : null;
        if (cachedPath != null) {
            return new FileInputStream(cachedPath);
        }
        if (item.uri.startsWith("/")) {
            return new FileInputStream(item.uri);
        }
        // file: and content: uris go through the ContentResolver; anything else is opened as a
        // URL.
        if (item.uri.startsWith("file:") || item.uri.startsWith("content:")) {
            return getContentResolver().openInputStream(Uri.parse(item.uri));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        // A status other than 200 closes the connection and fails with the status code, which ends
        // up in the ERROR_MESSAGE extra.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
        }
        return connection.getInputStream();
    }
}
