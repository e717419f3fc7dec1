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
 * IntentService that loads, expands and saves playlists on a background thread
 * and broadcasts the results.
 */
public class Audio174899_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name starts with this prefix; getActionPrefix hands it out so
	 * receivers can filter on it.
	 */
	public static final String PREFIX =  "com.mivorio.dev653890.app649692.Audio174899.PlaylistManager.";

	//
	// Actions 
	//

	public static final String ACTION_LOAD =  PREFIX + "action.LOAD";
	public static final String ACTION_SAVE =  PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	//
	// Broadcast Actions 
	//

	public static final String BROADCAST_ERROR =  PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED =  PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =  PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =  PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED =  PREFIX + "broadcast.PLAYLIST_SAVED";

	//
	// Extras
	//

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev653890.app649692.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev653890.app649692.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev653890.app649692.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev653890.app649692.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev653890.app649692.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev653890.app649692.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev653890.app649692.PlaylistManager.extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev653890.app649692.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev653890.app649692.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// The playlist that is currently loaded.
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only onStartCommand sets this, and nothing clears it, so once set every later load or expand
	 * on this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	public Audio174899_PlaylistManager() {
		super("Audio174899_PlaylistManager");
	}
	
	/**
	 * Creates an intent to load the specified playlist on a background thread.
	 * 
	 * @param context The context to create the intent with.
	 * @param fileName The name of the playlist to load.
	 * @return The load intent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio174899_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of 0 makes loadPlaylist accept the stored copy whatever its age. Without this
		// extra the 24-hour default in onHandleIntent applies.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads the playlist from the given file and updates the status accordingly.
	 * @param fileName the name of the playlist to load.
	 * @param maxCacheAgeMilliSecs the max age the stored copy is allowed to have.
	 * If 0 or negative, the stored copy is used regardless of its age.
	 * @return The loaded playlist if successful, else null if failed, stale or cancelled.
	 */
	private Playlist loadPlaylist(String fileName, long maxCacheAgeMilliSecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so a slow load does not add to the measured
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				
				// A cancelled load leaves the status as the caller set it and a failed one without
				// an exception sets ERROR_LOADING; both return null.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long cacheAge = now - loader.timestamp;
					
					// Example: with maxAge 86,400,000 and a copy stored 2 hours ago, cacheAge is
					// 7,200,000 and the copy is used. A negative age, meaning a timestamp ahead of
					// now, counts as stale when maxAge is above 0.
					if (maxCacheAgeMilliSecs <= 0 || (cacheAge >= 0 && cacheAge <= maxCacheAgeMilliSecs)) {
						// Stored copy of the playlist is still valid.
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// Stored copy is too old.
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This must stay before the IOException catch, because FileNotFoundException is a
				// subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return playlist;
	}

	/**
	 * Reads the status feedback for a given context. Since PlaylistManager runs in 
	 * background threads, feedback is saved to shared preferences.
	 * @param context Checks SharedPreferences of this Context to read the status.
	 * @return the status of the playlist.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences name and the "STATUS" key must match those written in setStatus.
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev653890.app649692.Audio174899.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf throws if the stored text is not the name of a PlaylistStatus constant.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Returns the prefix of all intent and broadcast actions.
	 * @return PREFIX
	 */
	public static String getActionPrefix() { 
		return PREFIX; 
	}

	/**
	 * Returns the loaded playlist, or null if no playlist is loaded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns true if the preferences of the supplied Context report that an expand operation
	 * is in progress, else false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the preferences of the supplied Context report that the load or expand 
	 * operation is in progress, false if not.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus pmStatus = readStatus(context);
		// EXPANDING counts here and in isSaving, because an expand may load and then save.
		return pmStatus == PlaylistStatus.LOADING || pmStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the preferences of the supplied Context report that a save 
	 * or expand operation is in progress, false if not.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus pmStatus = readStatus(context);
		return pmStatus == PlaylistStatus.SAVING || pmStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sets the currently loaded playlist.
	 * 
	 * @param playlist The playlist to set as being currently loaded.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the playlist and broadcasts any errors.
	 *  
	 * @param playlist The playlist to save.
	 * @param fileName The file name to save it to.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null or empty file name, or no current playlist, ends as ERROR_SAVING with an error
		// broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field so onDestroy can see it. The SAVING status set above stops
			// onDestroy from cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Sets the playlist status, and stores it in shared preferences so any UI interested
	 * in the status has a way to read it.
	 * @param playlistStatus The new status to set.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;

		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev653890.app649692.Audio174899.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// status as soon as this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error.
	 * @param fileName Name of the file that was trying to be loaded or saved.
	 * @param playlistId Id of the playlist that was trying to be expanded.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is read, so callers must call setStatus before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any operations that are still running when the service dies.
		if (status != PlaylistStatus.SAVING) {
			// Never cancel a save operation!
			if (loader != null && (loader.isRunning() || loader.isPending())) { 
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// A null intent is ignored and the stored status stays unchanged.
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// The default is 24 hours: 24*60*60*1000 = 86,400,000 ms.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*(long)60*(long)60*(long)1000);

			if (fileName != null && !"".equals(fileName)) {
				Playlist playlist = loadPlaylist(fileName, maxAge);

				// Cancellation is checked first, so a cancelled request reports CANCELLED_LOADING
				// even if a playlist came back.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// Cancelled
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				} else if (playlist != null) {
					if (playlist != null) {
						// Playlist was loaded
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast, so receivers calling
						// getCurrentPlaylist see it.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
				} else {
					// failed
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(broadcast);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// This local snapshot keeps the same playlist for the whole expand even if the static
			// field is replaced meanwhile.
			Playlist currentPlaylist = Audio174899_PlaylistManager.currentPlaylist; 
			if (currentPlaylist != null) {
				String playlistId = currentPlaylist.id;

				// A missing resource extra gives 0, which Resources.getStringArray rejects with
				// Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An empty file name turns saving off whatever the extra says. A null name leaves
				// it up to the extra, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(fileName); 
				if (saveAfterExpanding) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							// The expanded playlist takes its defaults, settings, options and
							// extras from the playlist being expanded.
							expander.source = currentPlaylist.source;
							expander.playlistMode = currentPlaylist.playlistMode;
							expander.repeatMode = currentPlaylist.repeatMode;
							expander.className = currentPlaylist.className;
							
							// Send the request to the expander.
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the playlist as it was before expanding. The static field
					// is replaced with the result only afterwards.
					AudioService.onPlaylistExpanded(currentPlaylist);
					// Let any listeners know the playlist has been expanded.
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audio174899_PlaylistManager.currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}
					if (saveAfterExpanding) {
						// The save comes after the EXPANDED broadcast, so the status moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						savePlaylist(playlist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// This saves whatever playlist is current at the time. If there is none, savePlaylist
			// reports ERROR_SAVING.
			Playlist playlist = currentPlaylist; 
			savePlaylist(playlist, fileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// Handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Cancel is handled here on the main thread. IntentService queues onHandleIntent calls
			// on one worker, so there it would only run after the work it is meant to stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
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
