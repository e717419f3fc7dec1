/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, which handles
 * queued intents one at a time, while cancellation arrives on the main thread through
 * onStartCommand. Each job records its progress with setStatus. setStatus updates the volatile
 * status field and also commits the name to shared preferences, so getStatus and the isX helpers
 * can read it from any component. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which is also the input for a later EXPAND or SAVE, so one of those must have
 * run before a save has anything to write. Results and failures go out as local broadcasts whose
 * extras carry the file name, the playlist id or the status name.
 */
package com.mivorio.dev653890.app649692;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages the loading, saving and expanding of playlists.
 * Work is initiated by starting this IntentService using the LOAD, EXPAND and SAVE actions.
 * <p/>
 * LOAD reads a saved playlist from the given file.
 * A saved playlist that is older than the given maximum age is reported as stale and not used.
 * If the file does not exist or the load fails, the status says so and no playlist is returned.
 * <p/>
 * EXPAND builds a playlist from the current playlist and the track resource arrays given in
 * the intent, and can save the result afterwards.
 * <p/>
 * SAVE saves the current playlist to the given file.
 * If the save fails an error is returned
 * <p/>
 * All results are broadcast to listeners using action strings in this class.
 * These are:
 * PLAYLIST_LOADED
 * PLAYLIST_NOT_LOADED
 * PLAYLIST_SAVED
 * PLAYLIST_EXPANDED
 * ERROR
 * <p/>
 * Playlist loading, expanding and saving are all run on background threads via a service Intent.
 * <p/>
 * Use these static methods to get information on what's going on
 * PlaylistStatus getStatus(ContextWrapper context)
 * boolean isLoading(ContextWrapper context)
 * boolean isExpanding(ContextWrapper context)
 * boolean isSaving(ContextWrapper context)
 * <p/>
 * A call to int onStartCommand(Intent intent, int flags, int startId) with the CANCEL action
 * sets the cancelled flag to true. The current load / expand / save will stop when it can do this.
 * In some cases a broadcast error results.
 */
public class Audio174898_PlaylistManager extends IntentService {

    // ============================================================================================
    // Constants
    // ============================================================================================

    private static final long DAY_MILLISECS = 86400000; // 1 day

    // Actions handled by this service
    private static final String ACTION_PREFIX = "com.mivorio.dev653890.app649692.Audio174898.PlaylistManager.";
    /**
     * Service actions. CANCEL is acted on in onStartCommand, not in onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev653890.app649692.Audio174898.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev653890.app649692.Audio174898.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev653890.app649692.Audio174898.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev653890.app649692.Audio174898.PlaylistManager.action.CANCEL";

    // Broadcast result actions
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev653890.app649692.Audio174898.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev653890.app649692.Audio174898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev653890.app649692.Audio174898.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev653890.app649692.Audio174898.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev653890.app649692.Audio174898.PlaylistManager.broadcast.ERROR";

    // Intent extras
    private static final String EXTRA_FILENAME = "com.mivorio.dev653890.app649692.PlaylistManager.extra.FILENAME";
    /**
     * Age limit in milliseconds for a LOAD. Zero or less turns the staleness check off, and when
     * the extra is absent DAY_MILLISECS is used.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev653890.app649692.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev653890.app649692.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev653890.app649692.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * These four extras hold ids of string-array resources that EXPAND reads with getStringArray.
     * An absent extra gives 0, which names no resource, so all four must be set.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev653890.app649692.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev653890.app649692.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev653890.app649692.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev653890.app649692.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev653890.app649692.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Set in onCreate. Broadcasts sent through it reach only receivers registered in this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Preferences files and settings used by PlaylistManager
    private static final String PREFS_NAME = "com.mivorio.dev653890.app649692.Audio174898.PlaylistManager";
    /**
     * Key under which setStatus stores the status name in the PREFS_NAME preferences file.
     */
    private static final String KEY_STATUS = "STATUS";


