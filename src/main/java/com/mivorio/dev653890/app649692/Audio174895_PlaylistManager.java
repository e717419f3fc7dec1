/*
 * IntentService that loads, expands and saves playlists, handling queued intents one at a time on
 * its worker thread and reporting each outcome through local broadcasts. Each stage writes a
 * PlaylistStatus to a field and to private shared preferences, so other components can poll it
 * through readStatus and the isLoading, isExpanding and isSaving helpers. A loaded or expanded
 * playlist is kept in a static field that EXPAND and SAVE read, so a LOAD or setSharedPlaylist
 * must come first for those actions to do useful work. CANCEL is acted on in onStartCommand by
 * flagging and cancelling the running loader or expander.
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

public class Audio174895_PlaylistManager extends IntentService
{

	/**
	 * The name given to super labels the worker thread; status starts UNKNOWN until the first
	 * setStatus.
	 */
	public Audio174895_PlaylistManager()
	{
		super("Audio174895_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * A maximum age of 0 turns the age check in loadPlaylist off; without this extra,
	 * onHandleIntent would default to 0x5265c00, which is 86,400,000 ms or 24 hours.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.mivorio.dev653890.app649692.Audio174895.PlaylistManager.action.LOAD", null, context, Audio174895_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Reads the file through a new PlaylistLoader kept in the loader field so onStartCommand and
	 * onDestroy can cancel it. Returns the built playlist after setting FRESH, or null after
	 * setting NOT_FOUND, STALE or ERROR_LOADING; a successful load is passed to
	 * AudioService.onPlaylistLoaded but not stored in sharedPlaylist here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The clock is read before loading, so age is measured from when the request
				// started.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled open returns null without changing the status, so it stays LOADING. A
				// failed one sets ERROR_LOADING.
				if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.isFailed())
					return null;
				// A positive maximum age rejects saved playlists that are too old or dated in the future
				long ageMillis = currentTimeMillis - loader.timestamp;
				// Example: with maxAgeMillis 86,400,000, a timestamp 90,000,000 ms old gives
				// STALE, and one 1,000 ms ahead gives an age of -1,000 and also STALE.
				if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				Playlist filePlaylist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(filePlaylist);
				return filePlaylist;
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			}
			catch (IOException e)
			{
				// Any other IOException sets ERROR_LOADING and falls through to return null.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Returns the last status written by setStatus, or UNKNOWN when none is stored; a stored name
	 * that is not a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status;
		SharedPreferences prefs;
		status = PlaylistStatus.UNKNOWN;
		prefs = context.getSharedPreferences("com.mivorio.dev653890.app649692.Audio174895.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs == null)
			return status;
		if (prefs.contains("STATUS"))
		{
			String s = prefs.getString("STATUS", status.name());
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return "com.mivorio.dev653890.app649692.Audio174895.PlaylistManager.";
	}

	/**
	 * Being static, the playlist is shared by every instance and outlives a destroyed service
	 * while the process lives.
	 */
	static void setSharedPlaylist(Playlist playlist)
	{
		Audio174895_PlaylistManager.sharedPlaylist = playlist;
	}

	/**
	 * Writes the playlist through a new PlaylistLoader, moving SAVING to SAVED and broadcasting
	 * PLAYLIST_SAVED with the filename; a null playlist, a null or empty filename, or an
	 * IOException sets ERROR_SAVING and broadcasts ERROR instead.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev653890.app649692.Audio174895.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory("android.intent.category.DEFAULT");
					intent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			return;
		}
	}

	/**
	 * Updates the field read by broadcasts and onDestroy, and persists the name with commit, which
	 * writes synchronously before returning.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev653890.app649692.Audio174895.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is read from the field, so setStatus must run before this call; filename
	 * and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev653890.app649692.Audio174895.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts here and in isSaving too, so during an expansion both helpers return
		// true.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader is left alone while status is SAVING, so a save still writing is not marked
		// cancelled; an active expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		// IntentService may deliver a null intent when the service is restarted; it is ignored.
		if (intent == null)
			return;
		String action = intent.getAction();
		if ("com.mivorio.dev653890.app649692.Audio174895.PlaylistManager.action.LOAD".equals(action))
		{
			// LOADING is written before validation, so pollers see the request as started even if
			// it fails at once.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.FILENAME");
			long maxAgeMillis = intent.getLongExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else
			{
				Playlist sharedPlaylist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the result, so a cancelled request reports
				// CANCELLED_LOADING through ERROR even if loadPlaylist returned a playlist.
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else
				if (sharedPlaylist != null)
				{
					if (sharedPlaylist != null)
					{
						Intent resultIntent = new Intent();
						resultIntent.setAction("com.mivorio.dev653890.app649692.Audio174895.PlaylistManager.broadcast.PLAYLIST_LOADED");
						resultIntent.addCategory("android.intent.category.DEFAULT");
						// Only a successful load replaces the shared playlist, and it does so
						// before broadcasting, so receivers calling getSharedPlaylist get the new
						// one.
						Audio174895_PlaylistManager.sharedPlaylist = sharedPlaylist;
						resultIntent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.FILENAME", filename);
						resultIntent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.PLAYLIST_ID", sharedPlaylist.id);
						broadcastManager.sendBroadcast(resultIntent);
					}
				} else
				{
					Intent resultIntent = new Intent();
					resultIntent.setAction("com.mivorio.dev653890.app649692.Audio174895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					resultIntent.addCategory("android.intent.category.DEFAULT");
					// The status extra carries whatever loadPlaylist set, telling receivers why
					// nothing was loaded.
					resultIntent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.STATUS", status.name());
					resultIntent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(resultIntent);
				}
			}
		} else
		if ("com.mivorio.dev653890.app649692.Audio174895.PlaylistManager.action.EXPAND".equals(action))
		{
			// Works on the static shared playlist, so with none set it fails at once with
			// ERROR_EXPANDING.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = sharedPlaylist;
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else
			{
				String playlistId = playlist.id;
				// Each id names a string array; a missing extra defaults to 0, which
				// getStringArray rejects with Resources.NotFoundException.
				int filesResId = intent.getIntExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				Playlist expandedPlaylist = null;
				String filename = intent.getStringExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.FILENAME");
				boolean saveAfter = false;
				// A null filename passes this test, so saveAfter can still be read and
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename))
					saveAfter = intent.getBooleanExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				// A cancel that arrived before this point returns without creating an expander.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					expandedPlaylist = null;
					return;
				} else
				if (playlist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// Kept in a field so onStartCommand and onDestroy can cancel it
						// mid-expansion; it copies source, modes and class name from the shared
						// playlist and builds a new playlist from the four arrays.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (expander != null)
						{
							String files[] = resources.getStringArray(filesResId);
							String titles[] = resources.getStringArray(titlesResId);
							String descriptions[] = resources.getStringArray(descriptionsResId);
							String trackTypes[] = resources.getStringArray(trackTypesResId);
							expander.source = playlist.source;
							expander.playlistMode = playlist.playlistMode;
							expander.repeatMode = playlist.repeatMode;
							expander.className = playlist.className;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else
				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the playlist before expansion, while sharedPlaylist
					// and the broadcast get the expanded one.
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null)
					{
						Intent resultIntent = new Intent();
						resultIntent.setAction("com.mivorio.dev653890.app649692.Audio174895.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						resultIntent.addCategory("android.intent.category.DEFAULT");
						Audio174895_PlaylistManager.sharedPlaylist = expandedPlaylist;
						resultIntent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						broadcastManager.sendBroadcast(resultIntent);
					}
					// Saving runs on the same worker thread after the EXPANDED broadcast, so
					// status moves on to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfter)
						savePlaylist(expandedPlaylist, filename);
				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		} else
		if ("com.mivorio.dev653890.app649692.Audio174895.PlaylistManager.action.SAVE".equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// Saves whichever playlist is shared now; savePlaylist sets SAVING again when its
			// inputs are valid.
			savePlaylist(sharedPlaylist, intent.getStringExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.FILENAME"));
		} else
		if ("com.mivorio.dev653890.app649692.Audio174895.PlaylistManager.action.CANCEL".equals(action));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// onStartCommand runs on the main thread while onHandleIntent may be busy, so CANCEL
			// takes effect here instead of waiting in the queue; the intent is still passed to
			// super afterwards.
			if ("com.mivorio.dev653890.app649692.Audio174895.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Written by LOAD, EXPAND and setSharedPlaylist, and read by EXPAND, SAVE and
	 * getSharedPlaylist.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by CANCEL and never cleared, so it stays true for the life of this instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
}
