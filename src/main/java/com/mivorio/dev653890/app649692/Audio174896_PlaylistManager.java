/*
 * Runs playlist work on a background queue: it loads a playlist file and checks its age, expands
 * the current playlist from four string-array resources (optionally saving the result), or saves
 * the current playlist. Callers start work with intents. A cancel intent is caught in
 * onStartCommand on the main thread, where it flags cancelRequested, the loader and the expander,
 * which the worker checks after its steps. Each status change is persisted to shared preferences
 * so other components can poll it through the static helpers, and outcomes go out as local
 * broadcasts. A successful load or expand replaces the static current playlist just before its
 * broadcast.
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
 * An {@link IntentService} subclass that handles asynchronous loading and saving of playlists
 * from files, and creation of new playlists from a set of resource arrays.
 * Once loaded or expanded, the new playlist will become the "current" playlist,
 * and will be available through {@link #getCurrentPlaylist()}.
 *
 * All operations are initiated by sending an {@link Intent} to the service.
 *
 * {@link LocalBroadcastManager} is used to broadcast statuses and error messages back to any
 * potentially interested parties. For this purpose these broadcast-specific constants are
 * defined here :
 *   {@link #ACTION_PLAYLIST_LOADED}
 *   {@link #ACTION_PLAYLIST_SAVED}
 *   {@link #ACTION_PLAYLIST_EXPANDED}
 *   {@link #ACTION_ERROR}
 *   {@link #EXTRA_STATUS}
 *   {@link #EXTRA_PLAYLIST_ID}
 *   {@link #EXTRA_FILENAME}
 */
public class Audio174896_PlaylistManager extends IntentService {

	private static final String PREFIX = "com.mivorio.dev653890.app649692.Audio174896.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev653890.app649692.Audio174896.PlaylistManager";

	private static final String ACTION_LOAD = "com.mivorio.dev653890.app649692.Audio174896.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev653890.app649692.Audio174896.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev653890.app649692.Audio174896.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev653890.app649692.Audio174896.PlaylistManager.action.CANCEL";

	private static final String EXTRA_PREFIX  = "com.mivorio.dev653890.app649692.PlaylistManager.";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	public static final String ACTION_PLAYLIST_LOADED    = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_SAVED     = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_EXPANDED  = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";

	/**
	 * Equals 86,400,000 ms; a load intent without the max-age extra uses this, while
	 * createLoadIntent passes 0 to skip the age check.
	 */
	public static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;	// one day

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent reads and writes them on the service's worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;					// Handles loading and saving
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status; setStatus also persists it so other components can read
	 * it through getStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelRequested;
	/**
	 * Set in onCreate, so every broadcast helper relies on onCreate having run first.
	 */
	private LocalBroadcastManager localBroadcastManager;

	private static Playlist currentPlaylist;							// "Current" means the last one successfully loaded or expanded

