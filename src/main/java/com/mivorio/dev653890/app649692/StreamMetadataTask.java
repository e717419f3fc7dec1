package com.mivorio.dev653890.app649692;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote (not live) file by its URL. The retriever has no timeout; a cancel only
 * suppresses the callback.
 */
class StreamMetadataTask extends MetadataFetchTask<String, TrackInfo> {

    private final MetadataListener listener;

    StreamMetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource(String) takes paths only; the Map overload accepts http and https.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
