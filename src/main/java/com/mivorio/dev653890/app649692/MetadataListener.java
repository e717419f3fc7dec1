package com.mivorio.dev653890.app649692;

/**
 * Receives the tags of an asset or a remote file on the main thread; null means no tags.
 */
interface MetadataListener {
    void onTrackInfo(TrackInfo info);
}
