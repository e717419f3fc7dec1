/*
 * Drives the expandable screen Audio174898 under Robolectric the way a user would: row taps, the
 * transport controls, the toolbar menu and each row's context menu. It checks the results on the
 * hosted AudioService and AudioCacheService, and on started intents, dialogs, toasts and saved
 * files. One stub media server serves every test of the class, while setUp gives each test a fresh
 * host and opens the screen anew. choose finds a context entry through entry, which builds the
 * menu from the view that row returns, and click, menu and choose each let the host run for the
 * given time afterwards. Work done off the test thread is seen only through await, so most steps
 * that start playback, caching or saving are followed by one.
 */
package com.mivorio.dev653890.app649692;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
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
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screen 174898 opened as the launcher opens it, with the real AudioService and AudioCacheService
 * hosted by AndroidHost and the sample media on the stub server. After expansion the rows are:
 * 0 the asset, 1 the live stream, 2 and 3 the feed's episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio174898Test {
    /**
     * URI of the first episode, the item row 2 plays; its host and port must match the server
     * started in startServer.
     */
    private static final String EPISODE = "http://localhost:8765/Audio174898/episode1.wav";
    private static MediaServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidHost host;
    private AudioService service;
    private ActivityController<Audio174898> controller;
    private Audio174898 screen;

    @BeforeClass
    public static void startServer() throws IOException {
        // Started once for the class on port 8765 with the files under stubs/media, so every URL
        // the screen loads resolves here; stopServer shuts it down after the last test.
        server = MediaServer.start(8765, new File("stubs/media"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws IOException {
        WavMedia.registerAll(app);
        // The cache and the ringtones live on the external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The cache map registry is static and outlives each test's application.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // interstitials is static, so it is cleared here to keep an ad pool built in one test out
        // of the next; the interstitial test reads the first element after the screen fills it
        // again.
        AdManager.interstitials = null;
        // AudioService answers its START and PLAY actions and AudioCacheService its START action
        // inside the host, and host.service then hands back the instance whose state the tests
        // assert.
        host = new AndroidHost(app).bind(AudioService.class, "com.mivorio.dev653890.app649692.audio.action.START", "com.mivorio.dev653890.app649692.audio.action.PLAY").bind(AudioCacheService.class, "com.mivorio.dev653890.app649692.AudioCache.action.START");
        service = host.service(AudioService.class);
        open();
    }

    private void open() {
        // setup takes the activity through create, start and resume and makes it visible, as a
        // launch would; open is called again after a destroy to check what a later visit restores.
        controller = Robolectric.buildActivity(Audio174898.class, new Intent(app, Audio174898.class)).setup();
        screen = controller.get();
        // The feed is expanded by the playlist manager: wait for its four rows.
        await(() -> list().findViewHolderForAdapterPosition(3) != null);
    }

    // The services, the stub server and the tasks run on their own threads on a shared machine,
    // so a step waits for its outcome, up to about ten seconds.
    private void await(BooleanSupplier condition) {
        // The condition is checked before each pass, so one that already holds costs no host time;
        // when the passes run out the loop just returns, which is why callers assert the same
        // condition again after awaiting it.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            host.run(50);
        }
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    // A list change leaves no row holders until the next layout pass.
    private View row(int position) {
        await(() -> list().findViewHolderForAdapterPosition(position) != null);
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Builds the row's context menu as a long press would and returns the first item in the given
     * group, or null when the row offers no such group; tests use null to show that an entry is
     * hidden.
     */
    private MenuItem entry(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(int position, int group, long millis) {
        // onContextItemSelected returns true only for an item the screen handles, so a missing or
        // unhandled entry fails here instead of passing without effect.
        assertTrue(screen.onContextItemSelected(entry(position, group)));
        host.run(millis);
    }

    private void click(int id, long millis) {
        screen.findViewById(id).performClick();
        host.run(millis);
    }

    private void menu(int id, long millis) {
        // clickMenuItem dispatches the options item with this id to the activity, as picking it
        // from the toolbar would.
        shadowOf(screen).clickMenuItem(id);
        host.run(millis);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String controls(int id) {
        // Searches the whole window, so the transport controls are found wherever the layout
        // places them.
        return text(screen.getWindow().getDecorView(), id);
    }

    @Test
    public void listShowsTheAssetTheLiveStreamAndTheExpandedFeedAndIsSaved() {
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Sample track 174898", text(row(0), R.id.row_title));
        assertEquals("Live radio 174898", text(row(1), R.id.row_title));
        assertEquals("Episode 1 of 174898", text(row(2), R.id.row_title));
        // The playlist is written to the files directory off the test thread, so the file is
        // awaited before it is checked.
        File saved = new File(app.getFilesDir(), "Audio174898_playlist.json");
        await(saved::exists);
        assertTrue(saved.exists());
    }

    @Test
    public void tappingARowPlaysIt() {
        row(2).performClick();
        await(service::isPlaying);
        assertTrue(service.isPlaying());
        // The current item is the first episode's URL, so a tap on row 2 plays that row's own item
        // rather than the start of the list.
        assertEquals(EPISODE, service.getCurrentItem().uri);
        assertEquals("Episode 1 of 174898", controls(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void transportControlsSeekBarStopAndGoToCurrentTrack() {
        row(0).performClick();
        await(service::isPlaying);
        click(R.id.pause, 50);
        assertTrue(service.isPaused());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true is what a drag of the seek bar does; while
        // paused, progress 400 becomes a service position of 400.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 400, true);
        host.run(50);
        assertEquals(400, service.getPosition());
        click(R.id.play, 50);
        assertTrue(service.isPlaying());
        // From row 0, next moves to row 1, the live stream, and prev moves back; each switch
        // happens off the test thread, so it is awaited by title.
        click(R.id.next, 0);
        await(() -> "Live radio 174898".equals(service.getCurrentItem().title));
        assertEquals("Live radio 174898", service.getCurrentItem().title);
        click(R.id.prev, 0);
        await(() -> "Sample track 174898".equals(service.getCurrentItem().title));
        assertEquals("Sample track 174898", service.getCurrentItem().title);
        menu(R.id.stop, 50);
        assertTrue(service.isStopped());
        // With playback stopped there is no current track, so going to it only shows a toast.
        menu(R.id.goto_current_track, 0);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuSurviveARestart() {
        // Each indicator tap toggles one mode: one repeat tap gives ONE_TRACK, and the menu then
        // sets ALL_TRACKS, the last value, which is the one expected after reopening.
        click(R.id.indicator_shuffle, 0);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat, 0);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(R.id.repeat_mode_all, 0);
        // Destroying the activity and opening a new one shows the modes are kept outside the
        // activity, both in the menu's checked items and in the service's playlist.
        controller.pause().stop().destroy();

        open();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
    }

    @Test
    public void shareFromTheMenuAndTheContextMenu() {
        row(0).performClick();
        await(service::isPlaying);
        // The menu share names only the playing title, while the context share of row 1 below
        // appends the stream's URL.
        menu(R.id.share, 0);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Sample track 174898", sent.getStringExtra(Intent.EXTRA_TEXT));
        // Group 4 is the share entry; its intent is read next from Robolectric's queue of started
        // activities.
        choose(1, 4, 0);
        assertEquals("Listening to Live radio 174898 http://localhost:8765/Audio174898/live/stream",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    private View trackInfo(int position) {
        choose(position, 6, 0);
        // Group 6 opens managed dialog 2; the wait checks that this particular dialog is showing,
        // not just whichever dialog came last.
        await(() -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.scrollview);
    }

    // Robolectric's showDialog runs onPrepareDialog only when it creates the dialog, so the shown
    // info dialog is removed to have the next one prepared, as Android prepares it on every show.
    @SuppressWarnings("deprecation")
    private void closeInfo() {
        ShadowDialog.getLatestDialog().dismiss();
        screen.removeDialog(2);
    }

    @Test
    public void trackInfoOfTheAssetTheEpisodeAndTheLiveStream() {
        View info = trackInfo(0);
        assertEquals("Sample track 174898", text(info, R.id.title_text));
        assertEquals("Mivorio Sample Band", text(info, R.id.artist_text));
        assertEquals("Sample Album 174898", text(info, R.id.album_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals("A short tone shipped with the app", text(info, R.id.description_text));
        closeInfo();
        info = trackInfo(3);
        assertEquals("Episode 2 of 174898", text(info, R.id.title_text));
        assertEquals("Mivorio Sample Host", text(info, R.id.artist_text));
        assertEquals("The second sample episode", text(info, R.id.description_text));
        closeInfo();
        info = trackInfo(1);
        // For the live stream the title field joins the station name and the current song with a
        // blank line, and shoutcast_text begins with the stream's online status.
        assertEquals("Live radio 174898\n\nStand-in song 174898", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online"));
    }

    @Test
    public void trackInfoDialogAndItsScrollPositionSurviveARecreation() {
        ScrollView info = (ScrollView) trackInfo(1);
        // scrollY is read back instead of assuming 30, since a scroll view clamps to its content
        // height; that same value must come back after recreation.
        info.scrollTo(0, 30);
        int scrollY = info.getScrollY();
        // recreate rebuilds the activity from its saved state, so the dialog and its scroll must
        // be restored by the screen, and screen is re-read from the controller.
        controller.recreate();
        screen = controller.get();
        await(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.scrollview) != null);
        info = (ScrollView) ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(text(info, R.id.title_text).endsWith("Stand-in song 174898"));
        assertEquals(scrollY, info.getScrollY());
    }

    private void writeSettings(int mode) {
        // Sets the write-settings app-op for this process's uid and package; with MODE_ERRORED the
        // screen sends the user to the settings page.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void notificationSoundThroughTheWriteSettingsAndStoragePermissions() {
        // Group 2 sets the track as notification sound: first a confirmation dialog, then the
        // write-settings page while that op is refused, then the storage permission request with
        // code 2, then the ringtone service.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(0, 2, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(0);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before the result arrives, so the returning result finds writing
        // permitted and moves on to the storage request.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // peekNextStartedService leaves the intent queued; its extra carries the ringtone type,
        // here the notification type.
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, shadowOf(app).peekNextStartedService()
                .getIntExtra("com.mivorio.dev653890.app649692.SetRingtoneService.RINGTONE_TYPE", 0));
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Track set as notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshRunsTheSpinnerWhileTheFeedIsExpandedAndSaved() {
        File saved = new File(app.getFilesDir(), "Audio174898_playlist.json");
        await(saved::exists);
        // Deleting the saved file lets the wait below prove that the refresh wrote it again.
        assertTrue(saved.delete());
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // While refreshing, the refresh item carries an action view as its spinner; it is cleared
        // when the work ends, after which the list again has four rows.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        await(() -> MenuItemCompat.getActionView(refresh) == null);
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(4, list().getAdapter().getItemCount());
        await(saved::exists);
        assertTrue(saved.exists());
    }

    @Test
    public void cacheDownloadDeleteSaveAndPlayAndCancel() throws IOException {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Repeating the track keeps it current after its half second of audio.
        click(R.id.indicator_repeat, 0);
        // Group 12 starts caching row 2's episode; the cache service reports it cached once the
        // download finishes.
        choose(2, 12, 0);
        await(() -> cache.isCached(EPISODE));
        File file = new File(cache.getCachedFilePath(EPISODE));
        assertTrue(file.exists());
        // Registered only now, because the path comes from the cache service and the file exists
        // only after the download.
        WavMedia.registerFile(file.getPath());
        // Group 19 deletes the cached file and returns the item to READY.
        choose(2, 19, 0);
        await(() -> !file.exists() && cache.getCacheItem(EPISODE).state == CacheItem.CacheState.READY);
        assertFalse(file.exists());
        // The live stream row offers no group 11 entry.
        assertNull(entry(1, 11));
        // After group 11 the file is on disk again and the service plays the episode without
        // streaming, so it plays from the cache.
        choose(2, 11, 0);
        await(service::isPlaying);
        assertTrue(file.exists());
        assertEquals(EPISODE, service.getCurrentItem().uri);
        assertFalse(service.isStreaming());
        // The cache map registered in setUp is saved under that name in the files directory.
        assertTrue(new File(app.getFilesDir(), "audio_cache.dat").exists());
        // The second episode is queued and cancelled at once.
        assertTrue(screen.onContextItemSelected(entry(3, 12)));
        // A cancel right after the request reaches the downloader as its CANCEL action, the last
        // service intent started.
        assertTrue(screen.onContextItemSelected(entry(3, 13)));
        List<Intent> started = shadowOf(app).getAllStartedServices();
        assertEquals("com.mivorio.dev653890.app649692.FileDownloader.action.CANCEL", started.get(started.size() - 1).getAction());
    }

    @Test
    public void contextMenuPlayPauseRestartAndStop() {
        // Before anything plays, row 0 offers no pause entry (group 16).
        assertNull(entry(0, 16));
        choose(0, 14, 0);
        // Group 14 plays the row; a position above 0 shows audio actually advanced, not just that
        // the state changed.
        await(() -> service.getPosition() > 0);
        assertTrue(service.isPlaying());
        // Row 2 is not the current track, so it has no stop entry (group 17).
        assertNull(entry(2, 17));
        choose(0, 16, 0);
        assertTrue(service.isPaused());
        assertTrue(service.getPosition() > 0);
        // Group 18 puts the position back to 0, and group 17 then stops playback.
        choose(0, 18, 0);
        assertEquals(0, service.getPosition());
        choose(0, 17, 0);
        assertTrue(service.isStopped());
    }

    @Test
    public void interstitialOnReturnPausesTheAudioAndResumesItWhenClosed() {
        choose(1, 14, 0);
        await(service::isPlaying);
        // The first return to the screen leaves the live stream playing; the second pauses it
        // while the interstitial is up, and closing the ad resumes playback.
        controller.pause().stop().restart().start().resume();
        host.run(200);
        assertTrue(service.isPlaying());
        controller.pause().stop().restart().start().resume();
        await(service::isPaused);
        assertTrue(service.isPaused());
        ((AdMobInterstitial) AdManager.interstitials.get(0)).interstitialAd.close();
        await(service::isPlaying);
        assertTrue(service.isPlaying());
    }
}
