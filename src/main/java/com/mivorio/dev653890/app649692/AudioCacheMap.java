package com.mivorio.dev653890.app649692;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache entries keyed by URI. Every accessor is synchronised, because the screens' sync tasks, the
 * receivers of AudioCacheService and the saver use one map from different threads. Listeners are
 * called outside the lock.
 */
public class AudioCacheMap {
    /**
     * The shared empty sentinel, compared by identity. It ignores every change.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);
    // "ACM1", then the version; the .dat file format
    private static final int MAGIC = 0x41434D31;
    private static final int VERSION = 1;

    volatile AudioCacheCallback.StatusListener statusListener;
    volatile MapDeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public interface MapDeleteListener {
        void onFileDeleted(String url, String filePath, boolean success);
    }

    public AudioCacheMap(MapDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * True when the map has an entry for the URI, in any state.
     */
    public synchronized boolean isDownloaded(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && hasFile(item);
    }

    /**
     * A copy, or CacheItem.empty() for an unknown URI.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public void setState(String uri, CacheItem.CacheState state) {
        boolean changed = false;
        synchronized (this) {
            CacheItem item = entry(uri);
            if (item != null && item.state != state) {
                item.state = state;
                changed = true;
            }
        }
        if (changed) {
            notifyChanged(uri, state);
        }
    }

    /**
     * Sets the cached flag.
     */
    public void setOverwrite(String uri, boolean flag) {
        CacheItem.CacheState changed = null;
        synchronized (this) {
            CacheItem item = entry(uri);
            if (item != null && item.cached != flag) {
                item.cached = flag;
                changed = item.state;
            }
        }
        notifyChanged(uri, changed);
    }

    public void setProgress(String uri, int progress) {
        CacheItem.CacheState changed = null;
        synchronized (this) {
            CacheItem item = entry(uri);
            if (item != null && item.progress != progress) {
                item.progress = progress;
                changed = item.state;
            }
        }
        notifyChanged(uri, changed);
    }

    public void setPath(String uri, String path) {
        if (path == null) {
            path = "";
        }
        CacheItem.CacheState changed = null;
        synchronized (this) {
            CacheItem item = entry(uri);
            if (item != null && !item.fileName.equals(path)) {
                item.fileName = path;
                changed = item.state;
            }
        }
        notifyChanged(uri, changed);
    }

    /**
     * The absolute file path for a URI with an entry, or for a key that is itself a file name or
     * path (the screens pass CacheItem.fileName). "" otherwise.
     */
    public String getFilePath(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        String path;
        synchronized (this) {
            CacheItem item = items.get(key);
            path = item != null ? item.fileName : key.contains("://") ? "" : key;
        }
        return resolve(path);
    }

    public String getDirectory() {
        Context context = NetworkUtils.getContext();
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, "audio_cache").getAbsolutePath();
    }

    /**
     * The same URI always gets the same file: the hex MD5 of the URI plus the extension of the URL
     * path, ".mp3" when it has none.
     */
    public String createFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String ext = dot > 0 && dot < name.length() - 1 ? name.substring(dot) : ".mp3";
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(uri.getBytes(StandardCharsets.UTF_8));
            return new File(getDirectory(), String.format("%032x", new BigInteger(1, digest)) + ext)
                .getPath();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Copies every entry of other into this map, other winning on conflicts, except that an entry
     * without a usable file never replaces the path, flag and state of one with a file. When both
     * name different existing files, the losing file is deleted and reported to deleteListener.
     */
    public void merge(AudioCacheMap other) {
        if (this == EMPTY_MAP) {
            return;
        }
        Map<String, CacheItem> incoming = other.snapshot();
        List<String[]> losers = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : incoming.entrySet()) {
                CacheItem merged = e.getValue();
                CacheItem mine = items.get(e.getKey());
                if (mine != null && hasFile(mine)) {
                    if (!hasFile(merged)) {
                        merged.fileName = mine.fileName;
                        merged.cached = mine.cached;
                        merged.state = mine.state;
                    } else {
                        String winner = resolve(merged.fileName);
                        String loser = resolve(mine.fileName);
                        if (!winner.equals(loser) && new File(winner).exists()
                            && new File(loser).exists()) {
                            losers.add(new String[] {e.getKey(), loser});
                        }
                    }
                }
                items.put(e.getKey(), merged);
            }
        }
        for (String[] loser : losers) {
            boolean success = new File(loser[1]).delete();
            MapDeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onFileDeleted(loser[0], loser[1], success);
            }
        }
    }

    /**
     * Copies of all entries.
     */
    public synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new HashMap<>();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            copy.put(e.getKey(), new CacheItem(e.getValue()));
        }
        return copy;
    }

    /**
     * Reads the .dat format; a wrong magic or version or a short file is an IOException, and an
     * unknown state name loads as NONE.
     */
    public static AudioCacheMap read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        if (in.readInt() != MAGIC || in.readInt() != VERSION) {
            throw new IOException("Not an audio cache file");
        }
        AudioCacheMap map = new AudioCacheMap(null);
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            item.uri = in.readUTF();
            String stateName = in.readUTF();
            for (CacheItem.CacheState state : CacheItem.CacheState.values()) {
                if (state.name().equals(stateName)) {
                    item.state = state;
                }
            }
            item.cached = in.readBoolean();
            item.fileName = in.readUTF();
            item.progress = in.readInt();
            if (item.uri.length() > 0) {
                map.items.put(item.uri, item);
            }
        }
        return map;
    }

    public void write(OutputStream stream) throws IOException {
        Map<String, CacheItem> entries = snapshot();
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        out.writeInt(MAGIC);
        out.writeInt(VERSION);
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.cached);
            out.writeUTF(item.fileName);
            out.writeInt(item.progress);
        }
        out.flush();
    }

    /**
     * The entry to change, created with defaults when missing; null for an empty key or EMPTY_MAP.
     */
    private CacheItem entry(String uri) {
        if (uri == null || uri.length() == 0 || this == EMPTY_MAP) {
            return null;
        }
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.uri = uri;
            items.put(uri, item);
        }
        return item;
    }

    private static boolean hasFile(CacheItem item) {
        return item.fileName.length() > 0
            && (item.cached || item.state == CacheItem.CacheState.DOWNLOADED);
    }

    /**
     * A relative path lies in getDirectory().
     */
    private String resolve(String path) {
        if (path.length() == 0 || new File(path).isAbsolute()) {
            return path;
        }
        return new File(getDirectory(), path).getPath();
    }

    private void notifyChanged(String uri, CacheItem.CacheState state) {
        AudioCacheCallback.StatusListener listener = statusListener;
        if (state != null && listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }
}
