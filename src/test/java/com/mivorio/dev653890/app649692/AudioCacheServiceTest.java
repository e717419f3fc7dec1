/*
 * Tests AudioCacheService through its intents and methods, running its helper services by hand.
 * runServices takes each started intent addressed to FileDownloader, AudioCacheLoader,
 * AudioCacheSaver or AudioCacheUpdater, builds that service, calls its onHandleIntent by
 * reflection and idles the main looper between intents; other intents are returned. A local
 * receiver records the cache broadcasts and FileDownloader's cancel broadcast in replies, which
 * states, count and awaitReply read. setUp resets the static cache-map registry, creates the
 * service and saves its cache file, then clears replies so each test sees only its own broadcasts.
 * Work done on worker threads is polled through the main looper by awaitReply or awaitDeleted.
 */
package com.mivorio.dev653890.app649692;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev653890.app649692.stubs.media.MediaServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioCacheService through its intents and methods, with FileDownloader fetching from the stub
 * media server. Started services run as Android would run them: each started intent is handed to
 * its service's onHandleIntent, then the main looper delivers the replies.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev653890.app649692.";
    /**
     * The file every download test fetches; its length is compared with the copy under
     * stubs/media.
     */
    private static final String REMOTE = "http://localhost:8765/Audio174895/remote.wav";
    private static MediaServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper in delivery order and cleared at the end of setUp.
     */
    private final List<Intent> replies = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            replies.add(intent);
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService acs;

    @BeforeClass
    public static void startServer() throws IOException {
        server = MediaServer.start(8765, new File("stubs/media"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // The registry is static and outlives a test.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        NetworkUtils.init(app);
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_CANCELLED);
        for (String name : new String[] {"STATUS_CHANGE", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // An intent that carries categories matches only a filter holding all of them, so intents
        // tagged with the default category are also recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        acs = controller.get();
        // The save this starts is run and its broadcasts dropped before the test begins.
        acs.setCurrentFileAndSave("audio_cache.dat");
        runServices();
        replies.clear();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    @Test
    public void downloadIntentFetchesFileSavesCacheAndPlays() throws Exception {
        // Targets AudioService by class name; runServices returns it among the other intents
        // because AudioService is not one of the cache services it runs.
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD")
            .putExtra(P + "extra.FROM_URI", REMOTE)
            .putExtra(P + "extra.AUTOPLAY", true)
            .putExtra(P + "extra.AUTOPLAY_INTENT",
                PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE)))
            .startCommand(0, 1);
        List<Intent> others = runServices();

        // states drops consecutive repeats, so many progress broadcasts in one state show once.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states(REMOTE));
        File file = new File(acs.getCachedFilePath(REMOTE));
        // Equal byte counts show that the whole file was written to the cache path.
        assertEquals(new File("stubs/media/Audio174895/remote.wav").length(), file.length());
        assertEquals(P + "audio.action.PLAY", others.get(0).getAction());
        assertEquals(1, count(P + "AudioCache.broadcast.SAVED"));

        // A fresh loader reads the saved file, so this checks what was persisted and not only the
        // in-memory map.
        Intent load = new Intent(app, AudioCacheLoader.class)
            .putExtra(P + "extra.FILENAME", "audio_cache.dat");
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        CacheItem loaded = AudioCacheService.getCacheMap("audio_cache.dat").getItem(REMOTE);
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.state);
        assertTrue(loaded.cached);
        assertEquals(file.getPath(), loaded.fileName);
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        // Holds the downloader's connection until the cancel has arrived.
        final CountDownLatch connecting = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // The default selector is JVM-wide, so it is kept and restored in the finally block.
        ProxySelector original = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Runs on the downloader's thread as it connects: it signals the test, then blocks
                // for up to 5 s until released.
                connecting.countDown();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that catching the exception cleared.
                    Thread.currentThread().interrupt();
                }
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            // The download is started as an intent to FileDownloader, which is read next.
            assertTrue(acs.download(REMOTE, false, false, null));
            // On its own worker thread, as Android runs it.
            ServiceController<FileDownloader> downloader = Robolectric.buildService(
                FileDownloader.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            // Makes sure the download has reached its connection step before the cancel is sent.
            assertTrue(connecting.await(5, TimeUnit.SECONDS));
            acs.cancelDownload(REMOTE);
            Intent cancel = shadowOf(app).getNextStartedService();
            assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
            // Delivered to the same downloader as start id 2.
            downloader.withIntent(cancel).startCommand(0, 2);
            // The downloader stopped itself; Android destroys it, which drops the queued cancel.
            assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
            downloader.destroy();
            // The blocked connection is let go only after the service is destroyed; exactly two
            // cancelled broadcasts are then expected.
            release.countDown();
            awaitReply(FileDownloader.BROADCAST_CANCELLED, 2);
        } finally {
            ProxySelector.setDefault(original);
        }
        // Cancellation ends in CANCELLED and is not reported as an error.
        assertEquals(CacheItem.CacheState.CANCELLED, acs.getCacheItem(REMOTE).state);
        assertEquals(0, count(P + "AudioCache.broadcast.ERROR"));
    }

    @Test
    public void cachedFileIsNotFetchedAgainAndDeleteIntentRemovesItOnceOffline() throws Exception {
        acs.download(REMOTE, false, false, null);
        runServices();
        File file = new File(acs.getCachedFilePath(REMOTE));
        assertTrue(file.exists());
        // A second request still succeeds but starts no service and leaves the foreground, since
        // the file is already cached.
        assertTrue(acs.download(REMOTE, false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(acs).isForegroundStopped());

        // No active network, so the delete runs while offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        controller.withIntent(new Intent(P + "AudioCache.action.DELETE")
            .putExtra(P + "extra.FROM_URI", REMOTE)).startCommand(0, 2);
        // The delete finishes on a worker thread, so its single DELETED broadcast is awaited.
        awaitReply(P + "AudioCache.broadcast.DELETED", 1);
        assertFalse(file.exists());
        CacheItem item = acs.getCacheItem(REMOTE);
        assertEquals(CacheItem.CacheState.READY, item.state);
        assertFalse(item.cached);
        // Once the file is gone, a second delete reports false.
        assertFalse(acs.deleteCachedFile(REMOTE));
    }

    @Test
    public void deleteFinishingAfterTheServiceIsDestroyedStillRecordsIt() throws Exception {
        acs.download(REMOTE, false, false, null);
        runServices();
        assertTrue(acs.deleteCachedFile(REMOTE));
        // The service is destroyed before the worker finishes the delete.
        controller.destroy();
        awaitReply(P + "AudioCache.broadcast.DELETED", 1);
        // Read through the static registry because the service instance is gone.
        assertEquals(CacheItem.CacheState.READY, AudioCacheService.getCacheMap("audio_cache.dat").getItem(REMOTE).state);
    }

    @Test
    public void entriesRecordedBeforeTheFirstCacheFileAreKept() throws Exception {
        ServiceController<AudioCacheService> other = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService.registerCacheMap("other_cache.dat", null);
        // The status is set before the service has a cache file and must survive the file being
        // chosen and saved.
        other.get().setStatus(REMOTE, CacheItem.CacheState.PAUSED);
        other.get().setCurrentFileAndSave("other_cache.dat");
        runServices();
        assertEquals(CacheItem.CacheState.PAUSED, other.get().getCacheItem(REMOTE).state);
        other.destroy();
    }

    @Test
    public void cancelThatMatchesNoRunningDownloadIsDropped() throws Exception {
        acs.download(REMOTE, false, false, null);
        // runServices handles the download to completion before the cancel intent, so the cancel
        // finds nothing running and is dropped.
        acs.cancelDownload(REMOTE);
        runServices();
        assertEquals(CacheItem.CacheState.DOWNLOADED, acs.getCacheItem(REMOTE).state);
        assertEquals(0, count(P + "AudioCache.broadcast.ERROR"));
    }

    @Test
    public void deniedTypeAndHttpErrorEndInErrorBroadcast() throws Exception {
        // The page is served as text/html and the missing file as a 404; both run in order, so the
        // messages come in that order.
        String page = "http://localhost:8765/Audio174895/live/7.html";
        String missing = "http://localhost:8765/Audio174895/missing.wav";
        acs.download(page, false, false, null);
        acs.download(missing, false, false, null);
        runServices();
        assertEquals(CacheItem.CacheState.ERROR, acs.getCacheItem(page).state);
        assertEquals(CacheItem.CacheState.ERROR, acs.getCacheItem(missing).state);
        List<String> messages = new ArrayList<>();
        for (Intent reply : replies) {
            if ((P + "AudioCache.broadcast.ERROR").equals(reply.getAction())) {
                messages.add(reply.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }
        assertEquals(Arrays.asList("Unacceptable content type: text/html", "HTTP 404 Not Found"), messages);
        // A rejected download leaves no file at its cache path.
        assertFalse(new File(acs.getCachedFilePath(page)).exists());
    }

    @Test
    public void requestLoadMergesAndDeletesLegacyFileOnce() throws Exception {
        String legacy = "Audio174895_cache.dat";
        AudioCacheMap old = new AudioCacheMap(null);
        old.setState("http://localhost:8765/old.wav", CacheItem.CacheState.STOPPED);
        try (OutputStream out = app.openFileOutput(legacy, Context.MODE_PRIVATE)) {
            old.write(out);
        }
        // An entry present before the load, to show that merging keeps it.
        acs.setStatus(REMOTE, CacheItem.CacheState.PAUSED);

        acs.requestLoad(legacy);
        runServices();
        // The legacy file may be removed off the main thread, so its deletion is polled.
        awaitDeleted(app.getFileStreamPath(legacy));
        assertEquals(CacheItem.CacheState.STOPPED, acs.getCacheItem("http://localhost:8765/old.wav").state);
        assertEquals(CacheItem.CacheState.PAUSED, acs.getCacheItem(REMOTE).state);
        // Once the legacy file is gone, asking to load it starts no service.
        acs.requestLoad(legacy);
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * Runs the started cache services in order and returns the other started intents.
     */
    private List<Intent> runServices() throws Exception {
        List<Class<?>> cacheServices = Arrays.<Class<?>>asList(FileDownloader.class,
            AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class);
        List<Intent> others = new ArrayList<>();
        // Idles first so work posted before the call has queued its intents.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (cacheServices.contains(type)) {
                Service service = Robolectric.buildService(type.asSubclass(Service.class), intent)
                    .create().get();
                // getDeclaredMethod looks only at the class itself, so each listed service must
                // declare onHandleIntent directly; it is made accessible before the call.
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                others.add(intent);
            }
            // Replies and follow-up intents queued by this intent are handled before the next one
            // is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return others;
    }

    private List<String> states(String uri) {
        List<String> states = new ArrayList<>();
        for (Intent reply : replies) {
            String state = reply.getStringExtra(P + "extra.STATUS");
            if (uri.equals(reply.getStringExtra(P + "extra.FILE"))
                && (states.isEmpty() || !states.get(states.size() - 1).equals(state))) {
                states.add(state);
            }
        }
        return states;
    }

    private int count(String action) {
        int count = 0;
        for (Intent reply : replies) {
            if (action.equals(reply.getAction())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Worker threads (downloader, FileDeleteTask) post their replies to the main looper.
     */
    private void awaitReply(String action, int times) throws InterruptedException {
        // At most 250 passes of 20 ms; the assertion also fails if more than the expected number
        // arrived.
        for (int i = 0; i < 250 && count(action) < times; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(times, count(action));
    }

    private void awaitDeleted(File file) throws InterruptedException {
        // Uses the same bound of 250 passes of 20 ms, idling the main looper so posted work can
        // run.
        for (int i = 0; i < 250 && file.exists(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(file.exists());
    }
}
