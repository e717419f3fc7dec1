/*
 * Runs the metadata tasks for asset tags, remote file tags and live-stream status pages under
 * Robolectric with real HTTP. The media stub answers on 8765, and a JDK HttpServer on a free port
 * serves two status pages the stub lacks. Callbacks append to events and assert that they run on
 * the main looper. Tasks work in the background and post results to the paused main looper, so
 * await() alternates idling the looper with real sleeps until enough events arrive or 15 s pass.
 */
package com.mivorio.dev653890.app649692;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import com.mivorio.dev653890.app649692.stubs.media.MediaServer;
import com.mivorio.dev653890.app649692.stubs.robolectric.WavMedia;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The track-info tasks as the screens start them: asset tags, remote file tags, a live stream's
 * 7.html, the failure paths and cancel.
 */
@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    private static final String STUB = "http://localhost:8765/";

    private static MediaServer media;
    private static HttpServer pages;

    /** Callback events in order: "info" values, "error url code", "result null". */
    private final List<Object> events = new ArrayList<>();

    @BeforeClass
    public static void startServers() throws Exception {
        media = MediaServer.start(8765, new File("stubs/media"));
        // Status pages the stand-in media never serves: a wrong page and audio.
        pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pages.createContext("/bad/7.html", exchange -> {
            // The page is HTML but not the comma-separated status line, which yields code -1.
            byte[] body = "<html><body>Not here, try again</body></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        pages.createContext("/audio/7.html", exchange -> {
            // A non-text content type with four zero bytes, which yields code -3.
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 4);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[4]);
            out.close();
        });
        pages.start();
    }

    @AfterClass
    public static void stopServers() {
        media.stop();
        pages.stop(0);
    }

    @Before
    public void registerMedia() throws Exception {
        // The media is registered again before each test.
        WavMedia.registerAll(RuntimeEnvironment.getApplication());
    }

    @Test
    public void assetTags() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio174895/174895_asset.wav");
        new AssetMetadataTask(tags()).execute(afd);
        TrackInfo info = (TrackInfo) await(1).get(0);
        assertEquals(Arrays.asList("Sample track 174895", "Mivorio Sample Band", "Sample Album 174895", "2019"), Arrays.asList(info.title, info.artist, info.album, info.year));
        // Checks that the descriptor was closed by the time the callback ran.
        assertFalse("the task closes the descriptor", afd.getParcelFileDescriptor().getFileDescriptor().valid());
    }

    @Test
    public void remoteFileTags() {
        new StreamMetadataTask(tags()).execute(STUB + "Audio174895/remote.wav");
        TrackInfo info = (TrackInfo) await(1).get(0);
        assertEquals(Arrays.asList("Remote track 174895", "Mivorio Sample Band"), Arrays.asList(info.title, info.artist));
    }

    @Test
    public void assetThatIsNoMediaGivesNoTags() throws Exception {
        // Makes the retriever throw for the asset path, so the listener receives null instead of
        // tags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("Audio174895/174895_asset.wav"),
                new IllegalArgumentException("not a media file"));
        new AssetMetadataTask(tags()).execute(RuntimeEnvironment.getApplication().getAssets().openFd("Audio174895/174895_asset.wav"));
        assertNull(await(1).get(0));
    }

    @Test
    public void liveStreamStatusPage() {
        new ShoutcastMetadataTask(status()).execute(STUB + "Audio174896/live/stream");
        ShoutcastInfo info = (ShoutcastInfo) await(1).get(0);
        // Fields in page order: current listeners, status, peak, max, unique, bitrate, then the
        // song title.
        assertEquals(Arrays.asList(1, 1, 3, 32, 1, 128, "Stand-in song 174896"),
                Arrays.<Object>asList(info.currentListeners, info.streamStatus, info.peakListeners, info.maxListeners,
                        info.uniqueListeners, info.bitrate, info.getSongTitle()));
    }

    /** -3 and -1 name the URL given to execute(), so the screen remembers it; then the result is null. */
    @Test
    public void statusPageErrors() {
        // Uses the port the pages server was actually given.
        String base = "http://127.0.0.1:" + pages.getAddress().getPort() + "/";
        for (String[] c : new String[][] {
                {STUB + "nowhere/stream", "-3"},      // 404
                {base + "audio/stream", "-3"},        // not text
                {"http:///stream", "-3"},             // no host
                {base + "bad/stream", "-1"},          // not the 7-field page
                {"http://127.0.0.1:1/stream", "-2"}}) { // refused
            events.clear();
            new ShoutcastMetadataTask(status()).execute(c[0]);
            // Each failure gives exactly two events: the error with the original URL and its code,
            // then a null result.
            assertEquals(Arrays.asList("error " + c[0] + " " + c[1], null), await(2));
        }
    }

    @Test
    public void statusPageRules() throws Exception {
        // The status page replaces the last path segment with 7.html and drops any query and
        // fragment, e.g. "/a/stream?x=1#f" becomes "/a/7.html", and "/;" becomes "/7.html".
        assertEquals("http://radio.example:8000/7.html", ShoutcastMetadataTask.statusPage("http://radio.example:8000/;").toString());
        assertEquals("http://h/a/7.html", ShoutcastMetadataTask.statusPage("http://h/a/stream?x=1#f").toString());

        // The first six fields are integers; everything after the sixth comma is the title,
        // trimmed and with "&amp;" decoded to "&".
        ShoutcastInfo info = ShoutcastMetadataTask.parse("<HTML><meta><BODY> 5,0,7,100,4,64,Song, with &amp; commas </BODY></HTML>");
        assertEquals(Arrays.<Object>asList(5, 0, 7, 100, 4, 64, "Song, with & commas"),
                Arrays.<Object>asList(info.currentListeners, info.streamStatus, info.peakListeners, info.maxListeners,
                        info.uniqueListeners, info.bitrate, info.getSongTitle()));
        // A successful parse does not return the shared empty instance.
        assertTrue(info != ShoutcastInfo.empty());
        // Only six fields, or a non-integer among them, makes parse return null.
        assertNull(ShoutcastMetadataTask.parse("<html><body>1,1,3,32,1,128</body></html>"));
        assertNull(ShoutcastMetadataTask.parse("<html><body>1,x,3,32,1,128,Song</body></html>"));
    }

    @Test
    public void cancelledTaskNeverCallsBack() {
        ShoutcastMetadataTask task = new ShoutcastMetadataTask(status());
        task.execute(STUB + "Audio174896/live/stream");
        // Cancelling right after execute must suppress both the result and the error callback,
        // even after a full second of idling.
        task.cancel(true);
        idle(1000);
        assertEquals(0, events.size());
    }

    private MetadataListener tags() {
        return info -> {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            events.add(info);
        };
    }

    private MetadataFetchTask.ResultCallback status() {
        return new MetadataFetchTask.ResultCallback() {
            @Override
            public void onResult(ShoutcastInfo info) {
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                events.add(info);
            }

            @Override
            public void onError(String url, int code) {
                events.add("error " + url + " " + code);
            }
        };
    }

    private List<Object> await(int count) {
        // A wall-clock cap of 15 s; the list is returned either way, so a timeout shows up as a
        // failed assertion rather than a hang.
        long end = System.currentTimeMillis() + 15000;
        while (events.size() < count && System.currentTimeMillis() < end) {
            idle(20);
        }
        return events;
    }

    private static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Each 20 ms step runs the main-looper tasks that are due and then sleeps, so background
        // threads can progress; the do-while runs at least one step.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }
}
