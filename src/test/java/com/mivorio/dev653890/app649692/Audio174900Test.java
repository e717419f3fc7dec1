/*
 * Drives the Audio174900 screen end to end under Robolectric, with its audio and cache services
 * run by AndroidHost and media fetched over HTTP from a MediaServer that lives for the whole
 * class. Before each test, setUp registers WAV media, marks storage mounted, clears the static
 * interstitial list, binds each service to the actions that start it and opens the screen. Tests
 * act through row clicks, context-menu groups, toolbar items and buttons. They then advance the
 * host with run or await and check service state, toasts, dialogs, saved files and started
 * intents. After each test, tearDown destroys whichever activity is current before shutting the
 * host down.
 */
package com.mivorio.dev653890.app649692;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev653890.app649692.stubs.media.MediaServer;
import com.mivorio.dev653890.app649692.stubs.robolectric.AndroidHost;
import com.mivorio.dev653890.app649692.stubs.robolectric.WavMedia;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screen 174900 as the launcher opens it, with AudioService and AudioCacheService hosted by
 * AndroidHost and the sample feed, episodes and live stream on the stub media server. Rows after
 * expansion: 0 asset, 1 live stream, 2 and 3 the feed's episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio174900Test {
    /**
     * Package prefix that the bound start and play actions are built from, so they match the
     * action strings the app sends.
     */
    private static final String P = "com.mivorio.dev653890.app649692.";
    /**
     * URL of the feed's first episode; the cache test uses it as the key for the cached file path
     * and the cache item lookups.
     */
    private static final String EPISODE = "http://localhost:8765/Audio174900/episode1.wav";
    /**
     * Shared by all tests: started once before the class and stopped once after it, so every test
     * talks to the same server on port 8765.
     */
    private static MediaServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Rebuilt in every setUp; its run method advances the hosted services, and await and the click
     * helpers depend on it.
     */
    private AndroidHost host;
    /**
     * Taken from the host, so assertions read playback state from the service itself rather than
     * from the controls.
     */
    private AudioService service;
    private ActivityController<Audio174900> controller;
    private Audio174900 screen;

    @BeforeClass
    public static void startServer() throws IOException {
        // Serves the files under stubs/media, resolved against the working directory of the test
        // run.
        server = MediaServer.start(8765, new File("stubs/media"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws IOException {
        WavMedia.registerAll(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The list is static, so an earlier test could leave ads in it; clearing it means index 0
        // in the interstitial test is an ad created during that test.
        AdManager.interstitials = null;
        // Intents the screen sends with these actions reach the hosted service classes instead of
        // going unanswered.
        host = new AndroidHost(app).bind(AudioService.class, P + "audio.action.START", P + "audio.action.PLAY")
                .bind(AudioCacheService.class, P + "AudioCache.action.START");
        service = host.service(AudioService.class);
        open();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.shutdown();
    }

    private void open() {
        // setup takes the activity through create, start, post-create, resume and visible, so
        // views and menus are ready.
        controller = Robolectric.buildActivity(Audio174900.class, new Intent(app, Audio174900.class)).setup();
        screen = controller.get();
        // The feed is expanded by the playlist manager: wait for its four rows.
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition stays null until position 3 is laid out, so this blocks
        // until all four rows exist and row can index 0 to 3 safely; the list is looked up once so
        // the lambda can capture it.
        await(() -> list.findViewHolderForAdapterPosition(3) != null);
    }

    /** Runs the host until the condition holds, for at most 15 s (the machine may be busy). */
    private void await(BooleanSupplier condition) {
        // Wall-clock deadline; the condition is checked before any host step, so one that already
        // holds returns at once.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // Only fails when the condition is still false at a check made after the deadline.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advances the host 50 ms per pass and then re-reads the condition.
            host.run(50);
        }
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Throws if the row is not laid out, which open's wait rules out for positions 0 to 3.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private MenuItem entry(int position, int group) {
        // A fresh menu per call, filled by the row as a long press would fill it.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        // Returns the first item with the matching group, or null when the row offers none, which
        // tests use to check that an entry is absent.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(int position, int group, long millis) {
        // The screen must report the item as handled before the host runs for the given time.
        assertTrue(screen.onContextItemSelected(entry(position, group)));
        host.run(millis);
    }

    private void click(int id, long millis) {
        screen.findViewById(id).performClick();
        host.run(millis);
    }

    private void menu(int id, long millis) {
        // Dispatches the options item with this id through the activity, as a tap on the toolbar
        // menu would.
        shadowOf(screen).clickMenuItem(id);
        host.run(millis);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String sent() {
        // Each call consumes the next started activity, so two calls read two sends in order; the
        // test fails if no send was started.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void showsTheAssetTheLiveStreamAndTheFeedEpisodesAndSavesTheList() {
        // Four items once the feed has expanded into its two episodes.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Sample track 174900", text(row(0), R.id.row_title));
        assertEquals("Live radio 174900", text(row(1), R.id.row_title));
        assertEquals("Episode 2 of 174900", text(row(3), R.id.row_title));
        // The list is written in the background, so the test waits for the file in the app's files
        // directory instead of checking it at once.
        await(() -> new File(app.getFilesDir(), "Audio174900_playlist.json").exists());
    }

    @Test
    public void tappingARowPlaysItInTheControls() {
        row(0).performClick();
        // Playback starts through the service over several host steps, so the controls are read
        // only once it reports playing.
        await(service::isPlaying);
        assertEquals("Sample track 174900", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:01", text(screen.getWindow().getDecorView(), R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void transportButtonsSeekBarAndMenuDriveTheService() {
        row(0).performClick();
        await(service::isPlaying);
        click(R.id.pause, 50);
        assertTrue(service.isPaused());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser set, as a drag would, and expects the service
        // position to equal the progress value 500.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        host.run(50);
        assertEquals(500, service.getPosition());
        click(R.id.play, 50);
        assertTrue(service.isPlaying());
        click(R.id.next, 0);
        // Changing tracks takes an unknown number of host steps, so next and prev are awaited on
        // the current item's title.
        await(() -> "Live radio 174900".equals(service.getCurrentItem().title));
        click(R.id.prev, 0);
        await(() -> "Sample track 174900".equals(service.getCurrentItem().title));
        menu(R.id.stop, 50);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // After stop there is no current item, so this item can only show its toast.
        menu(R.id.goto_current_track, 0);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptForTheNextVisit() {
        // The first repeat tap moves the mode to ONE_TRACK and says so in a toast.
        click(R.id.indicator_repeat, 0);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_shuffle, 0);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The menu then replaces the indicator's ONE_TRACK with repeating all tracks.
        menu(R.id.repeat_mode_all, 0);
        // Only the screen is destroyed; the host and its service stay up, and tearDown later
        // destroys the controller that open creates.
        controller.pause().stop().destroy();

        open();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        // Checked items show that the new screen restored shuffle and repeat from the previous
        // visit.
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void shareFromTheMenuAndTheContextMenuSendsTheListeningToText() {
        row(0).performClick();
        await(service::isPlaying);
        // With the asset playing, the options menu shares the current track; for the asset the
        // text carries no URL.
        menu(R.id.share, 0);
        assertEquals("Listening to Sample track 174900", sent());
        // Choosing this group on row 1 shares that row; for the live stream the stream URL follows
        // the title.
        choose(1, 4, 0);
        assertEquals("Listening to Live radio 174900 http://localhost:8765/Audio174900/live/stream", sent());
    }

    private View trackInfo(int position) {
        choose(position, 6, 0);
        // The dialog may show before its content is inflated, so the wait covers both.
        await(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.scrollview) != null);
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void trackInfoOfTheAssetTheEpisodeAndTheLiveStream() {
        View info = trackInfo(0);
        assertEquals("Sample track 174900", text(info, R.id.title_text));
        assertEquals("A short tone shipped with the app", text(info, R.id.description_text));
        // Robolectric's showDialog prepares a managed dialog only when it creates it.
        screen.removeDialog(2);
        info = trackInfo(2);
        assertEquals("Episode 1 of 174900", text(info, R.id.title_text));
        screen.removeDialog(2);
        info = trackInfo(1);
        // Only the suffix and prefix are checked, so text placed before the title or after the
        // status does not matter.
        assertTrue(text(info, R.id.title_text).endsWith("Stand-in song 174900"));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online"));
    }

    @Test
    public void trackInfoDialogAndItsScrollSurviveARecreation() {
        ScrollView info = (ScrollView) trackInfo(1);
        // The scroll offset actually reached is recorded, since short content may stop below 40;
        // the recreated dialog must restore that exact value.
        info.scrollTo(0, 40);
        int scrollY = info.getScrollY();
        controller.recreate();
        // recreate replaces the activity instance, so screen must be read again from the
        // controller.
        screen = controller.get();
        await(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.scrollview) != null);
        info = (ScrollView) ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertTrue(text(info, R.id.title_text).endsWith("Stand-in song 174900"));
        assertEquals(scrollY, info.getScrollY());
    }

    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package, which decides whether the
        // app may change system settings.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setsARingtoneThroughTheWriteSettingsAndStoragePermissions() {
        // With the op errored, the ringtone entry first shows a dialog before asking for the
        // settings screen.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(0, 1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(0);
        // Started for a result, so receiveResult can route the answer back to the screen.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before the result is delivered, so it already holds when the screen
        // handles the result.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Storage permission is asked next, with request code 1.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The callback is invoked by hand with the same request code after the permission is
        // granted.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        await(() -> "Track set as ringtone".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void refreshShowsTheSpinnerExpandsTheFeedAndSavesTheList() {
        final File saved = new File(app.getFilesDir(), "Audio174900_playlist.json");
        // The first save is waited for and deleted, so a file that reappears can only come from
        // the refresh.
        await(saved::exists);
        assertTrue(saved.delete());
        final MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // While refreshing, the item carries an action view as its spinner; it is removed when the
        // work finishes.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        await(() -> MenuItemCompat.getActionView(refresh) == null && saved.exists());
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void cacheDownloadsCancelsDeletesAndPlaysFromTheCachedFile() throws IOException {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Starting the download on row 2 makes the context menu offer group 13, whose selection
        // sends FileDownloader's cancel action as a started service.
        choose(2, 12, 0);
        assertNotNull(entry(2, 13));
        assertTrue(screen.onContextItemSelected(entry(2, 13)));
        assertEquals("com.mivorio.dev653890.app649692.FileDownloader.action.CANCEL",
                shadowOf(app).getNextStartedService().getAction());
        final File file = new File(cache.getCachedFilePath(EPISODE));
        await(() -> file.exists() && cache.getCacheItem(EPISODE).cached);
        // Registered before group 11 plays the episode from this path.
        WavMedia.registerFile(file.getPath());
        // Group 19 removes the cached file; the wait needs both the file gone and the item back to
        // READY.
        choose(2, 19, 0);
        await(() -> !file.exists() && cache.getCacheItem(EPISODE).state == CacheItem.CacheState.READY);
        // The live stream row has no group 11 entry.
        assertNull(entry(1, 11));
        choose(2, 11, 0);
        // The wait also needs the cached file to exist again before the current item is checked.
        await(() -> service.getCurrentItem() != null && file.exists());
        assertEquals(EPISODE, service.getCurrentItem().uri);
        // The current item keeps the episode URL even though playback does not stream.
        assertFalse(service.isStreaming());
    }

    @Test
    public void contextMenuPlaysPausesRestartsAndStops() {
        // Group 16 is absent before playback; once row 0 plays, row 0 offers it while row 1 still
        // does not.
        assertNull(entry(0, 16));
        choose(0, 14, 0);
        // Waiting for a position above zero makes the later pause prove that the position is kept.
        await(() -> service.isPlaying() && service.getPosition() > 0);
        assertNull(entry(1, 16));
        choose(0, 16, 0);
        assertTrue(service.isPaused());
        assertTrue(service.getPosition() > 0);
        // Group 18 resets the position to zero; group 17 then stops playback.
        choose(0, 18, 0);
        assertEquals(0, service.getPosition());
        choose(0, 17, 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void interstitialOnReturnPausesTheAudioAndResumesItWhenClosed() {
        choose(1, 14, 0);
        await(service::isPlaying);
        // A first trip to the background and back leaves the audio playing, checked after 200 ms
        // of host time.
        controller.pause().stop();
        controller.restart().start().resume();
        host.run(200);
        assertTrue(service.isPlaying());
        controller.pause().stop();
        controller.restart().start().resume();
        // The second return is where playback pauses, so the test waits for it rather than
        // assuming a delay.
        await(service::isPaused);
        ((AdMobInterstitial) AdManager.interstitials.get(0)).interstitialAd.close();
        await(service::isPlaying);
    }
}
