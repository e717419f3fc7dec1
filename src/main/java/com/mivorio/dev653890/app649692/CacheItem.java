package com.mivorio.dev653890.app649692;

/**
 * One cache entry. The activities read the fields directly; AudioCacheMap hands out copies.
 */
public class CacheItem {
    /**
     * Persisted by name, never by ordinal.
     */
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public String uri = "";
    public CacheState state = CacheState.NONE;
    /**
     * The file is present or downloaded.
     */
    public boolean cached;
    /**
     * The stored path of the file, "" when none.
     */
    public String fileName = "";
    public int progress;

    public CacheItem() {
    }

    public CacheItem(CacheItem other) {
        uri = other.uri;
        state = other.state;
        cached = other.cached;
        fileName = other.fileName;
        progress = other.progress;
    }

    /**
     * The shared "no data" item; callers must not change it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
