/*
 * An Android screen that lists a playlist of audio tracks and controls playback through a bound
 * AudioService, with track caching handled by a bound AudioCacheService. onStart binds both
 * services and registers three local broadcast receivers, and onStop saves the playlist, cancels
 * the cache sync pass, unbinds and unregisters them. The service reports state, position, titles
 * and errors by broadcast, and the controls react only while the service holds the same playlist
 * as this screen. The playlist is either built directly from resource arrays or loaded and
 * expanded asynchronously by Audio174896_PlaylistManager, which answers by broadcast, while
 * shuffle and repeat modes live in shared preferences and are copied onto each new playlist.
 * Per-track context menu items start downloads, playback, sharing, track info dialogs and ringtone
 * setting, the last behind a write-settings and storage permission flow.
 */
package com.mivorio.dev653890.app649692;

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
import android.media.RingtoneManager;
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
 * Acts as the click listener for the transport and mode buttons and as the row click and context
 * menu listener that PlaylistAdapter is given in refreshList.
 */
public class Audio174896 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener { 
	private static boolean enabled = true; 
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable passes it
	 * this activity and the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Obtained in onCreate, before onStart uses it to register receivers and onStop to unregister
	 * them.
	 */
	private LocalBroadcastManager localBroadcastManager; 
	
	/**
	 * Runs on the main thread for broadcasts sent through LocalBroadcastManager, so it may touch
	 * views directly. It is created and registered in onStart and unregistered in onStop, so no
	 * updates arrive while the screen is stopped.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver { 
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Broadcasts about a playlist other than the one shown here are dropped, so playback
			// started elsewhere cannot rewrite this screen's seek bar, title or buttons.
			if ( !isPlayingCurrentPlaylist() ) {
				return;
			}
			
			if ( "com.mivorio.dev653890.app649692.broadcast.STATE_CHANGED".equals(action) ) { 
				String stateName = intent.getStringExtra("com.mivorio.dev653890.app649692.extra.STATE"); 
				intent.getIntExtra("com.mivorio.dev653890.app649692.extra.PLAYER_TYPE", 0); 
				// Enum.valueOf throws if the STATE extra is missing or names no PlaybackState
				// constant, so the sender must always include a valid constant name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName); 

				switch ( state ) {
					// Preparing shows the pause button through updatePlayPauseButtons(true), stops
					// any pause blink, and resets the seek bar and current time before the new
					// track's position arrives.
					case Preparing :
						if ( audioService != null ) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true); 
						resetBlink(); 
						if ( seekBar != null ) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00"); 
						break;
					case Stopped :
						// onStop sets seekBar to null, so it is looked up again here rather than
						// skipping the reset.
						if ( seekBar == null ) {
							seekBar = ((SeekBar)findViewById(R.id.seekbar));
						}
						if ( seekBar != null ) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00"); 
						updatePlayPauseButtons(false); 
						resetBlink(); 
						// The title is blanked only when it holds real text; the no-track
						// placeholder is kept so a stop does not erase it.
						if ( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
							setTrackTitle(""); 
						}
						break;
					case Playing :
						// refreshPlaybackUi reads duration and position from the service and
						// schedules progressUpdater, so playing updates need no separate seek bar
						// work here.
						refreshPlaybackUi(); 
						updatePlayPauseButtons(true); 
						resetBlink(); 
						break;
					case Paused :
						updatePlayPauseButtons(false); 
						// While paused the blinker flips the current time's visibility; each other
						// state calls resetBlink, which stops it and makes the text visible again.
						if ( blinker != null ) {
							blinker.start(); 
						}
						break;
					default :
						break;
				}
				// Every state change redraws all rows so they reflect the new playback state;
				// recyclerView is set in onCreate and is assumed present.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
				if ( adapter != null ) {
					adapter.notifyDataSetChanged(); 
				}
			} 
			else if ( "com.mivorio.dev653890.app649692.broadcast.POSITION_CHANGED".equals(action) ) { 
				if ( seekBar != null ) {
					// The position uses the same units as the seek bar's max, which
					// refreshPlaybackUi sets from getDuration, and is formatted with TimeFormat
					// for the current time text.
					int position = intent.getIntExtra("com.mivorio.dev653890.app649692.extra.SEEK_POSITION", 0); 
					
					seekBar.setProgress(position); 
					setCurrentTimeText(TimeFormat.format(position)); 
				}
			} 
			else if ( "com.mivorio.dev653890.app649692.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) { 
				String text = intent.getStringExtra("com.mivorio.dev653890.app649692.extra.NOW_PLAYING_TEXT");
				
				// An empty or missing text shows the no-track placeholder. A real text that
				// arrives while the service is stopped and a non-placeholder title is showing is
				// blanked instead, matching what the Stopped case does.
				if ( text == null || text.length() == 0 ) {
					text = getString(R.string.no_track);
				}
				else if ( audioService != null 
						&&   (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
						&&   (statusText != null)
						&&  !statusText.equals(getString(R.string.no_track))
				) {
					text = ""; 
				}
				setTrackTitle(text); 
			} 
			else if ( "com.mivorio.dev653890.app649692.broadcast.TRACK_CHANGED".equals(action) ) { 
			} 
			else if ( "com.mivorio.dev653890.app649692.broadcast.ERROR".equals(action) ) { 
				String errorMessage = intent.getStringExtra("com.mivorio.dev653890.app649692.extra.ERROR_MESSAGE"); 
				
				if ( errorMessage != null ) {
					// An error message takes the title slot; a broadcast without a message leaves
					// the title unchanged.
					setTrackTitle(errorMessage); 
				}
			}
		} 
	} 
	/**
	 * Null whenever unregistered, which is how onStart knows to create and register a new one.
	 */
	private AudioServiceReceiver audioServiceReceiver; 

	public class AudioCacheServiceReceiver extends BroadcastReceiver { 
		@Override
		public void onReceive(Context context, Intent intent) {
		} 
	} 

	public class SetRingtoneReceiver extends BroadcastReceiver { 
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction(); 
			
