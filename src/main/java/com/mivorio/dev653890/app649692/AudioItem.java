package com.mivorio.dev653890.app649692;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Travels in Intents and Bundles, so it is Parcelable (and must not also
 * be Serializable, which would make putExtra ambiguous).
 */
public class AudioItem implements Parcelable {
    /**
     * The track types of the resource arrays (AudioNNNNNN_track_types): a track in the APK assets,
     * a remote file, a live stream, and an RSS podcast feed that the playlist manager expands into
     * its episodes. An unknown type is treated as a remote file.
     */
    public static final String ASSET = "asset";
    public static final String REMOTE = "remote";
    public static final String LIVE = "live";
    public static final String FEED = "feed";

    private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String kind;
    public StreamType streamType;

    public AudioItem(String uri, String title, String description, String kind) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.kind = kind;
        this.streamType = LIVE.equals(kind) ? StreamType.LIVE : StreamType.STREAM;
    }

    /**
     * The shared "no current item": no uri or title, so it matches no real item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    public boolean isAsset() {
        return ASSET.equals(kind);
    }

    /**
     * A web link another person can open: any item that is not an asset and has an http(s) uri.
     */
    public boolean hasUrl() {
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Remote items can be downloaded into the cache; callers test for live streams separately.
     */
    public boolean isCacheable() {
        return hasUrl();
    }

    public boolean matches(AudioItem other) {
        return other != null && other != EMPTY && equal(uri, other.uri) && equal(title, other.title);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(kind);
        out.writeString(streamType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.kind = in.readString();
            item.streamType = StreamType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