    // ============================================================================================
    // Properties
    // ============================================================================================

    // Static properties
    private static Playlist currentPlaylist;

    // Private volatile properties
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * The loader and expander are written on the worker thread and read on the main thread in
     * onStartCommand and onDestroy, hence volatile. playlistStore holds whichever loader the
     * latest load or save created.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the last value passed to setStatus. broadcastError reads it, so callers set the
     * status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread.
     */
    private volatile boolean cancelled;


    // ============================================================================================
    // Intent Builders
    // ============================================================================================
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Audio174898_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check, so a load built here accepts a saved
        // playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    // ============================================================================================
    // Constructor
    // ============================================================================================
    public Audio174898_PlaylistManager() {
        // The name labels the worker thread that runs onHandleIntent.
        super("Audio174898_PlaylistManager");
    }


    // ============================================================================================
    // Public Methods
    // ============================================================================================

    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the value last committed by setStatus, so it works without a running service
        // instance, and gives UNKNOWN when the key was never written. A stored name must match a
        // PlaylistStatus constant, because valueOf throws IllegalArgumentException otherwise.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                PREFS_NAME, 0);
        if (preferences != null && preferences.contains(KEY_STATUS)) {
            String status = preferences.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also returns true here and in isSaving, since an expand builds a playlist and may
     * save it afterwards.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    // ============================================================================================
    // Properties access
    // ============================================================================================

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The playlist is held in a static field, so it outlives any service instance and is what a
     * later EXPAND or SAVE works on.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    // ============================================================================================
    // Service Startup Related Overrides
    // ============================================================================================
    @Override
    public void onCreate() {
        super.onCreate();
        // Needs the service's own context, which is ready from onCreate on.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect while an earlier job is still running in onHandleIntent. The intent is still passed
     * to super and so also reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check for a cancellation intent
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    // Sets the loader's state directly. After load returns, loadPlaylist checks
                    // isCancelled, and the LOAD branch checks again to choose CANCELLED_LOADING.
                    playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() without a start id stops the service whatever intents are still
                // queued, and leads to onDestroy.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A loader is left alone while the status is SAVING, so a save in progress is not marked
     * cancelled here. A pending or running load or expand is cancelled.
     */
    @Override
    public void onDestroy() {
        // Cancel a running task
        if (status != PlaylistStatus.SAVING && playlistStore != null) {
            if (playlistStore.isPending() || playlistStore.isRunning()) {
                playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }


    // ============================================================================================
    // Main IntentService handler
    // ============================================================================================
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            // Get intent info
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The extra sets the staleness limit. When it is absent the limit is one day, but
            // createLoadIntent always puts 0.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    Audio174898_PlaylistManager.DAY_MILLISECS);
            // Load the playlist
            Playlist playlist = null;
            // A null or empty name fails without touching storage. A null name leaves the file
            // name out of the error broadcast.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after loading, whatever loadPlaylist returned, so a
                // cancelled job reports CANCELLED_LOADING even if a playlist was read. An expander
                // cancelled by an earlier CANCEL also counts.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Build result intent
                    Intent resultIntent;
                    if (playlist != null) {
                        resultIntent = new Intent();
                        resultIntent.setAction(ACTION_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful, non-stale load replaces the current playlist.
                        setCurrentPlaylist(playlist);
                        resultIntent.putExtra(EXTRA_FILENAME,
                                filename);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        localBroadcastManager.sendBroadcast(resultIntent);
                    } else {
                        resultIntent = new Intent();
                        resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status set by loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing was loaded.
                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(resultIntent);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Get intent info
            Playlist playlist = null;
            String playlistId = null;
            // Read once into a local, so the whole expand works on one playlist even if
            // currentPlaylist is replaced during the job.
            Playlist playlistToExpand = currentPlaylist;
            if (playlistToExpand != null) {
                playlistId = playlistToExpand.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off, but a null one does not. savePlaylist then
                // rejects the null name with ERROR_SAVING and an error broadcast.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);
                // Expand the playlist
                if (cancelled) {
                    // A CANCEL received before this point stops the expand before any resources
                    // are read.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new expander takes the old playlist's id and name, and below its
                        // source, modes and class name, so these are set before expand and build
                        // run.
                        playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                playlistToExpand.name);
                        if (playlistExpander != null) {
                            // Each id must name a string-array resource, since getStringArray
                            // throws Resources.NotFoundException otherwise.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] types = resources.getStringArray(typesResId);
                            playlistExpander.source = playlistToExpand.source;
                            playlistExpander.playlistMode = playlistToExpand.playlistMode;
                            playlistExpander.repeatMode = playlistToExpand.repeatMode;
                            playlistExpander.className = playlistToExpand.className;
                            playlist = playlistExpander.expand(files, titles, descriptions, types)
                                    .build();
                        }
                    }
                }
                // Cancellation wins over a built playlist: a cancelled expander reports
                // CANCELLED_EXPANDING and the built result is dropped.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told with the playlist that was expanded, before the new one
                    // replaces it as current.
                    AudioService.onPlaylistExpanded(playlistToExpand);
                    // Now set the expanded playlist as the current one
                    Intent resultIntent;
                    if (playlist != null) {
                        resultIntent = new Intent();
                        resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        localBroadcastManager.sendBroadcast(resultIntent);
                    }
                    // And save the playlist if needed
                    if (saveAfterExpanding) {
                        // Runs after the EXPANDED broadcast on the same thread, and moves the
                        // status on to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // Reached when resources are null or the expander produced no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // No current playlist to expand
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // There is no id or file name to report, so the error carries only the status.
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, and turns a null current playlist or a null or empty
            // name into ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Nothing to do - cancellation settings have already been affected in onStartCommand()
        }
    }


    // ============================================================================================
    // Private Playlist Processing Methods
    // ============================================================================================

    private Playlist loadPlaylist(String savedName, long maxAge) {
        // Returns a playlist only when load succeeds and the saved timestamp is within maxAge.
        // Every other outcome returns null and leaves the reason in status.
        Playlist result = null;
        // Create the saved Playlist store
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before load runs, so the time spent loading is not counted in
                // the age.
                long now = System.currentTimeMillis();
                // Load the saved playlist, then check to see if it is too old to use
                playlistStore.load(this, savedName);
                // A failed load gives ERROR_LOADING. A cancelled one returns with no status
                // change, leaving the status set before the load.
                if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                    // Cancelled or failed
                    return null;
                }
                long age = now - playlistStore.timestamp;
                // With maxAge one day (86400000), a playlist saved 90000000 ms ago has age
                // 90000000, which is over the limit, so it is STALE. A timestamp in the future
                // gives a negative age and is stale too.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // Get the loaded playlist
                    result = playlistStore.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent makes it
                    // current.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Writes through a new loader and broadcasts PLAYLIST_SAVED with the file name. A rejected
     * argument or an IOException ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing playlistStore means a CANCEL now marks this saving loader, while onDestroy
        // skips it because the status is SAVING.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }
        try {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // Tell anyone who cares we've done it
            Intent resultIntent = new Intent();
            resultIntent.setAction(ACTION_PLAYLIST_SAVED);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(resultIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // ============================================================================================
    // Local private helper methods
    // ============================================================================================

    private void setStatus(PlaylistStatus status) {
        // Updates the field first, then commits, which writes synchronously, so the stored value
        // is current before the next step. Mode 0 is MODE_PRIVATE.
        this.status = status;
        SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, 0);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(KEY_STATUS, status.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name, and adds filename and playlistId only when they
     * are non-null, so receivers must allow for their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        // Tell anyone who cares about the error
        Intent resultIntent = new Intent();
        resultIntent.setAction(ACTION_ERROR);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            resultIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(resultIntent);
    }
}
