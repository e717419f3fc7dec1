/*
 * Shows a playlist of audio tracks in a RecyclerView, with play, pause, skip, shuffle and repeat
 * controls that drive a bound AudioService, and cache actions that drive a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or requested from
 * the Audio174895_PlaylistManager service, which answers with local broadcasts and hands the list
 * over through its static shared playlist. onStart binds both services and registers the
 * receivers, and onStop saves, cancels, unbinds and unregisters in turn, so every service call is
 * guarded by a null check on the service reference. Service broadcasts update the seek bar, title
 * and play/pause buttons, but only while the service holds this screen's playlist. Shuffle and
 * repeat modes are stored in SharedPreferences and copied onto each playlist that replaces the
 * current one. Context-menu group ids select the action and item ids carry the track index.
 */
package com.mivorio.dev653890.app649692;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the button, row-click and row context-menu callbacks, so the adapter built in
 * setupRecyclerList passes this activity for both listener roles.
 */
public class Audio174895 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Name of the playlist file that the manager loads, saves and expands into; it is also put
	 * into the reload intent used by download-and-play.
	 */
	private static final String PLAYLIST_FILENAME = "Audio174895_playlist.json";
	/**
	 * Key set on every PlaylistExpander built here, both in onCreate's resource-built path and in
	 * expandPlaylist, so that both describe the same playlist.
	 */
	private static final String STORAGE_KEY = "Audio174895/playlist_649692_653890_174895";
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Registered with LocalBroadcastManager in onStart for five service actions and unregistered
	 * in onStop, so it only runs while the screen is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is dropped unless the service holds this screen's playlist, so
			// playback started from another screen never moves these controls.
			if (!isPlaylistActive()) return;

			if ("com.mivorio.dev653890.app649692.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev653890.app649692.extra.STATE");
				intent.getIntExtra("com.mivorio.dev653890.app649692.extra.PLAYER_TYPE", 0);

				// valueOf throws if the state extra is missing or names no PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(state))
				{
				case Preparing:
					{
						// Preparing resets the bar and time to zero, shows the pause button and
						// starts the time display blinking while the title comes from the service.
						if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						startTitleBlink();
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					break;
				case Stopped:
					{
						// onStop nulls seekBar, so a Stopped broadcast arriving before
						// refreshPlayerUi runs again looks the bar up here before resetting it.
						if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						startTitleBlink();
						// A stop blanks any track name but leaves the no-track message in place,
						// so the screen never shows an empty title over an idle player.
						if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) 
							setTrackTitle("");
					}
					break;
				case Playing:
					{
						// refreshPlayerUi reloads duration, position and title from the service
						// and schedules progressUpdater while playback runs.
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						startTitleBlink();
					}
					break;
				case Paused:
					{
						updatePlayPauseButtons(false);
						// Unlike the other states, Paused stops the blinker instead of starting
						// it.
						if (blinker != null) blinker.stop();
					}
					break;
				default:
					break;
				}
				
				// Each state change redraws the rows so they can show the new state; recyclerView
				// is assigned in onCreate, before onStart registers this receiver.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev653890.app649692.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position extra defaults to 0 when absent and goes straight into the bar,
					// whose range refreshPlayerUi sets from audioService.getDuration().
					int seekPosition = intent.getIntExtra("com.mivorio.dev653890.app649692.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev653890.app649692.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev653890.app649692.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows the no-track message; otherwise, if the service
				// has stopped and the title is not already the no-track message, the title is
				// blanked, matching the Stopped case.
				if ((text == null) || (text.length() == 0)) text = getString(R.string.no_track);
				else
				if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
					(statusText != null) && (!statusText.equals(getString(R.string.no_track))))
				{
					text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev653890.app649692.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev653890.app649692.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; a broadcast without a message leaves the
				// title unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.dev653890.app649692.extra.ERROR_MESSAGE");
				if (errorMessage != null) setTrackTitle(errorMessage);
			}
		}
	}
	
	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts that follow a request sent
	 * by setAsSound.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.mivorio.dev653890.app649692.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.mivorio.dev653890.app649692.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the replies to loadPlaylist, expandPlaylist and savePlaylist; the playlist itself
	 * arrives through Audio174895_PlaylistManager.getSharedPlaylist(), not through the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev653890.app649692.Audio174895.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced: true when the service holds no playlist or
				// holds the one this screen is about to replace, and used afterwards to hand the
				// new list to the service.
				boolean syncAudio = (audioService != null) && ((audioService.getPlaylist() == null) || 
					(audioService.getPlaylist().isSameAs(playlist)));
				
				// Shuffle and repeat modes are read from the preferences and copied onto the
				// incoming list, so a reload keeps the modes the user picked.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getShuffleMode();
				
				Playlist loadedPlaylist = Audio174895_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					
					syncAudioPlaylist(playlist);
					setupRecyclerList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
	
					// A loaded list is saved back through the manager straight away; the expanded
					// case below skips this because expandPlaylist already asks for
					// SAVE_AFTER_EXPANDING.
					savePlaylist();
					
					if (syncAudio)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					
					refreshPlayerUi();
					// When the service is paused on this list, the blinker is stopped so the time
					// display stays still, as in the Paused broadcast case.
					if ((audioService != null) && (isPlaylistActive()) &&
						(audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						if (blinker != null) blinker.stop();
					}
				}
			}
			else if ("com.mivorio.dev653890.app649692.Audio174895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No stored playlist could be loaded, so the list is rebuilt from resources, which
				// also puts the refresh item into its progress view.
				expandPlaylist();
			}
			else if ("com.mivorio.dev653890.app649692.Audio174895.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same hand-over as the loaded case; syncAudio again reflects the list that is
				// about to be replaced.
				boolean syncAudio = (audioService != null) && ((audioService.getPlaylist() == null) ||
					(audioService.getPlaylist().isSameAs(playlist)));
				
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getShuffleMode();
				
				Playlist loadedPlaylist = Audio174895_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					
					syncAudioPlaylist(playlist);
					setupRecyclerList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
	
					if (syncAudio)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Clears the refresh progress view even when no playlist came back.
				expandRefreshAction();
			}
			else if ("com.mivorio.dev653890.app649692.Audio174895.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev653890.app649692.Audio174895.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The status extra names a PlaylistStatus; only an expanding error needs UI work,
				// which is clearing the refresh progress view. valueOf throws on an unknown name.
				String status = intent.getStringExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					switch (PlaylistStatus.valueOf(status))
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						expandRefreshAction();
						break;
					default:
						break;
					}
				}
			}
		}
		
		/**
		 * Hands a freshly loaded list to the service while keeping the track it is on. The caller
		 * has already assigned playlist to this list, so the matches check below compares against
		 * the loaded list. If the service's list neither matches nor is the same list, the method
		 * returns and the service keeps its own list. Otherwise the playing list's current index
		 * is kept when its item is the service's current item; if not, the service's item is
		 * looked up in the loaded list, first by item and then by uri. Example: playing index -1
		 * with the service's item found at 5 in the loaded list gives current index 5.
		 */
		private void syncAudioPlaylist(Playlist loadedPlaylist)
		{
			if ((audioService != null) && (loadedPlaylist != null))
			{
				Playlist playingPlaylist = audioService.getPlaylist();
				if (playingPlaylist != null)
				{
					Playlist.prepare();
					if (! playingPlaylist.matches(playlist))
					{
						if (! playingPlaylist.isSameAs(loadedPlaylist)) return;
						
						int index = playingPlaylist.getCurrentIndex();
						if ((index == -1) || 
							!AudioItem.areSame(playingPlaylist.getItem(index), audioService.getCurrentItem()))
						{
							AudioItem serviceCurrentItem = audioService.getCurrentItem();
							if (serviceCurrentItem != null)
							{
								index = loadedPlaylist.indexOf(serviceCurrentItem);
								if (index == -1) index = loadedPlaylist.indexOfUri(serviceCurrentItem.uri);
							}
							else
							{
								// With no service item there is nothing to locate, so -1 fails
								// isValidIndex and the loaded list keeps its own current index.
								index = -1;
							}
						}
						
						if (loadedPlaylist.isValidIndex(index))
						{
							loadedPlaylist.setCurrentIndex(index);
						}
					}
					// The loaded list takes over the service's playback state so the adapter and
					// savePlaybackState see the live state.
					loadedPlaylist.playbackState = audioService.getPlaybackState();
				}
				
				// Reached when the service holds no list, or its list matches or is the same as
				// the loaded one.
				audioService.setPlaylist(loadedPlaylist);
				audioService.startPosition = 0;
			}
		}
	}
	
	/**
	 * Background pass over the playlist that reconciles the cache service's records with the files
	 * on disk and with what the player is doing; it returns true when any record changed so
	 * onPostExecute can redraw the list. It is started in the cache connection callback and
	 * cancelled in onStop.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute, as onServiceConnected does; doInBackground reads it without
		 * a null check.
		 */
		Audio174895 activity;
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean playlistChanged = false;
			
			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				// When this is false every fileExists below is false, so each cached entry is
				// treated as having no file on disk.
				boolean onWifi = CacheSettings.isCacheEnabled();
				// Only gates starting queued downloads; the reconciliation itself runs without a
				// network.
				boolean networkAvailable = NetworkUtils.isDownloadAllowed();
				
				if (activity.audioService != null)
				{
					// When the service plays another list, the current item becomes
					// AudioItem.empty(), against which item.matches is checked below.
					boolean serviceIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem serviceCurrentItem = serviceIsPlaying ? 
						activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int size = activity.playlist.size();
					// isCancelled is checked on each pass so the cancel(true) in onStop ends the
					// loop between items.
					for (int i = 0; (i < size) && (!isCancelled()); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						
						String url = item.uri;
						boolean urlIsCurrent = item.matches(serviceCurrentItem);
						
						if (activity.audioCacheService.isDownloaded(url))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							// For entries marked cached whose file is gone, the overwrite flag is
							// cleared and the row is marked changed.
							if (cacheItem.cached)
							{
								boolean fileExists = onWifi && 
									((activity.audioCacheService != null) &&
									(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
									(new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists()));
								if (!fileExists)
								{
									// Clear the overwrite flag
									activity.audioCacheService.setOverwriteFlag(url, false);
									playlistChanged = true;
								}
							}
							else
							{
								// For a DOWNLOADED entry that is not marked cached, an existing
								// file sets the overwrite flag and a missing one resets the state
								// to NONE; either way the row changes.
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = onWifi && ((activity.audioCacheService != null) &&
										(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
										(new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists()));
									if (fileExists)
									{
										// Set overwrite flag
										activity.audioCacheService.setOverwriteFlag(url, true);
									}
									else
									{
										// Set state to "None"
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									playlistChanged = true;
								}
							}
							// The state is read from the CacheItem fetched before any setStatus
							// call above.
							CacheItem.CacheState cacheState = cacheItem.state;
							if ((networkAvailable) && (cacheState == CacheItem.CacheState.QUEUED))
							{
								// Start queued downloads
								if (item.isCacheable() && !item.streamType.isLiveStream())
								{
									activity.audioCacheService.downloadFile(item.uri);
								}
							}
							else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
							{
								// A row left in PLAYING or STREAMING for a track the service is
								// not playing from this list is set to STOPPED.
								if (!serviceIsPlaying || !urlIsCurrent)
								{
									// If playing but service not playing that track, set to stopped
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									playlistChanged = true;
								}
							}
						}
						// The current track's row follows the service: STREAMING or PLAYING while
						// playing, PAUSED while paused; any other service state skips to the next
						// item without marking a change.
						if (serviceIsPlaying && urlIsCurrent)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
								else
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
							}
							else
							{
								continue;
							}
							playlistChanged = true;
						}
					}
				}
				else
				{
					// Without a bound player only the file checks run; no playing states are
					// touched and no queued downloads are started.
					int size = activity.playlist.size();
					for (int i = 0; (i < size) && (!isCancelled()); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						
						String url = item.uri;
						if (activity.audioCacheService.isDownloaded(url))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							if (cacheItem.cached)
							{
								boolean fileExists = onWifi && ((activity.audioCacheService != null) &&
									(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
									(new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists()));
								if (fileExists)
								{
									// A cached entry whose file exists is left alone and does not
									// count as a change.
									continue; // Leave alone
								}
								else
								{
									activity.audioCacheService.setOverwriteFlag(url, false);
								}
							}
							else
							{
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = onWifi && ((activity.audioCacheService != null) &&
										(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
										(new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName)).exists()));
									if (fileExists)
									{
										// Set overwrite flag
										activity.audioCacheService.setOverwriteFlag(url, true);
									}
									else
									{
										// Set state to "None"
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
								}
								else
								{
									// Entries that are neither cached nor DOWNLOADED need no work
									// and do not count as a change.
									continue;
								}
							}
							playlistChanged = true;
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			
			// Boxed because AsyncTask here is raw; onPostExecute casts it back to Boolean.
			return new Boolean(playlistChanged);
		}

		@Override
		protected final void onCancelled() 
		{
		}
		
		@Override
		protected final void onPostExecute(Object result) 
		{
			Boolean playlistChanged = (Boolean)result;
			// The list is redrawn only when the task was not cancelled and at least one record
			// changed.
			if (!isCancelled() && playlistChanged && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Keys written by savePlaybackState into getPreferences(); KEY_LIST_INDEX is also read by
	 * setupRecyclerList to restore the scroll position.
	 */
	private static final String KEY_PLAYER_STATE = "playerState";
	private static final String KEY_TRACK_INDEX = "currentTrack";
	private static final String KEY_LIST_INDEX = "listIndex";
	
	private static boolean defaultEnabled = true;
	/**
	 * Shared by every instance; isParentReachable queries it with this activity and the "material"
	 * key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * -1 means not yet looked up; onCreate resolves it with AppTheme.getAppNameId and share texts
	 * use it for the app name.
	 */
	int appNameId = -1;
	private int toolbarColor;
	
	/**
	 * The list shown in the RecyclerView; load and expand replies replace it, and playerConnection
	 * may swap in the service's own instance when both hold the same list.
	 */
	private Playlist playlist;
	/**
	 * The last title passed to setTrackTitle; saved across recreation and compared with the
	 * no-track message to decide whether a title may be overwritten.
	 */
	private String statusText;
	
	private AudioService audioService;

	private AudioServiceReceiver audioServiceReceiver;
	
	private SetRingtoneReceiver setRingtoneReceiver;
	
	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * True from the cache service connection until onStop unbinds it.
	 */
	private boolean cacheBound;
	private AudioCacheCallback audioCacheCallback;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheService audioCacheService;

	/**
	 * The fields down to trackInfoDescription feed dialog 2; the metadata callbacks and
	 * showTrackInfo fill them, and onSaveInstanceState keeps them so the dialog can be rebuilt
	 * after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * The track whose info dialog 3 is waiting for; it is parcelled on save so the fetch can
	 * restart after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The metadata fetch in flight, cancelled by cancelling dialog 3 or in onDestroy.
	 */
	MetadataTask metadataTask;

	/**
	 * The last live-stream URL whose SHOUTcast fetch returned nothing; isNewUrl uses it to skip
	 * fetching that URL again.
	 */
	volatile String lastBadUrl;
	
	/**
	 * These two remember a sound request while permission dialogs or the settings screen are open;
	 * -1 means nothing is pending, and the type is the menu code 1, 2 or 3.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private StreamType playerType = StreamType.STREAM;
	private Toast toast = null;
	private ImageButton playButton, pauseButton;
	private SeekBar seekBar;
	private TextView trackTitleView, currentTimeView, totalTimeView;
	/**
	 * Replaced by applyToolbarColors, which onCreate calls, before any icon uses them.
	 */
	private int activeColor = -536870913, inactiveColor = -536870913;
	
	/**
	 * serviceBinding is set once bindService has been called and before the connection arrives, so
	 * onStart does not bind twice; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false, serviceBinding = false;
	private boolean ringtoneMenuEnabled = true, notificationMenuEnabled = true, 
		alarmMenuEnabled = true, shareMenuEnabled = true, shareIconEnabled = true;

	/**
	 * needRefresh keeps the refresh menu item, refreshStarted records a progress view requested
	 * before that item existed, and playlistExpandable marks a list that comes through the
	 * manager.
	 */
	private boolean refreshStarted, needRefresh, playlistExpandable;
	private boolean retainingInstance;

	/**
	 * When set, whichever of onServiceConnected or setupRecyclerList first finds both a playlist
	 * and a service starts track 0 and clears it.
	 */
	private boolean refreshPending;

	/**
	 * Only set when needRefresh holds; while it is null, collapseRefreshAction records the request
	 * in refreshStarted instead.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * On connection the service's cache file is selected and a load requested before the sync task
	 * starts, so the task runs against those records.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			ServiceBinder binder = (ServiceBinder) rawBinder;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.setCurrentFileAndSave("audio_cache.dat");
			audioCacheService.requestLoad("Audio174895_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio174895.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared here; onStop drops audioCacheService when it unbinds.
			cacheBound = false;
			audioCacheCallback = null;
		}
	};

	/**
	 * Connects the activity to AudioService, reconciles the two playlists and consumes any pending
	 * auto-play request.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			ServiceBinder binder = (ServiceBinder) rawBinder;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			
			// The controls are refreshed first, so they show the service's state before the
			// playlists are reconciled.
			refreshPlayerUi();
			
			if ((audioService != null) && (isPlaylistActive()) &&
				(audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
			{
				if (blinker != null) blinker.stop();
			}
			
			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist audioServicePlaylist = audioService.getPlaylist();
					
					// A service with no list, or an empty one, is given this screen's list without
					// auto-starting playback.
					if ((audioServicePlaylist == null || audioServicePlaylist.size() == 0))
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
					}
					else
					{
						// When both hold the same list, the screen adopts the service's instance
						// so later index and mode changes act on one shared object, and the
						// adapter is repointed at it.
						if (playlist.isSameAs(audioServicePlaylist))
						{
							playlist = audioServicePlaylist;
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null) adapter.setPlaylist(audioServicePlaylist);
						}
					}
					
					// A track index from the launch intent wins over refreshPending; either
					// request is consumed once.
					if (autoPlayTrack >= 0)
					{
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						refreshPending = false;
					}
					else if (refreshPending)
					{
						playTrack(0);
						refreshPending = false;
					}
				}
			}
			
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	
	/**
	 * Each tick flips the current-time view between visible and invisible; the flag only flips
	 * while the view is known.
	 */
	private Blinker blinker = new Blinker(
		new Runnable()
		{
			private boolean blinkVisible = false;
			
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		}
	);
	
	private final Handler handler = new Handler();

	private int rotation = -1;
	private int autoPlayTrack = -1;
	
	/**
	 * Reads the player position into the bar and time text, then reposts itself every 1000 ms
	 * while the service reports playing, so the chain ends by itself once playback pauses or
	 * stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null) return;
			
			if (seekBar != null)
			{
				int position = audioService.getPosition();
				// A position of -1 means the service has none, so the time text falls back to
				// 0:00.
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(this, 1000L);
				}
			}
		}
	};
    
	@Override
    protected boolean getHandleCustomWindowColor()
    {
    	return false;
    }
    
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio174895_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Builds the managed dialogs: id 2 shows track info around trackInfoView, and id 3 is an
	 * indeterminate wait while metadata is fetched; onPrepareDialog fills both.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id)
		{
		case 2:
			// Track Info
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog can fill its views and onSaveInstanceState can
			// read its scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Both OK and cancel clear showingTrackInfo, so the dialog is not
							// restored after recreation.
							showingTrackInfo = false;
						}
					}
				)
				.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}
				)
				.create();
			break;
		case 3:
			// Waiting for track info
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancelling the wait stops the fetch and removes dialog 3, so the next
					// showDialog(3) builds a fresh dialog; with no task in flight nothing is
					// removed.
					if (metadataTask != null)
					{
						metadataTask.cancel(true);
						metadataTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			dialog = pd;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
    
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		switch (id)
		{
		case 2:
			// Track Info
			if (showingTrackInfo && (trackInfoView != null))
			{
				TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					// An empty or missing title shows the track_has_no_title string.
					titleTextView.setText((trackInfoTitle == null) || (trackInfoTitle.length() == 0) ?
						getString(R.string.track_has_no_title) : trackInfoTitle);
				}
				
				// Artist
				View headingView = (View)trackInfoView.findViewById(R.id.artist_heading);
				View lineView = (View)trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) { textView.setText(trackInfoArtist); textView.setVisibility(View.VISIBLE); }
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				// Album
				headingView = (View)trackInfoView.findViewById(R.id.album_heading);
				lineView = (View)trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) { textView.setText(trackInfoAlbum); textView.setVisibility(View.VISIBLE); }
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				// Year
				headingView = (View)trackInfoView.findViewById(R.id.year_heading);
				lineView = (View)trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) { textView.setText(trackInfoYear); textView.setVisibility(View.VISIBLE); }
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				// SHOUTcast info
				headingView = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = (View)trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) { textView.setText(trackInfoShoutcast); textView.setVisibility(View.VISIBLE); }
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				// Description
				headingView = (View)trackInfoView.findViewById(R.id.description_heading);
				lineView = (View)trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (headingView != null) headingView.setVisibility(View.VISIBLE);
					if (lineView != null) lineView.setVisibility(View.VISIBLE);
					if (textView != null) 
					{ 
						textView.setText(trackInfoDescription); 
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the new text has been laid
							// out, restoring the position saved in onSaveInstanceState.
							scrollView.post(
								new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								}
							);
						}
					}
				}
				else
				{
					if (headingView != null) headingView.setVisibility(View.GONE);
					if (lineView != null) lineView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
			break;
		case 3:
			// Waiting for info
			if (pendingTrackItem != null)
			{
				final AudioItem trackItem = pendingTrackItem;
				if (!trackItem.streamType.isLiveStream())
				{
					pendingTrackItem = trackItem;
					
					MetadataListener callback = new MetadataListener()
					{
						@Override
						public void onTrackInfo(TrackInfo metadata)
						{
							// The callback clears the pending state, closes the wait, copies the
							// album, artist and year (empty strings when metadata is null) and
							// opens dialog 2 with empty SHOUTcast text.
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(3);
							trackInfoTitle = trackItem.title;
							trackInfoAlbum = (metadata != null) ? metadata.album : "";
							trackInfoArtist = (metadata != null) ? metadata.artist : "";
							trackInfoYear = (metadata != null) ? metadata.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = trackItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					if (trackItem.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(callback);
						metadataTask = task;
						try
						{
							String filename = trackItem.uri;
							String folder = playlist.folder;
							// The asset path joins the playlist folder and the item uri, e.g.
							// folder "audio" and uri "a.mp3" give "audio/a.mp3"; an empty or null
							// folder leaves the uri alone.
							String path = (folder != null) && !"".equals(folder) ? folder + "/" + filename : filename;
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the info dialog still appears through
							// the handler, built with ShoutcastInfo.empty() and so without
							// SHOUTcast lines.
							e.printStackTrace();
							metadataTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(
									new Runnable()
									{
										@Override
										public void run()
										{
											showTrackInfo(trackItem, ShoutcastInfo.empty());
										}
									}
								);
							}
						}
					}
					else
					{
						StreamMetadataTask task = new StreamMetadataTask(callback);
						metadataTask = task;
						task.execute(new String[] { trackItem.uri });
					}
				}
				else
				{
					if (isNewUrl(trackItem.uri))
					{
						pendingTrackItem = trackItem;
						
						MetadataFetchTask.ResultCallback callback = new MetadataFetchTask.ResultCallback()
						{
							@Override
							public void onResult(ShoutcastInfo info)
							{
								// A null result records the URL as bad, so the next request for it
								// skips the network and shows info at once.
								if (info == null)
								{
									lastBadUrl = trackItem.uri;
									info = ShoutcastInfo.empty();
								}
								showTrackInfo(trackItem, info);
							}
							
							@Override
							public void onError(String url, int code)
							{
							}
						};
						
						ShoutcastMetadataTask task = new ShoutcastMetadataTask(callback);
						metadataTask = task;
						task.execute(new String[] { trackItem.uri });
					}
					else
					{
						// A URL that failed before is not fetched again; the dialog opens with
						// empty SHOUTcast info.
						showTrackInfo(trackItem, ShoutcastInfo.empty());
					}
				}
			}
			else
			{
				// With no pending track, for example after a restore that saved none, there is
				// nothing to fetch and dialog 3 is removed on the next handler turn.
				if (handler != null)
				{
					handler.post(
						new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						}
					);
				}
			}
			break;
		}
	}
	
	/**
	 * True only for a non-null URL that differs from lastBadUrl; while lastBadUrl is null every
	 * non-null URL counts as new.
	 */
	private boolean isNewUrl(String url)
	{
		return (url != null && !url.equals(lastBadUrl));
	}
    
	/**
	 * Wires the controls and list, restores saved state, then obtains the playlist either straight
	 * from resources or by asking the manager service.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio174895_activity_title);
		
		// The stub is inflated with NO_ID so the inflated layout keeps its own id, which
		// onToolbarSwatchReady looks up as R.id.music_controls.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsView = musicControlsStub.inflate();
			if (musicControlsView == null)
				musicControlsStub.setVisibility(View.GONE);
		}

		// Each lookup is null-guarded, so a layout without some controls still starts.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) button.setOnClickListener(this);
		
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) button.setOnClickListener(this);
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		boolean gettingTrackInfo = false;
		if (appNameId == -1) appNameId = AppTheme.getAppNameId(this);
		
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// A parcelled pending track means a metadata fetch was in progress; gettingTrackInfo
			// then asks the manager for a fresh playlist below.
			if (pendingTrackItem != null) gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved title is shown at once instead of waiting for the service to connect.
			if (statusText != null) setTrackTitle(statusText);				

			refreshStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		Intent intent = getIntent();
		// A recreated screen does not replay the launch's track.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		refreshPending = false;
		// If the manager is not busy, an expandable list is requested from it, while a plain one
		// is built here from the resource arrays and shown at once; if it is busy, its coming
		// broadcast supplies the list.
		if (!Audio174895_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio174895_track_types, R.array.Audio174895_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// The age limit passed as MAX_AGE_MILLISECS is 0 while track info is involved and
				// DAY_IN_MILLIS (86,400,000 ms) otherwise.
				loadPlaylist(gettingTrackInfo || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = STORAGE_KEY;
				expander = expander.fromResources(this, R.array.Audio174895_track_files, R.array.Audio174895_track_titles,
						R.array.Audio174895_track_descriptions, R.array.Audio174895_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.playlistMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				
				setupRecyclerList();
			}
		}
		else
		{
			// The flags are recomputed only on a fresh start; after recreation they came from the
			// saved state.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio174895_track_types, R.array.Audio174895_track_files);
				needRefresh = playlistExpandable;
			}
			// An expansion already under way shows the refresh progress view.
			if (Audio174895_PlaylistManager.isExpanding(this))
			{
				collapseRefreshAction();
			}
		}
		
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        AdManager.loadContentAd(
        	this, 
        	(LinearLayout)findViewById(R.id.contentAdLayout)
        );

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) rotation = display.getRotation();
        
		// -1 means no swatch colour yet, so theme colours are used until onToolbarSwatchReady
		// supplies one.
		applyToolbarColors(-1);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
        AdManager.loadContentAd(
        	this, 
        	(LinearLayout)findViewById(R.id.contentAdLayout)
        );
	}
    
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * The share item is pinned to the toolbar with an icon when shareIconEnabled holds and removed
	 * otherwise; the refresh item is kept only when needRefresh holds, and a progress view
	 * requested earlier is applied now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareIconEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshStarted)
			{
				collapseRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	// Shows refresh progress on the menu item, or remembers to do so once the item exists
	private void collapseRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			// Cleared once applied, so a later onCreateOptionsMenu does not apply it again.
			refreshStarted = false;
		}
		else
		{
			refreshStarted = true;
		}
	}
	
	/**
	 * Puts the refresh item back to normal and clears refreshStarted even without an item, so a
	 * menu built later shows no progress view.
	 */
	private void expandRefreshAction()
	{
		if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		refreshStarted = false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Ticks the submenu entries that match the stored modes; any repeat mode other than
		// ONE_TRACK or ALL_TRACKS ticks the off entry.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? 
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) checkedItem.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				int menuItemId = R.id.repeat_mode_off;
				switch (getRepeatMode())
				{
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
						
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(menuItemId);
				if (checkedItem != null) checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
	{
		// A primary colour of -1 means none was found, so the controls bar keeps its background.
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null) musicControlsLayout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(secondaryColor);
	}
	
	/**
	 * The active colour is the swatch's secondary colour, or the toolbar theme's primary colour
	 * when it is -1; the inactive colour is the theme's secondary text colour derived from it, or
	 * the active colour when the theme attribute is missing.
	 */
	private void applyToolbarColors(int secondaryColor)
	{
		if (secondaryColor == -1)
		{
			int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
	    	if (themeRes != 0)
	    	{
				Context toolbarContext = ThemeUtils.createThemedContext(this, themeRes);
				activeColor = ThemeUtils.getPrimaryColor(toolbarContext);
			}
		}
		else
		{
			activeColor = secondaryColor;
		}
		
		inactiveColor = activeColor;
		
		int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    	if (themeRes != 0)
    	{
			Context toolbarContext = ThemeUtils.createThemedContext(this, themeRes);
			inactiveColor = ThemeUtils.getSecondaryTextColor(toolbarContext, activeColor);
		}
    	
		ImageView icon = (ImageView)findViewById(R.id.play);
		if (icon != null)
		{
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) this.findViewById(R.id.pause);
		if (icon != null)
		{
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
		if ((textView = (TextView) this.findViewById(R.id.time_current)) != null)
		{
			textView.setTextColor(activeColor);
		}

		icon = (ImageView) this.findViewById(R.id.prev);
		if (icon != null)
		{
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		icon = (ImageView) this.findViewById(R.id.next);
		if (icon != null)
		{
			icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Shuffle and repeat start in the inactive colour; updateShuffleIcon and updateRepeatIcon
		// recolour them when a mode is on.
		icon = (ImageView) this.findViewById(R.id.indicator_shuffle);
		if (icon != null)
		{
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		icon = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (icon != null)
		{
			icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		if ((textView = (TextView) this.findViewById(R.id.time_total)) != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * The group id chooses the action and the item id is the track index set in
	 * onCreateContextMenu; groups 1 to 3 set sounds, 4 shares, 6 shows info, and 11 to 19 cover
	 * cache and playback actions.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int menuItemId = item.getItemId();
		// An item id of -1 is passed to the superclass.
		if (menuItemId != -1)
		{
			int itemId = item.getGroupId();
			switch (itemId)
			{
				case 1:
					// Set Android ringtone
					if (ringtoneMenuEnabled)
					{
						// Without permission to change system settings, the settings screen is
						// requested first and the request resumes in onActivityResult.
						if (canWriteSettings()) setSoundWithPermission(1, menuItemId);
						else requestWriteSettingsAndSet(1, menuItemId);
					}
					break;
					
				case 2:
					// Set notification sound
					if (notificationMenuEnabled)
					{
						if (canWriteSettings()) setSoundWithPermission(2, menuItemId);
						else requestWriteSettingsAndSet(2, menuItemId);
					}
					break;
					
				case 3:
					// Set alarm sound
					if (alarmMenuEnabled)
					{
						if (canWriteSettings()) setSoundWithPermission(3, menuItemId);
						else requestWriteSettingsAndSet(3, menuItemId);
					}
					break;
					
				case 4:
					// Share
					if (shareMenuEnabled)
					{
						Intent sendIntent = null;
						
						if (playlist != null)
						{
							// Shares text for the chosen row, built by buildNowPlayingText from
							// the item's title, artist, album, year and URL.
							AudioItem selectedItem = playlist.getItem(menuItemId);
							if (selectedItem != null)
							{
								String nowPlaying = buildNowPlayingText(selectedItem);
								if (nowPlaying.length() == 0)
								{
									nowPlaying = getString(R.string.listening_to, 
										AppTheme.getAppName(this, appNameId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (sendIntent != null) startActivity(sendIntent);
					}
					break;
					
				case 6:
					// Show Track Info
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(menuItemId);
						if (trackItem != null)
						{
							trackItem.streamType.isLiveStream();
							// The item is stored and dialog 3 opened; onPrepareDialog starts the
							// fetch.
							pendingTrackItem = trackItem;
							showDialog(3);
						}
					}
					break;
					
				// Download-and-play: builds a PendingIntent that tells AudioService to play this
				// index of this playlist, with a nested PendingIntent that reloads the playlist
				// through the manager, then asks the cache to download the file and fire it.
				case 11:
					if (playlist != null)
					{
						AudioItem localItem = playlist.getItem(menuItemId);
						if ((localItem != null) && localItem.isCacheable() &&
							!localItem.streamType.isLiveStream()) 
						{
							// Each PendingIntent gets a new request code because PendingIntents
							// whose request codes and intents compare equal, ignoring extras, are
							// the same one, and one track's intent would replace another's.
							int requestCode = IdGenerator.nextId();
							
							Playlist localPlaylist = playlist;
							String title = localItem.title;

							Intent playIntent = new Intent("com.mivorio.dev653890.app649692.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev653890.app649692.extra.TRACK_INDEX", menuItemId);
							playIntent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYER_TYPE", 0);
							if (localPlaylist != null)
							{
								playIntent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYLIST_ID", localPlaylist.id);
							}
							playIntent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYLIST_MANAGER_PREFIX", 
								Audio174895_PlaylistManager.getActionPrefix());
							if ((title != null) && !title.isEmpty())
							{
								playIntent.putExtra("com.mivorio.dev653890.app649692.extra.TITLE", title);
							}

							Intent loadIntent = Audio174895_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							playIntent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
							
							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (playPendingIntent != null)
							{
								// The bound cache service is called directly; without it a
								// DOWNLOAD intent carrying the same autoplay PendingIntent starts
								// the service.
								if (audioCacheService != null)
								{
									audioCacheService.download(localItem.uri, false, true, playPendingIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("com.mivorio.dev653890.app649692.AudioCache.action.DOWNLOAD", 
										null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev653890.app649692.extra.FROM_URI", localItem.uri);
									downloadIntent.putExtra("com.mivorio.dev653890.app649692.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev653890.app649692.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
					break;
					
				// Download only: same routing as above, with autoplay set to false and no play
				// intent.
				case 12:
					if (playlist != null)
					{
						AudioItem cacheItem = playlist.getItem(menuItemId);
						if ((cacheItem != null) && cacheItem.isCacheable() && 
							!cacheItem.streamType.isLiveStream()) 
						{
							if (audioCacheService != null)
							{
								 audioCacheService.downloadFile(cacheItem.uri);
							}
							else
							{
								Intent downloadIntent = new Intent("com.mivorio.dev653890.app649692.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev653890.app649692.extra.FROM_URI", cacheItem.uri);
								downloadIntent.putExtra("com.mivorio.dev653890.app649692.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
					
				case 13:
					// Cancelling needs the bound cache service; no intent fallback exists for it.
					if ((playlist != null) && (audioCacheService != null)) 
					{
						AudioItem deleteItem = playlist.getItem(menuItemId);
						if (deleteItem != null) audioCacheService.cancelDownload(deleteItem.uri);
					}
					break;
					
				case 14:
				case 15:
					// Plays the chosen row through playTrack, which also binds the player if
					// needed.
					playTrack(menuItemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
					
				case 16:
					if ((audioService != null) && (playlist != null))
					{
						// Pause and stop act only when the row is the current track of the list
						// the service holds.
						boolean pauseFlag = playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(menuItemId);
						
						if (pauseFlag)
						{
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
					
				case 17:
					if ((audioService != null) && (playlist != null))
					{
						boolean stopFlag = playlist.isSameAs(audioService.getPlaylist()) && 
							playlist.isCurrentIndex(menuItemId);
						if (stopFlag)
						{
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
					
				case 18:
					if ((audioService != null) && (playlist != null))
					{
						boolean updateFlag = false;

						// Restart seeks the current track to 0 and clears its cached progress; for
						// any other row only the cached progress is cleared, and only when the
						// cache is bound.
						if (playlist.isSameAs(audioService.getPlaylist()) && 
							playlist.isCurrentIndex(menuItemId))
						{
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null) audioCacheService.setProgress(playlist.getItemUri(menuItemId), 0);
							updateFlag = true;
						}
						else if (audioCacheService != null)
						{
							// Not one of the current tracks.
							audioCacheService.setProgress(playlist.getItemUri(menuItemId), 0);
							updateFlag = true;
						}
						
						if (updateFlag)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
					
				case 19:
					if (playlist != null) 
					{
						AudioItem deleteFileItem = playlist.getItem(menuItemId);
						if (deleteFileItem != null)
						{
							// Deletes the downloaded file through the bound cache, or through a
							// DELETE intent when it is not bound.
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(deleteFileItem.uri);
							}
							else
							{
								Intent deleteIntent = new Intent("com.mivorio.dev653890.app649692.AudioCache.action.DELETE", 
									null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev653890.app649692.extra.FROM_URI", deleteFileItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
					
				default:
					return super.onContextItemSelected(item);
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}
		// Every handled group reports true, even when its guards skipped the action.
		return true;
	}
	
	/**
	 * Holds PLAYLIST_MODE and REPEAT_MODE; the list position and playback state live in
	 * getPreferences() instead.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev653890.app649692.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.PlaylistMode getShuffleMode()
	{
		Playlist.PlaylistMode returnMode = null;
		SharedPreferences prefs = getPrefs();
		
		if (prefs != null)
		{
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
			// valueOf throws on an unknown stored name rather than returning null, so the fallback
			// below is only reached when no preferences object is returned.
			returnMode = Playlist.PlaylistMode.valueOf(modeName);
		}
		
		if (returnMode == null)
		{
			if (playlist != null) returnMode = playlist.playlistMode;
			else
			if (audioService != null) returnMode = audioService.getPlaylistMode();
			else returnMode = Playlist.PlaylistMode.SEQUENTIAL;
		}
		
		return returnMode;
	}

	/**
	 * Applies the mode to this screen's list, shuffling it for SHUFFLE, then to the service's
	 * list, which is shuffled only when its order differs from this list's, so a shared or already
	 * matching list is not shuffled twice. The mode is then shown, stored and announced.
	 */
	private void setShuffleMode(Playlist.PlaylistMode newMode, String message)
	{
		if (playlist != null)
		{
			playlist.playlistMode = newMode;
			if (newMode == Playlist.PlaylistMode.SHUFFLE) playlist.shuffle();
		}
		
		Playlist audioServicePlaylist = null;
		if (audioService != null) audioServicePlaylist = audioService.getPlaylist();
		if (audioServicePlaylist != null)
		{
			audioServicePlaylist.playlistMode = newMode;
			if (newMode == Playlist.PlaylistMode.SHUFFLE)
			{
				if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist))
				{
					audioServicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIcon(newMode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", newMode.name());
				// commit writes synchronously, so the next getShuffleMode already sees the new
				// mode.
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) showToast(message);
	}
	
	/**
	 * SHUFFLE keeps the current drawable and uses the active colour; every other mode resets the
	 * drawable and uses the inactive colour.
	 */
	private void updateShuffleIcon(Playlist.PlaylistMode mode)
	{
		ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (mode)
			{
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case SHUFFLE:
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}
	
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode returnMode = null;
		SharedPreferences prefs = getPrefs();
		
		if (prefs != null)
		{
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			returnMode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (returnMode == null)
		{
			if (playlist != null) returnMode = playlist.repeatMode;
			else if (audioService != null) returnMode = audioService.getRepeatMode();
			else returnMode = Playlist.RepeatMode.OFF;
		}
		return returnMode;
	}

	/**
	 * Pushes the mode to the service and to this list, updates the icon, stores the mode and shows
	 * the message when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null) audioService.setRepeatMode(repeatMode);
		if (playlist != null) playlist.repeatMode = repeatMode;
		
		updateRepeatIcon(repeatMode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) showToast(message);
	}
	
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView button = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			// ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS end in the active
			// colour and OFF in the inactive one.
			switch (repeatMode)
			{
			case OFF:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case ONE_TRACK:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
				
			case ALL_TRACKS:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
				
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}
	
	/**
	 * The reply arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR at
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev653890.app649692.Audio174895.PlaylistManager.action.LOAD", null, 
			this, Audio174895_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev653890.app649692.Audio174895.PlaylistManager.action.SAVE", null, 
			this, Audio174895_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		
		// The list travels through the manager's static slot, so it is stored there before the
		// service starts.
		Audio174895_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * Seeds the manager with a list built from an expander that carries only the key, modes and
	 * class name, then passes the resource ids to expand from and asks for a save afterwards; the
	 * result comes back as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev653890.app649692.Audio174895.PlaylistManager.action.EXPAND", null, 
			getApplicationContext(), Audio174895_PlaylistManager.class);
		
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = STORAGE_KEY;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.playlistMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio174895_PlaylistManager.setSharedPlaylist(expander.build());
		
		intent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.FILES_RES_ID", R.array.Audio174895_track_files);
		intent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio174895_track_titles);
		intent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio174895_track_descriptions);
		intent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio174895_track_types);
		intent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		collapseRefreshAction();
	}
	
	/**
	 * Creates the adapter or repoints it at the current list, restores the saved scroll position,
	 * then consumes a pending auto-play or refresh request once both the list and the service
	 * exist.
	 */
	private void setupRecyclerList()
	{
		if (recyclerView == null) return;
		
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio174895));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
			if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
		}
		
		boolean syncAudio = false;
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				syncAudio = playlist.isSameAs(audioService.getPlaylist());
				// The requested track starts only when the service is stopped, or paused on
				// another list; a player paused on this list stays paused.
				if (audioService.isStopped() || (audioService.isPaused() && ! syncAudio))
				{
					int index = autoPlayTrack;
					playTrack(index);
				}
				autoPlayTrack = -1;
			}
			else
			if (refreshPending)
			{
				syncAudio = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! syncAudio))
				{
					playTrack(0);
				}
			}
			else
				return;
			
			refreshPending = false;
		}
	}
	
	/**
	 * Sets the current index and resolves the item through the adapter; only with both an item and
	 * a service does it hand the list over and send PLAY with the index. trackTitleView is cleared
	 * so refreshPlayerUi takes the new title from the service.
	 */
	private void playTrack(int trackId)
	{
		if (playlist != null) playlist.setCurrentIndex(trackId);
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem trackItem = null;
		if (adapter != null) trackItem = adapter.getItem(trackId);
		
		if ((trackItem != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoStart(false);
			
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.mivorio.dev653890.app649692.extra.TRACK_INDEX", trackId);
			startService(startIntent);
			
			trackTitleView = null;
			
			// If the player is not yet bound, binding with the same intent lets playerConnection
			// refresh the controls when it connects.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlayerUi();
			}
		}
	}
	
	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName()
	{
		String urlPart = "Audio";
		return urlPart.toLowerCase() + "_event";
	}
	
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Starts at the list's current index, or at 0 when there is no list.
					startIntent.putExtra("com.mivorio.dev653890.app649692.extra.TRACK_INDEX", 
						playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYER_TYPE", 0);
					startService(startIntent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null) 
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null) 
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// Previous and next go through the service when it holds this list; otherwise only
				// this list's index moves and the rows are redrawn.
				if (isPlaylistActive())
				{
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				if (isPlaylistActive())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				Playlist.PlaylistMode newMode;
				
				// Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
				if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) newMode = Playlist.PlaylistMode.SHUFFLE;
				else newMode = Playlist.PlaylistMode.SEQUENTIAL;
				int messageId = newMode == Playlist.PlaylistMode.SEQUENTIAL ? R.string.audio_shuffle_is_off : R.string.audio_shuffle_is_on;
				setShuffleMode(newMode, getString(messageId));
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode newMode;
				String message = null;
				
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; any other mode leaves
				// everything unchanged.
				switch (getRepeatMode())
				{
				case OFF:
					newMode = Playlist.RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
					break;
					
				case ONE_TRACK:
					newMode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
					break;
					
				case ALL_TRACKS:
					newMode = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
					break;
					
				default:
					return;
				}
				setRepeatMode(newMode, message);
			}
		}
	}
	
	/**
	 * Saves the dialog fields, the refresh flags and the title; the info dialog's scroll position
	 * is read from its live view only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) 
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshStarted);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Stores the first fully visible row, 0 when there is none, plus the list's playback state
	 * name and current index.
	 */
	private void savePlaybackState()
	{
		if (layoutManager == null) return;
		
		// Save the scroll position.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt(KEY_LIST_INDEX, listIndex);
				if (playlist != null)
				{
					editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
					editor.putInt(KEY_TRACK_INDEX, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	/**
	 * Remembers the request and asks the user; OK opens the system write-settings screen for this
	 * package with request code 50, and cancel or dismissal clears the request.
	 */
	private void requestWriteSettingsAndSet(int ringtoneType, int trackIndex) 
	{
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), 
			new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev653890.app649692"));
						startActivityForResult(intent, 50);
						break;
						
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}, 
			new DialogInterface.OnCancelListener() 
			{
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}
	
	/**
	 * Below API 23 the write-settings permission is granted at install, so the check only applies
	 * from API 23 on.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23) canWrite = Settings.System.canWrite(this);
		return canWrite;
	}

	// Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
	private void setSoundWithPermission(int type, int trackIndex)
	{
		// Stored first so the permission callbacks can finish the request.
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
			PackageManager.PERMISSION_GRANTED) 
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), 
					new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE: 
								// The request code is the menu type 1, 2 or 3, which
								// onRequestPermissionsResult maps back to a sound type.
								ActivityCompat.requestPermissions(Audio174895.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;
								
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}, 
					new DialogInterface.OnCancelListener() 
					{
						@Override
						public void onCancel(DialogInterface dialog) 
						{
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			} 
			else 
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} 
		else 
		{
			// Permission has already been granted
			switch (type)
			{
			case 1:
				setAsSound(trackIndex, 1);
				break;
			case 2:
				setAsSound(trackIndex, 2);
				break;
			case 3:
				setAsSound(trackIndex, 4);
				break;
			default:
				break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	/**
	 * Any type other than 1, 2 or 4 throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		String typeName = null;
		switch (type)
		{
		case 1:
			typeName = getString(R.string.ringtone);
			break;
			
		case 2:
			typeName = getString(R.string.notification_sound);
			break;
			
		case 4:
			typeName = getString(R.string.alarm_sound);
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}
	
	/**
	 * Counts a missing TelephonyManager as telephony present; only PHONE_TYPE_NONE means no phone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Checks in order that external storage is mounted, that a playlist and a valid item exist,
	 * that the item is not a live stream and, for a ringtone, that the device has telephony, then
	 * asks SetRingtoneService to do the work.
	 */
	private void setAsSound(int trackIndex, int type)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			String typeName = getSoundTypeName(type);
			Toast.makeText(this, 
				getString(R.string.unable_to_set_no_external_storage, typeName), 
				Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		AudioItem trackItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		if (trackItem == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (trackItem.streamType.isLiveStream())
		{
			String typeName = getSoundTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (!hasTelephony() && (type == 1))
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
		setRingtoneIntent.putExtra("com.mivorio.dev653890.app649692.SetRingtoneService.AUDIO_ITEM", trackItem);
		setRingtoneIntent.putExtra("com.mivorio.dev653890.app649692.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		setRingtoneIntent.putExtra("com.mivorio.dev653890.app649692.SetRingtoneService.RINGTONE_TYPE", type);
		startService(setRingtoneIntent);
	}
	
	/**
	 * Finishes a pending sound request when storage permission was granted; the pending request is
	 * cleared afterwards in every case, denial included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
	{
		switch (requestCode) 
		{
		case 1:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) 
				{
					setAsSound(pendingTrackIndex, 1);
				}
			}
			break;
			
		case 2:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) 
				{
					setAsSound(pendingTrackIndex, 2);
				}
			}
			break;
			
		case 3:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) 
				{
					setAsSound(pendingTrackIndex, 4);
				}
			}
			break;
			
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 comes back from the write-settings screen; if access is now granted the request
		// resumes and may still need storage permission.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1))
				{
					setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	
	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
	 * it.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * True when the service holds this screen's playlist; most receivers and controls act only in
	 * that case.
	 */
	private boolean isPlaylistActive()
	{
		return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
	}

	private void startTitleBlink()
	{
		// Starts only once the current-time view has been found, which setCurrentTimeText does.
		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Refreshes the bar, times, title and buttons from the service when it holds this list, and
	 * resets them to an idle state otherwise.
	 */
	private void refreshPlayerUi()
	{
		seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (seekBar == null) return;
		
		if ((audioService != null) && isPlaylistActive())
		{
			seekBar.setEnabled(true);
			
			String text;
			if (audioService.hasTrack())
			{
				seekBar.setMax(audioService.getDuration());
				// The title is replaced only when its view is not cached, no title is set, or the
				// no-track message shows; so a cleared trackTitleView, as playTrack leaves it,
				// forces the service's title.
				if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				int position = audioService.getPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					text = TimeFormat.format(position);
				}
				else
				{
					seekBar.setProgress(0);
					text = "0:00";
				}
				setCurrentTimeText(text);

				int duration = audioService.getDuration();
				text = duration != -1 ? TimeFormat.format(duration) : "0:00";
				setTotalTimeText(text);
				
				// progressUpdater is scheduled only while playing and keeps rescheduling itself
				// until playback stops.
				if (audioService.isPlaying()) 
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
			
			seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags seek, and only while the service holds this list; the
						// time text still follows the drag.
						if (!fromUser) return;
						
						if (audioService != null)
						{
							if (isPlaylistActive()) audioService.seekTo(progress);
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				}
			);
			updatePlayPauseButtons(audioService.isPlaying());
		}
		else
		{
			// Idle state: disabled bar at 0, zero times, the no-track title and a blinking time.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			startTitleBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}
	
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button shows only while playing on this list; otherwise play shows.
		boolean isHere = isPlaying && isPlaylistActive();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setVisibility(isHere ? View.GONE : View.VISIBLE);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setVisibility(isHere ? View.VISIBLE : View.GONE);
	}
	
	private void setTrackTitle(String title)
	{
		// statusText is updated even when the title view cannot be found.
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView) this.findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}
	
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null) currentTimeView = (TextView) this.findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}
	
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null) totalTimeView = (TextView) this.findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}
	
	/**
	 * Binds the player once per start, binds the cache service, registers each receiver that is
	 * not already registered, then refreshes the controls.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Reads the stream type preference into playerType.
		playerType = PodcastPreferences.getStreamType(this);
		
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent startIntent = new Intent("com.mivorio.dev653890.app649692.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent("com.mivorio.dev653890.app649692.AudioCache.action.START", null, this, AudioCacheService.class),
			cacheConnection, Context.BIND_AUTO_CREATE);
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev653890.app649692.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev653890.app649692.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev653890.app649692.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev653890.app649692.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev653890.app649692.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null)
	        	broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (setRingtoneReceiver == null)
		{
			// Broadcasts from SetRingtoneService
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev653890.app649692.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev653890.app649692.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null)
	        	broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}
		if (playlistManagerReceiver == null)
		{
			// Broadcasts from the playlist manager
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev653890.app649692.Audio174895.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev653890.app649692.Audio174895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev653890.app649692.Audio174895.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev653890.app649692.Audio174895.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev653890.app649692.Audio174895.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null)
	        	broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}
		refreshPlayerUi();
	}
	
	/**
	 * Saves the scroll position and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		savePlaybackState();
		retainingInstance = false;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves an expandable list unless the manager is already saving, cancels the cache sync,
	 * unbinds both services, unregisters the receivers and drops cached views so they are looked
	 * up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio174895_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			audioCacheService = null;
		}
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		// Also clears any refresh progress view, since the manager's broadcasts are no longer
		// received.
		expandRefreshAction();
	}
	
	@Override
	protected void onDestroy()
	{
		// The fetch is cancelled so its callback cannot touch the destroyed screen's fields.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}
	
	/**
	 * For expandable lists, the manager's stored status decides the next step: EXPANDED triggers
	 * another expansion and SAVED a load with a one-day age limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
	        AdManager.refreshState();
			PlaylistStatus status = Audio174895_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		switch (item.getItemId())
		{
		case R.id.stop:
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
			
		// The scroll position is saved before the list is rebuilt.
		case R.id.refresh:
			savePlaybackState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
			
		case R.id.share:
			{
				String nowPlaying = "";
				
				// The shared text takes the title and URL of what the service is playing when it
				// has a track, else the current item of this list, else a generic line with the
				// app name.
				if ((audioService != null) && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem playItem = audioService.getCurrentItem();
					if ((playItem != null) && playItem.hasUrl())
					{
						if (nowPlaying.length() > 0) nowPlaying += " ";
						nowPlaying += playItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					AudioItem trackItem = playlist.getCurrentItem();
					nowPlaying = buildNowPlayingText(trackItem);
				}
				if (nowPlaying.length() == 0) 
					nowPlaying = getString(R.string.listening_to, AppTheme.getAppName(this, appNameId));
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(sendIntent);
				
				handled = true;
			}
			break;
			
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
			
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
			break;
			
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
			break;
		
		// Repeat items are ignored without a playlist and then go to the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		}
		
		if (!handled) return super.onOptionsItemSelected(item);

		return true;
	}
	
	/**
	 * Example: title "Song", artist "A", album "B" gives "Song (A, B)", then a space and the uri
	 * when the item has a URL; with no title only the uri is used. The result is always wrapped in
	 * the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem trackItem)
	{
		String nowPlaying = "";
		if (trackItem != null)
		{
			String trackDetails = "";
			String title = trackItem.title;
			if ((title != null) && (title.length() > 0))
			{
				boolean hasArtist = (trackItem.artist != null) && (trackItem.artist.length() > 0);
				boolean hasAlbum = (trackItem.album != null) && (trackItem.album.length() > 0);
				boolean hasYear = (trackItem.year != null) && (trackItem.year.length() > 0);
				
				if (hasArtist || hasAlbum || hasYear)
				{
					trackDetails += " (";
					if (hasArtist) trackDetails += trackItem.artist;
					if (hasArtist && hasAlbum) trackDetails += ", ";
					if (hasAlbum) trackDetails += trackItem.album;
					if ((hasArtist || hasAlbum) && hasYear) trackDetails += ", ";
					if (hasYear) trackDetails += trackItem.year;
					trackDetails += ")";
				}
				nowPlaying = title + trackDetails;
				if (trackItem.hasUrl())
				{
					String url = trackItem.uri;
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += url;
				}
			}
			else
			{
				String url = trackItem.uri;
				if (url != null && url.length() > 0)
				{
					nowPlaying = trackItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}
	
	@Override
	public final void onItemClick(int trackIndex)
	{
		// Negative indexes, which the adapter may pass for no row, are ignored.
		if (trackIndex < 0) return;
		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Group ids match onContextItemSelected and each item id is the track index; since Menu.FIRST
	 * is 1, the sound, share and info entries use groups 1 to 4 and 6.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int trackIndex)
	{
		if ((playlist == null) || !playlist.isValidIndex(trackIndex))
		{
			return;
		}
		
		AudioItem trackItem = playlist.getItem(trackIndex);
		if (trackItem != null)
		{
			menu.setHeaderTitle(trackItem.title);
			menu.add(Menu.FIRST + 5, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry is offered only on devices with telephony, matching setAsSound's
		// check.
		if (ringtoneMenuEnabled && hasTelephony())
		{
			menu.add(Menu.FIRST, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) 
		{
			menu.add(Menu.FIRST + 1, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled)
		{
			menu.add(Menu.FIRST + 2, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) 
		{
			menu.add(Menu.FIRST + 3, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
		}
		// Each entry below is guarded by the first check of its handler.
		if ((trackItem != null) && trackItem.isCacheable() && !trackItem.streamType.isLiveStream())
		{
			menu.add(11, trackIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
			menu.add(12, trackIndex, Menu.NONE, R.string.audio_context_menu_download);
		}
		if ((audioCacheService != null) && (trackItem != null))
		{
			menu.add(13, trackIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
		}
		menu.add(14, trackIndex, Menu.NONE, R.string.audio_context_menu_play);
		// Pause and stop are offered only for the current track of the list the service holds.
		if ((audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
		{
			menu.add(16, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
			menu.add(17, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
		}
		if (audioService != null)
		{
			menu.add(18, trackIndex, Menu.NONE, R.string.audio_context_menu_restart);
		}
		if (trackItem != null)
		{
			menu.add(19, trackIndex, Menu.NONE, R.string.audio_context_menu_delete_download);
		}
	}

	/**
	 * Clears the pending fetch and builds dialog 2 on the handler; any info other than
	 * ShoutcastInfo.empty() adds the song title after two line separators (e.g. "Radio", blank
	 * line, "Song") and lists the status, listener counts and bitrate.
	 */
	void showTrackInfo(final AudioItem trackItem, final ShoutcastInfo shoutcastInfo)
	{
		metadataTask = null;
		pendingTrackItem = null;
		
		if (handler != null)
		{
			handler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);

						String shoutcastText;
						if ((shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty()))
						{
							String lineSep = System.getProperty("line.separator");
							
							trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? 
								trackItem.title + lineSep + lineSep + shoutcastInfo.getSongTitle() : trackItem.title;

							shoutcastText = new StringBuilder()
								.append(getString(shoutcastInfo.streamStatus != 0 ? 
									R.string.metadata_status_online : R.string.metadata_status_offline))
								.append(lineSep)
								.append(getString(R.string.metadata_current_listeners, 
									shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners))
								.append(lineSep)
								.append(getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners))
								.append(lineSep)
								.append(getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners))
								.append(lineSep)
								.append(getString(R.string.metadata_bitrate, shoutcastInfo.bitrate))
								.toString();
						}
						else
						{
							trackInfoTitle = trackItem.title;
							shoutcastText = "";
						}

						trackInfoShoutcast = shoutcastText;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = trackItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				}
			);
		}
	}
}
