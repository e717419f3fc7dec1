package com.mivorio.dev653890.app649692;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a packaged asset. The task closes the descriptor it is given.
 */
class AssetMetadataTask extends MetadataFetchTask<AssetFileDescriptor, TrackInfo> {

    private final MetadataListener listener;

    AssetMetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset descriptor is a window into the APK: offset and length are required.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Not a media file, or a compressed asset: no tags.
            return null;
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
