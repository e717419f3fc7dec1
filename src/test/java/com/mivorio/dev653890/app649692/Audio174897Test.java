/*
 * Exercises screen Audio174897 end to end under Robolectric, with AudioService and
 * AudioCacheService running inside an AndroidHost and a MediaServer on port 8765 serving the
 * remote file and the live stream. The list has three fixed rows, so opening waits only until row
 * 2 is laid out, and the toolbar offers no refresh. Each test starts from setUp, which resets
 * static ad state, binds the services and opens the screen, and tearDown destroys the activity
 * before the host shuts down. The helpers map rows, context-menu groups and toolbar items to
 * actions and then run the host for a given time, and await polls for asynchronous results.
 * Besides playback, modes, sharing and the info dialog, this class covers the progress dialog with
 * nothing pending, the ringtone and alarm paths including refusal for a live stream, and cache
 * cleanup.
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
 * Screen 174897 as the launcher opens it, with AudioService and AudioCacheService hosted by
 * AndroidHost and the remote file and live stream on the stub media server. Rows: 0 asset, 1 remote
 * file, 2 live stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio174897Test {
    /**
     * Prefix for the action strings of the bound services and the downloader.
     */
    private static final String P = "com.mivorio.dev653890.app649692.";
    /**
     * Row 1's address and the cache key; its port must match the server started below.
     */
    private static final String REMOTE = "http://localhost:8765/Audio174897/remote.wav";
    private static MediaServer server;
    /**
     * The application that the shadows for app-ops, permissions and started services act on.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidHost host;
    private AudioService service;
    private ActivityController<Audio174897> controller;
    private Audio174897 screen;

    /**
     * One server serves every test in the class.
     */
    @BeforeClass
    public static void startServer() throws IOException {
        server = MediaServer.start(8765, new File("stubs/media"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws IOException {
        // Registers the app's WAV media so the hosted player can play it.
        WavMedia.registerAll(app);
        // The cache and the ringtones live on the external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Static list of interstitials; clearing it keeps a test from reusing an interstitial
        // created by another.
        AdManager.interstitials = null;
        // Intents with these actions, when the screen starts them, are sent to the hosted service
        // instances.
        host = new AndroidHost(app)
                .bind(AudioService.class, P + "audio.action.START", P + "audio.action.PLAY")
                .bind(AudioCacheService.class, P + "AudioCache.action.START");
        // This instance outlives each activity, so a reopened screen sees earlier modes.
        service = host.service(AudioService.class);
        open();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.shutdown();
    }

    /**
     * Launches as the launcher would, through create, start and resume.
     */
    private void open() {
        controller = Robolectric.buildActivity(Audio174897.class, new Intent(app, Audio174897.class)).setup();
        screen = controller.get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Position 2 is the last of three rows; its holder shows that the list is fully laid out.
        await(() -> list.findViewHolderForAdapterPosition(2) != null);
    }

    /** Runs the host until the condition holds, for at most 15 s (the machine may be busy). */
    private void await(BooleanSupplier condition) {
        // Wall-clock deadline of 15 s; each pass advances 50 ms of host time, and a condition that
        // already holds returns at once.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.run(50);
        }
    }

    /**
     * Expects the row to be laid out; for a row that is not, reading itemView throws.
     */
    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for rows without a bound view, hence the
        // precondition.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Builds a new context menu from the row's view and returns the first item in the group, or
     * null when the row does not offer it.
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

    /**
     * The screen must report the item as handled; the host then runs for millis.
     */
    private void choose(int position, int group, long millis) {
        assertTrue(screen.onContextItemSelected(entry(position, group)));
        host.run(millis);
    }

    /**
     * Clicks the view and runs the host so the service can react.
     */
    private void click(int id, long millis) {
        screen.findViewById(id).performClick();
        host.run(millis);
    }

    /**
     * Selects an options-menu item through the shadow activity, then runs the host.
     */
    private void menu(int id, long millis) {
        shadowOf(screen).clickMenuItem(id);
        host.run(millis);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Reads a text view from the window, where the player controls live.
     */
    private String shown(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /**
     * Each call removes the next started activity, so repeated calls return successive share
     * intents.
     */
    private String sent() {
        return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Before anything plays, the controls show "No track"; row 1's description and the toolbar
     * title come from the screen's resources.
     */
    @Test
    public void showsTheTracksOfItsArraysWithoutARefreshAction() {
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Sample track 174897", text(row(0), R.id.row_title));
        assertEquals("A short tone from the sample server", text(row(1), R.id.row_description));
        assertEquals("Live radio 174897", text(row(2), R.id.row_title));
        assertEquals("Playlist 174897", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        assertEquals("No track", shown(R.id.track_title));
    }

    /**
     * The remote file on row 1 is played from the server, so the service reports streaming while
     * the controls show its one-second length.
     */
    @Test
    public void tappingARowPlaysItInTheControls() {
        row(1).performClick();
        await(service::isPlaying);
        assertTrue(service.isStreaming());
        assertEquals("Remote track 174897", shown(R.id.track_title));
        assertEquals("0:01", shown(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // While playing, only the pause button is visible and play is gone.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    /**
     * Pausing must hide pause and show play; the seek bar, play, next, prev, stop and
     * go-to-current are then checked against the service.
     */
    @Test
    public void transportButtonsSeekBarAndMenuDriveTheService() {
        row(0).performClick();
        await(service::isPlaying);
        click(R.id.pause, 50);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true; the service must then be at
        // exactly 500 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        host.run(50);
        assertEquals(500, service.getPosition());
        click(R.id.play, 50);
        assertTrue(service.isPlaying());
        // Next goes from the asset to the remote track and prev comes back; both are awaited
        // because the change is asynchronous.
        click(R.id.next, 0);
        await(() -> "Remote track 174897".equals(service.getCurrentItem().title));
        click(R.id.prev, 0);
        await(() -> "Sample track 174897".equals(service.getCurrentItem().title));
        menu(R.id.stop, 50);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // After stopping there is no current track, so going to it shows a toast.
        menu(R.id.goto_current_track, 0);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The repeat indicator selects single-track repeat, then the menu switches repeat to all
     * tracks; a new screen must show both modes and the service must still report shuffle and
     * all-track repeat.
     */
    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKeptForTheNextVisit() {
        click(R.id.indicator_repeat, 0);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_shuffle, 0);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all, 0);
        // The activity is destroyed while the host and its service keep running.
        controller.pause().stop().destroy();

        open();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // Besides the menu check marks, the service's own playlist mode must be SHUFFLE.
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
    }

    /**
     * With no current track the share text falls back to a fixed name; once row 0 plays it names
     * the track, and the group-4 context entry on row 1 adds the remote URL.
     */
    @Test
    public void shareFromTheMenuAndTheContextMenuSendsTheListeningToText() {
        menu(R.id.share, 0);
        assertEquals("Listening to Mivorio Audio", sent());
        row(0).performClick();
        await(service::isPlaying);
        menu(R.id.share, 0);
        assertEquals("Listening to Sample track 174897", sent());
        choose(1, 4, 0);
        assertEquals("Listening to Remote track 174897 " + REMOTE, sent());
    }

    /** Robolectric prepares a managed dialog only when it creates it; Android prepares it on every show. */
    @SuppressWarnings("deprecation")
    private View trackInfo(int position) {
        // Removes the earlier info dialog, so the dialog shown after this request carries the new
        // row's data.
        screen.removeDialog(2);
        choose(position, 6, 0);
        // Waits until the dialog is showing and its scroll view has been inflated.
        await(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.scrollview) != null);
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    /**
     * The asset shows its tags and hides the stream status; the remote file shows its album and
     * year; the live stream puts the current song after its title and shows listener counts
     * instead of an artist.
     */
    @Test
    public void trackInfoShowsTheTagsOfTheAssetAndTheRemoteFileAndTheStreamStatus() {
        View info = trackInfo(0);
        assertEquals("Sample track 174897", text(info, R.id.title_text));
        assertEquals("Mivorio Sample Band", text(info, R.id.artist_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The dialog is dismissed before the next request, together with the removal in trackInfo.
        ShadowDialog.getLatestDialog().dismiss();
        info = trackInfo(1);
        assertEquals("Sample Album 174897", text(info, R.id.album_text));
        assertEquals("2018", text(info, R.id.year_text));
        ShadowDialog.getLatestDialog().dismiss();
        info = trackInfo(2);
        assertEquals("Live radio 174897\n\nStand-in song 174897", text(info, R.id.title_text));
        // The status text begins with the online line followed by the listener counts from the
        // stream.
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online\nListeners: 1 (1 unique)"));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoDialogAndItsScrollSurviveARecreation() {
        ScrollView info = (ScrollView) trackInfo(2);
        // The offset actually reached is stored, because scrollTo can clamp it to the content
        // height.
        info.scrollTo(0, 40);
        int scrollY = info.getScrollY();
        // After recreation the info dialog must come back from the saved state with the same title
        // and scroll offset.
        controller.recreate();
        screen = controller.get();
        await(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.scrollview) != null);
        info = (ScrollView) ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertTrue(text(info, R.id.title_text).endsWith("Stand-in song 174897"));
        assertEquals(scrollY, info.getScrollY());
    }

    /**
     * Dialog 3 shown with no info request pending must close by itself and show a toast.
     */
    @Test
    @SuppressWarnings("deprecation")
    public void aProgressDialogWithNothingPendingClosesWithAToast() {
        screen.showDialog(3);
        await(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
        // The dialog must no longer be registered under its id, which shows that it was removed
        // rather than only hidden.
        assertNull(shadowOf(screen).getDialogById(3));
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this uid and package through the shadow AppOpsManager.
     */
    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /**
     * Group 1 on row 1 goes through the settings page and the storage request (request code 1)
     * before the ringtone is set; the later alarm requests reuse the permissions granted here.
     */
    @Test
    public void setsARingtoneThroughTheWriteSettingsAndStoragePermissions() {
        // A refused app-op makes the screen route the user to the settings page after the
        // confirmation dialog.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(1, 1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the host so the dialog's click handler can start the settings activity.
        host.run(0);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The app-op is allowed before the result is delivered, so the check on return succeeds.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // The storage request uses the same request code as the ringtone entry's group.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer the request, so the permission is granted and the callback
        // is called directly.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        await(() -> "Track set as ringtone".equals(ShadowToast.getTextOfLatestToast()));

        // The alarm entry (group 3) asks the service for type 4, and a live stream is refused.
        choose(0, 3, 0);
        await(() -> "Track set as alarm sound".equals(ShadowToast.getTextOfLatestToast()));
        // Group 3 on the live stream row is refused at once with a toast, so no host time is
        // needed before checking it.
        choose(2, 3, 0);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Starts caching the remote file, cancels it, waits for the cached copy, deletes it, caches it
     * again and plays it locally, then deletes it once more.
     */
    @Test
    public void cacheDownloadsCancelsDeletesAndPlaysFromTheCachedFile() throws IOException {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The asset on row 0 does not offer group 12.
        assertNull(entry(0, 12));
        // The live stream on row 2 does not offer group 11.
        assertNull(entry(2, 11));
        // The 1 s remote file repeats, so it is still the current item after download and play.
        click(R.id.indicator_repeat, 0);
        // Group 12 asks for row 1's file to be cached.
        choose(1, 12, 0);
        assertTrue(screen.onContextItemSelected(entry(1, 13)));
        // Group 13 must send the downloader an intent with the cancel action;
        // getNextStartedService reads the oldest unread one.
        assertEquals(P + "FileDownloader.action.CANCEL", shadowOf(app).getNextStartedService().getAction());
        // The cache path is read up front so the test can watch the file appear and go.
        final File file = new File(cache.getCachedFilePath(REMOTE));
        await(() -> file.exists() && cache.getCacheItem(REMOTE).cached);
        // Registers the downloaded file with WavMedia before it is played.
        WavMedia.registerFile(file.getPath());
        // Group 19 deletes the cached file and leaves the entry READY.
        choose(1, 19, 0);
        await(() -> !file.exists() && cache.getCacheItem(REMOTE).state == CacheItem.CacheState.READY);
        // Group 11 must restore the file and play from it, keeping the remote URI while the
        // service reports that it is not streaming.
        choose(1, 11, 0);
        await(() -> service.isPlaying() && file.exists());
        assertEquals(REMOTE, service.getCurrentItem().uri);
        assertFalse(service.isStreaming());
        // AudioCacheService keeps its maps in a static registry: no cached file is left to later tests.
        choose(1, 19, 0);
        // The second deletion is awaited in the same way as the first, so the test ends with no
        // cached file.
        await(() -> !file.exists() && cache.getCacheItem(REMOTE).state == CacheItem.CacheState.READY);
    }

    /**
     * Group 16 is missing until row 0 plays and is never offered on a row that is not current;
     * groups 14, 16, 18 and 17 then play, pause, reset to 0 and stop.
     */
    @Test
    public void contextMenuPlaysPausesRestartsAndStops() {
        assertNull(entry(0, 16));
        choose(0, 14, 0);
        await(() -> service.isPlaying() && service.getPosition() > 0);
        // Row 1 is not the current track, so it has no group-16 entry.
        assertNull(entry(1, 16));
        choose(0, 16, 0);
        assertTrue(service.isPaused());
        assertTrue(service.getPosition() > 0);
        // The position was above 0 when paused, so reading exactly 0 proves the reset.
        choose(0, 18, 0);
        assertEquals(0, service.getPosition());
        // Stop is checked through the playback state, not a position.
        choose(0, 17, 0);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }

    /**
     * This screen shows no banner, but an interstitial shown over it pauses the live stream until
     * it is closed.
     */
    @Test
    public void noBannerShowsAndAnInterstitialOverTheScreenPausesAndResumesItsTrack() {
        // An empty ad container means no banner was added.
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.contentAdLayout)).getChildCount());
        // AdManager must point at this screen, because the interstitial is shown over it.
        assertSame(screen, AdManager.activityReference.get());
        // Plays the live stream on row 2, which keeps playing long enough to be paused.
        choose(2, 14, 0);
        await(service::isPlaying);
        // Two refreshState calls with host time between them let an interstitial load and then
        // show; only then is the track expected to pause.
        AdManager.refreshState();
        host.run(100);
        AdManager.refreshState();
        await(service::isPaused);
        ((AdMobInterstitial) AdManager.interstitials.get(0)).interstitialAd.close();
        // Closing the interstitial at index 0 must resume the stream.
        await(service::isPlaying);
    }
}