			if ( "com.mivorio.dev653890.app649692.SetRingtoneService.RINGTONE_SET".equals(action) ) { 
			}
			else if ( "com.mivorio.dev653890.app649692.SetRingtoneService.ERROR".equals(action) ) { 
			}
		} 
	} 
	/**
	 * Created and registered in onStart for the ringtone service's RINGTONE_SET and ERROR
	 * broadcasts, and set back to null in onStop after unregistering.
	 */
	private SetRingtoneReceiver ringtoneReceiver; 
	
	/**
	 * Receives the answers to the LOAD, EXPAND and SAVE requests this screen sends to
	 * Audio174896_PlaylistManager, including the ERROR broadcast that carries a PlaylistStatus
	 * name.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver { 
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction(); 
			
			if ( "com.mivorio.dev653890.app649692.Audio174896.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
				// This is false when there is no service. It is true when the service has no
				// playlist or holds one that is the same as this screen's playlist before the
				// swap. It must be computed before playlist is replaced, because afterwards the
				// comparison would be against the new list.
				boolean isPlayingOldPlaylist = !((audioService == null) || (
						(audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)
				)); 
				
				// Modes are read from preferences before the swap and written onto the new
				// playlist, so the user's saved shuffle and repeat settings win over whatever the
				// loaded list carried.
				Playlist.RepeatMode savedRepeatMode = getRepeatMode(); 
				Playlist.PlaylistMode savedShuffleMode = getShuffleMode(); 
				
				Playlist newPlaylist = Audio174896_PlaylistManager.getCurrentPlaylist(); 
				if ( newPlaylist != null ) {
					playlist = newPlaylist; 
					playlist.repeatMode = savedRepeatMode; 
					playlist.playlistMode = savedShuffleMode; 
				
					// Called after playlist already points at the new list, so syncServicePlaylist
					// compares the service's list against it and carries the service's current
					// track across.
					syncServicePlaylist(playlist); 
				
					refreshList(); 
					
					updateShuffleIndicator(getShuffleMode()); 
					updateRepeatIndicator(getRepeatMode()); 
					
					// The freshly loaded list is written back through the manager so the saved
					// file matches the modes just applied.
					savePlaylist(); 
					
					// When the service was on the old list or had none, it is switched to the new
					// instance so both sides share one object and one current index.
					if ( isPlayingOldPlaylist ) {
						audioService.setPlaylist(playlist); 
						audioService.startPosition = 0; 
					}
					
					refreshPlaybackUi(); 
					
					// refreshPlaybackUi never starts the blinker, so a paused service on this
					// playlist needs it restarted here.
					if ( audioService != null && isPlayingCurrentPlaylist() ) {
						AudioService.PlaybackState state = audioService.getPlaybackState(); 

						if ( state == AudioService.PlaybackState.Paused ) {
							if ( blinker != null ) {
								blinker.start(); 
							}
						}
					}
				}
			} 
			else if ( "com.mivorio.dev653890.app649692.Audio174896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
				// No usable cached playlist came back, so the list is rebuilt by expansion, whose
				// answer arrives later as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist(); 
			} 
			else if ( "com.mivorio.dev653890.app649692.Audio174896.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
				// Same swap as for a loaded playlist, but without a save here, because
				// expandPlaylist asks the manager to save after expanding.
				boolean isPlayingOldPlaylist = !((audioService == null) || (
						(audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)
				)); 
				
				Playlist.RepeatMode savedRepeatMode = getRepeatMode(); 
				Playlist.PlaylistMode savedShuffleMode = getShuffleMode(); 
				
				Playlist newPlaylist = Audio174896_PlaylistManager.getCurrentPlaylist(); 
				if ( newPlaylist != null ) {
					playlist = newPlaylist; 
					playlist.repeatMode = savedRepeatMode; 
					playlist.playlistMode = savedShuffleMode; 
				
					syncServicePlaylist(playlist); 
				
					refreshList(); 
					
					updateShuffleIndicator(getShuffleMode()); 
					updateRepeatIndicator(getRepeatMode()); 
					
					if ( isPlayingOldPlaylist ) {
						audioService.setPlaylist(playlist); 
						audioService.startPosition = 0; 
					}
				}
				// Runs whether or not a playlist came back, ending the progress spinner that
				// expandPlaylist started through hideRefreshAction.
				showRefreshAction(); 
			} 
			else if ( "com.mivorio.dev653890.app649692.Audio174896.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
			} 
			else if ( "com.mivorio.dev653890.app649692.Audio174896.PlaylistManager.broadcast.ERROR".equals(action) ) { 
				// A missing status leaves the ERROR broadcast ignored. Of the named statuses, only
				// ERROR_EXPANDING has an effect, restoring the refresh action so the user can try
				// again.
				String stateName = intent.getStringExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.STATUS"); 

				if ( stateName != null ) {
					PlaylistStatus state = PlaylistStatus.valueOf(stateName); 
				
					switch ( state ) {
						case ERROR_LOADING :
							break;
						case ERROR_SAVING :
							break;
						case ERROR_EXPANDING :
							showRefreshAction(); 
							break;
						default :
							break;
					}
				}
			} 
		} 
	} 
	private PlaylistManagerReceiver playlistReceiver; 
	
	
	/**
	 * Background pass that reconciles the cache service's record for each playlist track with the
	 * files on disk and with what the audio service is doing now. It returns a Boolean telling
	 * whether any record changed, and onPostExecute then redraws the list. The activity field must
	 * be set before execute; cacheConnection does this, and onStop cancels the task.
	 */
	final class CacheSyncTask 
			extends AsyncTask<Object, Object, Object> 
	{ 
		/**
		 * Assigned by cacheConnection right before execute; doInBackground reads its fields from
		 * the worker thread.
		 */
		Audio174896 activity;


		@Override
		protected final Object doInBackground(Object[] none) {
			boolean listChanged = false; 
			
			if ( activity.playlist == null || activity.cacheService == null ) {
				if ( activity.playlist != null ) {
					final AudioCacheService cacheService = activity.cacheService; 
				}
			}
			else {
				// Both settings are read once per pass, so a change during the pass is not seen
				// until the next one.
				boolean cacheAvailable = CacheSettings.isCacheEnabled(); 
				boolean connected = NetworkUtils.isDownloadAllowed(); 
				
				if ( activity.audioService != null ) {
					// Here the flag means this screen's playlist is the same as the one the
					// service holds.
					boolean isPlayingOldPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist()); 
					// When the service plays some other playlist, the empty item is what each
					// track is matched against, instead of the service's current item.
					AudioItem currentItem = isPlayingOldPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty(); 
					
					int count = activity.playlist.size(); 
					// Cancellation is checked before each track; a cancelled pass still returns
					// whatever changes it already made, but onPostExecute does not run for it.
					for ( int i=0 ; (i < count) && !isCancelled() ; ++i ) {
						AudioItem item = activity.playlist.getItem(i); 
						if ( item != null ) {
							String fromUri = item.uri; 
							boolean isCurrentItem = item.matches(currentItem); 
							
							// Only tracks that already have a download record are reconciled;
							// tracks without one are left untouched.
							if ( activity.cacheService.isDownloaded(fromUri) ) {
								CacheItem cached = activity.cacheService.getCacheItem(fromUri); 
								// For records marked cached, the flag is cleared when caching is
								// disabled or the file is gone, so the track no longer claims a
								// local copy.
								if ( cached.cached ) {
									// Available needs caching enabled, a non-empty file name and
									// an existing file at the cache service's path for that name,
									// all checked in this order.
									boolean available = cacheAvailable 
										&&   (
													 (activity.cacheService != null) 
												&&  (cached.fileName != null) 
												&&  !cached.fileName.isEmpty() 
												&&   new File(activity.cacheService.getCachedFilePath(cached.fileName)).exists() 
											); 
									if ( !available ) {
										activity.cacheService.setOverwriteFlag(fromUri, false); 
										listChanged = true; 
									}
								}
								else if ( cached.state == CacheItem.CacheState.DOWNLOADED ) {
									boolean available = cacheAvailable 
										&&   (
													 (activity.cacheService != null) 
												&&  (cached.fileName != null) 
												&&  !cached.fileName.isEmpty() 
												&&   new File(activity.cacheService.getCachedFilePath(cached.fileName)).exists() 
											); 
									if ( available ) {
										activity.cacheService.setOverwriteFlag(fromUri, true); 
									}
									else {
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE); 
									}
									listChanged = true; 
								}
								
								CacheItem.CacheState cacheState = cached.state; 
								
								// Queued downloads are started only when downloading is allowed,
								// and never for live streams or tracks that are not cacheable.
								if ( connected && (cacheState == CacheItem.CacheState.QUEUED) ) {
									if ( item.isCacheable() && !item.streamType.isLiveStream() ) {
										activity.cacheService.downloadFile(item.uri); 
									}
								}
								else if ( ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) ) {
									if ( !isPlayingOldPlaylist || !isCurrentItem ) {
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED); 
										listChanged = true;
									}
								}
							}
							
							// The service's current track then gets its live state: STREAMING or
							// PLAYING while playing, PAUSED while paused. Any other player state
							// leaves the record as it was.
							if ( isPlayingOldPlaylist && isCurrentItem ) {
								if ( activity.audioService.isPlaying() ) {
									activity.cacheService.setStatus(fromUri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING); 
									listChanged = true;
								}
								else if ( activity.audioService.isPaused() ) {
									activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED); 
									listChanged = true;
								}
							}
						}
					}
				} 
				else {
					// Without a bound audio service, only file availability is reconciled; play
					// state marks are left as stored.
					int count = activity.playlist.size(); 
					for ( int i=0 ; (i < count) && !isCancelled() ; ++i ) {
						AudioItem item = activity.playlist.getItem(i); 
						if ( item != null ) {
							String fromUri = item.uri; 
							
							if ( activity.cacheService.isDownloaded(fromUri) ) {
								CacheItem cached = activity.cacheService.getCacheItem(fromUri); 
								if ( cached.cached ) {
									boolean available = cacheAvailable 
											&&   (
														 (activity.cacheService != null) 
													&&  (cached.fileName != null) 
													&&  !cached.fileName.isEmpty() 
													&&   new File(activity.cacheService.getCachedFilePath(cached.fileName)).exists() 
												); 
									if ( !available ) {
										activity.cacheService.setOverwriteFlag(fromUri, false); 
										listChanged = true; 
									}
								}
								else if ( cached.state == CacheItem.CacheState.DOWNLOADED ) {
									boolean available = cacheAvailable 
											&&   (
														 (activity.cacheService != null) 
													&&  (cached.fileName != null) 
													&&  !cached.fileName.isEmpty() 
													&&   new File(activity.cacheService.getCachedFilePath(cached.fileName)).exists() 
												); 
									if ( available ) {
										activity.cacheService.setOverwriteFlag(fromUri, true); 
									}
									else {
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE); 
									}
									listChanged = true; 
								}
							}
						}
					}
				} 
			} 
			
			// The flag is boxed because the task's result type is Object; onPostExecute unboxes it
			// again.
			return new Boolean(listChanged); 
		} 
		
		@Override
		protected final void onCancelled() { 
		} 
		
		@Override
		protected final void onPostExecute(Object result) { 
			// A cancelled task does no UI work, which matters after onStop has unbound the
			// services.
			if ( !isCancelled() ) {
				Boolean listChanged = (Boolean)result; 
				// The result is never null, because doInBackground ends in a single return of a
				// new Boolean.
				if ( listChanged && (activity.recyclerView != null) ) {
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter(); 
					if ( adapter != null ) {
						adapter.notifyDataSetChanged(); 
					}
				}
			}
		} 
	} 
	/**
	 * A new task is made for each cache service connection and is cancelled and cleared in onStop.
	 */
	private CacheSyncTask syncTask; 
	
	
	
	//  Fields.
	//
	private boolean serviceBound; 
	/**
	 * Null until the service connects, and again after onDestroy; the callers guard against null
	 * before using it.
	 */
	private AudioService audioService; 
	private AudioCacheService cacheService; 
	/**
	 * Set when the cache service connects, so onStop unbinds cacheConnection only after it has
	 * connected.
	 */
	private boolean cacheBound; 
	private AudioCacheCallback audioCacheCallback; 
	
	// Dialog support fields.
	//
	boolean showingTrackInfo; 
	/**
	 * The track whose details are being fetched while the progress dialog (id 3) shows; it is
	 * parcelled into the saved state and cleared once the fetch ends or is cancelled.
	 */
	AudioItem pendingTrackInfoItem; 
	private View trackInfoView; 
	/**
	 * The running metadata fetch, kept so the progress dialog's cancel handler and onDestroy can
	 * cancel it.
	 */
	MetadataTask trackInfoTask; 
	/**
	 * Compared by isNewUrl before a live stream's status is fetched; declared volatile because it
	 * can be read from more than one thread.
	 */
	volatile String lastBadUrl; 
	/**
	 * Each trackInfo string is a field of the track info dialog, filled before showDialog(2) and
	 * saved and restored across recreation.
	 */
	String trackInfoArtist; 
	String trackInfoAlbum; 
	String trackInfoYear;
	String trackInfoShoutcast; 
	String trackInfoDescription; 
	String trackInfoTitle; 
	/**
	 * Scroll offset of the dialog's description; it is captured in onSaveInstanceState and
	 * reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY; 
	
	private SeekBar seekBar; 
	private TextView currentTimeView; 
	private TextView totalTimeView; 
	private TextView trackTitleView; 
	private ImageButton playButton; 
	private ImageButton pauseButton; 
	/**
	 * Set when hideRefreshAction runs before the options menu exists, so onCreateOptionsMenu shows
	 * the spinner once the refresh item is available.
	 */
	private boolean startProgressWhenActionReady; 
	/**
	 * Whether the options menu keeps its refresh item; set only for expandable playlists.
	 */
	private boolean needRefreshAction; 
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance; 
	
	protected RecyclerView recyclerView; 
	/**
	 * Null until the options menu is built, and also when needRefreshAction removed the item.
	 */
	private MenuItem refreshMenuItem; 
	protected LinearLayoutManager layoutManager; 
	private boolean playlistExpandable; 
	private Playlist playlist; 
	/**
	 * The last text passed to setTrackTitle, kept even when no title view exists. It is compared
	 * against the no-track placeholder and saved as "StatusText".
	 */
	private String statusText; 

	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
	 * answer; -1 in either means nothing is pending.
	 */
	private int pendingPermissionRequest = -1; 
	private int pendingTrackIndex = -1; 
	private StreamType streamType = StreamType.STREAM; 
	private android.widget.Toast toast = null; 
	/**
	 * Starting ARGB tints for the controls; applyToolbarTheme replaces them with theme or swatch
	 * colors.
	 */
	private int activeTint = 0xDFFFFFFF; 
	private int inactiveTint = 0xDFFFFFFF; 
	/**
	 * True from the bindService call until onStop, so onStart does not bind twice while a
	 * connection is still pending.
	 */
	private boolean serviceBinding = false; 
	
	private boolean allowRingtone = true; 
	private boolean allowNotificationSound = true; 
	private boolean allowAlarmSound = true; 
	private boolean allowShare = true; 
	private boolean showShareAction = true; 
	
	/**
	 * Visibility that the next blink tick applies to the current time view; each tick flips it.
	 */
	private boolean blinkVisible = false; 
	/**
	 * Created with the activity on the main thread, so its posts run on the UI thread even when a
	 * metadata callback arrives on another thread.
	 */
	private final Handler uiHandler = new Handler(); 
	private int displayRotation = -1; 
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It is consumed once, by
	 * onServiceConnected or by refreshList, whichever runs first with both a service and a
	 * playlist.
	 */
	private int autoPlayTrack = -1;
	private boolean playFirstTrackPending;

	int appNameId = -1; 
	
	private int toolbarColor; 

    /**
     * Connection callback for the audio service. On connect it syncs the UI, reconciles the two
     * playlists and plays any track the launch requested.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder; its reference may yield null, which
            // every following step checks.
            audioService = (AudioService) ((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            if ( audioService != null
            &&  isPlayingCurrentPlaylist()
            &&  audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                if ( blinker != null )
                    blinker.start();
            }

            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service holding a non-empty playlist that is the same as this one is adopted,
                // so both sides share one instance and one current index. A service with no or an
                // empty playlist is given this one. A service on a different non-empty playlist
                // keeps it untouched.
                if(!(servicePlaylist == null || servicePlaylist.size() == 0))
                {
                    if(playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;

                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;

                    audioService.setAutoStart(false);
                }

                // A requested index takes precedence over the play-first flag, and both are
                // cleared so a reconnect does not replay the track.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrackPending = false;
                } else if(playFirstTrackPending) {
                    playTrack(0);
                    playFirstTrackPending = false;
                }
            }

            // Indicators are taken from the saved preferences, which are the source of truth for
            // both modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it names the cache file, requests a load and
     * starts a new CacheSyncTask pass against the bound service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFileAndSave("audio_cache.dat");
            cacheService.requestLoad("Audio174896_cache.dat");
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio174896.this;
            syncTask.execute();
        }
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // The callback field is cleared together with the bound flag, so nothing keeps a
            // callback for a service that is gone.
            audioCacheCallback = null;
        }
    };

    /**
     * Each tick flips the current time's visibility; the Paused broadcast starts the blinker and
     * resetBlink stops it and leaves the text visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run()
        {
            if ( currentTimeView != null )
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms only while the service reports playing, so the loop ends on its
     * own after a pause or stop. A position of -1 is passed to the seek bar, which clamps it to
     * its minimum, and the time reads "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run()
        {
            if ( audioService == null ) {
                return;
            }

            if ( seekBar != null ) {
                int progress;

                progress = audioService.getPosition();

                if ( progress != -1 ) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                if ( audioService.isPlaying() ) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

	/**
	 * Id 2 is the track info dialog and id 3 the indeterminate progress shown while details are
	 * fetched; onPrepareDialog fills the first and starts the fetch for the second.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2 : {  // SHOW_TRACK_INFO
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its text and scroll views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null); 
			return new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both closing paths clear the flag, so a dismissed dialog is not restored
						// after recreation.
						showingTrackInfo = false; 
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false; 
					} 
				})
				.create(); 
		}
		case 3 : {  // GETTING_TRACK_INFO
		    final ProgressDialog dialog = new ProgressDialog(this);
		    dialog.setMessage(getString(R.string.getting_track_info));
		    dialog.setIndeterminate(true);
		    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    	@Override
		    	public void onCancel(DialogInterface dialog) {
		    		// Cancelling stops the fetch and drops the pending item, and removeDialog
		    		// makes the next showDialog(3) build a fresh dialog.
		    		if ( trackInfoTask != null ) {
		    			trackInfoTask.cancel(true);
		    			trackInfoTask = null;
		    			pendingTrackInfoItem = null;
		    			removeDialog(3); 
		    		}
		    	}
		    });
		    return dialog;
		} 
		}
		
		// Other ids are passed to the superclass.
		return super.onCreateDialog(id); 
	} 

	@Override
	protected void onDestroy() {
		// The field is cleared before cancelling, so any callback reached during cancellation sees
		// no task.
		if ( trackInfoTask != null ) {
			final MetadataTask task = trackInfoTask; 
			trackInfoTask = null; 
			task.cancel(true); 
		}
		pendingTrackInfoItem = null; 
        audioService = null;
		super.onDestroy(); 
	} 
	
	@Override
	public void onBackPressed() { 
		super.onBackPressed(); 
	} 

    private static String getAnalyticsEventName() {
        // "Audio".toLowerCase() plus "_event" gives "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

	@Override
	protected boolean isParentReachable() {
		return Audio174896.parentChecker.isParentReachable(this, "material");
	} 
	
	@Override
	protected boolean isDetailActivity() {
		return false; 
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Class names of possible parent screens, read from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes); 
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true; 
	} 

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main); 
	} 

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false; 
	} 

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTitleForAnalytics() { 
		return getString(R.string.Audio174896_activity_title); 
	} 

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    } 

	@Override
	public void onItemClick(int trackIndex) {
		// Negative indices are ignored, so no track is selected or played for them.
		if ( trackIndex < 0 ) {
			return; 
		}
		playTrack(trackIndex); 
		Audio174896.getAnalyticsEventName(); 
		getActivityTitleForAnalytics(); 
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
		if ( (playlist != null) && playlist.isValidIndex(trackIndex) ) {
			AudioItem item = playlist.getItem(trackIndex); 
			if ( item != null ) {
				menu.setHeaderTitle(item.title); 
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info); 
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title); 
			}
			// The ringtone entry appears only on devices that hasPhone reports as having
			// telephony.
			if ( allowRingtone && hasPhone() ) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone); 
			}
			if ( allowNotificationSound ) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound); 
			}
			if ( allowAlarmSound ) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound); 
			}
			if ( allowShare ) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share); 
			}
			// Each entry below is guarded by the first check of its handler in onContextItemSelected.
			if ( (item != null) && item.isCacheable() && !item.streamType.isLiveStream() ) {
				menu.add(11, trackIndex, Menu.NONE, R.string.audio_context_menu_download_and_play); 
				menu.add(12, trackIndex, Menu.NONE, R.string.audio_context_menu_download); 
			}
			if ( (cacheService != null) && (item != null) ) {
				menu.add(13, trackIndex, Menu.NONE, R.string.audio_context_menu_cancel_download); 
			}
			menu.add(14, trackIndex, Menu.NONE, R.string.audio_context_menu_play); 
			// Pause and stop are offered only for the track that is current in the playlist the
			// service is playing.
			if ( (audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex) ) {
				menu.add(16, trackIndex, Menu.NONE, R.string.audio_context_menu_pause); 
				menu.add(17, trackIndex, Menu.NONE, R.string.audio_context_menu_stop); 
			}
			if ( audioService != null ) {
				menu.add(18, trackIndex, Menu.NONE, R.string.audio_context_menu_restart); 
			}
			if ( item != null ) {
				menu.add(19, trackIndex, Menu.NONE, R.string.audio_context_menu_delete_download); 
			}
		}
	}

	@Override
	public void onClick(View view) {
		if ( view == null ) {
			return; 
		}
		int id = view.getId(); 
		if ( id == R.id.play ) {
			if ( audioService != null ) {
				// The service is given this playlist first, so the play intent's TRACK_INDEX (the
				// current index, or 0 when there is no playlist) refers to this list.
				audioService.setPlaylist(playlist); 
				audioService.startPosition = 0; 
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()); 
				intent.putExtra("com.mivorio.dev653890.app649692.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0); 
				intent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYER_TYPE", 0); 
				startService(intent); 
				Audio174896.getAnalyticsEventName(); 
				getActivityTitleForAnalytics(); 
			}
		}
		else if ( id == R.id.pause ) {
			if ( audioService != null ) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass())); 
			}
		}
		else if ( id == R.id.stop ) {
			if ( audioService != null ) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass())); 
			}
		}
		else if ( id == R.id.prev ) {
			// When the service plays this playlist it moves the track itself; otherwise only the
			// playlist's own index moves and the rows are redrawn, with nothing starting to play.
			if ( isPlayingCurrentPlaylist() ) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass())); 
			}
			else if ( playlist != null ) {
				playlist.previous(); 
				RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
				if ( adapter != null ) {
					adapter.notifyDataSetChanged(); 
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); 
			}
		}
		else if ( id == R.id.next ) {
			if ( isPlayingCurrentPlaylist() ) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass())); 
			}
			else if ( playlist != null ) {
				playlist.next(Playlist.AdvanceReason.MANUAL); 
				RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
				if ( adapter != null ) {
					adapter.notifyDataSetChanged(); 
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); 
			}
		}
		else if ( id == R.id.indicator_shuffle ) {
			// Only SEQUENTIAL switches to SHUFFLE; every other mode switches back to SEQUENTIAL.
			if ( getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ) {
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on)); 
			}
			else {
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off)); 
			}
		}
		else if ( id == R.id.indicator_repeat ) {
			// Each tap moves the repeat mode one step: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
			// ALL_TRACKS to OFF, with a toast naming the new mode.
			switch ( getRepeatMode() ) {
				case OFF :
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); 
					break;
				case ONE_TRACK :
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); 
					break;
				case ALL_TRACKS :
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off)); 
					break;
				default :
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId(); 
		if ( itemId == -1 ) {
			return super.onContextItemSelected(item); 
		}
		int groupId = item.getGroupId(); 
		if ( groupId == 6 ) { // track info
			if ( playlist != null ) {
				AudioItem audioItem = playlist.getItem(itemId); 
				if ( audioItem != null ) {
					audioItem.streamType.isLiveStream(); 
					pendingTrackInfoItem = audioItem; 
					// Showing dialog 3 triggers onPrepareDialog, which starts the metadata fetch
					// for the pending item.
					showDialog(3); 
				}
			}
			return true; 
		}
		switch ( groupId ) {
			case 1 :
				if ( allowRingtone ) {
					// Without the system write-settings permission, the request is parked and the
					// user is sent to the settings screen first; setSoundWithPermission then
					// checks storage access.
					if ( canWriteSettings() ) {
						setSoundWithPermission(1, itemId); 
					}
					else {
						requestWriteSettingsPermission(1, itemId); 
					}
				}
				return true; 
			case 2 :
				if ( allowNotificationSound ) {
					if ( canWriteSettings() ) {
						setSoundWithPermission(2, itemId); 
					}
					else {
						requestWriteSettingsPermission(2, itemId); 
					}
				}
				return true; 
			case 3 :
				if ( allowAlarmSound ) {
					if ( canWriteSettings() ) {
						setSoundWithPermission(3, itemId); 
					}
					else {
						requestWriteSettingsPermission(3, itemId); 
					}
				}
				return true; 
			case 4 : {
				if ( allowShare ) {
					Intent intent = null; 
					if ( playlist != null ) {
						AudioItem audioItem = playlist.getItem(itemId); 
						if ( audioItem != null ) {
							String shareText = describeTrack(audioItem); 
							if ( shareText.length() == 0 ) {
								shareText = getString(R.string.listening_to, AppTheme.getAppName(this, appNameId)); 
							}
							intent = new Intent(android.content.Intent.ACTION_SEND); 
							intent.setType("text/plain"); 
							intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText); 
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show(); 
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); 
					}
					if ( intent != null ) {
						startActivity(intent); 
					}
				}
				return true; 
			}
			case 11 : { // download and play
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(itemId); 
					if ( (audioItem != null) && audioItem.isCacheable() && !audioItem.streamType.isLiveStream() ) {
						// Extras are not compared when PendingIntents are matched, so a fresh
						// request code keeps one track's autoplay intent from replacing another
						// track's pending one.
						int requestCode = IdGenerator.nextId(); 
						Playlist currentPlaylist = playlist; 
						String title = audioItem.title; 
						Intent playIntent = new Intent("com.mivorio.dev653890.app649692.audio.action.PLAY", null, this, AudioService.class); 
						playIntent.putExtra("com.mivorio.dev653890.app649692.extra.TRACK_INDEX", itemId); 
						playIntent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYER_TYPE", 0); 
						if ( currentPlaylist != null ) {
							playIntent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYLIST_ID", currentPlaylist.id); 
						}
						playIntent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYLIST_MANAGER_PREFIX", Audio174896_PlaylistManager.getPrefix()); 
						if ( (title != null) && !title.isEmpty() ) {
							playIntent.putExtra("com.mivorio.dev653890.app649692.extra.TITLE", title); 
						}
						// The playlist load request is wrapped as its own PendingIntent and
						// carried along, so whoever fires the autoplay intent can also have the
						// playlist reloaded.
						Intent loadIntent = Audio174896_PlaylistManager.createLoadIntent(this, "Audio174896_playlist.json"); 
						playIntent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0)); 
						PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0); 
						if ( autoplayPendingIntent == null ) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show(); 
							return true; 
						}
						// A bound cache service is called directly; otherwise the download is
						// started as a service command carrying the same uri and autoplay intent.
						if ( cacheService != null ) {
							cacheService.download(audioItem.uri, false, true, autoplayPendingIntent); 
						}
						else {
							Intent downloadIntent = new Intent("com.mivorio.dev653890.app649692.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class); 
							downloadIntent.putExtra("com.mivorio.dev653890.app649692.extra.FROM_URI", audioItem.uri); 
							downloadIntent.putExtra("com.mivorio.dev653890.app649692.extra.AUTOPLAY", true); 
							downloadIntent.putExtra("com.mivorio.dev653890.app649692.extra.AUTOPLAY_INTENT", autoplayPendingIntent); 
							startService(downloadIntent); 
						}
						Audio174896.getAnalyticsEventName(); 
						getActivityTitleForAnalytics(); 
					}
				}
				return true; 
			}
			case 12 : { // download
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(itemId); 
					if ( (audioItem != null) && audioItem.isCacheable() && !audioItem.streamType.isLiveStream() ) {
						if ( cacheService != null ) {
							cacheService.downloadFile(audioItem.uri); 
							return true; 
						}
						Intent downloadIntent = new Intent("com.mivorio.dev653890.app649692.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class); 
						downloadIntent.putExtra("com.mivorio.dev653890.app649692.extra.FROM_URI", audioItem.uri); 
						downloadIntent.putExtra("com.mivorio.dev653890.app649692.extra.AUTOPLAY", false); 
						startService(downloadIntent); 
					}
				}
				return true; 
			}
			case 13 : { // cancel download
				if ( (playlist != null) && (cacheService != null) ) {
					AudioItem audioItem = playlist.getItem(itemId); 
					if ( audioItem != null ) {
						cacheService.cancelDownload(audioItem.uri); 
					}
				}
				return true; 
			}
			case 14 :
			case 15 :
				playTrack(itemId); 
				Audio174896.getAnalyticsEventName(); 
				getActivityTitleForAnalytics(); 
				return true; 
			case 16 : // pause
				// Pause and stop act only on the service's current track within this playlist,
				// mirroring the conditions under which the menu offered them.
				if ( (audioService != null) && (playlist != null) 
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) ) {
					audioService.startPosition = 0; 
					audioService.setAutoStart(false); 
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass())); 
				}
				return true; 
			case 17 : // stop
				if ( (audioService != null) && (playlist != null) 
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) ) {
					audioService.startPosition = 0; 
					audioService.setAutoStart(false); 
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass())); 
				}
				return true; 
			case 18 : { // rewind
				// For the current track the player seeks to 0 and the saved progress is reset. For
				// any other track only the saved progress is reset, and only when the cache
				// service is bound.
				if ( (audioService != null) && (playlist != null) ) {
					boolean changed = false; 
					if ( playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId) ) {
						audioService.startPosition = 0; 
						audioService.setAutoStart(false); 
						audioService.seekTo(0); 
						if ( cacheService != null ) {
							cacheService.setProgress(playlist.getItemUri(itemId), 0); 
						}
						changed = true; 
					}
					else if ( cacheService != null ) {
						cacheService.setProgress(playlist.getItemUri(itemId), 0); 
						changed = true; 
					}
					if ( changed ) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
						if ( adapter != null ) {
							adapter.notifyDataSetChanged(); 
						}
					}
				}
				return true; 
			}
			case 19 : { // delete
				if ( playlist != null ) {
					AudioItem audioItem = playlist.getItem(itemId); 
					if ( audioItem != null ) {
						if ( cacheService != null ) {
							// A bound cache service deletes the file directly; otherwise a DELETE
							// command is sent to the cache service.
							cacheService.deleteCachedFile(audioItem.uri); 
							return true; 
						}
						Intent deleteIntent = new Intent("com.mivorio.dev653890.app649692.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class); 
						deleteIntent.putExtra("com.mivorio.dev653890.app649692.extra.FROM_URI", audioItem.uri); 
						startService(deleteIntent); 
					}
				}
				return true; 
			}
			default :
				return super.onContextItemSelected(item); 
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this); 
		
		setToolbarTitle(R.string.Audio174896_activity_title); 

	    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
	    if ( stub != null) {
	        stub.setLayoutResource(R.layout.music_controls);
	        // An inflated id of -1 lets the inflated layout keep its own root id instead of taking
	        // the stub's.
	        stub.setInflatedId(-1);

	        // Inflate the layout
	        View inflatedView = stub.inflate();
	        if ( inflatedView == null ) {
	        	stub.setVisibility(View.GONE); 
	        }
	    }
	    // The buttons are looked up only if not already cached, and each found button is wired to
	    // this activity's onClick.
	    if ( playButton == null ) {
	    	playButton = (ImageButton)findViewById(R.id.play);
	    }
	    if ( playButton != null ) {
	    	playButton.setOnClickListener(this); 
	    }
	    if ( pauseButton == null ) {
	    	pauseButton = (ImageButton)findViewById(R.id.pause);
	    }
	    if ( pauseButton != null ) {
	    	pauseButton.setOnClickListener(this); 
	    }
	    
	    ImageButton button; 
	    
	    button = (ImageButton)findViewById(R.id.prev);
	    if ( button != null ) {
	    	button.setOnClickListener(this); 
	    }
	    button = (ImageButton)findViewById(R.id.next);
	    if ( button != null ) {
	    	button.setOnClickListener(this); 
	    }
	    
	    button = (ImageButton)findViewById(R.id.indicator_shuffle);
	    if ( button != null ) {
	    	button.setOnClickListener(this); 
	    }
	    
	    button = (ImageButton)findViewById(R.id.indicator_repeat);
	    if ( button != null ) {
	    	button.setOnClickListener(this); 
	    }
	    
		// Several methods later dereference recyclerView without checking, so the layout must
		// contain this view.
		recyclerView = (RecyclerView)findViewById(R.id.recycler); 
	    recyclerView.setHasFixedSize(true); 
	    
	    // Vertical scrolling.
	    layoutManager = new LinearLayoutManager(this); 
	    recyclerView.setLayoutManager(layoutManager); 
		
		if ( appNameId == -1 ) {
			appNameId = AppTheme.getAppNameId(this);
		}
	    
		// True when the track info dialog was showing or being fetched.
		boolean restoringTrackInfo; 
		if ( savedInstanceState != null ) {
			// The dialog is also treated as being restored when a fetch was running, even though
			// it was not yet showing.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"); 
			showingTrackInfo = restoringTrackInfo; 
			lastBadUrl = savedInstanceState.getString("LastBad7Html"); 
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"); 
			if ( pendingTrackInfoItem != null ) {
				restoringTrackInfo = true; 
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle"); 
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum"); 
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist"); 
			trackInfoYear = savedInstanceState.getString("TrackInfoYear"); 
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast"); 
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription"); 
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0); 
			
			statusText = savedInstanceState.getString("StatusText"); 
			if ( statusText != null ) {
				// The restored title is shown straight away, before any service connects and sends
				// updates.
				setTrackTitle(statusText); 
			}
			startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady"); 
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction"); 
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable"); 
		}
		else {
			restoringTrackInfo = false; 
		}
		
		final Intent intent = this.getIntent(); 
		// A recreated screen does not replay the launch's track.
		if ( intent != null && savedInstanceState == null ) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1); 
			intent.getBooleanExtra("fromNotification", false); 
		}
		playFirstTrackPending = false; 
		
		// Nothing is requested while the manager is still loading or expanding, because the
		// pending request will answer by broadcast anyway.
		if ( !Audio174896_PlaylistManager.isLoadingOrExpanding(this) ) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio174896_track_types,  R.array.Audio174896_track_files); 
			if ( playlistExpandable ) {
				needRefreshAction = true; 
				// DAY_IN_MILLIS is 86,400,000 ms, so a cached playlist up to a day old is
				// accepted; while a track info dialog is showing or being restored the limit
				// passed is 0 instead.
				final long maxCacheAgeMillis = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0; 
				loadPlaylistFromCache(maxCacheAgeMillis); 
			}
			else {
				// A playlist that is not expandable is built synchronously from the resource
				// arrays and shown at once, without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this); 
				expander.key = "Audio174896/playlist_649692_653890_174896"; 
				Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio174896_track_files, R.array.Audio174896_track_titles, R.array.Audio174896_track_descriptions, R.array.Audio174896_track_types); 
				loaded.source = Playlist.PlaylistSource.AUTOMATIC; 
				loaded.playlistMode = getShuffleMode(); 
				loaded.repeatMode = getRepeatMode(); 
				loaded.className = this.getClass().getName(); 
				playlist = loaded.build(); 
				 
				refreshList(); 
			}
		}
		else {
			if ( savedInstanceState == null ) {
				// The flags are recomputed only on a first launch; a recreated screen keeps the
				// values restored from its saved state.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio174896_track_types,  R.array.Audio174896_track_files); 
				needRefreshAction = playlistExpandable; 
			}
			
			if ( Audio174896_PlaylistManager.isExpanding(this) ) {
				hideRefreshAction(); 
			}
		}
		
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);         
		
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout)); 
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
        if ( display != null ) {
        	displayRotation = display.getRotation(); 
        }
        
        // Passing -1 uses the theme's colors until onToolbarSwatchReady supplies a text color.
        applyToolbarTheme(-1); 
	} 
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad(); 
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout)); 
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState); 
	} 

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState); 
		
		if ( pendingTrackInfoItem != null ) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem); 
		}
		savedInstanceState.putString("LastBad7Html", lastBadUrl); 
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo); 
		// The scroll offset is captured only while the dialog is visible; otherwise the key is not
		// written and a restore reads 0.
		if ( showingTrackInfo && (trackInfoView != null) ) {
			View view = trackInfoView.findViewById(R.id.scrollview); 
			if ( view != null ) {
				trackInfoScrollY = view.getScrollY(); 
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY); 
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle); 
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum); 
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist); 
		savedInstanceState.putString("TrackInfoYear", trackInfoYear); 
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast); 
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription); 
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady); 
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction); 
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable); 
		savedInstanceState.putString("StatusText", statusText); 
	} 
	
	@Override
	protected void onStart() {
		super.onStart(); 
		
		// The stream type preference is re-read on each start, so changes made on other screens
		// take effect.
		streamType = PodcastPreferences.getStreamType(this); 
		
		// The bound and binding flags prevent a second bind while one is active or pending.
		if ( !serviceBound && !serviceBinding ) {
			serviceBinding = true; 
			Intent intent = new Intent("com.mivorio.dev653890.app649692.audio.action.START", null, this, AudioService.class); 
			intent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYER_TYPE", 0); 
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE); 
		}
		// The cache service is bound on every start; onStop unbinds it only once it has connected.
		bindService(new Intent("com.mivorio.dev653890.app649692.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE); 
		
		if ( audioServiceReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev653890.app649692.broadcast.STATE_CHANGED"); 
			filter.addAction("com.mivorio.dev653890.app649692.broadcast.NOW_PLAYING_TEXT_CHANGED"); 
			filter.addAction("com.mivorio.dev653890.app649692.broadcast.POSITION_CHANGED"); 
			filter.addAction("com.mivorio.dev653890.app649692.broadcast.TRACK_CHANGED"); 
			filter.addAction("com.mivorio.dev653890.app649692.broadcast.ERROR"); 
			filter.addCategory(Intent.CATEGORY_DEFAULT); 
			audioServiceReceiver = new AudioServiceReceiver(); 
			if ( audioServiceReceiver != null ) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter); 
			}
		}
		
		if ( ringtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev653890.app649692.SetRingtoneService.RINGTONE_SET"); 
			filter.addAction("com.mivorio.dev653890.app649692.SetRingtoneService.ERROR"); 
			filter.addCategory(Intent.CATEGORY_DEFAULT); 
			ringtoneReceiver = new SetRingtoneReceiver(); 
			if ( ringtoneReceiver != null ) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter); 
			}
		}
		
		if ( playlistReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev653890.app649692.Audio174896.PlaylistManager.broadcast.PLAYLIST_LOADED"); 
			filter.addAction("com.mivorio.dev653890.app649692.Audio174896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); 
			filter.addAction("com.mivorio.dev653890.app649692.Audio174896.PlaylistManager.broadcast.PLAYLIST_SAVED"); 
			filter.addAction("com.mivorio.dev653890.app649692.Audio174896.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); 
			filter.addAction("com.mivorio.dev653890.app649692.Audio174896.PlaylistManager.broadcast.ERROR"); 
			filter.addCategory(Intent.CATEGORY_DEFAULT); 
			playlistReceiver = new PlaylistManagerReceiver(); 
			if ( playlistReceiver != null ) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter); 
			}
		}
		
		// Usually runs before the service connects, so it shows the idle state until
		// onServiceConnected refreshes again.
		refreshPlaybackUi(); 
	} 
	
	@Override
	protected void onStop() {
		super.onStop(); 
		
		// Only expandable playlists are saved, and not while the manager is already saving or
		// expanding.
		if ( playlistExpandable && !Audio174896_PlaylistManager.isSavingOrExpanding(this) ) {
			savePlaylist(); 
		}
		
		if ( syncTask != null ) {
			syncTask.cancel(true); 
			syncTask = null; 
		}
		
		// A bind still pending is also unbound, because the registration made by bindService must
		// be undone even if no connection arrived.
		if ( serviceBound || serviceBinding ) {
			unbindService(serviceConnection); 
			serviceBound = false; 
			serviceBinding = false; 
		}
		if ( cacheBound ) {
			unbindService(cacheConnection); 
			cacheBound = false; 
			cacheService = null; 
		}
		
		if ( audioServiceReceiver != null ) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver); 
			audioServiceReceiver = null; 
		}
		if ( ringtoneReceiver != null ) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver); 
			ringtoneReceiver = null; 
		}
		if ( playlistReceiver != null ) {
			localBroadcastManager.unregisterReceiver(playlistReceiver); 
			playlistReceiver = null; 
		}
		
		// The cached views are cleared so the next start looks them up again; the other text views
		// stay cached.
		trackTitleView = null; 
		seekBar = null; 
		// Clears any refresh spinner so a later start does not keep it.
		showRefreshAction(); 
	} 
	
	@Override
	protected void onResume() {
		super.onResume(); 
	} 
	
	@Override
	protected void onRestart() {
		super.onRestart(); 
		
		// On return, an expandable list is re-synced with the manager: an EXPANDED status requests
		// another expansion, and a SAVED one reloads the file with the one-day age limit.
		if ( playlistExpandable ) {
			AdManager.refreshState(); 
			PlaylistStatus status = Audio174896_PlaylistManager.getStatus(this); 
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist(); 
			}
			else if ( status == PlaylistStatus.SAVED ) {
				loadPlaylistFromCache(DateUtils.DAY_IN_MILLIS); 
			}
		}
	} 
	
	@Override
	protected void onPause() {
		super.onPause(); 
		
		// The list position and the playlist's state are written on each pause, so they survive
		// the process being stopped.
		savePlaybackState(); 
		
		retainingInstance = false; 
	} 
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true; 
		return super.onRetainCustomNonConfigurationInstance(); 
	} 
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog); 
		
		switch (id) {
		case 3 : { // GETTING_TRACK_INFO 
			final AudioItem item = pendingTrackInfoItem; 
			
			// With nothing pending, as after a cancel or a restore without an item, the dialog is
			// removed in a post so it happens after showDialog has returned.
			if ( item == null ) {
				if ( uiHandler != null ) {
					uiHandler.post(new Runnable() { 
						@Override
						public void run() {
							removeDialog(3); 
						}
					}); 
				}
			}
			else if ( item.streamType.isLiveStream() ) {
				// Live streams get stream status info, fetched only when the uri differs from
				// lastBadUrl; otherwise the dialog opens with empty stream info.
				if ( isNewUrl(item.uri) ) {
					pendingTrackInfoItem = item; 
					final ShoutcastMetadataTask task = new ShoutcastMetadataTask(new MetadataFetchTask.ResultCallback() {
						@Override
						public void onResult(ShoutcastInfo shoutcastInfo) {
							showTrackInfo(item, shoutcastInfo); 
						}
						@Override
						public void onError(String url, int code) {
						}
					}); 
					// The task is stored so the cancel handler and onDestroy can stop it.
					trackInfoTask = task; 
					task.execute(item.uri); 
				}
				else {
					showTrackInfo(item, ShoutcastInfo.empty()); 
				}
			}
			else {
				pendingTrackInfoItem = item; 
				final MetadataListener callback = new MetadataListener() { 
					@Override
					public void onTrackInfo(final TrackInfo metadata) {
						// Cleared as in showTrackInfo, so a finished fetch is not saved as running.
						trackInfoTask = null; 
						pendingTrackInfoItem = null; 
						if ( uiHandler != null ) {
							// The callback may arrive off the main thread, so the dialog swap is
							// posted to the UI handler.
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3); 
									// The empty marker is compared by reference; when there is no
									// metadata, artist, album and year are blanked rather than
									// left from an earlier track.
									if ( (metadata != null) && (metadata != TrackInfo.empty()) ) {
										// Track metadata.
										//
										trackInfoArtist = metadata.artist; 
										trackInfoAlbum = metadata.album; 
										trackInfoYear = metadata.year; 
									}
									else {
										trackInfoArtist = ""; 
										trackInfoAlbum = ""; 
										trackInfoYear = ""; 
									}
									trackInfoShoutcast = ""; 
									trackInfoDescription = item.description; 

									if ( (metadata != null) && (metadata.title.length() > 0) ) {
										// With item title A and metadata title B, the dialog title
										// becomes A, a blank line, then B.
										trackInfoTitle = item.title + System.getProperty("line.separator") + System.getProperty("line.separator") + metadata.title; 
									}
									else {
										trackInfoTitle = item.title; 
									}
									trackInfoScrollY = 0; 
									showingTrackInfo = true; 
									showDialog(2); 
								}
							});
						}
					}
				}; 

				// Asset paths are prefixed with the playlist's folder; a uri "a.mp3" in folder
				// "music" opens "music/a.mp3", and an empty folder leaves the uri as is.
				if ( item.isAsset() ) {
					final AssetMetadataTask task = new AssetMetadataTask(callback); 
					trackInfoTask = task; 
					try {
						String path = item.uri; 
						String folder = playlist.folder; 
						if ( (folder != null) && !folder.isEmpty() ) {
							path = folder + "/" + path; 
						}
						final AssetFileDescriptor fd = getAssets().openFd(path); 
						task.execute(fd); 
					}
					catch ( IOException exc ) {
						// When the asset cannot be opened, the dialog still appears, showing only
						// the item's own title and description.
						exc.printStackTrace(); 
						trackInfoTask = null; 
						pendingTrackInfoItem = null; 
						if ( uiHandler != null ) {
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(3); 
									trackInfoTitle = item.title; 
									trackInfoArtist = ""; 
									trackInfoAlbum = ""; 
									trackInfoYear = ""; 
									trackInfoShoutcast = ""; 
									trackInfoDescription = item.description; 
									trackInfoScrollY = 0; 
									showingTrackInfo = true; 
									showDialog(2); 
								}
							}); 
						}
					}
				}
				else {
					// Tracks that are not assets have their metadata fetched from their uri by a
					// stream task.
					final StreamMetadataTask task = new StreamMetadataTask(callback); 
					trackInfoTask = task; 
					task.execute(item.uri); 
				}
			}
			break;
		}
		case 2 : { // SHOW_TRACK_INFO
			// Each field with a value shows its heading, divider and text, and an empty or null
			// field hides all three, so the dialog shows only known details.
			if ( showingTrackInfo && (trackInfoView != null) ) {
				TextView view; 
				View viewLayout;
				
				// Title.
				//
				view = (TextView)trackInfoView.findViewById(R.id.title_text); 
				if ( view != null ) {
					// An empty or missing title is replaced by the no-title string rather than
					// leaving a blank line.
					view.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Artist.
				//
				viewLayout = trackInfoView.findViewById(R.id.artist_heading); 
				View viewDivLayout = trackInfoView.findViewById(R.id.artist_line); 
				view = (TextView)trackInfoView.findViewById(R.id.artist_text); 
				if ( (trackInfoArtist != null) && (trackInfoArtist.length() > 0) ) {
					if ( viewLayout != null ) {
						viewLayout.setVisibility(View.VISIBLE); 
					}
					if ( viewDivLayout != null ) {
						viewDivLayout.setVisibility(View.VISIBLE); 
					}

					if ( view != null ) {
						view.setText(trackInfoArtist); 
						view.setVisibility(View.VISIBLE); 
					}
				}
				else {
					if ( viewLayout != null ) {
						viewLayout.setVisibility(View.GONE); 
					}
					if ( viewDivLayout != null ) {
						viewDivLayout.setVisibility(View.GONE); 
					}
					if ( view != null ) {
						view.setVisibility(View.GONE); 
					}
				}

				// Album.
				//
				viewLayout = trackInfoView.findViewById(R.id.album_heading); 
				viewDivLayout = trackInfoView.findViewById(R.id.album_line); 
				view = (TextView)trackInfoView.findViewById(R.id.album_text); 
				if ( (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0) ) {
					if ( viewLayout != null ) {
						viewLayout.setVisibility(View.VISIBLE); 
					}
					if ( viewDivLayout != null ) {
						viewDivLayout.setVisibility(View.VISIBLE); 
					}

					if ( view != null ) {
						view.setText(trackInfoAlbum); 
						view.setVisibility(View.VISIBLE); 
					}
				}
				else {
					if ( viewLayout != null ) {
						viewLayout.setVisibility(View.GONE); 
					}
					if ( viewDivLayout != null ) {
						viewDivLayout.setVisibility(View.GONE); 
					}
					if ( view != null ) {
						view.setVisibility(View.GONE); 
					}
				}

				// Year.
				//
				viewLayout = trackInfoView.findViewById(R.id.year_heading); 
				viewDivLayout = trackInfoView.findViewById(R.id.year_line); 
				view = (TextView)trackInfoView.findViewById(R.id.year_text); 
				if ( (trackInfoYear != null) && (trackInfoYear.length() > 0) ) {
					if ( viewLayout != null ) {
						viewLayout.setVisibility(View.VISIBLE); 
					}
					if ( viewDivLayout != null ) {
						viewDivLayout.setVisibility(View.VISIBLE); 
					}

					if ( view != null ) {
						view.setText(trackInfoYear); 
						view.setVisibility(View.VISIBLE); 
					}
				}
				else {
					if ( viewLayout != null ) {
						viewLayout.setVisibility(View.GONE); 
					}
					if ( viewDivLayout != null ) {
						viewDivLayout.setVisibility(View.GONE); 
					}
					if ( view != null ) {
						view.setVisibility(View.GONE); 
					}
				}

				// Shoutcast.
				//
				viewLayout = trackInfoView.findViewById(R.id.shoutcast_heading); 
				viewDivLayout = trackInfoView.findViewById(R.id.shoutcast_line); 
				view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text); 
				if ( (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0) ) {
					if ( viewLayout != null ) {
						viewLayout.setVisibility(View.VISIBLE); 
					}
					if ( viewDivLayout != null ) {
						viewDivLayout.setVisibility(View.VISIBLE); 
					}

					if ( view != null ) {
						view.setText(trackInfoShoutcast); 
						view.setVisibility(View.VISIBLE); 
					}
				}
				else {
					if ( viewLayout != null ) {
						viewLayout.setVisibility(View.GONE); 
					}
					if ( viewDivLayout != null ) {
						viewDivLayout.setVisibility(View.GONE); 
					}
					if ( view != null ) {
						view.setVisibility(View.GONE); 
					}
				}

				// Description.
				//
				viewLayout = trackInfoView.findViewById(R.id.description_heading); 
				viewDivLayout = trackInfoView.findViewById(R.id.description_line); 
				view = (TextView)trackInfoView.findViewById(R.id.description_text); 
				if ( (trackInfoDescription != null) && (trackInfoDescription.length() > 0) ) {
					if ( viewLayout != null ) {
						viewLayout.setVisibility(View.VISIBLE); 
					}
					if ( viewDivLayout != null ) {
						viewDivLayout.setVisibility(View.VISIBLE); 
					}

					if ( view != null ) {
						view.setText(trackInfoDescription); 
						view.setVisibility(View.VISIBLE); 
						
						// Restore the scroll position.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview); 
						if ( scrollView != null ) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY); 
								}
							}); 
						}
					}
				}
				else {
					if ( viewLayout != null ) {
						viewLayout.setVisibility(View.GONE); 
					}
					if ( viewDivLayout != null ) {
						viewDivLayout.setVisibility(View.GONE); 
					}
					if ( view != null ) {
						view.setVisibility(View.GONE); 
					}
				}
			}
			break;
		}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int textRgb) {
		if ( rgb != -1 ) {
			toolbarColor = rgb; 
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls); 
			if ( layout != null ) {
				layout.setBackgroundColor(toolbarColor); 
			}
		}
		applyToolbarTheme(textRgb);  
	}

	/**
	 * Sets activeTint from the given color or, for -1, from the toolbar theme's primary color;
	 * with no toolbar theme the previous tint stays. inactiveTint is derived from the theme's
	 * secondary text color for that tint. Transport buttons and times get the active tint, and
	 * shuffle and repeat get the inactive one until their indicators are updated.
	 */
	private void applyToolbarTheme(int rgb) {
		if ( rgb == -1 ) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if ( themeId != 0 ) {
				rgb = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
				activeTint = rgb;
			}
		}
		else {
			activeTint = rgb;
		}
		inactiveTint = activeTint; 
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if ( themeId != 0 ) {
			inactiveTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), activeTint);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play); 
		if ( imageView != null ) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN); 
		}

		imageView = (ImageView)findViewById(R.id.pause); 
		if ( imageView != null ) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN); 
		}
		
		TextView view = (TextView)findViewById(R.id.track_title); 
		if ( view != null ) {
			view.setTextColor(activeTint); 
		}
		
		view = (TextView)findViewById(R.id.time_current); 
		if ( view != null ) {
			view.setTextColor(activeTint);
		}

		imageView = (ImageView)findViewById(R.id.prev); 
		if ( imageView != null ) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN); 
		}

		imageView = (ImageView)findViewById(R.id.next); 
		if ( imageView != null ) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN); 
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle); 
		if ( imageView != null ) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN); 
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat); 
		if ( imageView != null ) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN); 
		}

		TextView text = (TextView)findViewById(R.id.time_total);
		if ( text != null ) {
			text.setTextColor(activeTint);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50 : // SETTINGS_REQUEST_CODE
			if ( canWriteSettings() ) {
				if ( (pendingPermissionRequest != -1) && (pendingTrackIndex != -1) ) {
					setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex); 
				}
			}
			else {
				pendingPermissionRequest = -1; 
				pendingTrackIndex = -1; 
			}
			break; 
		default :
			break; 
		}
		
		super.onActivityResult(requestCode, resultCode, data); 
	} 

	private boolean canWriteSettings() {
		// Before Android M writing settings needs no special grant, so it counts as allowed; from
		// M on, Settings.System.canWrite decides.
		boolean canWrite = true; 
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			canWrite = Settings.System.canWrite(this); 
		}
		return canWrite; 
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater(); 
		inflater.inflate(R.menu.audio_list_options_menu, menu); 
		
		// The share item is forced onto the action bar with its icon when sharing is shown, and
		// removed otherwise.
		if ( showShareAction ) {
			MenuItem item = menu.findItem(R.id.share); 
			if ( item != null ) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
				if ( item != null ) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
					item.setIcon(R.drawable.ic_share_black_24dp); 
				}
			}
		}
		else {
			menu.removeItem(R.id.share); 
		}

		// The refresh item is kept only when a refresh makes sense; if a spinner was asked for
		// before the menu existed, it is applied now.
		if ( needRefreshAction ) {
			refreshMenuItem = menu.findItem(R.id.refresh); 
			if ( startProgressWhenActionReady ) {
				hideRefreshAction();
			}
		}
		else {
			refreshMenuItem = null; 
			menu.removeItem(R.id.refresh); 
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false); 
	} 

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The checked shuffle and repeat submenu items follow the saved preferences each time the
		// menu opens.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode); 
		if ( menuItem != null ) {
			SubMenu subMenu = menuItem.getSubMenu(); 
			if ( subMenu != null ) {
				Playlist.PlaylistMode mode = getShuffleMode(); 
				MenuItem subItem = subMenu.findItem((mode == Playlist.PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on); 
				if ( subItem != null ) {
					subItem.setChecked(true); 
				}
			}
		}
		
		menuItem = menu.findItem(R.id.repeat_mode); 
		if ( menuItem != null ) {
			SubMenu subMenu = menuItem.getSubMenu(); 
			if ( subMenu != null ) {
				Playlist.RepeatMode mode = getRepeatMode(); 
				int itemId = R.id.repeat_mode_off; 
				
				switch ( mode ) {
					case OFF :
						itemId = R.id.repeat_mode_off; 
						break;
					case ONE_TRACK :
						itemId = R.id.repeat_mode_single; 
						break;
					case ALL_TRACKS :
						itemId = R.id.repeat_mode_all; 
						break;
					default :
						break;
				}
				MenuItem subItem = subMenu.findItem(itemId); 
				if ( subItem != null ) {
					subItem.setChecked(true); 
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu); 
	} 

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int itemId = item.getItemId();
		boolean taken = false; 
		
		switch ( itemId ) {
			case R.id.refresh :
				// Refresh saves the list position, then asks the manager to expand the playlist
				// again, showing the spinner.
				savePlaybackState(); 
				expandPlaylist();
				Audio174896.getAnalyticsEventName(); 
				getActivityTitleForAnalytics();
				
				taken = true; 
				break;
			
			case R.id.shuffle_mode_off :
	            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on :
	            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off :
	            // Repeat entries are handled only with a playlist present; without one they fall
	            // through to the superclass.
	            if ( playlist != null ) {
	            	setRepeatMode(Playlist.RepeatMode.OFF, null); 
	            	taken = true; 
	            }
				break;
			case R.id.repeat_mode_single :
	            if ( playlist != null ) {
	            	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null); 
	            	taken = true; 
	            }
				break;
			case R.id.repeat_mode_all :
	            if ( playlist != null ) {
	            	setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null); 
	            	taken = true; 
	            }
				break;
				
			case R.id.goto_current_track :
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				taken = true; 
				break;
			
			case R.id.share : {
	            String shareText = "";
	            // Share text prefers the service's now playing text plus the current item's uri.
	            // Otherwise it describes the playlist's current track, and with nothing at all it
	            // names the app.
	            if ( audioService != null && audioService.hasTrack() ) 
	            {
	                String playerMessage = audioService.getNowPlayingText();
	                if ( playerMessage != null ) 
	                {
	                    if ( playerMessage.length() > 0 && !playerMessage.equals(getString(R.string.no_track)) ) 
	                    {
	                        shareText = getString(R.string.listening_to, playerMessage);
	                    }
	                }
	                AudioItem currentItem = audioService.getCurrentItem();
	                if ( currentItem != null && currentItem.hasUrl() ) 
	                {
	                    if ( shareText.length() > 0 ) 
	                    {
	                        shareText += " ";
	                    }
	                    shareText += currentItem.uri;
	                }
	            } 
	            else if ( playlist != null && playlist.getCurrentIndex() != -1 ) 
	            {
					AudioItem currentItem = playlist.getCurrentItem();
	                shareText = describeTrack(currentItem);
	            }
	            if ( shareText.length() == 0 ) 
	            {
	                shareText = getString(R.string.listening_to, AppTheme.getAppName(this, appNameId));
	            }
	            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	            intent.setType("text/plain");
	            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				
				taken = true; 
				break;
			}

			case R.id.stop :
				if ( audioService != null )
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass()); 
					startService(intent); 
				}
				taken = true; 
				break;
		}
		if ( !taken ) {
			if ( super.onOptionsItemSelected(item) ) {
				taken = true; 
			}
		}
		return taken; 
	} 
	
	private void loadPlaylistFromCache(long maxCacheAgeMillis) {
		// The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the age limit decides
		// how old a saved file may be.
		final Intent intent = new Intent("com.mivorio.dev653890.app649692.Audio174896.PlaylistManager.action.LOAD", null, this, Audio174896_PlaylistManager.class); 
		intent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.FILENAME", "Audio174896_playlist.json"); 
		intent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMillis); 
		startService(intent); 
	} 
	 
	private void expandPlaylist() {
		// Expansion is asked of the manager with the resource array ids and the file name, and the
		// manager is told to save once it is done. The playlist set beforehand carries the key,
		// source, current modes and class name; the reply is PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent("com.mivorio.dev653890.app649692.Audio174896.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio174896_PlaylistManager.class); 
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this); 
		expander.key = "Audio174896/playlist_649692_653890_174896"; 
		expander.source = Playlist.PlaylistSource.AUTOMATIC; 
		expander.playlistMode = getShuffleMode(); 
		expander.repeatMode = getRepeatMode(); 
		expander.className = this.getClass().getName(); 
		Audio174896_PlaylistManager.setCurrentPlaylist(expander.build()); 
	  	intent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.FILES_RES_ID", R.array.Audio174896_track_files); 
	  	intent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio174896_track_titles); 
	  	intent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio174896_track_descriptions); 
	  	intent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio174896_track_types); 
	  	intent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.FILENAME", "Audio174896_playlist.json"); 
	  	intent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true); 
		startService(intent); 
		hideRefreshAction(); 
	}

	private void savePlaylist() { 
		final Intent intent = new Intent("com.mivorio.dev653890.app649692.Audio174896.PlaylistManager.action.SAVE", null, this, Audio174896_PlaylistManager.class); 
		intent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.FILENAME", "Audio174896_playlist.json"); 
		// The playlist travels through the manager's static setter, since the intent carries only
		// the file name.
		Audio174896_PlaylistManager.setCurrentPlaylist(playlist); 
		startService(intent); 
	} 
	
	/**
	 * Creates the adapter the first time and later swaps in the current playlist. It scrolls to
	 * the saved position, then consumes any pending autoplay, playing it only when the service is
	 * stopped or paused on another playlist; for example, track 3 requested while the service is
	 * paused on this same playlist is not played, but the request is still cleared.
	 */
	private void refreshList() { 
		if ( recyclerView == null ) {
			return; 
		}
		if ( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio174896)); 
		}
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter(); 
			if ( adapter != null ) {
				adapter.setPlaylist(playlist); 
			}
		}

		final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if ( prefs != null ) {
			int listIndex = prefs.getInt("listIndex", 0); 
			// Scroll to new location.
			//
			if ( layoutManager != null ) {
				layoutManager.scrollToPosition(listIndex); 
			}
		}
		
		if ( (playlist != null) && (audioService != null) ) {
			if ( autoPlayTrack >= 0 ) {
				boolean isPlayingOldPlaylist = playlist.isSameAs(audioService.getPlaylist()); 
				if ( audioService.isStopped() || (audioService.isPaused() && !isPlayingOldPlaylist) ) {
					playTrack(autoPlayTrack); 
				}
				autoPlayTrack = -1; 
				playFirstTrackPending = false; 
			}
			else if ( playFirstTrackPending ) {
				boolean isPlayingOldPlaylist = playlist.isSameAs(audioService.getPlaylist()); 
				if ( audioService.isStopped() || (audioService.isPaused() && !isPlayingOldPlaylist) ) {
					playTrack(0); 
				}
				playFirstTrackPending = false; 
			}
		}
	} 

	private void savePlaybackState() {
		if ( layoutManager == null ) {
			return; 
		}
		// The first fully visible row is stored; -1, meaning no such row, is stored as 0.
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition(); 
		if ( listIndex == -1 ) {
			listIndex = 0; 
		}
		
		// Uses this activity's own preferences, separate from the named file getPrefs returns for
		// the shuffle and repeat modes.
		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE); 
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit(); 
			if ( editor != null ) {
				editor.putInt("listIndex", listIndex); 
				if ( playlist != null ) {
					editor.putString("playerState", playlist.playbackState.name()); 
					editor.putInt("currentTrack", playlist.getCurrentIndex()); 
				}
				editor.commit(); 
			}
		}
	}
	
	private Playlist.PlaylistMode getShuffleMode() {
		Playlist.PlaylistMode mode = null; 

		SharedPreferences prefs = getPrefs(); 
		if ( prefs != null ) {
			// Enum.valueOf never returns null, so the fallbacks below apply only when getPrefs
			// returns null; an unknown stored name throws instead.
			String modeText = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()); 
			mode = Playlist.PlaylistMode.valueOf(modeText); 
		}
		if ( mode == null ) {
			if ( playlist != null ) {
				mode = playlist.playlistMode;  
			}
			else if ( audioService != null ) {
				mode = audioService.getPlaylistMode(); 
			}
			else {
				mode = Playlist.PlaylistMode.SEQUENTIAL; 
			}
		}
		return mode; 
    }
	
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null; 
		
		SharedPreferences prefs = getPrefs(); 
		if ( prefs != null ) {
			// As with the shuffle mode, the preference decides, defaulting to OFF, and the
			// fallbacks apply only without preferences.
			String modeText = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()); 
			mode = Playlist.RepeatMode.valueOf(modeText); 
		}
		if ( mode == null ) {
			if ( playlist != null ) {
				mode = playlist.repeatMode;  
			}
			else if ( audioService != null ) {
				mode = audioService.getRepeatMode(); 
			}
			else {
				mode = Playlist.RepeatMode.OFF; 
			}
		}
		return mode; 
    }

	private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev653890.app649692.AudioActivity", Context.MODE_PRIVATE);
	}

	private void showRefreshAction() {
		if ( refreshMenuItem != null ) {
    		// Clearing the action view brings back the item's normal icon in place of the spinner.
    		android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null); 
		}
		startProgressWhenActionReady = false; 
	}

	private void hideRefreshAction() {
		if ( refreshMenuItem != null ) {
    		android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress); 
	    	startProgressWhenActionReady = false; 
	    }
	    else {
	    	// Without a menu item yet, the spinner is remembered and applied in
	    	// onCreateOptionsMenu.
	    	startProgressWhenActionReady = true; 
	    }
	}

	private boolean isPlayingCurrentPlaylist() {
		boolean result = false; 

		if ( (audioService != null) && (playlist != null) ) {
			// False whenever there is no service or no playlist.
			result = playlist.isSameAs(audioService.getPlaylist()); 
		}
		
		return result; 
    }
	
    private void updatePlayPauseButtons(boolean startingOrPlaying) {
    	// Exactly one of the two buttons is shown. A service that is starting or playing another
    	// playlist still leaves the play button visible here.
    	boolean playing = startingOrPlaying && isPlayingCurrentPlaylist(); 
    	
    	if ( playButton == null ) {
    	    playButton = (ImageButton)findViewById(R.id.play);
    	}
    	if ( playButton != null ) {
			playButton.setVisibility( playing ? View.GONE : View.VISIBLE ); 
    	}
    	if ( pauseButton == null ) {
    	    pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	if ( pauseButton != null ) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    	}
    }

    private void refreshPlaybackUi() {
    	// The seek bar is looked up again on each call, since onStop clears it.
    	seekBar = (SeekBar)findViewById(R.id.seekbar); 
    	if ( seekBar != null ) {
    		if ( (audioService != null) && isPlayingCurrentPlaylist() ) {
    			seekBar.setEnabled(true); 
    			
    			if ( audioService.hasTrack() ) {
    				seekBar.setMax(audioService.getDuration()); 
    				
    				// Refresh title.
    				//
					if ( (trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)) ) { 
						setTrackTitle(audioService.getNowPlayingText()); 
					}

    				// Refresh progress.
    				//
	    	    	int progress = audioService.getPosition(); 
	    	    	
	    	    	if ( progress != -1 ) {
	    			    seekBar.setProgress(progress);
	    	    		setCurrentTimeText(TimeFormat.format(progress)); 
	    	    	}
	    	    	else {
	    			    seekBar.setProgress(0);
	    	    		setCurrentTimeText("0:00"); 
	    	    	}
	    	    	
	    	    	// Refresh length.
	    	    	//
	    	    	int duration = audioService.getDuration(); 
	    	    	
		        	setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00"); 
		        	
		        	// Refresh player state.
		        	//
		    		if ( audioService.isPlaying() ) {
		    			// Starts the once-per-second progress loop, which keeps running only while
		    			// playing.
		    			seekBar.postDelayed(progressUpdater, 1000); 
		    		}
    			}
    			else {
    			    seekBar.setProgress(0);
    			}
    			
    	    	// User drags seek the player only while it plays this playlist; the time text
    	    	// follows the drag either way.
    	    	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { 
    	    	    @Override
    	    	    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { 
    	    			if ( fromUser && (audioService != null) ) { 
    		        	    if ( isPlayingCurrentPlaylist() ) {
    		        	    	audioService.seekTo(progress); 
    		        	    }
    		        	    setCurrentTimeText(TimeFormat.format(progress)); 
    	    			}
    	    	    } 

    	    	    @Override
    	    	    public final void onStartTrackingTouch(SeekBar seekBar) { 
    	    	    } 

    	    	    @Override
    	    	    public final void onStopTrackingTouch(SeekBar seekBar) { 
    	    	    } 
    	    	}); 
    	    	updatePlayPauseButtons(audioService.isPlaying()); 
    	    	// Returning here skips the idle reset below, which runs when the service is
    	    	// missing or on another playlist.
    	    	return; 
    		}
    		// Idle state: the seek bar is disabled and zeroed, times read "0:00", the title shows
    		// the placeholder and every row is redrawn.
    		seekBar.setEnabled(false); 
    		seekBar.setProgress(0); 
    		updatePlayPauseButtons(false); 
    		setCurrentTimeText("0:00"); 
    		setTotalTimeText("0:00"); 
    		setTrackTitle(getString(R.string.no_track)); 
    		resetBlink();
    		
    		RecyclerView.Adapter adapter = this.recyclerView.getAdapter(); 
    		if ( adapter != null ) {
    			adapter.notifyDataSetChanged(); 
    		}
    	}
    } 
    
    private void setTotalTimeText(String formattedText) {
    	if ( totalTimeView == null ) {
        	totalTimeView = (TextView)findViewById(R.id.time_total);
    	}
    	if ( totalTimeView != null ) {
    		totalTimeView.setText(formattedText); 
    	}
    } 
    
    private void setCurrentTimeText(String formattedText) {
    	if ( currentTimeView == null ) {
        	currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
    	if ( currentTimeView != null ) {
    		currentTimeView.setText(formattedText); 
    	}
    } 
    
    private void setTrackTitle(String title) {
    	// statusText is updated even when no title view exists, so saving and the placeholder
    	// checks stay correct.
    	statusText = title; 
    	if ( trackTitleView == null ) {
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	}
    	if ( trackTitleView != null ) {
    		trackTitleView.setText(title); 
    	}
    } 

    private void resetBlink() {
    	final TextView v = this.currentTimeView; 
    	// Stopping the blinker could leave the time hidden mid-blink, so it is made visible again.
    	if ( (blinker != null) && (v != null) ) {
	    	blinker.stop(); 
	    	v.setVisibility(View.VISIBLE); 
    	}
    }

    private void playTrack(int trackIndex) {
		if ( playlist != null ) {
			// The playlist's current index moves even when nothing can be played, so the selection
			// still follows the tap.
			playlist.setCurrentIndex(trackIndex); 
		}

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter(); 
		AudioItem item ;
        if ( adapter != null )
            item = adapter.getItem(trackIndex);
        else
            item = null;

		// Nothing is sent without a bound service or when the adapter has no item at that index.
		if ( (item == null) || (audioService == null) ) {
			return;
		}
		audioService.setPlaylist(playlist); 
		audioService.startPosition = 0; 
		audioService.setAutoStart(false); 
		
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass()); 
		intent.putExtra("com.mivorio.dev653890.app649692.extra.TRACK_INDEX", trackIndex); 
		startService(intent); 
		
		// Clearing the cached title view makes refreshPlaybackUi take the title from the service
		// for the new track.
		trackTitleView = null; 
		
		// When not yet bound, the same play intent is used to bind, and onServiceConnected then
		// refreshes the controls.
		if ( !serviceBound ) {
			serviceBinding = true; 
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE); 
		}
		else {
			refreshPlaybackUi(); 
		}
    } 
    
    /**
     * Hands a freshly loaded or expanded playlist to the service, carrying its current track
     * across. When the service's list neither matches this screen's playlist field nor is the same
     * as the new one, the method returns without touching the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
		if ( (audioService != null) && (newPlaylist != null) ) {
			Playlist servicePlaylist = audioService.getPlaylist(); 
				
			if ( servicePlaylist != null ) {
				Playlist.prepare(); 
					
				if ( !servicePlaylist.matches((Object) playlist) ) {
					if ( !servicePlaylist.isSameAs(newPlaylist) ) {
						return; 
					}
					
					// Keep the service's current track selected in the new playlist.
					int playlistIndex = servicePlaylist.getCurrentIndex(); 
					// The service's own index is kept if it still points at the service's current
					// item; otherwise the new list is searched for that item, first by item and
					// then by uri, and -1 is the result when nothing is found.
					if ( (playlistIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem()) ) {
						AudioItem currentItem = audioService.getCurrentItem(); 
						if ( currentItem != null ) {
							playlistIndex = newPlaylist.indexOf(currentItem); 
							if ( playlistIndex == -1 ) {
								playlistIndex = newPlaylist.indexOfUri(currentItem.uri); 
							}
						}
						else {
							playlistIndex = -1; 
						}
					}
					// Only a valid index is applied, so a track missing from the new list leaves
					// its selection unchanged.
					if ( newPlaylist.isValidIndex(playlistIndex) ) {
						newPlaylist.setCurrentIndex(playlistIndex); 
					}
				} 
					
				// The new list also takes over the service's playback state before it replaces the
				// service's list.
				newPlaylist.playbackState = audioService.getPlaybackState(); 
			}

			audioService.setPlaylist(newPlaylist); 
			audioService.startPosition = 0; 
		}
    }
    
    /**
     * The same click listener receives both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this) 
			.setMessage(message) 
			.setPositiveButton(android.R.string.ok, onClickListener) 
			.setNegativeButton(android.R.string.cancel, onClickListener) 
			.setOnCancelListener(onCancelListener) 
			.create()
			.show(); 
    } 
    
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
    	pendingPermissionRequest = ringtoneType; 
    	pendingTrackIndex = trackIndex; 
    	// The pending request is recorded before the prompt. OK opens the system write-settings
    	// screen for this package with request code 50, and any other answer drops the request.
    	showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int which) {
				switch ( which ) {
				case DialogInterface.BUTTON_NEGATIVE :
					pendingPermissionRequest = -1; 
					pendingTrackIndex = -1; 					
					break; 
				case DialogInterface.BUTTON_POSITIVE :
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS); 
					intent.setData(Uri.parse("package:com.mivorio.dev653890.app649692"));
					startActivityForResult(intent, 50);  // SETTINGS_REQUEST_CODE
					break;
				default :
					pendingPermissionRequest = -1; 
					pendingTrackIndex = -1; 					
					break;
				}
			}
    	}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1; 
				pendingTrackIndex = -1; 
			} 
    	}); 
    } 
    
	private void showToast(String message) {
        // One Toast is reused, so a new message replaces the one showing instead of queueing
        // behind it.
        if ( message != null && message.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
	} 
    
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if ( shuffleIndicator != null ) {
        	int tint; 
	        // SEQUENTIAL restores the shuffle icon with the inactive tint, and SHUFFLE keeps the
	        // current icon with the active tint.
	        switch ( mode ) {
	            case SEQUENTIAL :
		        	shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)); 
		        	tint = inactiveTint; 
	                break;
	            case SHUFFLE :
		        	tint = activeTint; 
	                break;
	            default :
		        	shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)); 
	            	shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN); 
	                return;
	        }
	        shuffleIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN); 
        }
    } 
    
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if ( repeatIndicator != null ) {
        	int tint; 
	        // ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS get the active
	        // tint and OFF the inactive one.
	        switch ( mode ) {
	            case OFF :
		        	repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp)); 
	            	tint = inactiveTint; 
	                break;
	            case ONE_TRACK :
		        	repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)); 
	                tint = activeTint; 
	                break;
	            case ALL_TRACKS :
		        	repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp)); 
	            	repeatIndicator.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary)); 
	                tint = activeTint; 
	                break;
	            default :
		        	repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp)); 
	            	repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN); 
	                return;
	        }
	        repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN); 
        }
    } 

    /**
     * Shuffles this playlist when shuffle is switched on. The service's list is shuffled too
     * unless it already has the same order, which covers the case where both share one instance
     * and it was just shuffled. The mode is then saved to preferences.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
		if ( playlist != null ) {
            playlist.playlistMode = mode;  
            if ( mode == Playlist.PlaylistMode.SHUFFLE ) {
            	playlist.shuffle(); 
            }
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null; 
		if ( servicePlaylist != null ) {
	        servicePlaylist.playlistMode = mode;  
	        if ( (mode == Playlist.PlaylistMode.SHUFFLE) && ((this.playlist == null) || !servicePlaylist.hasSameOrder(this.playlist)) ) {
	        	servicePlaylist.shuffle(); 
	        }
		}
        updateShuffleIndicator(mode); 
        
        // Save playback state if preferences are available yet.
        //
        SharedPreferences prefs = getPrefs(); 
        if ( prefs != null ) {
        	SharedPreferences.Editor editor = prefs.edit(); 
        	if ( editor != null ) {
	        	editor.putString("PLAYLIST_MODE", mode.name()); 
	        	editor.commit(); 
        	}
        }

    	if ( (message != null) && (message.length() > 0) ) {
        	showToast(message); 
    	}
    } 
    
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// The service, the screen's playlist and the preferences all take the new mode, so the
		// next playlist swap copies it from preferences.
		if ( audioService != null ) {
			audioService.setRepeatMode(mode); 
		}
		if ( playlist != null ) {
			playlist.repeatMode = mode; 
		}
        updateRepeatIndicator(mode); 
        
        // Save playback state if preferences are available yet.
        //
        SharedPreferences prefs = getPrefs(); 
        if ( prefs != null ) {
        	SharedPreferences.Editor editor = prefs.edit(); 
        	if ( editor != null ) {
	        	editor.putString("REPEAT_MODE", mode.name()); 
	        	editor.commit(); 
        	}
        }

    	if ( (message != null) && (message.length() > 0) ) {
        	showToast(message); 
    	}
    } 

    private void setSoundWithPermission(int ringtoneType, int trackIndex) {
    	pendingPermissionRequest = ringtoneType; 
    	pendingTrackIndex = trackIndex; 
    	
    	// The request code passed on is the sound type, so onRequestPermissionsResult maps 1, 2
    	// and 3 back to ringtone, notification and alarm.
    	if ( ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
			// Should we show an explanation?
	    	if ( ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
	    		// Show an explanation to the user asynchronously; after the user
	    		// sees the explanation, try again to request the permission.
		    	showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int which) {
						switch ( which ) {
						case DialogInterface.BUTTON_POSITIVE :
				    		ActivityCompat.requestPermissions(Audio174896.this, new String[] {
				    				android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 
				    		}, pendingPermissionRequest);
							break; 
						default :
							pendingPermissionRequest = -1; 
							pendingTrackIndex = -1; 					
							break;
						}
					}
		    	}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1; 
						pendingTrackIndex = -1; 
					} 
		    	}); 
	    	}
	    	else {
	    		// No explanation needed, we can request the permission.
		    	ActivityCompat.requestPermissions(this, new String[] {
		    			android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 
		    	}, ringtoneType); 
	    	}
    	}
    	else {
    		// We already have the permission, just do it.
    		switch ( ringtoneType ) {
    		case 1 :
        		setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE); 
    			break;
    		case 2 :
        		setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION); 
    			break;
    		case 3 :
        		setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM); 
    			break;
    		default :
    			break;
    		}
    		pendingPermissionRequest = -1; 
			pendingTrackIndex = -1; 					
    	}
    } 
    
    private void setAsSound(int trackIndex, int type) {
    	// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
    	// and ringtones only on phones. Each failure shows a toast and returns.
    	if ( !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ) {
    		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show(); 
    		return; 
    	}
    	if ( playlist == null ) {
    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); 
    		return; 
    	}
    	AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null; 
    	if ( item == null ) {
    		Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show(); 
    		return; 
    	}
    	if ( item.streamType.isLiveStream() ) {
    		Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show(); 
    		return; 
    	}
    	if ( !hasPhone() && (type == RingtoneManager.TYPE_RINGTONE) ) {
    		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show(); 
    		return; 
    	}
    	// The item, the playlist folder and the sound type go to SetRingtoneService; its answer
    	// comes back as a broadcast to SetRingtoneReceiver.
    	Intent intent = new Intent(this, SetRingtoneService.class); 
    	intent.putExtra("com.mivorio.dev653890.app649692.SetRingtoneService.AUDIO_ITEM", item); 
    	intent.putExtra("com.mivorio.dev653890.app649692.SetRingtoneService.AUDIO_FOLDER", playlist.folder); 
    	intent.putExtra("com.mivorio.dev653890.app649692.SetRingtoneService.RINGTONE_TYPE", type); 
    	startService(intent); 
    } 
    
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
		case 1 : // SET_RINGTONE_PERMISSIONS_REQUEST
			if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
        		setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE); 
			}
			break; 
		case 2 : // SET_NOTIFICATION_SOUND_PERMISSIONS_REQUEST
			if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
        		setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION); 
			}
			break; 
		case 3 : // SET_ALARM_SOUND_PERMISSIONS_REQUEST
			if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
        		setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM); 
			}
			break; 
		default :
	        super.onRequestPermissionsResult(requestCode, permissions, grantResults); 
			break;
	    }
	    // The pending request is cleared whatever the outcome, so a later grant cannot act on a
	    // stale index.
	    pendingPermissionRequest = -1; 
		pendingTrackIndex = -1; 					
    } 
    
    private boolean hasPhone() {
        final TelephonyManager telephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A device without a TelephonyManager is counted as having a phone, so only a reported
        // PHONE_TYPE_NONE blocks ringtones.
        return (telephonyMgr == null) || (telephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    private String getSoundTypeName(int type) {
    	int id; 
    	
    	switch ( type ) {
	    	case RingtoneManager.TYPE_ALARM :
	    		id = R.string.alarm_sound; 
	    		break;
	    	case RingtoneManager.TYPE_NOTIFICATION :
	    		id = R.string.notification_sound; 
	    		break;
	    	case RingtoneManager.TYPE_RINGTONE :
	    		id = R.string.ringtone; 
	    		break;
	    	default :
	    		// Types other than alarm, notification and ringtone throw; the callers here pass
	    		// only those three.
	    		throw new IllegalArgumentException("Invalid type: " + type); 
    	}
    	return getString(id); 
    } 
    
    private String describeTrack(AudioItem item) {
    	// With a title, the text is the title followed by any artist, album and year in
    	// parentheses, then the uri if the item has one. For example, title T, artist A, no album,
    	// year Y gives "T (A, Y)" followed by the uri. Without a title only the uri is used, and
    	// the result is always wrapped in the listening_to string.
    	String description = ""; 
    	
    	if ( item != null ) 
    	{
	       	if ( (item.title != null) && (item.title.length() > 0) ) 
	       	{
				String itemTitle = item.title; 
				String artist = item.artist; 
				String album = item.album; 
				String year = item.year; 
				boolean hasArtist = (artist != null) && (artist.length() > 0); 
				boolean hasAlbum = (album != null) && (album.length() > 0); 
				boolean hasYear = (year != null) && (year.length() > 0); 
				
				if ( hasArtist || hasAlbum || hasYear )
				{
					description = itemTitle + " ("; 
					if ( hasArtist )
					{
						description += artist; 
						if ( hasAlbum )
						{
							description += ", " + album; 
						}
						if ( hasYear )
						{
							description += ", " + year; 
						}
					}
					else if ( hasAlbum )
					{
						description += album; 
						if ( hasYear )
						{
							description += ", " + year; 
						}
					}
					else if ( hasYear )
					{
						description += year; 
					}
					description += ")";  
				}
				else
				{
					description = itemTitle; 
				}
	       	    if ( item.hasUrl() ) 
	            {
	            	if ( description.length() > 0 ) 
	            	{
	            		description += " ";
	            	}
	            	description += item.uri;
	            }
	       	} 
	       	else 
	       	{
	       		if ( (item.uri != null) && (item.uri.length() > 0) ) 
	       		{
	       			description = item.uri;
	       		}
	       	}
	   } 
       return getString(R.string.listening_to, description);
    }
    
    private boolean isNewUrl(String url) {
    	// A null url never counts as new.
    	return (url != null) && !url.equals(lastBadUrl); 
    } 
    
    /**
     * Clears the task and pending item at once, since the fetch is over. The dialog swap is posted
     * to the UI thread, where status lines are built from the stream info: a non-zero streamStatus
     * reads online, then current, peak, maximum listener counts and the bitrate each go on their
     * own line.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) { 
		trackInfoTask = null; 
		pendingTrackInfoItem = null; 
    	
		if ( uiHandler != null ) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3); 
					String shoutcast = ""; 
					
					if ( (shoutcastInfo != null) && (shoutcastInfo != ShoutcastInfo.empty()) ) {
						String lineSep = System.getProperty("line.separator");
						
						if ( shoutcastInfo.getSongTitle().length() > 0 ) {
							trackInfoTitle = item.title + lineSep + lineSep + shoutcastInfo.getSongTitle(); 
						}
						else {
							trackInfoTitle = item.title; 
						}
						shoutcast = getString(shoutcastInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline); 
						shoutcast += lineSep + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners); 
						shoutcast += lineSep + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners); 
						shoutcast += lineSep + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners); 
						shoutcast += lineSep + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate); 
					}
					else {
						trackInfoTitle = item.title; 
					}
					trackInfoShoutcast = shoutcast; 
					trackInfoArtist = ""; 
					trackInfoAlbum = ""; 
					trackInfoYear = ""; 
					trackInfoDescription = item.description; 
					trackInfoScrollY = 0; 
					showingTrackInfo = true; 
					showDialog(2); 
				}
			});
		}
    }
}
