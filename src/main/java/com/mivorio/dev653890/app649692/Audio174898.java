/*
 * Shows a list of audio tracks in a RecyclerView above a player bar, and drives playback by
 * sending action intents to a bound AudioService. A bound AudioCacheService tracks downloads, and
 * a playlist manager service loads, expands and saves the track list in the background. The
 * playlist field is the shared state: onCreate either builds it at once from resource arrays or
 * asks the manager for it, and the manager's local broadcasts later replace it, sync it with the
 * service and redraw the list. onStart binds both services and registers three broadcast
 * receivers, and onStop unbinds, unregisters and saves the playlist. Context menu actions chain
 * permission checks into SetRingtoneService or start downloads, and track info runs as a progress
 * dialog whose metadata callbacks are dropped once pendingItem has moved on.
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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Audio174898 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabledByDefault = true;

	/**
	 * Resource id of the app name, -1 until onCreate asks AppTheme for it; the share paths pass it
	 * to AppTheme.getAppName to build the fallback text.
	 */
	int appNameId = -1;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing and saved across
	 * recreation under STATUS_TEXT; several checks compare it with the no_track string to tell a
	 * real title from the placeholder.
	 */
	private String statusText;
	/**
	 * Permission request code waiting on an asynchronous answer (1, 2 or 3, taken from the context
	 * menu groups), or -1 when nothing is pending; each answer path resets it to -1.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Despite its name, this holds the playlist position of the track picked from the context
	 * menu, not a RingtoneManager type; it is later passed as the index argument of
	 * setRingtoneOfType. -1 means nothing is pending.
	 */
	private int pendingRingtoneType = -1;

	/**
	 * Refreshed from PodcastPreferences at the start of each onStart.
	 */
	private StreamType playerType = StreamType.STREAM;

	/**
	 * Single Toast reused by showToast, so a quick series of shuffle or repeat taps replaces the
	 * shown text instead of queueing one toast per tap.
	 */
	private Toast toast = null;
	/**
	 * Tint for the player buttons, time labels and an active shuffle or repeat indicator;
	 * applyThemeColors replaces this starting value from the toolbar theme or the toolbar swatch.
	 */
	private int activeColor = 0xDFFFFFFF;
	/**
	 * Tint for the shuffle and repeat indicators when they are off; applyThemeColors first copies
	 * activeColor here and then, if the toolbar theme attribute exists, derives it from that
	 * theme's secondary text color.
	 */
	private int inactiveColor = 0xDFFFFFFF;
	private int toolbarColor;
	/**
	 * serviceBound is set once playerConnection reports the service and bindingInProgress as soon
	 * as a bind is started; onStart binds only when both are false, and onStop unbinds if either
	 * is true, so a bind that has not yet connected is also released.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	/**
	 * Set from the binder in playerConnection and cleared only in onDestroy; most playback paths
	 * check it for null first, because the activity runs for a while before the bind completes.
	 */
	private AudioService audioService;
	/**
	 * These four flags gate both the context menu entries and their handlers, so an entry hidden
	 * by a flag also does nothing if selected; shareMenuEnabled instead decides whether the
	 * toolbar share item is kept or removed.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Used for all three receivers registered in onStart and removed in onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cache reconciliation task started each time the cache service connects and cancelled in
	 * onStop.
	 */
	private PlaylistCacheTask cacheTask;
	/**
	 * cacheBound guards the unbind in onStop; cacheService is the bound instance the context menu
	 * calls directly, falling back to started intents when it is null.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	/**
	 * Shared across instances; isParentReachable delegates to it with the "material" key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Phase of the pause blink: the blinker runnable shows the time view when true, hides it when
	 * false, and flips the flag on each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so its posts run on the thread that built it; the metadata
	 * callbacks post through it to switch dialogs and set the track info fields on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * True when Playlist.isExpandable reports that the track resources must be expanded by the
	 * manager service; it enables the reload and save paths in onRestart and onStop and is saved
	 * across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Each receiver field is non-null while its receiver is registered: onStart creates and
	 * registers it if null, and onStop unregisters it and sets the field back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Set when the framework retains a non-configuration instance and cleared again in onPause.
	 */
	private boolean configRetained;
	/**
	 * Requests track 0 once both a playlist and the service exist; onCreate sets it false, and
	 * refreshAdapter and onServiceConnected clear it after use.
	 */
	private boolean autoPlayFirst;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh start; -1
	 * means none. It is consumed once, by whichever of refreshAdapter and onServiceConnected first
	 * runs with both a playlist and a service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Refresh menu item, held only while refreshNeeded is true; showRefreshProgress puts a spinner
	 * on it and hideRefreshProgress removes it.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when a spinner is asked for before the refresh item exists; onCreateOptionsMenu applies
	 * it once the item is created. Saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh item stays in the options menu; it follows playlistExpandable on a fresh
	 * start and is saved across recreation.
	 */
	private boolean refreshNeeded;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheCallback audioCacheCallback;
	protected LinearLayoutManager layoutManager;

	protected RecyclerView trackList;

	/**
	 * Playlist shown in the list, null until onCreate builds it or the manager delivers one; after
	 * onServiceConnected adopts the service's copy, this field and the service refer to the same
	 * object.
	 */
	private Playlist playlist;
	/**
	 * These views are looked up lazily and cached; onStop clears titleView and seekBar, and
	 * playTrackAt clears titleView, so the next use finds them again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Routes the player bar buttons by view id. Play, pause and stop go to the service as started
	 * intents built from its action names, so they do nothing until the service is bound; previous
	 * and next fall back to moving the local playlist when the service is not playing this
	 * playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Hands over the local playlist and resets the start offset, so play begins at
					// the start of the playlist's current index, or index 0 when there is no
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev653890.app649692.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist it owns the position, so the step goes
				// to it; otherwise only the local cursor moves and the list is redrawn to show the
				// new current row, without starting playback.
				if (isPlayingOurPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingOurPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Two-state toggle read from saved preferences: SEQUENTIAL becomes SHUFFLE and any
				// other mode becomes SEQUENTIAL; setShuffleMode then applies, saves and announces
				// the result.
				Playlist.PlaylistMode mode;
				String message;
				mode = getShuffleMode();
				if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
					mode = Playlist.PlaylistMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					mode = Playlist.PlaylistMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(mode, message);
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step applied, saved
				// and announced by setRepeatMode; for example two taps starting from OFF leave
				// ALL_TRACKS.
				Playlist.RepeatMode mode = getRepeatMode();
				String message;
				switch (mode) {
					case OFF:
						mode = Playlist.RepeatMode.ONE_TRACK;
						message = getString(R.string.repeating_current_song);
						setRepeatMode(mode, message);
						break;
					case ONE_TRACK:
						mode = Playlist.RepeatMode.ALL_TRACKS;
						message = getString(R.string.repeating_all_songs);
						setRepeatMode(mode, message);
						break;
					case ALL_TRACKS:
						mode = Playlist.RepeatMode.OFF;
						message = getString(R.string.repeat_is_off);
						setRepeatMode(mode, message);
						break;
				}
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored before
		// playTrackAt uses the index on the playlist and adapter.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Handles the entries built in onCreateContextMenu and returns true for every group it knows,
	 * whether or not the action could run; the analytics calls at the end run only for the
	 * play-type actions.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		// The group id selects the action, and the item id carries the track position set in
		// onCreateContextMenu. An item id of -1 is left to the superclass.
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		boolean logEvent = false;
		int groupId = item.getGroupId();
		// Groups 1 to 3 choose ringtone, notification and alarm. Their numbers go on as the
		// request code and equal the SET_*_PERMISSION_REQUEST constants, so the later permission
		// answer maps back to the same sound type. Without the write-settings grant the user is
		// first sent to the system settings screen, and onActivityResult resumes the chain.
		switch (groupId) {
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						// The position travels as the second argument and finally becomes the
						// index given to setRingtoneOfType.
						requestStorageAndSetAs(1, position);
					} else {
						requestWriteSettingsAndSetAs(1, position);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetAs(2, position);
					} else {
						requestWriteSettingsAndSetAs(2, position);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetAs(3, position);
					} else {
						requestWriteSettingsAndSetAs(3, position);
					}
				}
				break;
			case 4:
				// Builds share text for the chosen row rather than for the playing track; a
				// missing playlist or item shows an error toast and shares nothing, and empty text
				// falls back to the listening_to message with the app name.
				if (shareEnabled) {
					String text;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							text = buildNowPlayingText(audioItem);
							if (text.length() == 0) {
								String appName = AppTheme.getAppName(this, appNameId);
								text = getString(R.string.listening_to, appName);
							}
						} else {
							text = null;
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						text = null;
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (text != null) {
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, text);

						startActivity(sendIntent);
					}
				}
				break;
			// Group 6 only records the item and opens the progress dialog; onPrepareDialog starts
			// the metadata fetch for pendingItem, so the item must be set before showDialog.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(PROGRESS_DIALOG_ID);
					}
				}
				break;
			// Download-and-play, offered only for cacheable non-live items. It builds a PLAY
			// intent for AudioService naming this position, the playlist id, the manager's action
			// prefix and the title, attaches a PendingIntent that asks the manager to load the
			// saved playlist file, and wraps the whole as a service PendingIntent handed to the
			// cache service as its autoplay intent.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.streamType.isLiveStream()) {
						PendingIntent autoplayPendingIntent;
						PendingIntent loadPendingIntent;
						Intent loadIntent;
						// Reserved for the autoplay PendingIntent; the load PendingIntent draws
						// its own code from IdGenerator below.
						int requestCode = IdGenerator.nextId();
						// Copies the field into a local that shadows it for the rest of this case.
						Playlist playlist = this.playlist;
						String title = audioItem.title;

						Intent playlistIntent = new Intent("com.mivorio.dev653890.app649692.audio.action.PLAY", null, this, AudioService.class);
						playlistIntent.putExtra("com.mivorio.dev653890.app649692.extra.TRACK_INDEX", position);
						playlistIntent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYER_TYPE", 0);

						if (playlist != null) {
							playlistIntent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYLIST_ID", playlist.id);
						}

						String prefix = Audio174898_PlaylistManager.getActionPrefix();
						playlistIntent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYLIST_MANAGER_PREFIX", prefix);

						if (title != null && !title.isEmpty()) {
							playlistIntent.putExtra("com.mivorio.dev653890.app649692.extra.TITLE", title);
						}

						String fileName = "Audio174898_playlist.json";
						loadIntent = Audio174898_PlaylistManager.createLoadIntent(this, fileName);

						// With flags 0, getService returns an existing PendingIntent whose request
						// code and intent match (extras are ignored) without replacing its extras.
						// Each call here takes its code from IdGenerator.nextId().
						loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
						playlistIntent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

						autoplayPendingIntent = PendingIntent.getService(this, requestCode, playlistIntent, 0);
						if (autoplayPendingIntent != null) {
							// A bound cache service takes the request directly; otherwise the same
							// download is sent as a started DOWNLOAD intent carrying the source
							// URI, the autoplay flag and the PendingIntent.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, autoplayPendingIntent);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev653890.app649692.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev653890.app649692.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev653890.app649692.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev653890.app649692.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
								startService(cacheIntent);
							}
							logEvent = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Download without playback, under the same guards as group 11; the started-intent
				// form sends AUTOPLAY false and no PendingIntent.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.streamType.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev653890.app649692.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev653890.app649692.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.mivorio.dev653890.app649692.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 13:
				// Cancelling has no started-intent form, so this entry acts only while the cache
				// service is bound.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			// Both play groups start the chosen row; onCreateContextMenu adds only group 14.
			case 15:
				playTrackAt(position);
				logEvent = true;
				break;
			case 16:
				// Pause acts only when the row is the service's current track in this same
				// playlist, the condition under which the menu offers it; autostart is switched
				// off and the start offset reset before the pause intent goes out.
				if (audioService != null && playlist != null) {
					Intent intent;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);

						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				// Same guard and preparation as pause, but sends the stop action.
				if (audioService != null && playlist != null) {
					Intent intent;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);

						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				// Restart rewinds the playing track with seekTo(0) and clears its saved progress
				// when the row is current; for any other row it only clears the progress stored by
				// the cache service. Either change redraws the list, and without a bound cache
				// service a non-current row is left as is.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(position), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					// Deletes the cached copy through the bound service, or through a started
					// DELETE intent with the same URI when unbound.
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev653890.app649692.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev653890.app649692.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				// Any other group is passed to the superclass.
				return super.onContextItemSelected(item);
		}

		if (logEvent) {
			getEventName();
			getActivityTitleForAnalytics();
		}

		return true;
	}

	/**
	 * Builds the per-row menu only for a valid position, so an out-of-range position leaves the
	 * menu empty; each entry uses its action as the group id and the row position as the item id,
	 * the pair onContextItemSelected reads back.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		AudioItem item;
		if (playlist != null && playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
			// With an item the header shows its title and a track-info entry is added; without one
			// a generic header is used and the item-dependent entries below are left out.
			if (item != null) {
				String title1 = item.title;
				menu.setHeaderTitle(title1);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio; hasPhoneService treats a missing
			// TelephonyManager as present.
			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
			// Each entry below is guarded by the first check of its handler in onContextItemSelected.
			if (item != null && item.isCacheable() && !item.streamType.isLiveStream()) {
				menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
			}
			// Cancel download is offered whenever the cache service is bound and an item exists,
			// whether or not a download for it is running.
			if (cacheService != null && item != null) {
				menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
			}
			menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
			// Pause and stop appear only for the service's current track of this same playlist;
			// playlist is non-null here because of the outer check.
			if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
				menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
				menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
			}
			if (audioService != null) {
				menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
			}
			if (item != null) {
				menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String activityName = getString(R.string.Audio174898_activity_title);
		return activityName;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		String eventName = "Audio";
		return eventName;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		String[] classes = getResources().getStringArray(R.array.activity_000_classes);
		return classes;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		boolean result = parentChecker.isParentReachable(this, "material");
		return result;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Besides the settings result, every result is passed on to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// SETTINGS_PERMISSION_REQUEST comes back from the system write-settings screen opened by
		// requestWriteSettingsAndSetAs. The grant is read again with canWriteSettings rather than
		// taken from resultCode, and if present the saved request code and position go on to the
		// storage permission step.
		if (requestCode == SETTINGS_PERMISSION_REQUEST) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					requestStorageAndSetAs(pendingRequestCode, pendingRingtoneType);
				}
			} else {
				// The user refused permission. Forget the pending request code
				// and type.
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio174898_activity_title);

		// Inflates the player controls into the stub; with NO_ID as the inflated id the inflated
		// root keeps the id from its own layout instead of one taken from the stub.
		ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
		if (playerStub != null) {
			playerStub.setLayoutResource(R.layout.music_controls);
			playerStub.setInflatedId(View.NO_ID);
			View result = playerStub.inflate();
			if (result == null) {
				playerStub.setVisibility(View.GONE);
			}
		}

		// Buttons are fetched only if not already cached, and each control found sends its clicks
		// to onClick.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}

		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		trackList = (RecyclerView) findViewById(R.id.recycler);
		// Declares that adapter changes do not alter the RecyclerView's own size, so it can skip
		// relayout of itself on updates.
		trackList.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppTheme.getAppNameId(this);
		}

		boolean isStarting = false;
		// Restores the track info dialog contents and the refresh flags saved by
		// onSaveInstanceState. A saved pendingItem means a metadata fetch was under way, which
		// isStarting records for the playlist load below.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);

			this.lastBadUrl = savedInstanceState.getString(KEY_LAST_BAD_HTML);

			this.pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
			if (this.pendingItem != null) {
				isStarting = true;
			}

			this.trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			this.trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			this.trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			this.trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			this.trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			this.trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			this.trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL, 0);

			this.statusText = savedInstanceState.getString(STATUS_TEXT);
			// Restores the previous title text into the title view at once.
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}

			boolean needProgress = savedInstanceState.getBoolean(KEY_START_PROGRESS);
			this.progressPending = needProgress;

			boolean needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH_BUTTON);
			this.refreshNeeded = needRefresh;

			boolean expandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
			this.playlistExpandable = expandable;
		}

		Intent intent = getIntent();
		// A recreated screen does not replay the launch's track.
		if (intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayFirst = false;

		// If the manager is already loading there is nothing to start: on a fresh start the
		// expandable flag is worked out again, and the refresh spinner is shown while an expansion
		// runs. Otherwise an expandable playlist is requested from the manager, and a plain one is
		// built here from resource arrays and shown at once.
		boolean isInitialized = Audio174898_PlaylistManager.isLoading(this);
		if (!isInitialized) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio174898_track_types, R.array.Audio174898_track_files);
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				// 86400000 ms is 24 hours, the maximum age of the saved playlist file passed to
				// the manager; when the track info dialog is open or a fetch is pending the limit
				// drops to 0.
				long maxAgeMillis = 86400000L;
				if (this.showingTrackInfo || isStarting) {
					maxAgeMillis = 0L;
				}
				loadPlaylistService(maxAgeMillis);
			} else {
				// Built synchronously from the file, title, description and type arrays with the
				// saved shuffle and repeat modes, so the list is filled before onStart binds the
				// service.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio174898/playlist_649692_653890_174898";
				Playlist.PlaylistExpander builder = expander.fromResources(this, R.array.Audio174898_track_files, R.array.Audio174898_track_titles, R.array.Audio174898_track_descriptions, R.array.Audio174898_track_types);

				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.playlistMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				// refreshAdapter also restores the saved scroll position; its auto-play step is
				// skipped here because audioService is still null this early in a new instance.
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio174898_track_types, R.array.Audio174898_track_files);
				this.refreshNeeded = this.playlistExpandable;
			}
			if (Audio174898_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout anchorLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, anchorLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			int rotation = display.getRotation();
			lastRotation = rotation;
		}

		// -1 tells applyThemeColors to take the active color from the toolbar theme;
		// onToolbarSwatchReady later calls it again with the swatch color.
		int appColor = -1;
		applyThemeColors(appColor);
	}

	/**
	 * Builds the two managed dialogs. The track info view is kept in trackInfoView because
	 * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset. Dismissing it with
	 * OK or cancel clears showingTrackInfo, so it is not reopened after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				LayoutInflater inflater = LayoutInflater.from(this);
				this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
								.setTitle(R.string.track_info_dialog_title)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface di, int i) {
										showingTrackInfo = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface di) {
										showingTrackInfo = false;
									}
								})
								.create();
				break;
			case PROGRESS_DIALOG_ID:
				ProgressDialog pd = new ProgressDialog(this);
				String message = getString(R.string.getting_track_info);
				pd.setMessage(message);
				pd.setIndeterminate(true);
				// Cancelling the progress dialog stops the running metadata task and clears
				// pendingItem, so a result that still arrives fails the identity check in its
				// callback and is dropped; removeDialog discards the dialog so the next request
				// builds a fresh one.
				pd.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface di) {
										if (pendingTask != null) {
											pendingTask.cancel(true);
											pendingTask = null;
											pendingItem = null;
											removeDialog(PROGRESS_DIALOG_ID);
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

	/**
	 * Inflates the options menu and trims it to the current flags before the superclass adds its
	 * own items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Shows share as an always-visible action icon when enabled, otherwise removes the item.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Keeps the refresh item only when refreshNeeded is true; a spinner requested earlier
		// through progressPending is applied now that the item exists.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout anchorLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, anchorLayout);
	}

	@Override
	protected void onDestroy() {
		// Cancels a running metadata fetch and drops the item and service references, so a late
		// callback finds pendingItem changed and does nothing.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled = true;
		switch (itemId) {

			// Shuffle choices apply the mode without a toast and leave handled false, so the item
			// is also offered to the superclass.
			case R.id.shuffle_mode_off:
				Playlist.PlaylistMode mode = Playlist.PlaylistMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				mode = Playlist.PlaylistMode.SHUFFLE;
				setShuffleMode(mode, null);
				handled = false;
				break;
			case R.id.repeat_mode_all:
				// Repeat choices apply only when a playlist exists; otherwise they are passed to
				// the superclass.
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				} else {
					handled = false;
				}
				break;

			case R.id.refresh:
				// Saves the scroll position and playback state before expanding again, so the
				// rebuilt list can return to the same row.
				savePlaybackState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.goto_current_track:
				// This item only reports that there is no current track.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.share:
				String message = "";
				// Share prefers what the service is playing: the now-playing text unless it is
				// empty or the no_track placeholder, then the track URI when it has one. For
				// example text "Song" and URI u give the listening_to message for "Song", a space
				// and u. Without a service track the local playlist's current item is used, and
				// the app name is the last fallback.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.hasUrl()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += track.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem track = playlist.getCurrentItem();
					message = buildNowPlayingText(track);
				}

				if (message.length() == 0) {
					String appName = AppTheme.getAppName(this, appNameId);
					message = getString(R.string.listening_to, appName);
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);

				startActivity(sendIntent);
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			default:
				handled = false;
				break;
		}

		// Unhandled items return whatever the superclass reports.
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the list scroll and playback state each time the screen leaves the foreground.
		savePlaybackState();
		configRetained = false;
	}

	/**
	 * Contents of the track info dialog, filled by the metadata callbacks or setTrackInfo, saved
	 * in onSaveInstanceState and read back in onCreate; trackInfoScrollY is the dialog's scroll
	 * offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Fills the track info dialog from the saved fields, or starts the metadata fetch behind the
	 * progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		int infoVisibility;
		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				// Fills the dialog only while showingTrackInfo is set and the view exists. An
				// empty title shows the track_has_no_title text, and each optional row (artist,
				// album, year, stream status, description) is hidden together with its heading and
				// divider when its value is null or empty.
				if (this.showingTrackInfo && this.trackInfoView != null) {

					TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						String titleText;
						if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
							titleText = getString(R.string.track_has_no_title);
						} else {
							titleText = this.trackInfoTitle;
						}
						title.setText(titleText);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
						infoVisibility = View.VISIBLE;
						if (artistHeading != null) {
							artistHeading.setVisibility(infoVisibility);
						}
						if (artistLine != null) {
							artistLine.setVisibility(infoVisibility);
						}
						if (artist != null) {
							artist.setText(this.trackInfoArtist);
							artist.setVisibility(infoVisibility);
						}
					} else {
						infoVisibility = View.GONE;
						if (artistHeading != null) {
							artistHeading.setVisibility(infoVisibility);
						}
						if (artistLine != null) {
							artistLine.setVisibility(infoVisibility);
						}
						if (artist != null) {
							artist.setVisibility(infoVisibility);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
						infoVisibility = View.VISIBLE;
						if (albumHeading != null) {
							albumHeading.setVisibility(infoVisibility);
						}
						if (albumLine != null) {
							albumLine.setVisibility(infoVisibility);
						}
						if (album != null) {
							album.setText(this.trackInfoAlbum);
							album.setVisibility(infoVisibility);
						}
					} else {
						infoVisibility = View.GONE;
						if (albumHeading != null) {
							albumHeading.setVisibility(infoVisibility);
						}
						if (albumLine != null) {
							albumLine.setVisibility(infoVisibility);
						}
						if (album != null) {
							album.setVisibility(infoVisibility);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
						infoVisibility = View.VISIBLE;
						if (yearHeading != null) {
							yearHeading.setVisibility(infoVisibility);
						}
						if (yearLine != null) {
							yearLine.setVisibility(infoVisibility);
						}
						if (year != null) {
							year.setText(this.trackInfoYear);
							year.setVisibility(infoVisibility);
						}
					} else {
						infoVisibility = View.GONE;
						if (yearHeading != null) {
							yearHeading.setVisibility(infoVisibility);
						}
						if (yearLine != null) {
							yearLine.setVisibility(infoVisibility);
						}
						if (year != null) {
							year.setVisibility(infoVisibility);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
						infoVisibility = View.VISIBLE;
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(infoVisibility);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(infoVisibility);
						}
						if (shoutcast != null) {
							shoutcast.setText(this.trackInfoShoutcast);
							shoutcast.setVisibility(infoVisibility);
						}
					} else {
						infoVisibility = View.GONE;
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(infoVisibility);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(infoVisibility);
						}
						if (shoutcast != null) {
							shoutcast.setVisibility(infoVisibility);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
						infoVisibility = View.VISIBLE;
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(infoVisibility);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(infoVisibility);
						}
						if (description != null) {
							description.setText(this.trackInfoDescription);
							description.setVisibility(infoVisibility);

							// The scroll is posted so it runs after the dialog has laid out the
							// new description text, letting the saved offset land on the full
							// content.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						infoVisibility = View.GONE;
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(infoVisibility);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(infoVisibility);
						}
						if (description != null) {
							description.setVisibility(infoVisibility);
						}
					}
				}
				break;
			// The progress dialog starts the fetch for pendingItem. Live streams ask the Shoutcast
			// task for server info unless the URL is the last one that gave none, in which case
			// empty info is shown at once. Asset items read tags from the packaged file and other
			// items from their URI; with no pending item the dialog is dismissed.
			case PROGRESS_DIALOG_ID:
				if (pendingItem != null) {
					final AudioItem item = pendingItem;
					if (item.streamType.isLiveStream()) {
						if (isNewUrl(item.uri)) {
							pendingItem = item;
							MetadataFetchTask.ResultCallback callback = new MetadataFetchTask.ResultCallback() {

								@Override
								public void onResult(ShoutcastInfo info) {
									// Results for an item that is no longer pending, after a
									// cancel or a newer request, are dropped.
									if (pendingItem != item) {
										return;
									}
									if (info == null) {
										// Remember the page that gave no usable info
										lastBadUrl = item.uri;
										showTrackInfo(item, ShoutcastInfo.empty());
									} else {
										showTrackInfo(item, info);
									}
								}

								@Override
								public void onError(String url, int code) {
								}
							};

							// Kept in pendingTask so cancelling the progress dialog or onDestroy
							// can stop it.
							ShoutcastMetadataTask task = new ShoutcastMetadataTask(callback);
							this.pendingTask = task;
							task.execute(item.uri);
							return;
						}
						showTrackInfo(item, ShoutcastInfo.empty());
						return;
					}

					this.pendingItem = item;
					MetadataListener callback = new MetadataListener() {

						@Override
						public void onTrackInfo(final TrackInfo info) {
							// Each field is read null-safely, so a null info gives nulls and the
							// title then falls back to the item's own title.
							final String title = info != null ? info.title : null, album = info != null ? info.album : null, artist = info != null ? info.artist : null, year = info != null ? info.year : null;
							if (pendingItem != item) {
								return;
							}
							// Clearing the pending pair before posting makes any repeated callback
							// for this item fail the identity check.
							pendingTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(PROGRESS_DIALOG_ID);

										trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										// Tag-based info has no stream status, so that row stays
										// hidden.
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG_ID);
									}
								});
							}
						}
					};

					// Asset paths are resolved against the playlist folder: folder "music" and
					// file "a.mp3" open "music/a.mp3", while a null or empty folder opens the file
					// name alone.
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						pendingTask = task;
						String baseUri;
						String prefix;
						String fileName;
						AssetFileDescriptor afd;
						try {
							fileName = item.uri;
							prefix = playlist.folder;
							if (prefix != null && !"".equals(prefix)) {
								baseUri = prefix + "/" + fileName;
							} else {
								baseUri = fileName;
							}
							afd = getAssets().openFd(baseUri);
							task.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;

							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, ShoutcastInfo.empty());
									}
								});
							}
						}
						return;
					}
					// Items that are neither live nor assets fetch their tags from the URI in the
					// background.
					StreamMetadataTask task = new StreamMetadataTask(callback);
					pendingTask = task;
					task.execute(item.uri);
				} else {
					// The removal is posted so it runs after this prepare call has returned.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(PROGRESS_DIALOG_ID);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Checks the submenu entry matching the saved shuffle and repeat modes each time the menu is
	 * prepared; a repeat mode outside the three known values falls to the OFF entry through the
	 * default label.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		int id = R.id.shuffle_mode;
		MenuItem shuffleItem = menu.findItem(id);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.PlaylistMode mode = getShuffleMode();
				int selectedId = mode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem selectedItem = shuffleMenu.findItem(selectedId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}
		id = R.id.repeat_mode;
		MenuItem repeatItem = menu.findItem(id);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					default:
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem selectedItem = repeatMenu.findItem(id);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Answers the storage permission request made by requestStorageAndSetAs. Request codes 1, 2
	 * and 3 become types 1, 2 and 4, the same mapping that method makes with
	 * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. An empty results array
	 * counts as a refusal.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		switch (requestCode) {
			case SET_RINGTONE_PERMISSION_REQUEST:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(this.pendingRingtoneType, 1);
				}
				break;
			case SET_NOTIFICATION_PERMISSION_REQUEST:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(this.pendingRingtoneType, 2);
				}
				break;
			case SET_ALARM_PERMISSION_REQUEST:
				if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(this.pendingRingtoneType, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, results);
				break;
		}

		// The pending pair is cleared on every path, including other request codes passed to the
		// superclass.
		this.pendingRequestCode = -1;
		this.pendingRingtoneType = -1;
	}

	/**
	 * On return from the background an expandable playlist is refreshed from the manager's status:
	 * EXPANDED triggers a new expansion, SAVED reloads the file if it is no older than 24 hours,
	 * and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refreshState();
			PlaylistStatus status = Audio174898_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistService(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the framework is keeping state across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.configRetained = true;
		Object retainedData = super.onRetainCustomNonConfigurationInstance();
		return retainedData;
	}

	/**
	 * Saves what onCreate restores: a pending metadata item, the last URL without stream info, the
	 * track info dialog contents, the refresh flags and the title text. The scroll offset is read
	 * from the live dialog view only while the dialog is shown; otherwise no offset is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			AudioItem item = pendingItem;
			outState.putParcelable(KEY_GETTING_TRACK_INFO, item);
		}

		outState.putString(KEY_LAST_BAD_HTML, this.lastBadUrl);

		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL, this.trackInfoScrollY);
			}
		}
		outState.putString(KEY_TRACK_INFO_TITLE, this.trackInfoTitle);
		outState.putString(KEY_TRACK_INFO_ALBUM, this.trackInfoAlbum);
		outState.putString(KEY_TRACK_INFO_ARTIST, this.trackInfoArtist);
		outState.putString(KEY_TRACK_INFO_YEAR, this.trackInfoYear);
		outState.putString(KEY_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
		outState.putString(KEY_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);

		outState.putBoolean(KEY_START_PROGRESS, this.progressPending);
		outState.putBoolean(KEY_NEED_REFRESH_BUTTON, this.refreshNeeded);
		outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, this.playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Binds the services, registers the receivers and redraws the player bar each time the screen
	 * becomes visible.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		StreamType type = PodcastPreferences.getStreamType(this);
		this.playerType = type;

		// The player service is bound only when no bind is done or pending; the cache service
		// below is bound on every start, and its connection callback starts the cache
		// reconciliation task.
		if (!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent intent = new Intent("com.mivorio.dev653890.app649692.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if it is not running, so the bind alone brings
			// it up.
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent("com.mivorio.dev653890.app649692.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is created and registered only if not already present; each filter lists
		// the actions its onReceive handles.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter;
			intentFilter = new IntentFilter("com.mivorio.dev653890.app649692.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev653890.app649692.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev653890.app649692.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev653890.app649692.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev653890.app649692.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter;
			intentFilter = new IntentFilter("com.mivorio.dev653890.app649692.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev653890.app649692.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter;
			intentFilter = new IntentFilter("com.mivorio.dev653890.app649692.Audio174898.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev653890.app649692.Audio174898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev653890.app649692.Audio174898.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev653890.app649692.Audio174898.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev653890.app649692.Audio174898.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Redraws the player bar from what is known now; while the service is not yet connected
		// this shows the idle state, and onServiceConnected redraws again.
		refreshPlaybackUi();
	}

	/**
	 * Sets one of three sound types for the track at the given position, which arrives in the
	 * parameter named ringtoneType. The pair is stored first so the asynchronous permission paths
	 * can resume: the rationale dialog's OK button requests the permission, and
	 * onRequestPermissionsResult finishes. With the permission already granted, the request code
	 * maps straight to a RingtoneManager type and the pair is cleared.
	 */
	private void requestStorageAndSetAs(int requestCode, int ringtoneType) {
		this.pendingRequestCode = requestCode;
		this.pendingRingtoneType = ringtoneType;

		int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously*
				String promptText = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener promptListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio174898.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};
				showRationaleDialog(promptText, promptListener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
					// Request codes 1 to 3 match the context menu groups; any other code sets
					// nothing but still clears the pending pair.
					switch (requestCode) {
						case SET_RINGTONE_PERMISSION_REQUEST:
							setRingtoneOfType(ringtoneType, RingtoneManager.TYPE_RINGTONE);
							break;
						case SET_NOTIFICATION_PERMISSION_REQUEST:
							setRingtoneOfType(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
							break;
						case SET_ALARM_PERMISSION_REQUEST:
							setRingtoneOfType(ringtoneType, RingtoneManager.TYPE_ALARM);
							break;
					}

					this.pendingRequestCode = -1;
					this.pendingRingtoneType = -1;
		}
	}

	/**
	 * Checks each precondition in turn and toasts the first that fails: external storage mounted,
	 * a playlist, a valid index with an item, not a live stream, and for ringtones a phone radio.
	 * Only then does SetRingtoneService receive the item, the playlist folder and the type, and
	 * its outcome comes back as the broadcasts SetRingtoneReceiver is registered for.
	 */
	private void setRingtoneOfType(int index, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.streamType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev653890.app649692.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev653890.app649692.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev653890.app649692.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Names a sound type for the error toasts; callers in this class pass only the three
	 * RingtoneManager types, and any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameId);
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by its which argument; a dismissal
	 * without a button goes to the cancel listener.
	 */
	private void showRationaleDialog(String promptText, DialogInterface.OnClickListener promptListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(promptText)
						.setPositiveButton(android.R.string.ok, promptListener)
						.setNegativeButton(android.R.string.cancel, promptListener)
						.setOnCancelListener(cancelListener)
						.create()
						.show();
	}

	/**
	 * Stores the pair, then explains why the system write-settings screen is needed. OK opens that
	 * screen for this package with SETTINGS_PERMISSION_REQUEST and onActivityResult resumes the
	 * chain; Cancel or a dismissal clears the pair.
	 */
	private void requestWriteSettingsAndSetAs(int requestCode, int ringtoneType) {
		this.pendingRequestCode = requestCode;
		this.pendingRingtoneType = ringtoneType;

		// Show an explanation to the user *asynchronously*
		String promptText = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener promptListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev653890.app649692"));
						Audio174898.this.startActivityForResult(intent, Audio174898.SETTINGS_PERMISSION_REQUEST);
						break;
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};

		showRationaleDialog(promptText, promptListener, cancelListener);
	}

	/**
	 * Null or empty messages are ignored, which lets the menu paths pass null to the mode setters.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and, when present, the service's playlist. The
	 * service copy is reshuffled only when hasSameOrder finds its order different from the local
	 * one, which skips a second shuffle when both already agree; with no local playlist it is
	 * always reshuffled. The mode name is then saved, which getShuffleMode reads back.
	 */
	private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
		if (playlist != null) {
			playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				boolean reshuffle = true;
				if (playlist != null) {
					reshuffle = !servicePlaylist.hasSameOrder(playlist);
				}
				if (reshuffle) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, so the mode is stored before the toast appears and
				// before any later read.
				editor.putString(EXTRA_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sends the repeat mode to the service, the local playlist, the indicator and preferences in
	 * that order, with the toast last.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(EXTRA_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Undoes what onStart set up and saves the playlist when needed.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Saves an expandable playlist unless the manager is already saving one.
		if (playlistExpandable && !Audio174898_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds whenever a bind was started, even if the connection never arrived, and clears
		// both flags so the next onStart binds again.
		if (serviceBound || bindingInProgress) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingInProgress = false;
		}
		// cacheService is dropped with the binding, so later context menu actions fall back to
		// started intents.
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clears the cached title view and seek bar so later calls look them up again.
		titleView = null;
		seekBar = null;

		// Also clears progressPending, so a menu built later shows no spinner.
		hideRefreshProgress();
	}

	/**
	 * A background of -1 leaves the control bar's color unchanged; the text color is applied to
	 * the controls either way, and -1 there makes applyThemeColors fall back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int toolbarTextColor) {
		if (background != -1) {
			this.toolbarColor = background;
			LinearLayout playControls = (LinearLayout) findViewById(R.id.music_controls);
			if (playControls != null) {
				playControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(toolbarTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * One private preferences file, named by LOCAL_CONTEXT, holds the shuffle and repeat modes.
	 */
	private SharedPreferences getAudioPrefs() {
		SharedPreferences prefs = getSharedPreferences(LOCAL_CONTEXT, Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Reads the saved repeat mode, defaulting to OFF. The fallbacks to the playlist and the
	 * service are reached only when getSharedPreferences returns null; a stored name that is not a
	 * RepeatMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getAudioPrefs();
		Playlist.RepeatMode mode;
		if (prefs != null) {
			String repeatMode = prefs.getString(EXTRA_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(repeatMode);
		} else {
			mode = null;
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.PlaylistMode getShuffleMode() {
		SharedPreferences prefs = getAudioPrefs();
		Playlist.PlaylistMode mode;
		if (prefs != null) {
			String shuffleMode = prefs.getString(EXTRA_PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name());
			mode = Playlist.PlaylistMode.valueOf(shuffleMode);
		} else {
			mode = null;
		}

		if (mode == null) {
			if (playlist != null) {
				mode = playlist.playlistMode;
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, in the
	 * activity's own preferences, where refreshAdapter reads it to restore the scroll. With a
	 * playlist it also stores the playlist's playback state name and current index. Nothing is
	 * saved before the layout manager exists.
	 */
	private void savePlaybackState() {
		int index;
		if (layoutManager != null) {
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(STATE_LIST_INDEX, index);

					if (playlist != null) {
						AudioService.PlaybackState playerState = playlist.playbackState;
						String stateName = playerState.name();
						editor.putString(STATE_PLAYER, stateName);

						int trackIndex = playlist.getCurrentIndex();
						editor.putInt(STATE_TRACK, trackIndex);
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and isSameAs reports its playlist as this one; it
	 * decides whether the buttons, broadcasts and seek bar talk to the service.
	 */
	private boolean isPlayingOurPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			Playlist other = audioService.getPlaylist();
			result = playlist.isSameAs(other);
		}
		return result;
	}

	/**
	 * From API 23 writing system settings needs a separate grant; earlier versions report it as
	 * granted.
	 */
	private boolean canWriteSettings() {
		boolean result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Counts the device as phone capable unless a TelephonyManager exists and reports
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasPhoneService() {
		TelephonyManager phone = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		boolean result = phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return result;
	}

	/**
	 * Rebuilds the player bar. When the service plays this playlist the seek range is the track
	 * duration, the title comes from the service if none or only the placeholder is shown, -1 for
	 * position or duration shows 0:00, and while playing progressRunnable is scheduled to tick
	 * after one second. Otherwise the bar is disabled, reset to the no-track state and the list
	 * redrawn.
	 */
	private void refreshPlaybackUi() {
		String text;
		SeekBar.OnSeekBarChangeListener listener;
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingOurPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int max = audioService.getDuration();
					seekBar.setMax(max);
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						String title = audioService.getNowPlayingText();
						setTrackTitle(title);
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						text = TimeFormat.format(position);
					} else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);

					int duration = audioService.getDuration();
					if (duration != -1) {
						text = TimeFormat.format(duration);
					} else {
						text = "0:00";
					}
					setTotalTimeText(text);

					boolean shouldPlay = audioService.isPlaying();
					if (shouldPlay) {
						Runnable task = progressRunnable;
						seekBar.postDelayed(task, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is set on each call; it seeks only for drags by the user while
				// the service still plays this playlist, but updates the time label for any user
				// drag.
				listener = new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingOurPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

				};
				seekBar.setOnSeekBarChangeListener(listener);

				boolean isPlaying = audioService.isPlaying();
				updatePlayPauseButtons(isPlaying);
			} else {
				seekBar.setEnabled(false);

				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				String position = "0:00";
				setCurrentTimeText(position);
				setTotalTimeText(position);

				String title = getString(R.string.no_track);
				setTrackTitle(title);

				stopStatusBlink();

				RecyclerView.Adapter trackListAdapter = trackList.getAdapter();
				if (trackListAdapter != null) {
					trackListAdapter.notifyDataSetChanged();
				}
			}

		}
	}

	/**
	 * The pause button shows only while the service is playing this playlist, the play button
	 * otherwise; missing buttons are looked up and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingOurPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * With the refresh item present the spinner replaces its icon at once and progressPending is
	 * cleared; without it progressPending is set, and onCreateOptionsMenu applies the spinner once
	 * the item is created.
	 */
	private void showRefreshProgress() {
		boolean hasRefreshItem = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			hasRefreshItem = false;
		}
		progressPending = hasRefreshItem;
	}

	/**
	 * Restores the item's icon and clears any pending spinner request.
	 */
	private void hideRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		progressPending = false;
	}

	/**
	 * Asks the manager to load the saved playlist file if it is not older than maxAgeMillis;
	 * PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED replies, the
	 * second of which starts an expansion.
	 */
	private void loadPlaylistService(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev653890.app649692.Audio174898.PlaylistManager.action.LOAD", null, this, Audio174898_PlaylistManager.class);
		String fileName = "Audio174898_playlist.json";
		intent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Builds a playlist carrying the key, class name and saved modes and hands it to the manager
	 * through the static setCurrentPlaylist, then sends EXPAND with the four resource array ids
	 * and the file to save into. The spinner stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING
	 * broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev653890.app649692.Audio174898.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio174898_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.key = "Audio174898/playlist_649692_653890_174898";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playlistMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Audio174898_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.FILES_RES_ID", R.array.Audio174898_track_files);
		intent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio174898_track_titles);
		intent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio174898_track_descriptions);
		intent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio174898_track_types);
		intent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.FILENAME", "Audio174898_playlist.json");
		intent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * statusText is updated even when the title view cannot be found, so later checks and saved
	 * state still see the text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Creates the adapter on first use and afterwards swaps its playlist, then scrolls to the row
	 * saved by savePlaybackState. With a playlist and a service, a pending launch track plays only
	 * when the service is stopped, or paused on a different playlist, and is cleared either way;
	 * for example AutoPlayTrack 3 while the service is paused on this same playlist plays nothing.
	 * autoPlayFirst works the same way with track 0.
	 */
	private void refreshAdapter() {
		if (trackList == null) {
			return;
		}
		if (trackList.getAdapter() == null) {
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio174898));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt(STATE_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// Returns early when nothing was requested, leaving autoPlayFirst as it is.
				if (!autoPlayFirst) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * SEQUENTIAL and any other mode but SHUFFLE use the plain icon with the inactive tint; SHUFFLE
	 * keeps the current icon and uses the active tint.
	 */
	private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon with the active tint; ALL_TRACKS uses the plain
	 * icon with the active tint, and OFF or any other mode the plain icon with the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Background pass that brings each track's cache record into line with the files on disk and,
	 * when the player service is bound, with what the player is doing. The activity field must be
	 * set before execute. doInBackground returns whether any record changed, and onPostExecute
	 * turns that into a list redraw.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		Audio174898 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] pathObjects) {
			Playlist playlist = activity.playlist;
			boolean result = false;
			if (playlist != null && activity.cacheService != null) {
				boolean isCurrent;
				int numItems;
				AudioItem current;

				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = NetworkUtils.isDownloadAllowed();
				// The current track comes from the service only when it plays this playlist;
				// otherwise isOurs is false, so the tests below that need isOurs never mark any
				// track as current.
				if (activity.audioService != null) {
					boolean isOurs = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					if (isOurs) {
						current = activity.audioService.getCurrentItem();
					} else {
						current = AudioItem.empty();
					}
					numItems = activity.playlist.size();
					// The loop checks isCancelled before each track, so the cancel in onStop ends
					// the pass early.
					for (int i = 0; i < numItems && !isCancelled(); ++i) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							isCurrent = track.matches(current);
							if (activity.cacheService.isDownloaded(uri)) {
								CacheItem cached = activity.cacheService.getCacheItem(uri);
								// A cached record whose file is gone, or any cached record while
								// caching is off, gets its overwrite flag cleared.
								if (cached.cached) {
									if (!(cacheEnabled && activity.cachedFileExists(cached.fileName))) {
										activity.cacheService.setOverwriteFlag(uri, false);
										result = true;
									}
								} else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cachedFileExists(cached.fileName)) {
										activity.cacheService.setOverwriteFlag(uri, true);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
									}
									result = true;
								}

								CacheItem.CacheState state = cached.state;
								// Queued downloads start here when downloads are allowed; a
								// PLAYING or STREAMING record for any track other than the
								// service's current one of this playlist is set to STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (track.isCacheable() && !track.streamType.isLiveStream()) {
										activity.cacheService.downloadFile(track.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isOurs || !isCurrent)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
							// The current track's record mirrors the player: STREAMING or PLAYING
							// while playing, PAUSED while paused; any other state leaves it as it
							// is.
							if (isOurs && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									result = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without the player service only the file checks run; play states and queued
					// downloads are left untouched.
					numItems = activity.playlist.size();
					for (int i = 0; i < numItems && !isCancelled(); ++i) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							if (activity.cacheService.isDownloaded(uri)) {
								CacheItem cached = activity.cacheService.getCacheItem(uri);
								if (cached.cached) {
									if (!(cacheEnabled && activity.cachedFileExists(cached.fileName))) {
										activity.cacheService.setOverwriteFlag(uri, false);
										result = true;
									}
								} else {
									if (cached.state == CacheItem.CacheState.DOWNLOADED) {
										if (cacheEnabled && activity.cachedFileExists(cached.fileName)) {
											activity.cacheService.setOverwriteFlag(uri, true);
										} else {
											activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
										}
										result = true;
									}
								}
							}
						}
					}
				}
			}

			boolean playerChange = result;
			// Boxed because the AsyncTask is untyped and returns Object.
			return new Boolean(playerChange);

		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean playerChange = (Boolean) result;
			// Redraws only if something changed and the task was not cancelled meanwhile.
			if (!isCancelled() && playerChange && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Item whose metadata fetch is running, compared by identity in the callbacks to drop stale
	 * results and saved across recreation; pendingTask is the running fetch.
	 */
	AudioItem pendingItem;
	MetadataFetchTask pendingTask;
	/**
	 * URL of the last live stream that returned no stream info, so isNewUrl skips fetching it
	 * again; it is written from the metadata task callback.
	 */
	volatile String lastBadUrl;
	/**
	 * True while the track info dialog should be filled; read by onPrepareDialog and saved across
	 * recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * Needs the bound cache service to map the name to a path; a null or empty name counts as no
	 * file.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachedFilePath(fileName)).exists();
	}

	/**
	 * Null is never new; any other URL is new unless it equals the last URL that returned no
	 * stream info.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * Null, or the very object returned by ShoutcastInfo.empty(), gives the plain item title and
	 * no status text. With real info the song title follows after two line separators, e.g. item
	 * "Radio" and song "News" give "Radio", a blank line, then "News"; the status block lists
	 * online state (streamStatus not 0), listeners, peak, maximum and bitrate on separate lines.
	 * Artist, album and year are set empty so their rows hide.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcastText;
		if (info != null && info != ShoutcastInfo.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
							.append(getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
							.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(separator)
							.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
							.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
							.append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the pending pair at once, then posts the dialog switch: dismiss the progress dialog,
	 * fill the fields, reset the scroll and show the track info dialog.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(PROGRESS_DIALOG_ID);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
				}
			});
		}
	}

	/**
	 * Formats an item for sharing inside the listening_to string. A title gets any of album,
	 * artist and year in brackets, comma separated in that order, then a space and the URI when
	 * hasUrl is true; e.g. title "T", album "A", artist "B" give "T (A, B)" plus the URI. Without
	 * a title the URI alone is used, and a null item gives an empty argument.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String message = "";
		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					String append = " (";
					itemTitle += append;
					if (hasAlbum) {
						itemTitle += album;
						if (hasArtist) {
							itemTitle += ", " + artist;
						}
						if (hasYear) {
							itemTitle += ", " + year;
						}
					} else if (hasArtist) {
						itemTitle += artist;
						if (hasYear) {
							itemTitle += ", " + year;
						}
					} else if (hasYear) {
						itemTitle += year;
					}
					itemTitle += ")";
				}

				if (item.hasUrl()) {
					if (itemTitle.length() > 0) {
						itemTitle += " ";
					}
					itemTitle += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					itemTitle = item.uri;
				} else {
					itemTitle = "";
				}
			}
			message = itemTitle;
		}

		message = getString(R.string.listening_to, message);
		return message;
	}

	/**
	 * With -1 the active color comes from the toolbar theme's primary color if that theme
	 * attribute exists, otherwise the current value stays. The inactive color starts as the active
	 * one and is then derived from the theme's secondary text color. Buttons and time labels get
	 * the active tint, while the shuffle and repeat indicators get the inactive one until their
	 * update methods recolor them.
	 */
	private void applyThemeColors(int toolbarTextColor) {
		ImageView image;
		TextView title;
		TextView current;
		ImageView prev;
		ImageView next;
		ImageView shuffle;
		ImageView repeat;
		TextView total;

		if (toolbarTextColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, themeId));
			}
		} else {
			this.activeColor = toolbarTextColor;
		}

		this.inactiveColor = this.activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), this.activeColor);
		}

		image = (ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeColor);
		}

		current = (TextView) findViewById(R.id.time_current);
		if (current != null) {
			current.setTextColor(activeColor);
		}

		prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		total = (TextView) findViewById(R.id.time_total);
		if (total != null) {
			total.setTextColor(activeColor);
		}
	}

	/**
	 * Stops the blinker and shows the time again, so it is not left hidden mid-blink; does nothing
	 * until the time view has been looked up.
	 */
	private void stopStatusBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Carries the service's current track and state over to the new playlist
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// The index is carried over only when the service's playlist differs from the one
				// shown but is the same playlist as the new one. If the service's own index does
				// not point at its current item, the new playlist is searched for that item, then
				// for its URI, and a valid result becomes the new current index.
				if (!servicePlaylist.matches(playlist)) {
					// A service busy with an unrelated playlist is left alone and keeps its
					// playlist.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							trackIndex = newPlaylist.indexOf(current);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Also reached when the service's playlist matches the one shown; the playback
				// state is copied, but the index is not.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// A service with no playlist receives the new one here too.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Mirrors service broadcasts into the player bar and list, but only while the service plays
	 * this playlist; every broadcast is ignored otherwise.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isOurs = isPlayingOurPlaylist();
			if (!isOurs) {
				return;
			}
			if ("com.mivorio.dev653890.app649692.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev653890.app649692.extra.STATE");
				intent.getIntExtra("com.mivorio.dev653890.app649692.extra.PLAYER_TYPE", 0);
				// The state arrives by enum name, and a missing or unknown name makes valueOf
				// throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the new title, the pause button and a zeroed time; Playing
					// rebuilds the whole bar, which restarts the one-second ticker. Stopped zeroes
					// the bar and blanks the title unless it is the placeholder, and Paused starts
					// the blink. Each state change also redraws the list.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopStatusBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopStatusBlink();
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						stopStatusBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							String stoppedTitle = "";
							setTrackTitle(stoppedTitle);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
				}
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev653890.app649692.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates move the seek bar and label only while the seek bar is cached.
				if (seekBar != null) {
					int progress = intent.getIntExtra("com.mivorio.dev653890.app649692.extra.SEEK_POSITION", 0);
					String newPosition = TimeFormat.format(progress);
					seekBar.setProgress(progress);
					setCurrentTimeText(newPosition);
				}
			} else if ("com.mivorio.dev653890.app649692.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text shows the no_track placeholder; non-empty text that arrives while the
				// service is stopped blanks the title unless the placeholder is already shown.
				String title = intent.getStringExtra("com.mivorio.dev653890.app649692.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if (audioService != null) {
					AudioService.PlaybackState currentState = audioService.getPlaybackState();
					if (currentState == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev653890.app649692.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev653890.app649692.broadcast.ERROR".equals(action)) {
				// Errors replace the title with the message.
				String error = intent.getStringExtra("com.mivorio.dev653890.app649692.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Applies results from the playlist manager. mine is decided before the playlist is replaced
	 * and means the service has no playlist or plays the old one.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev653890.app649692.Audio174898.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean mine;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					mine = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
				} else {
					mine = false;
				}

				Playlist.PlaylistMode mode;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				mode = getShuffleMode();
				// The new playlist comes through the manager's static holder rather than the
				// intent; it takes the saved modes, is synced with the service, shown, saved, and
				// handed to the service when mine is true.
				Playlist newPlaylist = Audio174898_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = mode;

					syncWithServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();

					if (mine) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();
					// Restarts the blink when the service is paused on this playlist, since
					// refreshPlaybackUi does not start it.
					if (audioService != null && isPlayingOurPlaylist()) {
						AudioService.PlaybackState currentState = audioService.getPlaybackState();
						if (currentState == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev653890.app649692.Audio174898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file was usable, so the playlist is expanded from resources.
				expandPlaylist();
			} else if ("com.mivorio.dev653890.app649692.Audio174898.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED without the save, since expandPlaylist asked for
				// SAVE_AFTER_EXPANDING; the spinner is hidden even when no playlist arrives.
				boolean mine;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					mine = servicePlaylist == null || servicePlaylist.isSameAs(playlist);
				} else {
					mine = false;
				}

				Playlist.PlaylistMode mode;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				mode = getShuffleMode();
				Playlist newPlaylist = Audio174898_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = mode;

					syncWithServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (mine) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshProgress();
			} else if ("com.mivorio.dev653890.app649692.Audio174898.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev653890.app649692.Audio174898.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Only ERROR_EXPANDING hides the spinner; the other errors fall into the same
					// break with no action.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev653890.app649692.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev653890.app649692.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Keys in the activity's own preferences, written by savePlaybackState; refreshAdapter reads
	 * STATE_LIST_INDEX back.
	 */
	static final String STATE_LIST_INDEX = "listIndex";
	static final String STATE_PLAYER = "playerState";
	static final String STATE_TRACK = "currentTrack";

	/**
	 * Instance state keys shared by onSaveInstanceState and onCreate.
	 */
	private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	static final String KEY_TRACK_INFO_SCROLL = "TrackInfoScrollY";
	private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
	private static final String KEY_NEED_REFRESH_BUTTON = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Preferences file holding the shuffle and repeat modes under EXTRA_PLAYLIST_MODE and
	 * EXTRA_REPEAT_MODE.
	 */
	private static final String LOCAL_CONTEXT = "com.mivorio.dev653890.app649692.AudioActivity";
	static final String EXTRA_PLAYLIST_MODE = "PLAYLIST_MODE";
	static final String EXTRA_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int SETTINGS_PERMISSION_REQUEST = 50;
	/**
	 * Storage permission request codes; their values 1, 2 and 3 equal the context menu group ids
	 * that start each request.
	 */
	private static final int SET_ALARM_PERMISSION_REQUEST = 3;
	private static final int SET_NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;

	/**
	 * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
	 */
	static final int TRACK_INFO_DIALOG_ID = 2;
	static final int PROGRESS_DIALOG_ID = 3;

	/**
	 * Content view of the track info dialog, set in onCreateDialog.
	 */
	private View trackInfoView;

	/**
	 * Takes the service from the binder's reference, marks it bound and redraws the bar, starting
	 * the blink if the service is paused on this playlist. An empty service receives this
	 * playlist, while a service already holding the same playlist is adopted, so both share one
	 * object and the adapter shows it. A pending launch track or first-track request is then
	 * played once, and the indicators are redrawn from the saved modes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {

			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();

			if (audioService != null) {
				if (isPlayingOurPlaylist()) {
					AudioService.PlaybackState state = audioService.getPlaybackState();
					if (state == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// The audio service is empty. Copy our playlist to it.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoStart(false);
				} else {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						// We're using their playlist
						audioService.startPosition = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if (autoPlayFirst) {
					playTrackAt(0);
					autoPlayFirst = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the bound flag changes; audioService keeps its last value.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

	};

	/**
	 * Moves the local cursor, then plays only if the adapter has an item at that index and the
	 * service is bound. The service gets this playlist, a zero start offset and autostart off
	 * before the PLAY intent with the index is sent. titleView is cleared so it is looked up
	 * again; if the connection has not arrived, the same intent is also used to bind, otherwise
	 * the bar is redrawn at once.
	 */
	private void playTrackAt(int index) {
		PlaylistAdapter adapter;
		AudioItem item;
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		adapter = (PlaylistAdapter) trackList.getAdapter();
		item = adapter != null ? adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoStart(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev653890.app649692.extra.TRACK_INDEX", index);

				startService(intent);

				titleView = null;
				if (!serviceBound) {
					bindingInProgress = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * On connection, points the cache service at its data files, asks it to load this activity's
	 * cache file and starts a reconciliation task with this activity attached before execute.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFileAndSave("audio_cache.dat");
			cacheService.requestLoad("Audio174898_cache.dat");
			cacheTask = new PlaylistCacheTask();
			cacheTask.activity = Audio174898.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// cacheService itself is not cleared here; onStop does that.
			cacheBound = false;
			audioCacheCallback = null;
		}
	};

	/**
	 * The playlist reaches the manager through the static setCurrentPlaylist before the SAVE
	 * intent is sent, and the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev653890.app649692.Audio174898.PlaylistManager.action.SAVE", null, this, Audio174898_PlaylistManager.class);
		String fileName = "Audio174898_playlist.json";
		intent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.FILENAME", fileName);

		Audio174898_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Ticker started by refreshPlaybackUi: it copies the service position to the seek bar and
	 * label, with -1 shown as 0:00, and reposts itself every 1000 ms while the service is playing.
	 * It stops once the service is null, the seek bar is not cached, or playback has stopped.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int position = audioService.getPosition();
				String text;
				if (position != -1) {
					seekBar.setProgress(position);
					text = TimeFormat.format(position);
				} else {
					seekBar.setProgress(position);
					text = "0:00";
				}

				setCurrentTimeText(text);

				// Run this task every second during playback
				if (audioService.isPlaying()) {
					Runnable r = progressRunnable;
					seekBar.postDelayed(r, 1000);
				}
			}
		}
	};

	/**
	 * Blink for the paused state, started by a Paused broadcast, a connection to a paused service
	 * or a loaded playlist, and stopped by stopStatusBlink.
	 */
	private Blinker blinker = new Blinker(new Runnable() {

		@Override
		public void run() {
			// Toggles the current time's visibility on each tick
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
}
