package com.mivorio.dev653890.app649692;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Reads a cache file from the private files directory into a new map, registers the map under
 * the file name and then broadcasts LOADED. MERGE_AND_DELETE is echoed on every reply, because
 * AudioCacheService branches on it.
 */
public class AudioCacheLoader extends IntentService {
    LocalBroadcastManager localBroadcastManager;
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.init(getApplicationContext());
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev653890.app649692.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra(
            "com.mivorio.dev653890.app649692.extra.MERGE_AND_DELETE", false);
        String action;
        try {
            AudioCacheMap map;
            InputStream in = openFileInput(filename);
            try {
                map = AudioCacheMap.read(in);
            } finally {
                in.close();
            }
            // A download does not survive the process, and QUEUED entries are requested again by
            // the screens' sync tasks.
            for (Map.Entry<String, CacheItem> e : map.snapshot().entrySet()) {
                if (e.getValue().state == CacheItem.CacheState.DOWNLOADING) {
                    map.setState(e.getKey(), CacheItem.CacheState.QUEUED);
                }
            }
            if (cancelled) {
                action = "com.mivorio.dev653890.app649692.AudioCacheLoader.broadcast.CANCELLED";
            } else {
                // Registered before the broadcast: the receiver looks the map up by name.
                AudioCacheService.registerCacheMap(filename, map);
                action = "com.mivorio.dev653890.app649692.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (FileNotFoundException ex) {
            action = "com.mivorio.dev653890.app649692.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException ex) {
            action = "com.mivorio.dev653890.app649692.AudioCacheLoader.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.mivorio.dev653890.app649692.extra.FILENAME", filename);
        reply.putExtra("com.mivorio.dev653890.app649692.extra.MERGE_AND_DELETE", mergeAndDelete);
        localBroadcastManager.sendBroadcast(reply);
    }
}
