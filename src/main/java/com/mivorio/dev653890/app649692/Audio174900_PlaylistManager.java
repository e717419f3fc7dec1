/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can poll progress through
 * the static query helpers without binding to the service. A loaded or expanded playlist is kept
 * in the static currentPlaylist, which later expand and save requests use as their input, so a
 * load or setCurrentPlaylist must come first. Cancel requests skip the queue in onStartCommand and
 * flag the running loader or expander.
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

public class Audio174900_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name starts with getPrefix(); that method returns a literal, so
	 * calling it during static initialization is fine.
	 */
	private static final String ACTION_LOAD =
		Audio174900_PlaylistManager.getPrefix() + "action.LOAD";

	private static final String ACTION_SAVE =
		Audio174900_PlaylistManager.getPrefix() + "action.SAVE";

	private static final String ACTION_EXPAND =
		Audio174900_PlaylistManager.getPrefix() + "action.EXPAND";
	
	private static final String ACTION_CANCEL =
		Audio174900_PlaylistManager.getPrefix() + "action.CANCEL";

	static final String BROADCAST_PLAYLIST_NOT_LOADED =
		Audio174900_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	static final String BROADCAST_PLAYLIST_LOADED =
		Audio174900_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";

	static final String BROADCAST_PLAYLIST_EXPANDED =
		Audio174900_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";

	static final String BROADCAST_PLAYLIST_SAVED =
		Audio174900_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";
	
	static final String BROADCAST_ERROR =
		Audio174900_PlaylistManager.getPrefix() + "broadcast.ERROR";

    /**
     * Extras use their own "PlaylistManager.extra" naming rather than getPrefix(), so receivers
     * must use these constants instead of building names from the prefix.
     */
    private static final String EXTRA_FILE_NAME =
    	"com.mivorio.dev653890.app649692.PlaylistManager.extra.FILENAME";
    
    private static final String EXTRA_FILES_RES_ID =
    	"com.mivorio.dev653890.app649692.PlaylistManager.extra.FILES_RES_ID";
    
    private static final String EXTRA_TITLES_RES_ID =
    	"com.mivorio.dev653890.app649692.PlaylistManager.extra.TITLES_RES_ID";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
    	"com.mivorio.dev653890.app649692.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    private static final String EXTRA_TRACK_TYPES_RES_ID =
    	"com.mivorio.dev653890.app649692.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    static final String EXTRA_PLAYLIST_ID =
    	"com.mivorio.dev653890.app649692.PlaylistManager.extra.PLAYLIST_ID";
    
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
    	"com.mivorio.dev653890.app649692.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Maximum playlist age in milliseconds; loadPlaylist skips the age check when this is 0 or
     * negative.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev653890.app649692.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
	static final String EXTRA_STATUS =
    	"com.mivorio.dev653890.app649692.PlaylistManager.extra.STATUS";
    
    /**
     * setStatus and getStatus share this preferences file, so the status outlives the service
     * instance and can be read from any component.
     */
    private static final String PREFS_NAME =
    	"com.mivorio.dev653890.app649692.Audio174900.PlaylistManager";
    
    private static final String STATUS = "STATUS";
    
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onStartCommand and
     * onDestroy read it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so it survives the service being destroyed between requests; expand and save requests
     * read it as their source.
     */
    private static Playlist currentPlaylist; 
    private LocalBroadcastManager broadcastManager;
    
	/**
	 * @return The current status of a playlist
	 */
	static PlaylistStatus getStatus(ContextWrapper w)
    {
		// UNKNOWN is returned when no status has ever been written.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = w.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if ((prefs != null) && prefs.contains(STATUS))
		{
			String statusString = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a string that names no constant;
			// setStatus only ever stores name() values.
			result = PlaylistStatus.valueOf(statusString);
		}
		
		return result;
    }
    
	/**
	 * Is the current playlist in the process of being expanded?
	 * 
	 * @param context
	 * @return true if the playlist is being expanded
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Is the current playlist in the process of being loaded or expanded?
	 * 
	 * @param context
	 * @return true if the playlist is being loaded or expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Is the current playlist in the process of being saved or expanded?
	 * 
	 * @param context
	 * @return true if the playlist is being saved or expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @return Returns the prefix for all actions and broadcasts.
     */
    public static String getPrefix()
    {
        return "com.mivorio.dev653890.app649692.Audio174900.PlaylistManager.";
    }
    
	/**
	 * Sets the current playlist
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * @return Returns the current playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Creates an Intent for loading a specific playlist.
	 * 
	 * @param c
	 * @param filename
	 * @return the Intent to be passed to startService for this action
	 */
	static Intent createLoadIntent(Context c, String filename)
	{
		// A max age of 0 disables the staleness check, so a load started from this intent never
		// reports STALE; the one-day default in onHandleIntent applies only when the extra is
		// absent.
		Intent intent = new Intent(ACTION_LOAD, null, c, Audio174900_PlaylistManager.class);
		intent.putExtra(EXTRA_FILE_NAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
		
	}

	public Audio174900_PlaylistManager()
	{
		super("Audio174900_PlaylistManager");
	}

	@Override
	public void onCreate()
	{		
		super.onCreate();
		// Every broadcast goes through this manager, so it must be set before any intent is
		// handled; onCreate runs before onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancel loading or expanding that is still in progress, but let a save finish.
	 */
	@Override
	public void onDestroy()
	{
        // A save reuses the loader field, so the loader is left alone while status is SAVING; the
        // expander check below does not depend on the status.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && 
        		(loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			
			if ((expander != null) && (expander.isRunning() || expander.isPending()))
			{
				expander.cancel();
			}
			
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
            	// LOADING is set before the filename is checked, so isLoadingOrExpanding reports
            	// true at once; a bad filename then overwrites it with ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
                // The maximum age defaults to one day if not specified.
            	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            	
            	// For a null filename the error broadcast carries no file extra; an empty one is
            	// sent as "".
            	if ((filename != null) && !"".equals(filename))
            	{
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Three cancel sources are checked: the service flag, the loader and the
                    // expander. Any of them sends CANCELLED_LOADING even if a playlist was
                    // produced. This class sets cancelled but never clears it.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) &&
        				((expander == null) || !expander.isCancelled()))
                    {
                    	if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                broadcastPlaylistLoaded(filename, playlist);
                            }
                        }
                    	else
                    	{
                    		// loadPlaylist has already set the reason, such as STALE, NOT_FOUND or
                    		// ERROR_LOADING, and the broadcast carries it as EXTRA_STATUS.
                    		broadcastPlaylistNotLoaded(filename);
                    	}
                    }
                    else
                	{
                		cancelLoading(filename);
                	}
            	}
            	else
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
                // All four ids must name string-array resources; a missing extra yields 0, for
                // which getStringArray throws Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
                // A null filename passes the empty-string test. With the flag set,
                // savePlaylist(playlist, null) then runs and reports ERROR_SAVING.
                boolean saveAfter = !"".equals(filename) && 
                		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                // The static is copied to a local because broadcastPlaylistExpanded replaces
                // currentPlaylist, while the source id is still needed for onPlaylistExpanded and
                // error broadcasts.
                Playlist playlistSource = currentPlaylist;
                Playlist playlist = null;
                
                if (playlistSource == null)
        		{
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
        		}
                
                // A pending cancel is honoured before any resources are read.
                if (cancelled)
        		{
        			cancelExpanding(playlistSource);
        			return;
        		}
        		else
                {
	                Resources r = getResources();
	                if (r != null)
	                {
	                	expander = new Playlist.PlaylistExpander(playlistSource.id, playlistSource.name);
	                	
	                    if (expander != null)
	                    {
	                        final String[] files = r.getStringArray(filesResId);
	                        final String[] titles = r.getStringArray(titlesResId);
	                        final String[] descriptions = r.getStringArray(descriptionsResId);
	                        final String[] trackTypes = r.getStringArray(trackTypesResId);
	                        // The source's mode and class settings are copied so the expanded
	                        // playlist keeps them.
	                        expander.source = playlistSource.source;
	                        expander.playlistMode = playlistSource.playlistMode;
	                        expander.repeatMode = playlistSource.repeatMode;
	                        expander.className = playlistSource.className;
	                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
	                    }                            
	                }	                
                }

        		// Cancellation is checked before the result, so a cancelled expansion reports
        		// CANCELLED_EXPANDING even when build() returned a playlist.
        		if ((expander != null) && expander.isCancelled())
        		{
        			cancelExpanding(playlistSource);
        		}
                else if (playlist != null)
                {
                	// AudioService is notified with the source playlist. The broadcast then makes
                	// the expanded playlist current.
                	setStatus(PlaylistStatus.EXPANDED);
                	AudioService.onPlaylistExpanded(playlistSource);
                	
            		if (playlist != null)
                    {
                    	broadcastPlaylistExpanded(playlist);
                    }

            		if (saveAfter)
            		{
            			// Saving overwrites EXPANDED with SAVING, then SAVED or ERROR_SAVING.
            			savePlaylist(playlist, filename);
            		}
                }
                else
                {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, playlistSource.id);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
            	setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILE_NAME);                
                // Saves whatever the last load, expand or setCurrentPlaylist stored; a null
                // playlist or filename yields ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
        }
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// Cancel is handled here on the main thread, not in the queue, because the worker may
			// be busy with the request being cancelled. The intent still goes to super, but
			// onHandleIntent has no branch for it, so it does nothing if it reaches the worker.
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelAction(intent);
		        // Stopping the service leads to onDestroy, which repeats the loader and expander
		        // cancellation.
		        stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
    private void cancelAction(Intent intent)
	{
   		// Unlike onDestroy, this also flags a loader that is saving, since a save reuses the
   		// loader field.
   		cancelled = true;
   		
		if (loader != null)
		{
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		
		if (expander != null)
		{
			expander.cancel();
		}
	}    

	private Playlist loadPlaylist(String filename, final long maxAgeMillisecs)
    {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null)
        {
    		try
    		{
    	        // Taken before the load, so the time spent loading does not count toward the age.
    	        long now = System.currentTimeMillis();
    			loader.load(this, filename);

    			if (!(loader.isCancelled() || loader.isFailed()))
				{
		            // Example: a timestamp 90,000,000 ms before now against the 86,400,000 default
		            // gives STALE and a null result. A future timestamp (negative age) is also
		            // stale; with max age 0 every loaded playlist is FRESH.
		            long age = now - loader.timestamp;
		            
		            if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
					{
		            	// Older than the maximum age
		            	setStatus(PlaylistStatus.STALE);
					}
		            else
		            {
			    		// Only a fresh playlist is built and passed to AudioService; STALE returns
			    		// null, so onHandleIntent broadcasts PLAYLIST_NOT_LOADED.
			    		result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.isFailed())
				{
					// A cancelled but not failed load leaves status at LOADING; onHandleIntent
					// then sees the cancelled loader and reports CANCELLED_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
    		}
    		catch (FileNotFoundException e)
    		{
    			// FileNotFoundException is a subclass of IOException, so it must be caught first
    			// to map to NOT_FOUND.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException e)
    		{
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
        }
		
		return result;
    }

	private void cancelExpanding(Playlist intermediate)
	{
		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		// The error carries the source playlist's id, not a filename.
		broadcastError(null, intermediate == null ? null : intermediate.id);
	}
	
	/**
	 * Upon successfully saving a file, broadcast the filename of the saved playlist.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || "".equals(filename))
		{
			// Invalid parameter(s)
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING is set here as well, because the expand path calls this with status EXPANDED.
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field means later cancel and onDestroy checks refer to this save.
		loader = new Playlist.PlaylistLoader(playlist);

		if (loader != null)
    	{
			try
        	{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent i = new Intent();
				
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILE_NAME, filename);
				// The success broadcast carries only the filename: no status and no playlist id.
				broadcastManager.sendBroadcast(i);
        	} 
			catch (IOException e) 
        	{
        		e.printStackTrace();
        		setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
        	}
    	}
	}	
	
	/**
	 * If a playlist cannot be loaded, broadcast the fact.
	 * 
	 * @param filename
	 */
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent i = new Intent();
		
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is whatever loadPlaylist left, so receivers can tell a stale playlist from a
		// missing file.
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILE_NAME, filename);
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Upon successfully loading a file, broadcast the filename and the ID of the loaded playlist.
	 * 
	 * @param filename
	 * @param playlist
	 * 
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		Intent i = new Intent();
		
		i.setAction(BROADCAST_PLAYLIST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is updated before sending, so a receiver calling getCurrentPlaylist on
		// receipt gets this playlist.
		currentPlaylist = playlist;
		i.putExtra(EXTRA_FILE_NAME, filename);
		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Upon successfully expanding a playlist, broadcast its ID.
	 * 
	 * @param playlist
	 */
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		Intent i = new Intent();
		
		i.setAction(BROADCAST_PLAYLIST_EXPANDED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * One action covers all failures; receivers tell them apart by EXTRA_STATUS, and the filename
	 * and id extras appear only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Every caller sets the status first, so this reports the failure state, not the previous
		// step.
		i.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			i.putExtra(EXTRA_FILE_NAME, filename);
		}
		
		if (playlistId != null)
		{
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Update the status of the current playlist.
	 * 
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus)
	{		
		// commit() writes synchronously, unlike apply(), so once it returns getStatus in other
		// components sees the new value; this runs mostly on the worker thread.
		status = newStatus;
		SharedPreferences prefs =
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Cancel the load of a specific playlist.
	 * @param id
	 */
	private void cancelLoading(String id)
	{
		// The argument is the filename from onHandleIntent and goes out as EXTRA_FILE_NAME.
		setStatus(PlaylistStatus.CANCELLED_LOADING);
		broadcastError(id, null);
	}
}