	public Audio174896_PlaylistManager() {
		super("Audio174896_PlaylistManager");
	}

	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Set the "current" playlist.
	 *
	 * @param currentPlaylist the new "current" playlist.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio174896_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Get the current playlist.
	 *
	 * @return Current playlist. May be null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running load is marked cancelled, but the loader is left alone while status
		// is SAVING, because savePlaylist reuses the same loader field for saves.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		// The expander is cancelled whenever it is pending or running, whatever the status.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents are handled one at a time on the worker thread; a null intent or an unknown
		// action does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio174896_PlaylistManager.EXTRA_FILENAME);
				final long maxPlaylistAge = intent.getLongExtra(Audio174896_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
				// A null or empty filename fails at once with ERROR_LOADING, and the error
				// broadcast then carries no filename extra when it was null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and returns
				// null for every outcome except FRESH.
				final Playlist result = loadPlaylist(filename, maxPlaylistAge);

				// A cancel from any of the three sources beats a result, so a playlist that
				// finished loading just before the cancel is reported as cancelled and is not made
				// current; the expander check reads whatever expander the last expand left in the
				// field.
				if (cancelRequested ||
							(loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (result != null) {
					// Loaded
					broadcastPlaylistLoaded(filename, result);
					return;
				} else {
					// Reached for STALE, NOT_FOUND or ERROR_LOADING; receivers tell these apart by
					// the status extra.
					broadcastPlaylistNotLoaded(filename);
				}
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				final Playlist oldPlaylist = getCurrentPlaylist();
				// Expanding needs a current playlist, so without one it fails before reading any
				// extras.
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String oldPlaylistId = oldPlaylist.id;
				// Each resource id defaults to 0 when its extra is absent.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(Audio174896_PlaylistManager.EXTRA_FILENAME);
				// Saving follows only when the flag is set and the filename is not the empty
				// string.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Audio174896_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

				// cancelRequested is checked once before the resource arrays are read; after that
				// only the expander's own cancel flag is consulted.
				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				} else if (oldPlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						// The new expander keeps the old id and name and is then given the old
						// source, playlist mode, repeat mode and class name, so the expanded
						// playlist keeps all of these from the current one.
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
						if (expander != null) {
							final String[] items = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);

							expander.source = oldPlaylist.source;
							expander.playlistMode = oldPlaylist.playlistMode;
							expander.repeatMode = oldPlaylist.repeatMode;
							expander.className = oldPlaylist.className;

							// The four arrays are passed in matching order: files, titles,
							// descriptions, track types.
							result = expander.expand(items, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel that lands during expand discards the result even if build returned
				// one.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
				} else if (result != null) {
					// Expanded
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is told about the old playlist before broadcastPlaylistExpanded
					// replaces the current playlist with the result.
					AudioService.onPlaylistExpanded(oldPlaylist);

					broadcastPlaylistExpanded(result);

					if (saveAfterExpanding) {
						// The save runs within this same worker call, so status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(result, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}

				return;
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the current playlist
				setStatus(PlaylistStatus.SAVING);

				// A null current playlist or a missing filename makes savePlaylist report
				// ERROR_SAVING.
				final String oldFilename = intent.getStringExtra(Audio174896_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), oldFilename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent,
									  int flags,
									  int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// work already running on the worker; the cancel intent is still queued and then does
		// nothing in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelRequested = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences.Editor ed;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			ed = prefs.edit();
			if (ed != null) {
				// The "STATUS" key is the one getStatus reads.
				ed.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the status is stored before the worker moves on
				// to its next step.
				ed.commit();
			}
		}
	}

	// Get the status from storage, so that client calls do not have to call setStatus(), and so that status is consistent between multiple callers
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// The stored name is turned back into the enum; with nothing stored, the result stays
			// UNKNOWN.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// The playlist becomes current before the broadcast is sent, so a receiver calling
			// getCurrentPlaylist sees it.
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			localBroadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Filename and playlist id extras are added only when non-null; the status extra carries
		// the cancelled or error state that was set just before.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns a playlist only when it loaded and is fresh. Otherwise returns null with status
	 * STALE, NOT_FOUND or ERROR_LOADING (also when the loader failed), or leaves the status
	 * unchanged if the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured against when the load
				// began.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);

				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				long lastModified = loader.timestamp;
				// Example with the default maximum of 86,400,000 ms: a file stamped 7,200,000 ms
				// before the load began is FRESH, while one stamped 90,000,000 ms before is STALE.
				// A timestamp after currentTime gives a negative age and is also STALE.
				long playlistAge = currentTime - lastModified;
				// Only check for expired playlist if maxPlaylistAge is greater than 0
				if (maxPlaylistAge <= 0 || (playlistAge >= 0 && playlistAge <= maxPlaylistAge)) {
					Playlist loadedPlaylist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the playlist is returned;
					// broadcastPlaylistLoaded later makes it current.
					AudioService.onPlaylistLoaded(loadedPlaylist);
					return loadedPlaylist;
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// gives NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return null;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// The saving loader replaces the field, so a cancel intent during the save reaches it,
			// while onDestroy skips it because status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Reached on a null playlist, a null or empty filename, or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Creates an intent that makes this service load the given playlist file, whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio174896_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static boolean isExpanding(ContextWrapper context) {
		// Default is to assume not, if status unknown (which is default value)
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// These helpers read the persisted status, so they reflect the last status the service
		// wrote, even after it has stopped.
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
