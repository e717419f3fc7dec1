/*
 * Runs playlist loading, expansion from string-array resources and saving on the IntentService
 * worker thread, one queued intent at a time, and reports each outcome through local broadcasts.
 * Cancel intents are caught in onStartCommand on the main thread, where they flag the running
 * loader or expander so the worker sees the cancellation. The current playlist is kept in a static
 * field, so broadcasts carry only ids and receivers fetch the object with getLastPlaylist. Expand
 * and save both act on that field, so a load or setLastPlaylist must have filled it first. Each
 * status change is also written to private shared preferences, which readStatus and the static
 * is-helpers read from other components.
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

public class Audio174897_PlaylistManager extends IntentService {
	// Last loaded or expanded playlist; broadcasts only carry its id.
	private static Playlist lastPlaylist;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * setStatus also mirrors it to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in a field so onStartCommand and onDestroy can cancel the job that onHandleIntent is
	 * running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent and not cleared in this class, so later LOAD and EXPAND intents
	 * handled by the same instance also report cancellation.
	 */
	private volatile boolean cancelled; // cancelled loading or expanding
	private LocalBroadcastManager broadcastManager;

	private final static String ACTION_LOAD = "com.mivorio.dev653890.app649692.Audio174897.PlaylistManager.action.LOAD";
	private final static String ACTION_CANCEL = "com.mivorio.dev653890.app649692.Audio174897.PlaylistManager.action.CANCEL";
	private final static String ACTION_EXPAND = "com.mivorio.dev653890.app649692.Audio174897.PlaylistManager.action.EXPAND";
	private final static String ACTION_SAVE = "com.mivorio.dev653890.app649692.Audio174897.PlaylistManager.action.SAVE";

	private final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev653890.app649692.Audio174897.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev653890.app649692.Audio174897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev653890.app649692.Audio174897.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev653890.app649692.Audio174897.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_ERROR = "com.mivorio.dev653890.app649692.Audio174897.PlaylistManager.broadcast.ERROR";

	private final static String EXTRA_FILENAME = "com.mivorio.dev653890.app649692.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_STATUS = "com.mivorio.dev653890.app649692.PlaylistManager.extra.STATUS";
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev653890.app649692.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev653890.app649692.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev653890.app649692.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev653890.app649692.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev653890.app649692.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev653890.app649692.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev653890.app649692.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static String getPrefsName() {
		return "com.mivorio.dev653890.app649692.Audio174897.PlaylistManager.";
	}

	public Audio174897_PlaylistManager() {
		super("Audio174897_PlaylistManager");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a job already
		// in progress; the cancel intent still goes to super and onHandleIntent ignores it.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel a pending or running loader unless the service is saving,
		// and a pending or running expander.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * A max age of 0 turns off the stale check in loadPlaylist, because that check runs only when
	 * the age limit is above zero.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio174897_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is absent, for example in an
				// intent not built by createLoadIntent.
				final long maxAgeMilliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000);  // 24 hours
				// A null or empty filename sets ERROR_LOADING and sends an error broadcast without
				// trying to load.
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked after loading finishes, so a result that completed
					// while a cancel arrived is dropped and reported as CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so that a receiver calling
								// getLastPlaylist finds the playlist whose id it was sent.
								lastPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// The status tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or
							// still LOADING when open left the loader cancelled.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so the expansion works on one playlist even if
				// setLastPlaylist changes it meanwhile.
				final Playlist oldPlaylist = lastPlaylist;
				if (oldPlaylist != null) {
					Playlist newPlaylist = null;
					final String oldPlaylistId = oldPlaylist.id;
					// The intent must carry all four array ids; a missing extra reads as 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, so saving is attempted and ends in
					// ERROR_SAVING with an error broadcast.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING,
							false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else if (oldPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Assigned to the field before expanding so that a cancel or onDestroy
							// can stop it mid-run.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id,
									oldPlaylist.name);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expanded playlist keeps the old one's source, play and
								// repeat modes, and class name.
								expander.source = oldPlaylist.source;
								expander.playlistMode = oldPlaylist.playlistMode;
								expander.repeatMode = oldPlaylist.repeatMode;
								expander.className = oldPlaylist.className;
								newPlaylist = expander.expand(files,
										titles,
										descriptions,
										trackTypes).build();
							}
						}
					}
					// Cancellation wins over a built result, so a playlist completed after cancel
					// is neither stored nor broadcast.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Inform audio service
						AudioService.onPlaylistExpanded(oldPlaylist);

						// Broadcast
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the old one, so a later SAVE writes
							// the expanded version.
							lastPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// Runs within the same intent, so the status goes from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					// No playlist has been loaded or set, so there is nothing to expand and the
					// error carries no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist1 = lastPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist1, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel requests are handled in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads uncancelled and is fresh; every other path
	 * returns null with the status set to say why. Staleness compares the start time with the file
	 * timestamp, so with a 24-hour limit (86400000 ms) a file stamped 30 hours earlier has age
	 * 108000000 ms and becomes STALE. A timestamp in the future gives a negative age and is also
	 * STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist newPlaylist = null;
		PlaylistStatus errorStatus;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Check for stale file
					long ageMilliseconds = now - loader.timestamp;
					if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Inform audio service of the playlist load
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// Returning inside the try means only the two catch paths reach the error status
				// below.
				return newPlaylist;
			} catch (FileNotFoundException ex) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ex) {
				ex.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(errorStatus);
		}
		return newPlaylist;
	}

	/**
	 * Any failure, including a null playlist or an empty filename, falls through to ERROR_SAVING
	 * and an error broadcast. The wrapping loader is stored in the shared field, where onDestroy
	 * skips it because the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					// Skips the error reporting at the end of the method.
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new status as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev653890.app649692.Audio174897.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers set the error status first; the filename and id
	 * extras are added only when non-null.
	 */
	private void broadcastError(String filename, String oldPlaylistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (oldPlaylistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	// Reads the status from the shared preferences
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev653890.app649692.Audio174897.PlaylistManager", Context.MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws if the stored name is not a PlaylistStatus constant; a missing key
			// yields UNKNOWN.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * Lets other code supply the playlist that later EXPAND and SAVE intents act on.
	 */
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	/**
	 * These helpers read the persisted status, so they work without a service instance and report
	 * the last status written even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

}
