/*
 * Updates one cache file for a finished download: it takes the map registered for the file name
 * when there is one, otherwise reads the file, or starts an empty map if the file is missing. It
 * then sets the entry's path, cached flag and DOWNLOADED state and saves the file with
 * AudioCacheSaver.save. A map read here is never registered; it exists only for this save.
 */
package com.mivorio.dev653890.app649692;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download as DOWNLOADED in a cache file that is not the current one. The
 * replies carry every incoming extra; AudioCacheService, not this service, fires AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {
    LocalBroadcastManager localBroadcastManager;
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.init(getApplicationContext());
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showNotification(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(
            "com.mivorio.dev653890.app649692.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev653890.app649692.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev653890.app649692.extra.PATH");
        // ERROR stays for any read failure other than a missing file and for a failed save.
        String action = "com.mivorio.dev653890.app649692.AudioCacheUpdater.broadcast.ERROR";
        try {
            // A registered map is changed in place, so its next save keeps the change.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    InputStream in = openFileInput(filename);
                    try {
                        map = AudioCacheMap.read(in);
                    } finally {
                        in.close();
                    }
                } catch (FileNotFoundException ex) {
                    // A missing file is not an error: the first recorded download creates it with
                    // a single entry.
                    map = new AudioCacheMap(null);
                }
            }
            if (cancelled) {
                action = "com.mivorio.dev653890.app649692.AudioCacheUpdater.broadcast.CANCELLED";
            } else {
                // Each setter creates the entry when the key has none; a null or empty key is
                // ignored by all three, yet the file is still saved.
                map.setPath(key, path);
                map.setOverwrite(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                // A registered map keeps these changes even if this save throws and the reply is
                // ERROR.
                AudioCacheSaver.save(this, filename, map);
                action = "com.mivorio.dev653890.app649692.AudioCacheUpdater.broadcast.SAVED";
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All incoming extras are copied, so the receiver gets the key, the path and the file name
        // back.
        reply.putExtras(intent.getExtras());
        localBroadcastManager.sendBroadcast(reply);
    }
}
