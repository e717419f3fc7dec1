/*
 * Drives screen Audio174894 end to end. Each test builds the activity and waits for the feed rows,
 * then acts through row taps, context menu entries picked by group id, toolbar items and transport
 * buttons. It checks AudioService, AudioCacheService, toasts, dialogs and saved files. A
 * MediaServer on port 8765 is shared by the whole class, while the host, services and activity are
 * made for each test and torn down after it. Asynchronous work advances only through host.run, so
 * each assertion follows either a fixed run or await, which polls until a wall-clock limit.
 */
package com.mivorio.dev653890.app649692;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Context;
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
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screen 174894 opened as the launcher opens it, with the real AudioService and AudioCacheService
 * hosted by AndroidHost and the sample media on the stub server. After expansion the rows are:
 * 0 the asset, 1 the live stream, 2 and 3 the feed's episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio174894Test {
    /**
     * The first feed episode; the same URL is the key in the cache service and the uri of the
     * player's current item.
     */
    private static final String EPISODE = "http://localhost:8765/Audio174894/episode1.wav";
    private static MediaServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidHost host;
    private AudioService service;
    private ActivityController<Audio174894> controller;
    private Audio174894 screen;

    @BeforeClass
    public static void startServer() throws IOException {
        // Started once for the class; every test fetches from the same server, and it stops after
        // the last test.
        server = MediaServer.start(8765, new File("stubs/media"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws IOException {
        WavMedia.registerAll(app);
        // External storage reads as mounted in every test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // interstitials is static, so it is cleared so that no ad from an earlier test shows here.
        AdManager.interstitials = null;
        host = new AndroidHost(app)
                .bind(AudioService.class, "com.mivorio.dev653890.app649692.audio.action.START", "com.mivorio.dev653890.app649692.audio.action.PLAY")
                .bind(AudioCacheService.class, "com.mivorio.dev653890.app649692.AudioCache.action.START");
        service = host.service(AudioService.class);
        open();
    }

    @After
    public void tearDown() {
        // The screen goes through pause, stop and destroy before the host shuts down the services
        // it was using.
        controller.pause().stop().destroy();
        host.shutdown();
    }

    private void open() {
        controller = Robolectric.buildActivity(Audio174894.class, new Intent(app, Audio174894.class)).setup();
        screen = controller.get();
        // The feed is expanded by the playlist manager: wait for its four rows.
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Row 3 exists only after the feed has been expanded into two episodes.
        await(() -> list.findViewHolderForAdapterPosition(3) != null);
    }

    /** Runs the host until the condition holds, for at most 15 s (the machine may be busy). */
    private void await(BooleanSupplier condition) {
        // The deadline is real time, not host time, so a slow machine gets more polls before
        // failing.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            host.run(50);
        }
    }

    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Builds the row's context menu into a fresh ContextMenuBuilder and returns the first item of
     * the group; null means the row does not offer that entry in its current state.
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
        // Fails unless the screen reports that it handled the item.
        assertTrue(screen.onContextItemSelected(entry(position, group)));
        host.run(millis);
    }

    private void click(int id, long millis) {
        screen.findViewById(id).performClick();
        host.run(millis);
    }

    private void menu(int id, long millis) {
        // The shadow activity clicks the options menu item with that id.
        shadowOf(screen).clickMenuItem(id);
        host.run(millis);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private String controls(int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    @Test
    public void listShowsTheAssetTheLiveStreamAndTheExpandedFeedAndIsSaved() {
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Sample track 174894", text(row(0), R.id.row_title));
        assertEquals("Live radio 174894", text(row(1), R.id.row_title));
        assertEquals("Episode 1 of 174894", text(row(2), R.id.row_title));
        await(() -> new File(app.getFilesDir(), "Audio174894_playlist.json").exists());
    }

    @Test
    public void tappingARowPlaysIt() {
        row(0).performClick();
        await(service::isPlaying);
        assertEquals("Sample track 174894", controls(R.id.track_title));
        // A total of 0:01 means the asset lasts between 1000 and 1999 ms.
        assertEquals("0:01", controls(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void launchTrackPlaysOnceAndARecreationDoesNotRestartIt() {
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Audio174894.class,
                new Intent(app, Audio174894.class).putExtra("AutoPlayTrack", 1)).setup();
        screen = controller.get();
        await(service::isPlaying);
        menu(R.id.stop, 50);
        // recreate reuses the same launch intent, which still asks for track 1, so the screen must
        // not start it again.
        controller.recreate();
        screen = controller.get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        await(() -> list.findViewHolderForAdapterPosition(3) != null);
        // 300 ms more gives a repeated autoplay time to start before the stopped check.
        host.run(300);
        assertTrue(service.isStopped());
    }

    @Test
    public void transportControlsSeekBarStopAndGoToCurrentTrack() {
        row(0).performClick();
        await(service::isPlaying);
        click(R.id.pause, 50);
        assertTrue(service.isPaused());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 400, true);
        host.run(50);
        // Progress 400 becomes position 400, so the bar's progress is in milliseconds.
        assertEquals(400, service.getPosition());
        click(R.id.play, 50);
        assertTrue(service.isPlaying());
        // From row 0, next moves to row 1, the live stream, and prev returns to the asset.
        click(R.id.next, 0);
        await(() -> "Live radio 174894".equals(service.getCurrentItem().title));
        click(R.id.prev, 0);
        await(() -> "Sample track 174894".equals(service.getCurrentItem().title));
        menu(R.id.stop, 50);
        assertTrue(service.isStopped());
        // With the service stopped there is no current track, so the item only shows a toast.
        menu(R.id.goto_current_track, 0);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuSurviveARestart() {
        click(R.id.indicator_shuffle, 0);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat, 0);
        // One tap on the repeat indicator gives ONE_TRACK; the menu then switches to ALL_TRACKS
        // before the screen closes.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(R.id.repeat_mode_all, 0);
        controller.pause().stop().destroy();

        // The reopened screen must read both modes back, in the toolbar checks and in the
        // playlist's repeatMode.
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
        menu(R.id.share, 0);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Sample track 174894", sent.getStringExtra(Intent.EXTRA_TEXT));
        // Group 4 is share in the context menu; for the live row the text ends with the stream
        // URL, which the toolbar share of the asset leaves out.
        choose(1, 4, 0);
        assertEquals("Listening to Live radio 174894 http://localhost:8765/Audio174894/live/stream",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    private void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(0);
    }

    private View trackInfo(int position) {
        // Group 6 opens the track info dialog, which is filled asynchronously, so the await waits
        // until its scroll view exists.
        choose(position, 6, 0);
        await(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.scrollview) != null);
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    // Robolectric's showDialog runs onPrepareDialog only for a new dialog, so the closed one is removed.
    private void closeTrackInfo() {
        ok();
        screen.removeDialog(2);
    }

    @Test
    public void trackInfoOfTheAssetTheEpisodeAndTheLiveStream() {
        View info = trackInfo(0);
        assertEquals("Sample track 174894", text(info, R.id.title_text));
        assertEquals("A short tone shipped with the app", text(info, R.id.description_text));
        closeTrackInfo();
        info = trackInfo(3);
        assertEquals("Episode 2 of 174894", text(info, R.id.title_text));
        assertEquals("The second sample episode", text(info, R.id.description_text));
        closeTrackInfo();
        info = trackInfo(1);
        // For the live row the title is checked only at its end and the status line only at its
        // start, since both are built around the stream's current song.
        assertTrue(text(info, R.id.title_text).endsWith("Stand-in song 174894"));
        assertTrue(text(info, R.id.shoutcast_text).startsWith("Stream is online"));
    }

    @Test
    public void trackInfoDialogAndItsScrollPositionSurviveARecreation() {
        ScrollView info = (ScrollView) trackInfo(1);
        // The scroll offset must be restored together with the dialog when the screen is
        // recreated.
        info.scrollTo(0, 30);
        assertEquals(30, info.getScrollY());
        controller.recreate();
        screen = controller.get();
        await(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.scrollview) != null);
        info = (ScrollView) ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertTrue(text(info, R.id.title_text).endsWith("Stand-in song 174894"));
        assertEquals(30, info.getScrollY());
    }

    private void writeSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // The mode is set through the AppOpsManager shadow for this app's uid and package.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void alarmSoundThroughTheWriteSettingsAndStoragePermissions() {
        // With write settings refused, group 3 (alarm sound) shows a dialog whose OK opens the
        // system screen for that setting.
        writeSettings(AppOpsManager.MODE_ERRORED);
        choose(0, 3, 0);
        ok();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // Returning from settings after the setting is allowed moves on to asking for storage with
        // request code 3.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered by calling the callback directly.
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // peek leaves the intent in place; the ringtone service must get TYPE_ALARM for this
        // entry.
        assertEquals(RingtoneManager.TYPE_ALARM, shadowOf(app).peekNextStartedService()
                .getIntExtra("com.mivorio.dev653890.app649692.SetRingtoneService.RINGTONE_TYPE", 0));
        await(() -> "Track set as alarm sound".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void refreshRunsTheSpinnerWhileTheFeedIsExpandedAndSaved() {
        final File saved = new File(app.getFilesDir(), "Audio174894_playlist.json");
        await(saved::exists);
        // The saved playlist is deleted so that only the refresh can write it again.
        assertTrue(saved.delete());
        final MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The refresh item holds an action view, the spinner, while the work runs, and loses it
        // once expansion and saving finish.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        await(() -> MenuItemCompat.getActionView(refresh) == null && saved.exists());
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void cacheDownloadDeleteSaveAndPlayAndCancel() throws IOException {
        final AudioCacheService cache = host.service(AudioCacheService.class);
        click(R.id.indicator_repeat, 0);
        // Group 12 downloads the episode into the cache; the await waits for the file and the
        // cached flag.
        choose(2, 12, 0);
        final File file = new File(cache.getCachedFilePath(EPISODE));
        await(() -> file.exists() && cache.getCacheItem(EPISODE).cached);
        // The downloaded file is registered with WavMedia so that it can be played from disk
        // later.
        WavMedia.registerFile(file.getPath());
        // Group 19 deletes the cached file and returns the item to READY.
        choose(2, 19, 0);
        await(() -> !file.exists() && cache.getCacheItem(EPISODE).state == CacheItem.CacheState.READY);
        // Row 1 is the live stream, so it offers no group 11 entry.
        assertNull(entry(1, 11));
        // Group 11 downloads the episode again and plays it; the current item keeps the remote
        // URI, but the service plays it without streaming.
        choose(2, 11, 0);
        await(() -> service.isPlaying() && file.exists());
        await(() -> new File(app.getFilesDir(), "audio_cache.dat").exists());
        assertEquals(EPISODE, service.getCurrentItem().uri);
        assertFalse(service.isStreaming());
        // Starting the download of episode 2 and cancelling it at once (group 13) makes the
        // FileDownloader CANCEL intent, with that URL, the last started service.
        assertTrue(screen.onContextItemSelected(entry(3, 12)));
        assertTrue(screen.onContextItemSelected(entry(3, 13)));
        Intent cancel = shadowOf(app).getAllStartedServices().get(shadowOf(app).getAllStartedServices().size() - 1);
        assertEquals("com.mivorio.dev653890.app649692.FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals("http://localhost:8765/Audio174894/episode2.wav", cancel.getStringExtra("com.mivorio.dev653890.app649692.extra.FROM_URI"));
        // Gives the cancel time to run before tearDown.
        host.run(500);
    }

    @Test
    public void contextMenuPlayPauseRestartAndStop() {
        // Pause (group 16) is not offered while nothing plays.
        assertNull(entry(0, 16));
        // Group 14 plays the row; waiting for a position above 0 gives the later restart something
        // to reset.
        choose(0, 14, 0);
        await(() -> service.isPlaying() && service.getPosition() > 0);
        // Stop (group 17) is not offered on a row that is not playing.
        assertNull(entry(2, 17));
        choose(0, 16, 0);
        assertTrue(service.isPaused());
        assertTrue(service.getPosition() > 0);
        // Group 18 restarts the track and sets the position back to 0.
        choose(0, 18, 0);
        assertEquals(0, service.getPosition());
        choose(0, 17, 0);
        assertTrue(service.isStopped());
    }

    @Test
    public void interstitialOnReturnPausesTheAudioAndResumesItWhenClosed() {
        choose(1, 14, 0);
        await(service::isPlaying);
        // The first return only loads the interstitial, so playback goes on; the second return
        // shows it, and the ad pauses the live stream until it is closed.
        controller.pause().stop().restart().start().resume();
        host.run(200);
        assertTrue(service.isPlaying());
        controller.pause().stop().restart().start().resume();
        await(service::isPaused);
        ((AdMobInterstitial) AdManager.interstitials.get(0)).interstitialAd.close();
        await(service::isPlaying);
    }
}
