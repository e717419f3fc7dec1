/*
 * Holds a screen's tracks, a current display index and a separate play order that next and
 * previous walk; shuffle rewrites only that order. PlaylistExpander gathers items from resource
 * arrays or by fetching RSS feeds, where each audio enclosure becomes a remote item, and build
 * turns them into a Playlist with id, folder and modes set, shuffling when SHUFFLE is chosen.
 * PlaylistLoader writes a playlist, including order, current index and playback state, as JSON to
 * private files and reads it back. Both helpers keep a volatile state that the main thread can
 * poll or set to cancel work.
 */
package com.mivorio.dev653890.app649692;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks. Indexes are display positions: getItem(i) never changes order, and
 * shuffle only changes the play order that next and previous walk. Travels through static fields,
 * never in an Intent.
 */
public class Playlist {

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    public String id;
    public String name;
    public String folder;
    public String className;
    public PlaylistSource source;
    public PlaylistMode playlistMode;
    public RepeatMode repeatMode;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    // order[k] is the index of the k-th item in shuffled play order
    private int[] order;
    /**
     * -1 means no current track; setCurrentIndex never moves it to -1 or out of range.
     */
    private int currentIndex = -1;

    /**
     * Starts with the identity order, so an unshuffled list plays in display order. The list is
     * kept as given; build passes in a fresh copy.
     */
    private Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * True when the types array holds a feed, so the list is loaded from its file or expanded by
     * the playlist manager instead of being built from the arrays at once.
     */
    public static boolean isExpandable(Context context, int typesArrayResId, int filesArrayResId) {
        // Stops at the first FEED entry; an empty types array gives false.
        for (String type : context.getResources().getStringArray(typesArrayResId)) {
            if (AudioItem.FEED.equals(type)) {
                return true;
            }
        }
        return false;
    }

    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return 0 <= index && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // Guards the no-track case, so asking about index -1 still returns false.
        return currentIndex != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match by AudioItem.matches wins, so with duplicates the earliest display
            // index is returned.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // uri must be non-null because equals is called on it; items with a null uri simply
            // never match.
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * ALL_TRACKS wraps at the end and OFF stays on the last track; ONE_TRACK stays on its track
     * only when it completed by itself. Not moving leaves the index unchanged.
     */
    public void next(AdvanceReason reason) {
        // With ONE_TRACK, track 3 completing on its own stays at 3, while a MANUAL next still
        // moves on; with no valid current index this rule does not apply.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        // Example, 5 items in SEQUENTIAL: current 4 gives position 4, and 5 < 5 fails, so OFF
        // stays on 4 and ALL_TRACKS wraps to 0. With no current track the position is -1, so next
        // starts at play position 0.
        int position = playPosition();
        if (position + 1 < items.size()) {
            currentIndex = playOrder(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = playOrder(0);
        }
    }

    public void previous() {
        // At play position 0, or with no current track, only ALL_TRACKS moves, to the last play
        // position; otherwise the index stays. Repeat ONE_TRACK has no effect here.
        int position = playPosition();
        if (position > 0) {
            currentIndex = playOrder(position - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = playOrder(items.size() - 1);
        }
    }

    /**
     * A new random play order that starts with the current track, so it plays on and next
     * continues from it.
     */
    public void shuffle() {
        // Example with 4 items and current 2: the shuffle gives [3,0,2,1], remove drops the value
        // 2 (not position 2) giving [3,0,1], and the insert gives [2,3,0,1].
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled);
        if (isValidIndex(currentIndex)) {
            shuffled.remove(Integer.valueOf(currentIndex));
            shuffled.add(0, currentIndex);
        }
        int[] newOrder = new int[shuffled.size()];
        for (int i = 0; i < newOrder.length; i++) {
            newOrder[i] = shuffled.get(i);
        }
        // The order is replaced in any mode, but playOrder consults it only in SHUFFLE, so
        // sequential play ignores it until the mode changes.
        order = newOrder;
    }

    public boolean hasSameOrder(Playlist other) {
        // Requires item-wise equal items in the same positions plus an identical play order; ids
        // are not compared. other must be non-null unless it is this instance.
        return this == other || (hasSameItems(other) && Arrays.equals(order, other.order));
    }

    /**
     * The same logical playlist: another instance built or loaded for the same screen.
     */
    public boolean isSameAs(Playlist other) {
        // Two playlists with null ids are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * This very list, or one equal to it item by item.
     */
    public boolean matches(Object other) {
        // Needs both an equal id and item-wise equal items; null or a non-Playlist gives false.
        return other == this || (other instanceof Playlist && isSameAs((Playlist) other) && hasSameItems((Playlist) other));
    }

    private boolean hasSameItems(Playlist other) {
        if (items.size() != other.items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    private int playOrder(int position) {
        // In SEQUENTIAL the play position and the display index are the same number.
        return playlistMode == PlaylistMode.SHUFFLE ? order[position] : position;
    }

    private int playPosition() {
        if (playlistMode != PlaylistMode.SHUFFLE) {
            return currentIndex;
        }
        // Linear search; -1 when the current index is not in the order, which makes next restart
        // at play position 0.
        for (int k = 0; k < order.length; k++) {
            if (order[k] == currentIndex) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Builds playlists: activities from their resource arrays (or an empty shell for the manager),
     * managers by expanding the arrays' feed entries into the feeds' episodes on a worker thread.
     */
    public static class PlaylistExpander {
        public String key;
        public String className;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final String id;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile because expand writes it on the worker thread while isPending and isRunning
         * read it on the main thread.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
            // The context is not read; id and key start null, so build falls back to whatever key
            // is set later.
            this(null, null);
        }

        /**
         * The manager's path: the id and the key (name) of the shell playlist.
         */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.key = name;
        }

        /**
         * Reads the four parallel arrays by index. Only for lists without feeds: no network.
         */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            String[] files = context.getResources().getStringArray(filesRes);
            String[] titles = context.getResources().getStringArray(titlesRes);
            String[] descriptions = context.getResources().getStringArray(descriptionsRes);
            String[] types = context.getResources().getStringArray(typesRes);
            // titles, descriptions and types must be at least as long as files, or an
            // ArrayIndexOutOfBoundsException is thrown.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        /**
         * Copies the entries and replaces each feed entry by the feed's audio episodes. A feed
         * that cannot be fetched or parsed makes build() return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = PlaylistLoader.State.RUNNING;
            try {
                // Cancellation is checked between entries and between parser events; a cancelled
                // expansion still ends in DONE and keeps the items gathered so far.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    if (AudioItem.FEED.equals(types[i])) {
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
                    }
                }
                state = PlaylistLoader.State.DONE;
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                // Items gathered before the failure stay in the list, but build returns null while
                // the state is FAILED.
                state = PlaylistLoader.State.FAILED;
            }
            return this;
        }

        /**
         * Each RSS item with an audio enclosure becomes a remote file.
         */
        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                InputStream in = connection.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take it from the XML declaration or the byte
                // content.
                parser.setInput(in, null);
                String title = null;
                String description = null;
                String url = null;
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(parser.getName())) {
                            // Resetting at each item start keeps the channel's own title and
                            // description, and values from the previous item, out of this item.
                            title = description = url = null;
                        } else if ("title".equals(parser.getName())) {
                            // nextText reads up to the matching end tag, so that END_TAG event
                            // never reaches the loop.
                            title = parser.nextText();
                        } else if ("description".equals(parser.getName())) {
                            description = parser.nextText();
                        } else if ("enclosure".equals(parser.getName())) {
                            String type = parser.getAttributeValue(null, "type");
                            // Only audio/ types set url, so an item whose enclosure is missing or
                            // of another type is dropped at its END_TAG; with several audio
                            // enclosures, the last one wins.
                            if (type != null && type.startsWith("audio/")) {
                                url = parser.getAttributeValue(null, "url");
                            }
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && url != null) {
                        items.add(new AudioItem(url, title, description, AudioItem.REMOTE));
                    }
                }
            } finally {
                // Runs even when parsing throws, so each feed's connection is released before the
                // error propagates.
                connection.disconnect();
            }
        }

        /**
         * Called from the main thread while expand may run on the worker.
         */
        public void cancel() {
            // Written on the main thread; the volatile field makes the worker see it at its next
            // check.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }

        /**
         * The id is the manager's explicit one, else the key, so both building paths of a screen
         * give the same id. The folder is the key's directory.
         */
        public Playlist build() {
            if (state == PlaylistLoader.State.FAILED) {
                return null;
            }
            // Copying the items means a later expand on this expander does not change a playlist
            // that has already been built.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id != null ? id : key;
            playlist.name = key;
            // Example: key "music/rock/list" gives folder "music/rock"; a key with no slash gives
            // "", because Math.max lifts -1 to 0.
            playlist.folder = key == null ? null : key.substring(0, Math.max(key.lastIndexOf('/'), 0));
            playlist.className = className;
            playlist.source = source;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            if (playlistMode == PlaylistMode.SHUFFLE) {
                // currentIndex is still -1 at this point, so the whole order is random.
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private files. The managers set
     * state to CANCELLED from the main thread.
     */
    public static class PlaylistLoader {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * volatile so that a CANCELLED value set from the main thread is seen by load's read loop.
         */
        public volatile State state = State.PENDING;
        // when the file was written, epoch ms
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException; contents that do not parse leave the
         * loader failed without throwing.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // A missing file throws here, after state has already become RUNNING.
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                // Cancellation is checked after each 8 KB chunk; a cancelled load returns without
                // touching timestamp or playlist, and state stays CANCELLED.
                for (int n = in.read(buffer); n != -1 && state != State.CANCELLED; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (state == State.CANCELLED) {
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // A missing timestamp or other required key throws JSONException, which marks the
                // load FAILED.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                state = State.DONE;
            } catch (JSONException e) {
                e.printStackTrace();
                state = State.FAILED;
            }
        }

        public Playlist createPlaylist(Context context) {
            // Returns the playlist from the constructor or from the last successful load, and null
            // before either.
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            byte[] bytes;
            try {
                // Serialising happens before openFileOutput truncates the file, so a JSON error
                // leaves the old file intact; the stored timestamp is the save time.
                bytes = toJson(playlist, System.currentTimeMillis()).toString().getBytes("UTF-8");
            } catch (JSONException e) {
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            // Reached only after the write and close succeed; on an I/O error the state stays
            // RUNNING.
            state = State.DONE;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONArray order = new JSONArray();
            // The order is saved as it stands, so a shuffled order survives a reload.
            for (int index : playlist.order) {
                order.put(index);
            }
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("kind", item.kind)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("year", item.year));
            }
            // Enums are stored by name; source, both modes and playbackState must be non-null,
            // because name() is called on them.
            return new JSONObject()
                    .put("timestamp", timestamp)
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("folder", playlist.folder)
                    .put("className", playlist.className)
                    .put("source", playlist.source.name())
                    .put("playlistMode", playlist.playlistMode.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.currentIndex)
                    .put("playbackState", playlist.playbackState.name())
                    .put("order", order)
                    .put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray items = json.getJSONArray("items");
            List<AudioItem> list = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // Null fields were omitted by put on save, and optString with a null default
                // brings them back as null.
                AudioItem audioItem = new AudioItem(item.optString("uri", null), item.optString("title", null), item.optString("description", null), item.optString("kind", null));
                audioItem.artist = item.optString("artist", null);
                audioItem.album = item.optString("album", null);
                audioItem.year = item.optString("year", null);
                list.add(audioItem);
            }
            Playlist playlist = new Playlist(list);
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.folder = json.optString("folder", null);
            playlist.className = json.optString("className", null);
            playlist.source = PlaylistSource.valueOf(json.getString("source"));
            playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // Assigned directly, bypassing setCurrentIndex's range check.
            playlist.currentIndex = json.getInt("currentIndex");
            playlist.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
            JSONArray order = json.getJSONArray("order");
            for (int k = 0; k < order.length(); k++) {
                // Overwrites the identity order from the constructor entry by entry; a shorter
                // saved order leaves the rest as identity, and a longer one throws.
                playlist.order[k] = order.getInt(k);
            }
            return playlist;
        }
    }
}
