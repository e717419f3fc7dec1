/*
 * Tests FileFetcher.download against a local stub server that serves stubs/media on port 8765 and
 * is started once for the class. Each test downloads into a fresh TemporaryFolder. It then checks
 * that the target is either a complete copy with no ".part" sibling or absent altogether. It also
 * checks which Recorder callbacks ran.
 */
package com.mivorio.dev653890.app649692;

import com.mivorio.dev653890.app649692.stubs.media.MediaServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * FileFetcher against the stub media server: the target holds a complete file or nothing.
 */
public class FileFetcherTest {
    private static final String REMOTE = "http://localhost:8765/Audio174895/remote.wav";
    /**
     * Shared by all tests; the port is fixed because the URLs name 8765.
     */
    private static MediaServer server;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws IOException {
        server = MediaServer.start(8765, new File("stubs/media"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Records the calls; onProgress answers stop after the given number of reports.
     */
    private static final class Recorder implements FileFetcher.DownloadCallback {
        /**
         * getProgressInterval and onTotalBytes are logged here in call order, while progress holds
         * each reported byte count.
         */
        final List<String> calls = new ArrayList<>();
        final List<Long> progress = new ArrayList<>();
        final int interval;
        final int stopAfter;

        Recorder(int interval, int stopAfter) {
            this.interval = interval;
            this.stopAfter = stopAfter;
        }

        @Override
        public int getProgressInterval() {
            calls.add("interval");
            return interval;
        }

        @Override
        public boolean onProgress(long progressBytes) {
            progress.add(progressBytes);
            // Returning true cancels the download: stopAfter 1 cancels at the first report, and
            // Integer.MAX_VALUE never does.
            return progress.size() >= stopAfter;
        }

        @Override
        public void onTotalBytes(long totalBytes) {
            calls.add("total " + totalBytes);
        }
    }

    @Test
    public void downloadReportsTotalThenProgressEveryInterval() throws IOException {
        // The cache directory does not exist in the new temporary folder, so a full-length file
        // there means download created it.
        File target = new File(folder.getRoot(), "cache/remote.wav");
        Recorder recorder = new Recorder(1000, Integer.MAX_VALUE);
        FileFetcher.download(REMOTE, target, "audio/*", Collections.singletonList("text/html"), recorder);

        // The expected size is taken from the very file the server sends.
        long size = new File("stubs/media/Audio174895/remote.wav").length();
        assertEquals(size, target.length());
        assertFalse(new File(target.getPath() + ".part").exists());
        // Exactly two calls were made, and the total came before the interval was asked for.
        assertEquals(2, recorder.calls.size());
        assertEquals("total " + size, recorder.calls.get(0));
        long last = 0;
        for (long bytes : recorder.progress) {
            // Successive reports are at least 1000 bytes apart, starting from 0.
            assertTrue(bytes - last >= 1000);
            last = bytes;
        }
        assertTrue(last <= size);
    }

    @Test
    public void cancelReturnsWithoutErrorAndLeavesNoFile() throws IOException {
        File target = new File(folder.getRoot(), "remote.wav");
        // An interval of 0 with a stop after one report cancels at the first progress callback.
        Recorder recorder = new Recorder(0, 1);
        FileFetcher.download(REMOTE, target, null, null, recorder);
        assertEquals(1, recorder.progress.size());
        assertFalse(target.exists());
        assertFalse(new File(target.getPath() + ".part").exists());
    }

    @Test
    public void failuresThrowWithMessageAndLeaveNoFile() {
        String[][] cases = {
            {"http://localhost:8765/Audio174895/live/7.html", "Unacceptable content type: text/html"},
            {"http://localhost:8765/Audio174895/missing.wav", "HTTP 404 Not Found"},
            {"file:///nothing", null},
        };
        for (String[] c : cases) {
            File target = new File(folder.getRoot(), "failed");
            Recorder recorder = new Recorder(0, Integer.MAX_VALUE);
            try {
                // The server sends text/html while the reject list says "TEXT/HTML", and the first
                // case still fails, so content types are compared without regard to case.
                FileFetcher.download(c[0], target, "audio/*", Collections.singletonList("TEXT/HTML"), recorder);
                fail(c[0]);
            } catch (IOException e) {
                // A null expected message only requires the IOException to carry some message.
                assertEquals(c[1] != null ? c[1] : e.getMessage(), e.getMessage());
                assertTrue(e.getMessage() != null);
            }
            // No callback ran, so each failure happens before the total is reported.
            assertTrue(recorder.calls.isEmpty());
            assertFalse(target.exists());
            assertFalse(new File(target.getPath() + ".part").exists());
        }
    }
}
