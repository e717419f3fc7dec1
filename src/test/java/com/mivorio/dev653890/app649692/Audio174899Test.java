/*
 * Drives the non-expandable screen Audio174899 under Robolectric through row taps, transport
 * controls, the toolbar menu and the rows' context menus. It asserts on the hosted AudioService
 * and AudioCacheService, on started intents, dialogs and toasts, and on AdManager. The stub media
 * server is shared by all tests of the class, while setUp builds a fresh host and opens the screen
 * for each test. Context entries are picked by group id through entry, and choose, click and menu
 * let the host run for the given time after each action. Outcomes produced off the test thread are
 * observed through await, which fails the test once its deadline passes.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screen 174899 as the launcher opens it, with AudioService and AudioCacheService hosted by
 * AndroidHost and the remote file and live stream on the stub media server. Rows: 0 asset,
 * 1 remote file, 2 live stream; the list is built from resources (not expandable).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio174899Test {
    /**
     * URI of row 1's remote file; share text and cache lookups are checked against it.
     */
    private static final String REMOTE = "http://localhost:8765/Audio174899/remote.wav";
    private static MediaServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidHost host;
    private AudioService service;
    private ActivityController<Audio174899> controller;
    private Audio174899 screen;

    @BeforeClass
    public static void startServer() throws IOException {
        // One server on port 8765 for the whole class, serving stubs/media; the URLs the screen
        // uses point at that port.
        server = MediaServer.start(8765, new File("stubs/media"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws IOException {
        WavMedia.registerAll(app);
        // Caching and ringtones need mounted storage, as on a device.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Ad pools and the cache map registry are static and outlive a test.
        AdManager.interstitials = null;
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        // Each service class answers its action strings inside the host, and host.service returns
        // the instance whose state the tests assert.
        host = new AndroidHost(app).bind(AudioService.class, "com.mivorio.dev653890.app649692.audio.action.START", "com.mivorio.dev653890.app649692.audio.action.PLAY").bind(AudioCacheService.class, "com.mivorio.dev653890.app649692.AudioCache.action.START");
        service = host.service(AudioService.class);
        open();
    }

    private void open() {
        // setup runs create, start and resume; open is reused after a destroy to test what the
        // next visit restores.
        controller = Robolectric.buildActivity(Audio174899.class, new Intent(app, Audio174899.class)).setup();
        screen = controller.get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Row 2 is the last of the three rows, so once its holder exists every row can be read.
        await(() -> list.findViewHolderForAdapterPosition(2) != null);
    }

    /** Runs the host until the condition holds: the machine may be slow. */
    private void await(BooleanSupplier condition) {
        // A wall-clock deadline bounds real time however long each host run takes, and the
        // assertion fails the test at the deadline instead of returning quietly.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.run(50);
        }
    }

    private View row(int position) {
        // Does not wait for a layout pass; it relies on open having laid out all three rows.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Returns the first context menu item in the group, or null when the row lacks it, which tests
     * use to show that an entry is hidden.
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
        // onContextItemSelected must report the item as handled, or the step fails here.
        assertTrue(screen.onContextItemSelected(entry(position, group)));
        host.run(millis);
    }

    private void click(int id, long millis) {
        screen.findViewById(id).performClick();
        host.run(millis);
    }

    private void menu(int id, long millis) {
        shadowOf(screen).clickMenuItem(id);
        host.run(millis);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String sent() {
        // getNextStartedActivity removes the intent it returns, so each call reads the next share
        // in order.
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void showsTheAssetTheRemoteFileAndTheLiveStreamWithoutRefresh() {
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Sample track 174899", text(row(0), R.id.row_title));
        assertEquals("Remote track 174899", text(row(1), R.id.row_title));
        assertEquals("Live radio 174899", text(row(2), R.id.row_title));
        // The toolbar offers no refresh item for this screen.
        assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
    }

    @Test
    public void tappingARowPlaysItInTheControls() {
        row(0).performClick();
        await(service::isPlaying);
        assertEquals("Sample track 174899", text(screen.getWindow().getDecorView(), R.id.track_title));
        // The asset lasts one second, shown as 0:01 in minutes and seconds.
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
        // Sending progress 500 with fromUser true seeks as a drag would, and the paused service
        // reports position 500.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        host.run(50);
        assertEquals(500, service.getPosition());
        click(R.id.play, 50);
        assertTrue(service.isPlaying());
        // Next moves from the asset to the remote file and prev moves back; both switches are
        // awaited by title.
        click(R.id.next, 0);
        await(() -> "Remote track 174899".equals(service.getCurrentItem().title));
        click(R.id.prev, 0);
        await(() -> "Sample track 174899".equals(service.getCurrentItem().title));
        menu(R.id.stop, 50);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // Stopped leaves no current track, so goto_current_track only shows a toast.
        menu(R.id.goto_current_track, 0);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptForTheNextVisit() {
        // One tap on the repeat indicator gives ONE_TRACK, the shuffle tap turns shuffle on, and
        // repeat_mode_all from the menu is the last value set, so it is the one expected after
        // reopening.
        click(R.id.indicator_repeat, 0);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_shuffle, 0);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all, 0);
        // A full destroy and a new open show the modes are restored from outside the activity.
        controller.pause().stop().destroy();

        open();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void shareFromTheMenuAndTheContextMenuSendsTheListeningToText() {
        row(0).performClick();
        await(service::isPlaying);
        menu(R.id.share, 0);
        assertEquals("Listening to Sample track 174899", sent());
        choose(1, 4, 0);
        // In a row's context share the URL follows the title, while the menu share of the playing
        // asset above carries the title alone.
        assertEquals("Listening to Remote track 174899 " + REMOTE, sent());
    }

    private View trackInfo(int position) {
        // Group 6 opens the info dialog; the wait also requires the scroll view, so the view
        // returned is never null.
        choose(position, 6, 0);
        await(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.scrollview) != null);
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void trackInfoOfTheAssetTheRemoteFileAndTheLiveStream() {
        View info = trackInfo(0);
        assertEquals("Sample track 174899", text(info, R.id.title_text));
        assertEquals("A short tone shipped with the app", text(info, R.id.description_text));
        // Robolectric prepares a managed dialog only when it creates it, so it is removed.
        screen.removeDialog(2);
        info = trackInfo(1);
        assertEquals("Remote track 174899", text(info, R.id.title_text));
        assertEquals("A short tone from the sample server", text(info, R.id.description_text));
        screen.removeDialog(2);
        info = trackInfo(2);
        // For the live stream the title ends with the current song, and shoutcast_text begins with
        // the stream's online status.
        assertTrue(text(info, R.id.title_text).endsWith("Stand-in song 174899"));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online"));
    }

    @Test
    public void trackInfoDialogAndItsScrollSurviveARecreation() {
        ScrollView info = (ScrollView) trackInfo(2);
        info.scrollTo(0, 40);
        // scrollY is read back rather than assumed to be 40, since a scroll view clamps to its
        // content; recreation must restore that value.
        int scrollY = info.getScrollY();
        // recreate replaces the activity from its saved state, so screen is re-read and the dialog
        // is awaited on the new activity.
        controller.recreate();
        screen = controller.get();
        await(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.scrollview) != null);
        info = (ScrollView) ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertTrue(text(info, R.id.title_text).endsWith("Stand-in song 174899"));
        assertEquals(scrollY, info.getScrollY());
    }

    private void writeSettings(int mode) {
        // Sets the write-settings app-op for this process's uid and package, which the screen
        // checks before changing a ringtone.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void setsAnAlarmSoundThroughTheWriteSettingsAndStoragePermissions() {
        writeSettings(AppOpsManager.MODE_ERRORED);
        // Group 3 sets an alarm sound: a confirmation dialog, then the write-settings page while
        // that op is refused, then a storage permission request whose code, 3, matches the group.
        choose(0, 3, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(0);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before the result arrives, so the returning result moves on to the
        // storage request.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Track set as alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheDownloadsCancelsDeletesAndPlaysFromTheCachedFile() throws IOException {
        final AudioCacheService cache = host.service(AudioCacheService.class);
        // Repeating the track keeps it current after its one second of audio.
        click(R.id.indicator_repeat, 0);
        // The download is queued and cancelled at once, and the cancel reaches the downloader as
        // its CANCEL action.
        choose(1, 12, 0);
        assertTrue(screen.onContextItemSelected(entry(1, 13)));
        assertEquals("com.mivorio.dev653890.app649692.FileDownloader.action.CANCEL",
                shadowOf(app).getNextStartedService().getAction());
        final File file = new File(cache.getCachedFilePath(REMOTE));
        // The cached file is then awaited both on disk and flagged as cached in its cache item.
        await(() -> file.exists() && cache.getCacheItem(REMOTE).cached);
        // Registered only now, as the path comes from the cache service and the file exists only
        // after the download.
        WavMedia.registerFile(file.getPath());
        // Group 19 deletes the cached file and returns the item to READY.
        choose(1, 19, 0);
        await(() -> !file.exists() && cache.getCacheItem(REMOTE).state == CacheItem.CacheState.READY);
        // The live stream row has no group 11 entry.
        assertNull(entry(2, 11));
        // After group 11 the file is back on disk and the service plays the remote URI without
        // streaming, so it plays from the cache.
        choose(1, 11, 0);
        await(() -> service.getCurrentItem() != null);
        assertTrue(file.exists());
        assertEquals(REMOTE, service.getCurrentItem().uri);
        assertFalse(service.isStreaming());
    }

    @Test
    public void contextMenuPlaysPausesRestartsAndStops() {
        // No pause entry (group 16) exists until something plays.
        assertNull(entry(0, 16));
        choose(0, 14, 0);
        // A position above 0 shows audio advanced, not just that the state changed.
        await(() -> service.isPlaying() && service.getPosition() > 0);
        // Row 1 is not the playing row, so it offers no pause entry either.
        assertNull(entry(1, 16));
        choose(0, 16, 0);
        assertTrue(service.isPaused());
        assertTrue(service.getPosition() > 0);
        // Group 18 puts the position back to 0, and group 17 then stops.
        choose(0, 18, 0);
        assertEquals(0, service.getPosition());
        choose(0, 17, 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    @Test
    public void noBannerShowsAndAnInterstitialOverTheScreenPausesAndResumesItsTrack() {
        // Not expandable, so onRestart never asks for the interstitial; AdManager is driven here.
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.contentAdLayout)).getChildCount());
        assertSame(screen, AdManager.activityReference.get());
        choose(2, 14, 0);
        await(service::isPlaying);
        // Two refreshState calls play the part of two returns to the screen; the pause is awaited
        // only after the second.
        AdManager.refreshState();
        host.run(100);
        AdManager.refreshState();
        await(service::isPaused);
        ((AdMobInterstitial) AdManager.interstitials.get(0)).interstitialAd.close();
        await(service::isPlaying);
    }
}
