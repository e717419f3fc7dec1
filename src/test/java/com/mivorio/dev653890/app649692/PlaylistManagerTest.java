/*
 * Starts each of the seven per-screen PlaylistManager IntentServices and sends them LOAD, EXPAND,
 * SAVE and CANCEL intents under that screen's action prefix. It then checks the broadcasts they
 * send back and the STATUS string they keep in their shared preferences. A stub MediaServer on
 * port 8765 runs for the whole class and serves the feeds that EXPAND fetches. send queues a
 * command and remembers the worker; next runs the worker's looper and then the main looper, and
 * turns the oldest broadcast into "ACTION STATUS". staticPlaylist reads or sets each manager's
 * static playlist by reflection.
 */
package com.mivorio.dev653890.app649692;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev653890.app649692.stubs.media.MediaServer;

import org.json.JSONObject;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.List;
import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the seven playlist managers through their own intents, as the screens send them, and
 * reads their broadcasts and the status they keep in their preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Screen numbers; each one names an AudioN_PlaylistManager class, its action and broadcast
     * prefix, its playlist file and its resource arrays.
     */
    private static final String[] SCREENS = {"174894", "174895", "174896", "174897", "174898", "174899", "174900"};
    /**
     * Extra keys use this single prefix for every manager, unlike the per-screen action names.
     */
    private static final String EXTRA = "com.mivorio.dev653890.app649692.PlaylistManager.extra.";
    /**
     * One day in milliseconds, used to push a saved timestamp back far enough for LOAD to treat
     * the file as stale.
     */
    private static final long DAY = 86_400_000L;
    private static MediaServer server;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts received from any manager, oldest first; manager(n) clears the list and next()
     * takes from the front.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Incremented on every send, so each startCommand gets a start id of its own.
     */
    private int startId;
    /**
     * The service returned by the most recent send; next() reads its private looper field to run
     * the intents queued on it.
     */
    private IntentService worker;

    @BeforeClass
    public static void startServer() throws Exception {
        server = MediaServer.start(8765, new File("stubs/media"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Registers the five broadcast actions for all seven screens, 35 actions in all, so a
        // single receiver hears every manager.
        for (String n : SCREENS) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix(n) + "broadcast." + b);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void everyManagerLoadsExpandsThroughTheFeedAndSaves() throws Exception {
        for (String n : SCREENS) {
            // The shell holds no tracks; after it is saved and loaded back, the manager's static
            // playlist must be isSameAs the shell.
            Playlist shell = shell(n);
            new Playlist.PlaylistLoader(shell).save(app, file(n));
            ServiceController<? extends IntentService> manager = manager(n);
            send(manager, n, "LOAD", EXTRA + "FILENAME", file(n));
            assertEquals(n, "PLAYLIST_LOADED", next());
            assertTrue(n, shell.isSameAs(staticPlaylist(n, null)));

            // the screen's EXPAND: the shell is the manager's current playlist
            send(manager, n, "EXPAND", EXTRA + "FILES_RES_ID", array(n, "files"), EXTRA + "TITLES_RES_ID", array(n, "titles"),
                    EXTRA + "DESCRIPTIONS_RES_ID", array(n, "descriptions"), EXTRA + "TRACK_TYPES_RES_ID", array(n, "types"),
                    EXTRA + "FILENAME", file(n), EXTRA + "SAVE_AFTER_EXPANDING", true);
            assertEquals(n, "PLAYLIST_EXPANDED", next());
            assertEquals(n, "PLAYLIST_SAVED", next());
            assertEquals(n, "SAVED", status(n));
            Playlist expanded = staticPlaylist(n, null);
            Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
            loader.load(app, file(n));
            Playlist saved = loader.createPlaylist(app);
            assertTrue(n, saved.matches(expanded) && saved.isSameAs(shell));
            assertEquals(n, "Audio" + n, saved.folder);
            // isExpandable decides from the screen's type and file arrays whether there is a feed
            // to expand. Screens with a feed gain episodes from the stub server, giving 4 items
            // with episode 1 at index 2 and episode 2 at index 3; the others keep their 3 array
            // entries.
            if (Playlist.isExpandable(app, array(n, "types"), array(n, "files"))) {
                assertEquals(n, 4, saved.size());
                assertEquals(n, "http://localhost:8765/Audio" + n + "/episode1.wav", saved.getItemUri(2));
                assertEquals(n, "Episode 2 of " + n, saved.getItem(3).title);
            } else {
                assertEquals(n, 3, saved.size());
            }

            // A plain SAVE writes the manager's current playlist again and needs only the
            // filename.
            send(manager, n, "SAVE", EXTRA + "FILENAME", file(n));
            assertEquals(n, "PLAYLIST_SAVED", next());
        }
    }

    @Test
    public void everyManagerReportsMissingBadAndStaleFiles() throws Exception {
        for (String n : SCREENS) {
            ServiceController<? extends IntentService> manager = manager(n);
            // Deleting the file makes LOAD report NOT_FOUND, both in the broadcast and in the
            // preferences.
            app.deleteFile(file(n));
            send(manager, n, "LOAD", EXTRA + "FILENAME", file(n));
            assertEquals(n, "PLAYLIST_NOT_LOADED NOT_FOUND", next());
            assertEquals(n, "NOT_FOUND", status(n));

            // A truncated JSON object leaves the file unreadable, which is reported as
            // ERROR_LOADING rather than NOT_FOUND.
            write(file(n), "{\"timestamp\":");
            send(manager, n, "LOAD", EXTRA + "FILENAME", file(n));
            assertEquals(n, "PLAYLIST_NOT_LOADED ERROR_LOADING", next());
            assertEquals(n, "ERROR_LOADING", status(n));

            new Playlist.PlaylistLoader(shell(n)).save(app, file(n));
            JSONObject json = new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(file(n)).toPath()), "UTF-8"));
            // Moving the saved timestamp back two days makes the default maximum age reject the
            // file as STALE. The same file loads once MAX_AGE_MILLISECS is 0.
            write(file(n), json.put("timestamp", json.getLong("timestamp") - 2 * DAY).toString());
            send(manager, n, "LOAD", EXTRA + "FILENAME", file(n));
            assertEquals(n, "PLAYLIST_NOT_LOADED STALE", next());
            send(manager, n, "LOAD", EXTRA + "FILENAME", file(n), EXTRA + "MAX_AGE_MILLISECS", 0L);
            assertEquals(n, "PLAYLIST_LOADED", next());
            assertEquals(n, "FRESH", status(n));

            // An empty filename fails under the ERROR action rather than under
            // PLAYLIST_NOT_LOADED.
            send(manager, n, "LOAD", EXTRA + "FILENAME", "");
            assertEquals(n, "ERROR ERROR_LOADING", next());
            send(manager, n, "SAVE", EXTRA + "FILENAME", "");
            assertEquals(n, "ERROR ERROR_SAVING", next());
        }
    }

    @Test
    public void everyManagerReportsCancelAndMissingShell() throws Exception {
        for (String n : SCREENS) {
            ServiceController<? extends IntentService> manager = manager(n);
            // A one-element array holding null selects the setter and clears the manager's
            // playlist, so EXPAND has no shell to work on.
            staticPlaylist(n, new Playlist[] {null});
            send(manager, n, "EXPAND", EXTRA + "FILENAME", file(n));
            assertEquals(n, "ERROR ERROR_EXPANDING", next());

            new Playlist.PlaylistLoader(shell(n)).save(app, file(n));
            staticPlaylist(n, new Playlist[] {shell(n)});
            // CANCEL sends no broadcast of its own, since the first broadcast read afterwards
            // comes from LOAD. The cancellation then covers both the LOAD and the EXPAND that
            // follow, and the final isEmpty shows that nothing further was sent.
            send(manager, n, "CANCEL");
            send(manager, n, "LOAD", EXTRA + "FILENAME", file(n));
            assertEquals(n, "ERROR CANCELLED_LOADING", next());
            send(manager, n, "EXPAND", EXTRA + "FILENAME", file(n));
            assertEquals(n, "ERROR CANCELLED_EXPANDING", next());
            assertEquals(n, "CANCELLED_EXPANDING", status(n));
            assertTrue(n, broadcasts.isEmpty());
        }
    }

    private static String prefix(String n) {
        // Action prefix for screen n. The manager class name comes from it by replacing
        // ".PlaylistManager." with "_PlaylistManager", so 174894 gives
        // com.mivorio.dev653890.app649692.Audio174894_PlaylistManager.
        return "com.mivorio.dev653890.app649692.Audio" + n + ".PlaylistManager.";
    }

    private static String file(String n) {
        return "Audio" + n + "_playlist.json";
    }

    /**
     * Looks up an array resource by name, for example Audio174894_track_files; getIdentifier
     * returns 0 when no such array exists.
     */
    private int array(String n, String name) {
        return app.getResources().getIdentifier("Audio" + n + "_track_" + name, "array", app.getPackageName());
    }

    /** The empty shell a screen hands to its manager before EXPAND. */
    private Playlist shell(String n) {
        // Sets only the key and className and adds no track arrays, so the result is a playlist
        // with no tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.key = "Audio" + n + "/playlist_649692_653890_" + n;
        expander.className = "com.mivorio.dev653890.app649692.Audio" + n;
        return expander.build();
    }

    /**
     * The manager stores its last status under STATUS, in preferences named after its class; the
     * result is null if nothing was ever written.
     */
    private String status(String n) {
        return app.getSharedPreferences("com.mivorio.dev653890.app649692.Audio" + n + ".PlaylistManager", 0).getString("STATUS", null);
    }

    private ServiceController<? extends IntentService> manager(String n) throws Exception {
        broadcasts.clear();
        // Clearing broadcasts here means the checks for each screen start from an empty queue.
        return Robolectric.buildService(Class.forName(prefix(n).replace(".PlaylistManager.", "_PlaylistManager")).asSubclass(IntentService.class)).create();
    }

    /**
     * The manager's static playlist slot (its names differ per manager): sets it when a value is
     * given, else returns it.
     */
    private static Playlist staticPlaylist(String n, Playlist[] value) throws Exception {
        // The names differ per manager, so this takes the first static method that has one
        // Playlist parameter (as a setter) or no parameters and a Playlist return (as a getter).
        // It throws AssertionError if no method fits.
        for (Method m : Class.forName(prefix(n).replace(".PlaylistManager.", "_PlaylistManager")).getDeclaredMethods()) {
            boolean setter = m.getParameterTypes().length == 1 && m.getParameterTypes()[0] == Playlist.class;
            boolean getter = m.getParameterTypes().length == 0 && m.getReturnType() == Playlist.class;
            if (Modifier.isStatic(m.getModifiers()) && (value == null ? getter : setter)) {
                m.setAccessible(true);
                // value[0] may be null, which the setter receives as it is.
                return (Playlist) (value == null ? m.invoke(null) : m.invoke(null, value[0]));
            }
        }
        throw new AssertionError(n);
    }

    private void send(ServiceController<? extends IntentService> manager, String n, String action, Object... extras) {
        Intent intent = new Intent(prefix(n) + "action." + action, null, app, manager.get().getClass());
        // Extras come as key, value pairs. The runtime type of the value picks the putExtra
        // overload, and any value that is not a String, Integer or Long is cast to Boolean.
        for (int i = 0; i < extras.length; i += 2) {
            Object value = extras[i + 1];
            if (value instanceof String) {
                intent.putExtra((String) extras[i], (String) value);
            } else if (value instanceof Integer) {
                intent.putExtra((String) extras[i], (Integer) value);
            } else if (value instanceof Long) {
                intent.putExtra((String) extras[i], (Long) value);
            } else {
                intent.putExtra((String) extras[i], (Boolean) value);
            }
        }
        // startCommand only queues the intent on the IntentService's worker; nothing is handled
        // until next() idles that looper.
        worker = manager.withIntent(intent).startCommand(0, ++startId).get();
    }

    /** The next broadcast, once the manager's worker thread has handled the intents sent. */
    private String next() {
        // Idling the worker looper runs onHandleIntent for every queued intent. Idling the main
        // looper afterwards delivers the resulting local broadcasts to the receiver.
        shadowOf((Looper) ReflectionHelpers.getField(worker, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("no broadcast", broadcasts.isEmpty());
        Intent intent = broadcasts.remove(0);
        String status = intent.getStringExtra(EXTRA + "STATUS");
        // Keeps only the text after the last dot, so a ".broadcast.PLAYLIST_NOT_LOADED" action
        // with status STALE becomes "PLAYLIST_NOT_LOADED STALE".
        String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
        return status == null ? action : action + " " + status;
    }

    private void write(String name, String text) throws Exception {
        // Mode 0 is MODE_PRIVATE, which replaces any existing content of the file.
        try (FileOutputStream out = app.openFileOutput(name, 0)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
