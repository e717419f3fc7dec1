package com.mivorio.dev653890.app649692;

/**
 * Tag metadata of a non-live track. The fields are never null.
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo(null, null, null, null);

    public final String title;
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String title, String artist, String album, String year) {
        this.title = title == null ? "" : title;
        this.artist = artist == null ? "" : artist;
        this.album = album == null ? "" : album;
        this.year = year == null ? "" : year;
    }

    /**
     * One shared instance: callers compare against it by reference.
     */
    public static TrackInfo empty() {
        return EMPTY;
    }
}
