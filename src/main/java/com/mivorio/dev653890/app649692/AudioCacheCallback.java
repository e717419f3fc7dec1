package com.mivorio.dev653890.app649692;

/**
 * Marker interface implemented by AudioCacheService, which overrides no method of it.
 */
public interface AudioCacheCallback {

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }
}
