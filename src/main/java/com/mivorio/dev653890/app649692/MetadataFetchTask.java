package com.mivorio.dev653890.app649692;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class MetadataFetchTask<P, R> extends MetadataTask<P, R> {

    /** The status page was fetched but is not the 7-field SHOUTcast page. */
    static final int ERROR_BAD_HTML = -1;
    /** Transient network failure; the URL may be tried again. */
    static final int ERROR_IO = -2;
    /** The URL has no usable status page. */
    static final int ERROR_NO_STATUS_PAGE = -3;

    private static final Pattern YEAR = Pattern.compile("\\d{4}");

    /**
     * Live-stream status. On failure onError(url, code) comes first, with the URL given to
     * execute(), then onResult(null), so the caller always gets to close its progress dialog.
     */
    interface ResultCallback {
        void onResult(ShoutcastInfo info);

        void onError(String url, int code);
    }

    /**
     * Artist falls back to the album artist, year to the first four digits of the date. Null when
     * no tag is set.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        if (artist.length() == 0) {
            artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
        }
        String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (year.length() == 0) {
            Matcher date = YEAR.matcher(tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE));
            if (date.find()) {
                year = date.group();
            }
        }
        if (title.length() == 0 && artist.length() == 0 && album.length() == 0 && year.length() == 0) {
            return null;
        }
        return new TrackInfo(title, artist, album, year);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value.trim() : "";
    }
}
