package com.mivorio.dev653890.app649692;

/**
 * How a track is played: STREAM for a finite file (asset or remote), LIVE for a radio stream.
 */
public enum StreamType {
    STREAM,
    LIVE;

    public boolean isLiveStream() {
        return this == LIVE;
    }
}
