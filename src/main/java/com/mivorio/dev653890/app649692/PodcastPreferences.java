package com.mivorio.dev653890.app649692;

import android.content.Context;
import android.preference.PreferenceManager;

public class PodcastPreferences {

    /**
     * The "stream_type" preference as a StreamType; STREAM when it is unset or unknown.
     */
    public static StreamType getStreamType(Context ctx) {
        try {
            String name = PreferenceManager.getDefaultSharedPreferences(ctx).getString("stream_type", null);
            if (name != null) {
                return StreamType.valueOf(name);
            }
        } catch (RuntimeException e) {
            // unknown name: fall back
        }
        return StreamType.STREAM;
    }
}
