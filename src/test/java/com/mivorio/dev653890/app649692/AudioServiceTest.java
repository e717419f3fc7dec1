/*
 * Exercises AudioService under Robolectric by sending it the same action intents the app uses and
 * then reading its state through the object unwrapped from its binder. setUp registers the WAV
 * media, subscribes one local receiver to six broadcast actions, creates and binds the service,
 * and installs a three-item playlist of asset, remote file and live stream. Every send() delivers
 * a start command with a fresh start id and then drains the main looper, so assertions see what
 * that command caused. run() advances the looper clock so that playback can progress, complete or
 * fail.
 */
package com.mivorio.dev653890.app649692;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev653890.app649692.stubs.robolectric.WavMedia;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives AudioService through its own intents and binder, as the screens and the ad helper do,
 * with the WAV media registered for Robolectric's MediaPlayer. Broadcasts are recorded in order
 * as "STATE_CHANGED Playing", "NOW_PLAYING_TEXT_CHANGED title", "ERROR", ...
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Only this exact name is classified as AudioItem.ASSET by list().
     */
    private static final String ASSET = "174895_asset.wav";
    /**
     * Both URLs point at localhost port 8765; list() gives LIVE the kind AudioItem.LIVE and every
     * other non-asset entry AudioItem.REMOTE.
     */
    private static final String REMOTE = "http://localhost:8765/Audio174895/remote.wav";
    private static final String LIVE = "http://localhost:8765/Audio174895/live/stream";
    /**
     * Prefix shared by action, broadcast and extra names, e.g. P + "broadcast.ERROR".
     */
    private static final String P = "com.mivorio.dev653890.app649692.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One flattened string per broadcast in arrival order; tests clear it to assert only on what
     * follows.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Raw intents in the same order as events, for tests that need a broadcast's extras.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private BroadcastReceiver receiver;
    private AudioService service;
    private Playlist playlist;
    /**
     * Pre-incremented by send(), so start commands carry ids 1, 2, 3 and so on.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        WavMedia.registerAll(app);
        IntentFilter filter = new IntentFilter();
        // Only these six actions are recorded; any other broadcast from the service goes unseen.
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
                "TRACK_CHANGED", "ERROR", "PAUSED"}) {
            filter.addAction(P + "broadcast." + action);
        }
        // A filter must contain every category of an intent to match it, so this lets broadcasts
        // that carry CATEGORY_DEFAULT through as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix, so "...broadcast.STATE_CHANGED" is recorded as
                // "STATE_CHANGED".
                String name = intent.getAction().substring((P + "broadcast.").length());
                String value = intent.getStringExtra(P + "extra.STATE");
                if (value == null) {
                    value = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
                }
                // A SEEK_POSITION extra overrides STATE and NOW_PLAYING_TEXT, so a seek to 700 is
                // recorded as "POSITION_CHANGED 700".
                if (intent.hasExtra(P + "extra.SEEK_POSITION")) {
                    value = String.valueOf(intent.getIntExtra(P + "extra.SEEK_POSITION", -1));
                }
                // Without a value only the name is kept, e.g. "ERROR"; an empty text still counts
                // and gives "NOW_PLAYING_TEXT_CHANGED " with a trailing space.
                events.add(value != null ? name + " " + value : name);
                broadcasts.add(intent);
            }
        }, filter);
        // The service is created but not started; start commands come later, one for each send().
        controller = Robolectric.buildService(AudioService.class).create();
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
        bind.putExtra(P + "extra.PLAYER_TYPE", 0);
        // Unwraps the service from the binder so that tests can call its methods directly, without
        // intents.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(bind)).serviceReference.get();
        playlist = list(ASSET, REMOTE, LIVE);
        service.setPlaylist(playlist);
        service.startPosition = 0;
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
    }

    private Playlist list(String... files) {
        String[] kinds = new String[files.length];
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            // Kinds follow exact URI matches, so list(ASSET, REMOTE) yields ASSET, REMOTE.
            kinds[i] = ASSET.equals(files[i]) ? AudioItem.ASSET : LIVE.equals(files[i]) ? AudioItem.LIVE : AudioItem.REMOTE;
            titles[i] = "Track " + i;
        }
        // The same titles array is passed twice, so both text fields of item i read "Track i".
        return new Playlist.PlaylistExpander("test-list", "Audio174895/test-list")
                .expand(files, titles, titles, kinds).build();
    }

    private void send(String action, Intent extras) {
        Intent intent = new Intent(P + "audio.action." + action, null, app, AudioService.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Delivers the intent to onStartCommand with flags 0 and the next start id.
        controller.withIntent(intent).startCommand(0, ++startId);
        // Runs the tasks that are already due without advancing the clock, so work posted by the
        // command finishes before the caller asserts.
        run(0);
    }

    private void play(int index) {
        send("PLAY", new Intent().putExtra(P + "extra.TRACK_INDEX", index));
    }

    private void run(long millis) {
        // Advances the paused main looper's clock by millis and runs every task that falls due in
        // that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsAssetRemoteFileAndLiveStreamAnnouncingEachBeforeItPlays() {
        // On the asset, Preparing comes first, then the title and the track change, and Playing
        // comes last; the duration is the registered 1000 ms.
        play(0);
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED Track 0", "TRACK_CHANGED",
                "STATE_CHANGED Playing"), events);
        assertTrue(service.isPlaying() && service.hasTrack() && !service.isStreaming());
        assertEquals(1000, service.getDuration());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);

        // Replacing the playing asset with the remote item counts as streaming.
        play(1);
        assertEquals(REMOTE, service.getCurrentItem().uri);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals("Track 1", service.getNowPlayingText());

        play(2);
        assertTrue(service.isPlaying() && service.isStreaming());
        // The live stream has no length, so the service reports -1.
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void pausesResumesAndSeeks() {
        play(0);
        // 300 ms of play moves the position; once paused, another 300 ms must leave it unchanged.
        run(300);
        send("PAUSE", null);
        assertTrue(service.isPaused() && service.hasTrack());
        int paused = service.getPosition();
        run(300);
        assertEquals(paused, service.getPosition());

        events.clear();
        // Playing the paused index resumes it: only a Playing state is broadcast, with no
        // Preparing and no title.
        play(0);
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), events);

        service.seekTo(700);
        // The seek's POSITION_CHANGED broadcast is delivered only once the looper runs.
        run(0);
        assertEquals(700, service.getPosition());
        assertEquals("POSITION_CHANGED 700", events.get(events.size() - 1));
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        play(0);
        send("NEXT", null);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(REMOTE, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        send("PREVIOUS", null);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(ASSET, service.getCurrentItem().uri);
    }

    @Test
    public void stopKeepsTheListAndClearsTheTrack() {
        play(1);
        events.clear();
        send("STOP", null);
        // Stop clears the text to empty but keeps the playlist and its index of 1.
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "NOW_PLAYING_TEXT_CHANGED "), events);
        assertTrue(service.isStopped() && !service.hasTrack());
        assertEquals(-1, service.getPosition());
        assertNull(service.getCurrentItem());
        assertSame(playlist, service.getPlaylist());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void completionAtTheEndFollowsTheRepeatMode() {
        // A two-item list makes index 1 the last item, so its completion reaches the end of the
        // list.
        playlist = list(ASSET, REMOTE);
        service.setPlaylist(playlist);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(0);
        // 1100 ms outlasts the 1000 ms asset, so it completes and playback moves on to index 1.
        run(1100);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // With OFF, finishing the last item stops the service.
        run(1100);
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(1);
        // ALL_TRACKS wraps from the last item back to index 0.
        run(1100);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        events.clear();
        run(1100);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        // ONE_TRACK prepares the same item again, so the first event after completion is
        // Preparing.
        assertEquals("STATE_CHANGED Preparing", events.get(0));
    }

    @Test
    public void pauseIfPlayingReportsThePausedItemAndPlayIfPausedResumesIt() {
        // With nothing playing, no broadcast is sent and the service stops itself.
        send("PAUSE_IF_PLAYING", null);
        assertTrue(events.isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());

        play(0);
        send("PAUSE_IF_PLAYING", null);
        assertTrue(service.isPaused());
        // Pausing broadcasts PAUSED carrying the AudioItem that was playing.
        Intent paused = broadcasts.get(broadcasts.size() - 1);
        assertEquals(P + "broadcast.PAUSED", paused.getAction());
        AudioItem item = paused.getParcelableExtra(P + "extra.AUDIO_ITEM");
        assertEquals(ASSET, item.uri);

        // Passing that item back with PLAY_IF_PAUSED resumes it.
        send("PLAY_IF_PAUSED", new Intent().putExtra(P + "extra.AUDIO_ITEM", item));
        assertTrue(service.isPlaying());
    }

    @Test
    public void errorsComeAfterStoppedAndLiveStreamsAreRetriedThreeTimes() {
        // The fake player throws when REMOTE is set as the data source; the service broadcasts
        // Stopped before ERROR.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("unreachable"));
        play(1);
        List<String> tail = events.subList(events.size() - 2, events.size());
        assertEquals(Arrays.asList("STATE_CHANGED Stopped", "ERROR"), tail);
        assertTrue(service.isStopped());

        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(WavMedia.LIVE_DURATION_MS, 0);
        // The live media fails 100 ms into playback on every attempt.
        failing.scheduleErrorAtOffset(100, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), failing);
        events.clear();
        play(2);
        run(2000);
        // Four Preparing events mean the first attempt plus three retries, after which ERROR is
        // sent and the service stays stopped.
        assertEquals(4, events.stream().filter("STATE_CHANGED Preparing"::equals).count());
        assertEquals("ERROR", events.get(events.size() - 1));
        assertTrue(service.isStopped());
    }

    @Test
    public void downloadAndPlayWaitsForItsPlaylistToLoad() {
        // With no playlist, PLAY cannot pick a track and has to load the list first.
        service.setPlaylist(null);
        Intent load = new Intent(P + "Audio174895.PlaylistManager.action.LOAD", null, app, Audio174895_PlaylistManager.class);
        Intent extras = new Intent()
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", "test-list")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", P + "Audio174895.PlaylistManager.")
                .putExtra(P + "extra.TITLE", "Track 1")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // The PendingIntent wraps a start of the playlist manager service, which is what the
        // service fires while it waits.
        send("PLAY", extras);
        assertTrue(service.isStopped());
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());

        // Hands over the loaded list; run(0) then lets the service play index 1, taken from the
        // earlier extras.
        AudioService.onPlaylistLoaded(playlist);
        run(0);
        assertSame(playlist, service.getPlaylist());
        assertEquals(REMOTE, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }
}
