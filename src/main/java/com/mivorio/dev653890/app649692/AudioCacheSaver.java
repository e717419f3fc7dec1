/*
 * Runs each queued start on one worker thread: the service first goes to the foreground, then
 * onHandleIntent looks up the map AudioCacheService registered under the file name, writes it with
 * save, and broadcasts SAVED, CANCELLED or ERROR locally with that file name. The cancelled flag
 * is set in onDestroy and is checked only before writing, so a save already under way still
 * finishes. AudioCacheUpdater shares both static helpers.
 */
package com.mivorio.dev653890.app649692;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that file in the private files directory.
 */
public class AudioCacheSaver extends IntentService {
    LocalBroadcastManager localBroadcastManager;
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.init(getApplicationContext());
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs for every start, on the main thread, before the intent is queued, so the
        // notification is up even while earlier intents are still being handled.
        showNotification(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Volatile because onDestroy runs on the main thread while onHandleIntent reads the flag
        // on the worker thread.
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev653890.app649692.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR stays when no map is registered under the name or when save throws.
        String action = "com.mivorio.dev653890.app649692.AudioCacheSaver.broadcast.ERROR";
        if (cancelled) {
            action = "com.mivorio.dev653890.app649692.AudioCacheSaver.broadcast.CANCELLED";
        } else if (map != null) {
            try {
                save(this, filename, map);
                action = "com.mivorio.dev653890.app649692.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException ex) {
                // The failure is only logged; save has already left the previous file in place.
                ex.printStackTrace();
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver matches the reply to its map by this name.
        reply.putExtra("com.mivorio.dev653890.app649692.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(reply);
    }

    /**
     * Started with startForegroundService, so startForeground must follow promptly. Each service
     * has its own id: stopForeground(true) must not remove AudioCacheService's notification.
     */
    static void showNotification(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setOngoing(true)
            .build());
    }

    /**
     * Writes "<name>.tmp" and renames it over the file, so a failed save leaves the old file.
     */
    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        String tempName = filename + ".tmp";
        // MODE_PRIVATE truncates any .tmp left by an earlier failed attempt.
        OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
        try {
            map.write(out);
        } finally {
            // Closed even when write throws; write has already flushed its buffer on success.
            out.close();
        }
        File temp = context.getFileStreamPath(tempName);
        // On a failed rename the temporary file is removed, so the next save starts clean and the
        // old file is untouched.
        if (!temp.renameTo(context.getFileStreamPath(filename))) {
            temp.delete();
            throw new IOException("Unable to save " + filename);
        }
    }
}
