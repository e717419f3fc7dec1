/*
 * Exercises screen Audio174896 end to end under Robolectric, with AudioService and
 * AudioCacheService running inside an AndroidHost and a MediaServer on port 8765 serving the live
 * stream and the feed's episodes. Unlike the other screens, this list is expanded from a feed, so
 * it reaches four rows only after loading finishes, and it is saved to Audio174896_playlist.json
 * in the app's files directory. setUp resets shared state, binds the services and opens the
 * screen; open and the relaunch tests wait until all four rows are laid out before they act. The
 * helpers map rows, context-menu groups and toolbar items to user actions and advance the host so
 * service work completes, and await is the single polling loop used for asynchronous checks. The
 * tests cover playback, an auto-play launch extra, mode persistence, sharing, the track info
 * dialog, the alarm permission path, refresh, caching and interstitials shown on return.
 */
package com.mivorio.dev653890.app649692;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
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
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screen 174896 opened as the launcher opens it, with the real AudioService and AudioCacheService
 * hosted by AndroidHost and the sample media on the stub server. After expansion the rows are:
 * 0 the asset, 1 the live stream, 2 and 3 the feed's episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio174896Test {
    /**
     * The first episode of the feed, shown at row 2, and the URL used as its cache key in the
     * cache test.
     */
    private static final String EPISODE = "http://localhost:8765/Audio174896/episode1.wav";
    private static MediaServer server;
    /**
     * The application instance that the shadows for started services, permissions and app-ops act
     * on.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidHost host;
    private AudioService service;
    private ActivityController<Audio174896> controller;
    private Audio174896 screen;

    /**
     * The server runs for the whole class; every test reads the same media from stubs/media.
     */
    @BeforeClass
    public static void startServer() throws IOException {
        server = MediaServer.start(8765, new File("stubs/media"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Static interstitial state is cleared and the services are bound before open(), so each
     * screen starts with no leftover ad and a freshly bound host.
     */
    @Before
    public void setUp() throws IOException {
        WavMedia.registerAll(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AdManager.interstitials = null;
        // Each action string sends an intent to the service bound with it, so the screen's start,
        // play and cache intents reach the hosted instances.
        host = new AndroidHost(app).bind(AudioService.class, "com.mivorio.dev653890.app649692.audio.action.START", "com.mivorio.dev653890.app649692.audio.action.PLAY").bind(AudioCacheService.class, "com.mivorio.dev653890.app649692.AudioCache.action.START");
        service = host.service(AudioService.class);
        open();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.shutdown();
    }

    /**
     * setup() runs create, start and resume, as a normal launch would.
     */
    private void open() {
        controller = Robolectric.buildActivity(Audio174896.class, new Intent(app, Audio174896.class)).setup();
        screen = controller.get();
        // The feed is expanded asynchronously, so the adapter, its count of four and the laid-out
        // last row are all checked; row() returns null until the holder exists, which keeps this
        // poll from throwing.
        await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 4 && row(3) != null);
    }

    /** Runs the host until the condition holds, for at most 15 s (the machine may be busy). */
    private void await(BooleanSupplier condition) {
        // The deadline uses wall-clock time, while each pass through the loop advances only 50 ms
        // of host time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.run(50);
        }
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /**
     * Returns null for a position that has not been laid out yet, so callers that poll can tell
     * "not ready" apart from a failure.
     */
    private View row(int position) {
        RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(position);
        return holder != null ? holder.itemView : null;
    }

    /**
     * Fills a new context menu from the row's view and returns the first item in the group, or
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
     * Unlike the other helpers, this one does not run the host, so callers await or run the host
     * themselves.
     */
    private void choose(int position, int group) {
        assertTrue(screen.onContextItemSelected(entry(position, group)));
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run(50);
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.run(50);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Reads a text view from the whole window, where the player controls live.
     */
    private String controls(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /**
     * Taps the row and waits until the service reports that it is playing.
     */
    private void play(final int position) {
        row(position).performClick();
        await(() -> service.isPlaying());
    }

    /**
     * The last check waits for the playlist file to be written, because the expanded list is saved
     * asynchronously after it is shown.
     */
    @Test
    public void listShowsTheAssetTheLiveStreamAndTheExpandedFeedAndIsSaved() {
        assertEquals("Sample track 174896", text(row(0), R.id.row_title));
        assertEquals("Live radio 174896", text(row(1), R.id.row_title));
        assertEquals("Episode 1 of 174896", text(row(2), R.id.row_title));
        await(() -> new File(app.getFilesDir(), "Audio174896_playlist.json").exists());
    }

    @Test
    public void tappingARowPlaysIt() {
        play(0);
        // One more host slice lets the controls catch up with the service before their text is
        // read.
        host.run(50);
        assertEquals("Sample track 174896", controls(R.id.track_title));
        assertEquals("0:01", controls(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    /**
     * Opens the screen with the AutoPlayTrack extra set to 1, so row 1 (the live stream) starts
     * playing on launch.
     */
    @Test
    public void launchTrackPlaysOnceAndARecreationDoesNotRestartIt() {
        // The screen opened by setUp is destroyed first, so only the relaunched activity is bound.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio174896.class,
                new Intent(app, Audio174896.class).putExtra("AutoPlayTrack", 1)).setup();
        screen = controller.get();
        await(service::isPlaying);
        // The service is stopped before recreation, so any playback seen afterwards could only
        // come from the launch extra being applied again.
        menu(R.id.stop);
        controller.recreate();
        screen = controller.get();
        await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 4 && row(3) != null);
        // After the list is back, 300 ms more host time gives a second auto-play a chance to
        // start; the service must still be stopped.
        host.run(300);
        assertTrue(service.isStopped());
    }

    @Test
    public void transportControlsSeekBarStopAndGoToCurrentTrack() {
        play(0);
        click(R.id.pause);
        assertTrue(service.isPaused());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener the way a drag by the user would, with fromUser true; the position
        // must then be exactly 400 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 400, true);
        host.run(50);
        assertEquals(400, service.getPosition());
        click(R.id.play);
        assertTrue(service.isPlaying());
        // From the asset, next must reach the live stream on row 1 and prev must come back; both
        // changes finish asynchronously.
        click(R.id.next);
        await(() -> "Live radio 174896".equals(service.getCurrentItem().title));
        click(R.id.prev);
        await(() -> "Sample track 174896".equals(service.getCurrentItem().title));
        menu(R.id.stop);
        assertTrue(service.isStopped());
        menu(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    /**
     * One tap on the repeat indicator selects single-track repeat before the menu switches repeat
     * to all tracks.
     */
    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuSurviveARestart() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(R.id.repeat_mode_all);
        // Only the activity is destroyed; the host and its service live on into the new screen.
        controller.pause().stop().destroy();

        open();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
        // Reads the mode from the service's playlist, confirming that the checked menu items match
        // the service's state.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
    }

    /**
     * The options-menu share must send an ACTION_SEND intent with the current title.
     */
    @Test
    public void shareFromTheMenuAndTheContextMenu() {
        play(0);
        menu(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Sample track 174896", sent.getStringExtra(Intent.EXTRA_TEXT));
        // On the live stream row, the entry in group 4 adds the stream URL after the title.
        choose(1, 4);
        assertEquals("Listening to Live radio 174896 http://localhost:8765/Audio174896/live/stream",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Removes any earlier info dialog, selects group 6 on the row, and waits until the screen's
     * showingTrackInfo flag is set and the dialog has inflated its scroll view.
     */
    private View trackInfo(int position) {
        // Robolectric's showDialog prepares a managed dialog only when it creates it (a device
        // prepares it at every show), so an earlier info dialog is removed first.
        screen.removeDialog(2);
        choose(position, 6);
        // All three conditions are needed: the dialog can be showing before its content is
        // inflated.
        await(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.scrollview) != null);
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    /**
     * The asset and episode 2 (row 3) show their tags; the live stream shows the current song
     * after its title, reports that it is online and hides the artist line.
     */
    @Test
    public void trackInfoShowsTheTagsOfTheAssetAndTheEpisodeAndTheLiveStreamStatus() {
        View info = trackInfo(0);
        // The title text holds two titles separated by a blank line; for a file both are the track
        // title.
        assertEquals("Sample track 174896\n\nSample track 174896", text(info, R.id.title_text));
        assertEquals("Mivorio Sample Band", text(info, R.id.artist_text));
        assertEquals("2019", text(info, R.id.year_text));
        assertEquals("A short tone shipped with the app", text(info, R.id.description_text));
        // Each info dialog is cancelled before the next request, in addition to the removal inside
        // trackInfo.
        ShadowDialog.getLatestDialog().cancel();
        info = trackInfo(3);
        assertEquals("Episode 2 of 174896\n\nEpisode 2 of 174896", text(info, R.id.title_text));
        assertEquals("Mivorio Sample Host", text(info, R.id.artist_text));
        ShadowDialog.getLatestDialog().cancel();
        info = trackInfo(1);
        assertEquals("Live radio 174896\n\nStand-in song 174896", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online"));
        // The live stream has no artist tag, so its artist view is hidden rather than shown empty.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void trackInfoDialogAndItsScrollPositionSurviveARecreation() {
        ScrollView info = (ScrollView) trackInfo(1);
        // The offset actually reached is recorded, because scrollTo can clamp it to the content
        // height.
        info.scrollTo(0, 30);
        int scrollY = info.getScrollY();
        // The new activity must reshow the info dialog from its saved state with the same scroll
        // offset.
        controller.recreate();
        screen = controller.get();
        // The restored dialog is inflated asynchronously, so the test waits for it as trackInfo
        // does.
        await(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.scrollview) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        info = (ScrollView) dialog.findViewById(R.id.scrollview);
        assertTrue(dialog.isShowing());
        assertTrue(text(info, R.id.title_text).endsWith("Stand-in song 174896"));
        assertEquals(scrollY, info.getScrollY());
    }

    /**
     * Covers the path from a refused WRITE_SETTINGS app-op through the system settings page and
     * the storage permission request (request code 3) to the ringtone service.
     */
    @Test
    public void alarmSoundThroughTheWriteSettingsAndStoragePermissions() {
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED makes the screen treat writing settings as not allowed.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        // Group 3 on row 0 leads to a confirmation dialog, whose positive button is pressed next.
        choose(0, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(50);
        // The screen must start the settings activity for a result, so that it can continue when
        // it returns.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The app-op is allowed before the result is delivered, so the check the screen makes on
        // return succeeds.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Storage is requested next; Robolectric records the request but never answers it, so the
        // test grants the permission and calls the callback itself.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // peekNextStartedService reads the ringtone intent without removing it, and the type must
        // be TYPE_ALARM; the extra's default 0 makes a missing extra fail this check.
        assertEquals(RingtoneManager.TYPE_ALARM, shadowOf(app).peekNextStartedService()
                .getIntExtra("com.mivorio.dev653890.app649692.SetRingtoneService.RINGTONE_TYPE", 0));
        // The toast appears only after the service has set the sound, so the test waits for its
        // text.
        await(() -> "Track set as alarm sound".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Deleting the saved playlist first makes its reappearance prove that refresh saved the list
     * again.
     */
    @Test
    public void refreshRunsTheSpinnerWhileTheFeedIsExpandedAndSaved() {
        final File saved = new File(app.getFilesDir(), "Audio174896_playlist.json");
        // assertTrue also proves that the file existed after the first load.
        assertTrue(saved.delete());
        final MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Calls onOptionsItemSelected directly, so the item the toolbar inflated is the one that
        // gets its spinner.
        screen.onOptionsItemSelected(refresh);
        // While the feed loads, the refresh item shows an action view as a spinner.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        // Refresh is done when the spinner is gone and the list has been saved again, and the list
        // must still hold four rows.
        await(() -> MenuItemCompat.getActionView(refresh) == null && saved.exists());
        assertEquals(4, list().getAdapter().getItemCount());
    }

    /**
     * Uses the first episode on row 2: caching is started and cancelled, then run to completion,
     * the file is deleted, and finally the track is cached and played from the local file.
     */
    @Test
    public void cacheDownloadCancelDeleteAndSaveAndPlay() throws IOException {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The live stream on row 1 does not offer group 12.
        assertNull(entry(1, 12));
        choose(2, 12);
        choose(2, 13);
        // Other services are started as well, so the cancel intent is taken from the end of the
        // list of started services.
        List<Intent> started = shadowOf(app).getAllStartedServices();
        assertEquals("com.mivorio.dev653890.app649692.FileDownloader.action.CANCEL", started.get(started.size() - 1).getAction());
        // Caching can only be started again once the cancelled download is no longer pending.
        await(() -> !cache.isPendingDownload(EPISODE));
        choose(2, 12);
        final File file = new File(cache.getCachedFilePath(EPISODE));
        // The file must exist and the cache entry must be marked cached before WavMedia can
        // register it.
        await(() -> file.exists() && cache.getCacheItem(EPISODE).cached);
        WavMedia.registerFile(file.getPath());
        // Group 19 deletes the cached file and returns the entry to READY.
        choose(2, 19);
        await(() -> !file.exists() && cache.getCacheItem(EPISODE).state == CacheItem.CacheState.READY);
        // Group 11 must fetch the file again and play it: the item keeps the episode URI, but the
        // service is not streaming.
        choose(2, 11);
        await(() -> service.isPlaying() && file.exists());
        assertEquals(EPISODE, service.getCurrentItem().uri);
        assertFalse(service.isStreaming());
        // The cache map file in the files directory must exist by the end of the test.
        assertTrue(new File(app.getFilesDir(), "audio_cache.dat").exists());
    }

    /**
     * Group 16 is missing until row 0 plays and is never offered on rows that are not current.
     * Groups 14, 16, 18 and 17 must in turn play, pause with the position kept, reset the position
     * to 0, and stop.
     */
    @Test
    public void contextMenuPlayPauseRestartAndStop() {
        assertNull(entry(0, 16));
        choose(0, 14);
        await(() -> service.isPlaying());
        // An episode row that is not current does not offer group 17.
        assertNull(entry(2, 17));
        await(() -> service.getPosition() > 0);
        // The position is awaited above the zero mark first, so that the later reset to 0 can be
        // told apart.
        choose(0, 16);
        host.run(50);
        assertTrue(service.isPaused());
        assertTrue(service.getPosition() > 0);
        choose(0, 18);
        // The reset is awaited because, unlike pause and stop, it is checked without a fixed host
        // run.
        await(() -> service.getPosition() == 0);
        choose(0, 17);
        host.run(50);
        assertTrue(service.isStopped());
    }

    /**
     * Returning to the screen twice through restart: the first return must leave the stream
     * playing, while the second shows an interstitial that pauses it until the interstitial is
     * closed.
     */
    @Test
    public void interstitialOnReturnPausesTheAudioAndResumesItWhenClosed() {
        choose(1, 14);
        await(() -> service.isPlaying());
        // This lifecycle sequence goes through onRestart, which is where this screen asks for the
        // interstitial.
        controller.pause().stop().restart().start().resume();
        // Gives the first return time to act; playback must still be running afterwards.
        host.run(200);
        assertTrue(service.isPlaying());
        controller.pause().stop().restart().start().resume();
        // The interstitial created on this return is the one at index 0 of the list cleared in
        // setUp.
        await(() -> service.isPaused());
        ((AdMobInterstitial) AdManager.interstitials.get(0)).interstitialAd.close();
        // Closing the interstitial must resume the paused stream.
        await(() -> service.isPlaying());
    }
}
