/*
 * Tests Playlist, AudioItem, PlaylistExpander, PlaylistLoader and TimeFormat under Robolectric, so
 * resources, app files and Parcel behave as on a device. Most tests start from screenList, the
 * three-track list that screen Audio174895 builds from its resource arrays. From there they check
 * indexing, navigation under the repeat and shuffle modes, comparisons, parceling, and a JSON
 * save-and-load round trip. The expander test starts a stub MediaServer on port 8765 to serve the
 * feed for screen 174894, and stops it in a finally block.
 */
package com.mivorio.dev653890.app649692;

import android.app.Application;
import android.os.Parcel;

import com.mivorio.dev653890.app649692.stubs.media.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Audio174895's list as the screen builds it: asset, remote file, live stream. */
    private Playlist screenList() {
        // Follows the same steps the screen uses: key first, then the four arrays through
        // fromResources, whose returned expander is used from then on, then className.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.key = "Audio174895/playlist_649692_653890_174895";
        expander = expander.fromResources(app, R.array.Audio174895_track_files, R.array.Audio174895_track_titles, R.array.Audio174895_track_descriptions, R.array.Audio174895_track_types);
        expander.className = "com.mivorio.dev653890.app649692.Audio174895";
        return expander.build();
    }

    @Test
    public void nonExpandableScreenIsBuiltFromItsArrays() {
        // Screen 174895 has nothing to expand, while 174894 does; the expander test depends on the
        // latter.
        assertFalse(Playlist.isExpandable(app, R.array.Audio174895_track_types, R.array.Audio174895_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Audio174894_track_types, R.array.Audio174894_track_files));
        Playlist list = screenList();
        assertEquals(3, list.size());
        assertEquals("Audio174895/playlist_649692_653890_174895", list.id);
        assertEquals("Audio174895", list.folder);
        // A newly built list has no current track (-1) and is in the Stopped state.
        assertEquals(-1, list.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Stopped, list.playbackState);
        AudioItem asset = list.getItem(0);
        assertEquals("174895_asset.wav", asset.uri);
        assertEquals("Sample track 174895", asset.title);
        assertEquals("A short tone shipped with the app", asset.description);
        assertTrue(asset.isAsset());
        // The asset item has neither a URL nor a cacheable copy. Its file sits under the assets
        // folder named after the list's folder, as the check at the end of this test confirms.
        assertFalse(asset.isCacheable() || asset.hasUrl());
        AudioItem remote = list.getItem(1);
        assertTrue(remote.isCacheable() && !remote.streamType.isLiveStream() && !remote.isAsset());
        assertTrue(list.getItem(2).streamType.isLiveStream());
        assertTrue(new File("src/main/assets/Audio174895/174895_asset.wav").isFile());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist list = screenList();
        // With no current track, previous leaves the index at -1, while next moves from -1 to 0.
        list.previous();
        assertEquals(-1, list.getCurrentIndex());
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        // With repeat OFF, next on the last index stays put. ALL_TRACKS wraps next from 2 to 0,
        // and previous from 0 back to 2.
        list.setCurrentIndex(2);
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals("OFF stops at the end", 2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.next(Playlist.AdvanceReason.TRACK_COMPLETED);
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());
        // ONE_TRACK replays the track when it completes, but previous still steps back one, from 2
        // to 1.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.next(Playlist.AdvanceReason.TRACK_COMPLETED);
        assertEquals(2, list.getCurrentIndex());
        list.previous();
        assertEquals(1, list.getCurrentIndex());
        // An index outside 0..2 is ignored, so the current index stays at 1.
        list.setCurrentIndex(7);
        assertEquals(1, list.getCurrentIndex());
    }

    @Test
    public void shuffleChangesOnlyThePlayOrder() {
        Playlist list = screenList();
        Playlist copy = screenList();
        assertTrue(list.hasSameOrder(list) && list.hasSameOrder(copy));
        list.setCurrentIndex(1);
        // Shuffling leaves the item positions alone (item 0 is still the asset) and keeps the
        // current index; only the order that next walks through changes.
        list.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.shuffle();
        assertEquals(1, list.getCurrentIndex());
        assertEquals("174895_asset.wav", list.getItem(0).uri);
        Set<Integer> played = new HashSet<>();
        // Under ALL_TRACKS, three next calls visit each of the three indexes once and end back on
        // index 1.
        for (int i = 0; i < 3; i++) {
            list.next(Playlist.AdvanceReason.MANUAL);
            played.add(list.getCurrentIndex());
        }
        assertEquals(3, played.size());
        assertEquals("the current track starts the new order", 1, list.getCurrentIndex());
    }

    @Test
    public void indexesAndComparisons() {
        Playlist list = screenList();
        // Valid indexes run from 0 to size - 1; lookups outside that range return null.
        assertFalse(list.isValidIndex(-1) || list.isValidIndex(3));
        assertNull(list.getItem(3));
        assertNull(list.getItemUri(-1));
        assertFalse(list.isCurrentIndex(-1));
        list.setCurrentIndex(1);
        assertTrue(list.isCurrentIndex(1));
        assertSame(list.getItem(1), list.getCurrentItem());
        Playlist other = screenList();
        // indexOf finds an equal item taken from a separately built list, so it compares by
        // content rather than by identity. indexOfUri looks an item up by its uri string.
        assertEquals(2, list.indexOf(other.getItem(2)));
        assertEquals(-1, list.indexOf(AudioItem.empty()));
        assertEquals(1, list.indexOfUri("http://localhost:8765/Audio174895/remote.wav"));
        assertTrue(AudioItem.areSame(list.getItem(0), other.getItem(0)));
        assertFalse(AudioItem.areSame(null, other.getItem(0)) || list.getItem(0).matches(null));

        // isSameAs: the same screen's list; matches: this very list (or one equal item by item)
        Playlist shell = new Playlist.PlaylistExpander(list.id, list.name).build();
        assertTrue(list.isSameAs(other) && list.isSameAs(shell));
        assertFalse(list.isSameAs(null));
        assertTrue(list.matches(list) && list.matches(other));
        assertFalse(list.matches(shell));
        assertEquals("Audio174895", shell.folder);

        // Writes the live-stream item to a Parcel and reads it back through CREATOR;
        // setDataPosition(0) rewinds the parcel before the read. The copy must match the original
        // and still be a live stream.
        Parcel parcel = Parcel.obtain();
        list.getItem(2).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem live = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(live.matches(list.getItem(2)) && live.streamType.isLiveStream());
    }

    @Test
    public void playlistFileRoundTrips() throws Exception {
        Playlist list = screenList();
        list.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        list.setCurrentIndex(2);
        list.shuffle();
        // The shuffled order, current index 2, a year set after building, and the Paused state
        // must all survive the save and load.
        list.getItem(0).year = "2019";
        list.playbackState = AudioService.PlaybackState.Paused;
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(list).save(app, "test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "test_playlist.json");
        assertFalse(loader.isFailed());
        // The timestamp is taken when the file is saved, so it cannot be earlier than before.
        assertTrue(loader.timestamp >= before);
        Playlist loaded = loader.createPlaylist(app);
        assertTrue(loaded.matches(list));
        assertTrue(loaded.hasSameOrder(list));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("2019", loaded.getItem(0).year);
        assertEquals(list.className, loaded.className);
        assertEquals("Audio174895", loaded.folder);
        assertEquals(AudioService.PlaybackState.Paused, loaded.playbackState);
        assertTrue(loaded.getItem(2).streamType.isLiveStream());

        // Broken JSON makes load mark the loader as failed rather than throw, while a file that
        // does not exist throws FileNotFoundException.
        try (FileOutputStream out = app.openFileOutput("test_playlist.json", 0)) {
            out.write("{not json".getBytes("UTF-8"));
        }
        loader = new Playlist.PlaylistLoader();
        loader.load(app, "test_playlist.json");
        assertTrue(loader.isFailed());
        try {
            new Playlist.PlaylistLoader().load(app, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void expanderTurnsFeedsIntoEpisodes() throws Exception {
        String[] files = app.getResources().getStringArray(R.array.Audio174894_track_files);
        String[] titles = app.getResources().getStringArray(R.array.Audio174894_track_titles);
        String[] descriptions = app.getResources().getStringArray(R.array.Audio174894_track_descriptions);
        String[] types = app.getResources().getStringArray(R.array.Audio174894_track_types);
        MediaServer server = MediaServer.start(8765, new File("stubs/media"));
        try {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Audio174894/playlist_649692_653890_174894");
            // A new expander reports pending until expand has run.
            assertTrue(expander.isPending());
            // Screen 174894's arrays plus its feed from the stub server give 4 items, with the
            // second episode at index 3.
            Playlist list = expander.expand(files, titles, descriptions, types).build();
            assertEquals(4, list.size());
            assertEquals("id", list.id);
            assertEquals("Audio174894", list.folder);
            assertTrue(list.getItem(1).streamType.isLiveStream());
            AudioItem episode = list.getItem(3);
            assertEquals("http://localhost:8765/Audio174894/episode2.wav", episode.uri);
            assertEquals("Episode 2 of 174894", episode.title);
            assertEquals("The second sample episode", episode.description);
            assertTrue(episode.isCacheable());

            String[] feed = {"feed"};
            // A feed URL that cannot be fetched makes build return null.
            assertNull("a feed that cannot be fetched fails the expansion",
                    new Playlist.PlaylistExpander("id", "key").expand(new String[] {"http://localhost:8765/none/feed.xml"}, feed, feed, feed).build());

            expander = new Playlist.PlaylistExpander("id", "key");
            // Cancelling before expand makes build return an empty playlist rather than null.
            expander.cancel();
            assertEquals(0, expander.expand(files, titles, descriptions, types).build().size());
            assertTrue(expander.isCancelled());
        } finally {
            server.stop();
        }
    }

    @Test
    public void timeFormat() {
        // Milliseconds become m:ss, or h:mm:ss from one hour up, and negative values show as 0:00.
        // The leftover milliseconds are dropped, so 187999 gives 3:07 and 3605000 gives 1:00:05.
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("3:07", TimeFormat.format(187_999));
        assertEquals("1:00:05", TimeFormat.format(3_605_000));
    }
}
