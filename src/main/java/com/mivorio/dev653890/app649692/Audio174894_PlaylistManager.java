/*
 * Loads, expands and saves the playlist on an IntentService worker thread, handling queued intents
 * one at a time and reporting each outcome through local broadcasts. The current playlist lives in
 * a static field: loading and expanding replace it, while expanding and saving read it, so
 * receivers in the same process fetch it after a broadcast. Every status change is kept in a field
 * and written to shared preferences, which the static query methods read. Cancel requests skip the
 * queue: onStartCommand flags the shared volatile fields on the calling thread, and onHandleIntent
 * checks them once the work returns.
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

public class Audio174894_PlaylistManager extends IntentService {

    public Audio174894_PlaylistManager() {
        super("Audio174894_PlaylistManager");
    }

    /**
     * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms, used when a load intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;

    /**
     * Preference key holding the status enum's name.
     */
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Error and not-loaded broadcasts carry the status name in EXTRA_STATUS; loaded, expanded and
     * saved carry the filename or playlist id.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev653890.app649692.Audio174894.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev653890.app649692.Audio174894.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev653890.app649692.Audio174894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev653890.app649692.Audio174894.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev653890.app649692.Audio174894.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Load, save and expand are dispatched in onHandleIntent; cancel is acted on in
     * onStartCommand.
     */
    static private final String ACTION_LOAD = "com.mivorio.dev653890.app649692.Audio174894.PlaylistManager.action.LOAD";
    static private final String ACTION_SAVE = "com.mivorio.dev653890.app649692.Audio174894.PlaylistManager.action.SAVE";
    static private final String ACTION_EXPAND = "com.mivorio.dev653890.app649692.Audio174894.PlaylistManager.action.EXPAND";
    static private final String ACTION_CANCEL = "com.mivorio.dev653890.app649692.Audio174894.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev653890.app649692.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev653890.app649692.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev653890.app649692.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev653890.app649692.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev653890.app649692.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev653890.app649692.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev653890.app649692.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev653890.app649692.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev653890.app649692.PlaylistManager.extra.STATUS";

    /**
     * Set in onCreate before any intent is handled; all broadcasts stay inside this process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Builds an explicit intent aimed at this service, so the load runs on its worker thread.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio174894_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Static, so it outlives service instances; broadcastLoaded and broadcastExpanded replace it
     * before sending their broadcasts.
     */
    static private Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced for each load, save or expand so onStartCommand and onDestroy can cancel whichever
     * is in flight.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true; a later intent handled by the same instance still sees it.
     */
    private volatile boolean cancelled;

    private static String getPrefsName() { return "com.mivorio.dev653890.app649692.Audio174894.PlaylistManager"; }

    public static String getIntentPrefix() { return "com.mivorio.dev653890.app649692.Audio174894.PlaylistManager."; }

    /**
     * Gives UNKNOWN when nothing has been stored yet; a stored name that is not an enum constant
     * would make valueOf throw.
     */
    static PlaylistStatus getStatus(ContextWrapper caller) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = caller.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so a check of either sees an
     * expand in progress.
     */
    static boolean isLoading(ContextWrapper caller) {
        PlaylistStatus status = getStatus(caller);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper caller) {
        PlaylistStatus status = getStatus(caller);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper caller) {
        PlaylistStatus status = getStatus(caller);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns null when the load is cancelled, failed, stale, missing or hit an I/O error. A
     * cancel leaves status unchanged; a failure without an exception gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs) {
        // Storing the loader in the field before loading lets a cancel from onStartCommand reach
        // it mid-load.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus status;
            try {
                // Time is taken before loading, so age is measured from when the load began.
                long timeNow = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: a timestamp 1,000 ms before now with the one-day default is fresh;
                    // a timestamp ahead of now gives a negative age and counts as stale.
                    long playlistAge = timeNow - loader.timestamp;
                    // A max age of zero or less skips the check entirely.
                    if (maxAgeMs > 0 && (playlistAge < 0 || playlistAge > maxAgeMs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before this method returns,
                        // ahead of any broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(status);
        }
        return playlist;
    }

    /**
     * Bad input is reported through status and an error broadcast, never by throwing; status goes
     * SAVING, then SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The save reuses the loader field, which onDestroy leaves alone while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so a getStatus call from another component right after sees
     * the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the status field's current name, so setStatus has to run before this is called.
     */
    private void broadcastError(String filename, String playlistId) {
        android.content.Intent broadcastIntent = new android.content.Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A load in progress is marked cancelled unless the status is SAVING, so a running save is not
     * flagged.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Each intent runs to completion here before the next queued one starts.
     */
    @Override
    protected void onHandleIntent(android.content.Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so even an invalid request
                // briefly shows as loading.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always supplies 0 here; the one-day default applies only to
                // intents built elsewhere.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMs);
                    // Any of three cancel signals overrides whatever status loadPlaylist set,
                    // including an expander left over from an earlier expand.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        broadcastLoaded(filename, playlist);
                        return;
                    }
                    // A null playlist without a cancel means STALE, NOT_FOUND or ERROR_LOADING,
                    // and the broadcast carries which one.
                    broadcastNotLoaded(filename);
                    return;
                }
                // A null or empty filename is reported as a load error without touching the file
                // system.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveIt = false;
                // Expanding starts from the static current playlist; broadcastExpanded later
                // replaces it with the result.
                Playlist playlistToExpand = Audio174894_PlaylistManager.currentPlaylist;
                if (playlistToExpand != null) {
                    String playlistId = playlistToExpand.id;
                    // Resource ids default to 0 when the extras are absent.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this check; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveIt = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expandedPlaylist = null;
                    // A cancel that came in before this point stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if (playlistToExpand != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Carries the source playlist's settings across so the expanded
                                // playlist keeps them.
                                expander.source = playlistToExpand.source;
                                expander.playlistMode = playlistToExpand.playlistMode;
                                expander.repeatMode = playlistToExpand.repeatMode;
                                expander.className = playlistToExpand.className;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander wins over any result it returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist as it was before expanding, while the
                        // broadcast and the static field get the expanded one.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        broadcastExpanded(expandedPlaylist);
                        // Saving comes after the expanded broadcast, so status moves EXPANDED,
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveIt) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Audio174894_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * The playlist is stored as current before the broadcast goes out, so receivers can read it
     * through getCurrentPlaylist.
     */
    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            android.content.Intent broadcastIntent = new android.content.Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            Audio174894_PlaylistManager.currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            android.content.Intent broadcastIntent = new android.content.Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            Audio174894_PlaylistManager.currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Carries the status name so receivers can tell STALE from NOT_FOUND or ERROR_LOADING.
     */
    private void broadcastNotLoaded(String filename) {
        android.content.Intent broadcastIntent = new android.content.Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
     * still busy. super still queues the cancel intent, and onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly, the expander through
                    // its cancel method.
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
