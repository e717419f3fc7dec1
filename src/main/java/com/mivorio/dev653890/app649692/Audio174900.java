/*
 * Runs a playlist screen for audio tracks. It shows playback controls and passes the user's
 * actions to a bound playback service and a bound cache service. onStart binds both services and
 * registers three local broadcast receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so service calls and broadcasts only reach the screen between those two
 * callbacks. The playlist is either built directly from resource arrays in onCreate or loaded and
 * expanded by the playlist manager service. The manager's broadcasts swap in the new list, hand it
 * to the playback service and refresh the adapter. Shuffle and repeat modes are stored in shared
 * preferences and copied into the local playlist, the service and the toolbar indicators.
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

/**
 * Listens for clicks on the control buttons, and for row clicks and context menu requests that
 * PlaylistAdapter forwards. Context menu items carry the track position as item id and the chosen
 * action as group id.
 */
public class Audio174900 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
    {
        private static boolean enabledByDefault = true;
        /**
         * Static, so every instance of the screen shares one checker; isParentReachable asks it
         * with the "material" key.
         */
        private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
        /**
         * Set only by onToolbarSwatchReady when a swatch colour other than -1 arrives; it is then
         * painted as the background of the music controls.
         */
        private int toolbarColor;
        /**
         * Holds the last text passed to setTrackTitle. updateUiFromService and the service
         * receiver compare it with the no_track string to decide whether a real title is showing,
         * and it is saved and restored across recreation.
         */
        private String statusText;
        /**
         * Set in onServiceConnected and cleared only in onDestroy. onServiceDisconnected resets
         * serviceBound but keeps this reference, so most calls here check it for null rather than
         * checking serviceBound.
         */
        private AudioService audioService;
        /**
         * Registered in onStart and unregistered in onStop; a non-null value means it is currently
         * registered with broadcastManager.
         */
        private AudioServiceReceiver audioServiceReceiver;
        /**
         * True from onServiceConnected of cacheConnection until onStop unbinds it or the service
         * disconnects; onStop only calls unbindService while it is true.
         */
        private boolean cacheBound;
        private AudioCacheService audioCacheService;
        private SetRingtoneReceiver setRingtoneReceiver;
        private PlaylistManagerReceiver playlistReceiver;
        private LocalBroadcastManager broadcastManager;
        /**
         * A new task is started every time the cache service connects, and onStop cancels it
         * before unbinding, because the task reads audioCacheService from this activity.
         */
        private CacheSyncTask cacheSyncTask;
        private View trackInfoView;
        /**
         * appNameId -1 means not yet resolved; onCreate resolves it once.
         */
        int trackInfoScrollY, appNameId = -1;
        /**
         * These track-info fields are filled by onTrackInfoReady, shown by onPrepareDialog for
         * dialog 2 and written to the saved state, so an open info dialog survives recreation with
         * the same text.
         */
        String trackInfoTitle;
        String trackInfoAlbum;
        String trackInfoArtist;
        String trackInfoYear;
        String trackInfoShoutcast;
        String trackInfoDescription;
        /**
         * Remembers a ringtone request while permission dialogs are open: the code is 1, 2 or 3
         * (ringtone, notification, alarm) and the index is the playlist position. -1 in either
         * means no request is waiting, and every completion or cancel path resets both.
         */
        private int pendingRequestCode = -1, pendingTrackIndex = -1;
        /**
         * The item whose info the progress dialog 3 is fetching. It is saved as a parcelable under
         * "GettingTrackInfo", so a recreated screen knows a fetch was under way.
         */
        AudioItem pendingTrackItem;
        /**
         * The metadata task currently running for pendingTrackItem. It is cancelled when the user
         * cancels the progress dialog and in onDestroy.
         */
        MetadataTask pendingTrackTask;
        /**
         * A live stream whose uri equals this value is not fetched again by onPrepareDialog;
         * isNewUrl returns false for it and the info dialog opens at once with empty stream info.
         */
        volatile String lastBadUrl;
        /**
         * True when Playlist.isExpandable reports that the resource arrays must be expanded by the
         * playlist manager. It decides whether onStop saves the list and whether onRestart reloads
         * or re-expands it.
         */
        private boolean playlistExpandable;
        /**
         * Asks for track 0 to be played once a playlist and the service are both present. onCreate
         * sets it to false, and it is cleared together with autoPlayTrack whenever a pending play
         * is consumed.
         */
        private boolean autoPlayPending;
        /**
         * Set to true when the activity retains a configuration instance, and back to false in
         * every onPause.
         */
        private boolean retainingConfig;
        protected RecyclerView recyclerView;
        protected LinearLayoutManager layoutManager;
        /**
         * Null until onCreateOptionsMenu finds the refresh item. startRefreshAnimation records a
         * request made before then in refreshAnimating, and the menu callback replays it.
         */
        private MenuItem refreshMenuItem;
        /**
         * Decides whether the options menu keeps the refresh item. It is set when the playlist is
         * expandable and restored from the saved state.
         */
        private boolean refreshAnimating, needRefreshAction;
        /**
         * Refreshed from PodcastPreferences on every onStart.
         */
        private StreamType streamType = StreamType.STREAM;
        /**
         * Created lazily by showToast and reused, so a new message replaces the text of the one on
         * screen instead of queuing a second toast.
         */
        private Toast toast = null;
        /**
         * True while the track info dialog is meant to be visible. OK and cancel clear it, and
         * onCreate uses it to pass a max age of 0 to loadPlaylist when restoring.
         */
        boolean showingTrackInfo;
        /**
         * Both start with the same placeholder value until applyToolbarColors derives them from
         * the theme or toolbar swatch: colorNormal tints active controls and colorDim tints
         * inactive shuffle and repeat indicators.
         */
        private int colorNormal = 0xdfffffff, colorDim = 0xdfffffff;
        private Playlist playlist;
        /**
         * bindPending is set as soon as bindService is requested, and together with serviceBound
         * it keeps onStart from binding twice and tells onStop to unbind. The four enabled flags
         * gate both the context menu entries and their handlers. All four start true and nothing
         * in this class changes them.
         */
        private boolean serviceBound = false, bindPending = false,
            ringtoneEnabled = true, notificationEnabled = true,
            alarmEnabled = true, shareEnabled = true;
        /**
         * Controls whether onCreateOptionsMenu pins the share item to the toolbar or removes it.
         */
        private boolean showShareAction = true;
        /**
         * Cleared when the cache service disconnects.
         */
        private AudioCacheCallback audioCacheCallback;
        /**
         * Looked up again on every updateUiFromService call and nulled in onStop, so it always
         * refers to the current view hierarchy or is null.
         */
        private SeekBar seekBar;
        private boolean blinkVisible = false;
        /**
         * Created while the activity is constructed on the main thread, so runnables posted to it
         * run on the UI thread; metadata callbacks use it to switch threads before touching
         * dialogs.
         */
        private final Handler handler = new Handler();
        /**
         * Recorded once in onCreate from the default display.
         */
        private int displayRotation = -1;
        /**
         * These views are looked up lazily by their setter methods. playTrack and onStop null
         * trackTitleText so the next setTrackTitle finds the view again.
         */
        private TextView currentTimeText, totalTimeText, trackTitleText;
        private ImageButton playButton, pauseButton;
        /**
         * The playlist position taken from the launching intent's "AutoPlayTrack" extra, -1
         * meaning none. It is consumed once, either when the service connects or in
         * refreshAdapter, and then reset to -1 so it never plays twice.
         */
        private int autoPlayTrack = -1;

        /** Defines callbacks for service binding, passed to bindService() */
        private ServiceConnection playlistConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // The binder is cast to ServiceBinder and the service read through its reference.
                // audioService can therefore still be null here, which is why each step below
                // checks it.
                ServiceBinder boundServiceBinder = (ServiceBinder) binder;
                audioService = (AudioService) boundServiceBinder.serviceReference.get();
                serviceBound = true;
                // Refreshes seek bar, times, title and buttons first, so the screen reflects the
                // service before the playlist is adopted or playback is started below.
                updateUiFromService();
                // A service that is paused on this same playlist makes the current-time text
                // blink, just as the STATE_CHANGED Paused broadcast does.
                if (audioService != null && isServiceOnCurrentPlaylist()
                    && audioService.getPlaybackState()
                    == AudioService
                    .PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }

                // Reconciles the two playlists. When the service already holds a non-empty list,
                // this screen switches to the service's own instance only if isSameAs matches;
                // otherwise the service keeps its list. When the service holds nothing, it
                // receives this screen's list. In both handover paths the start position is reset
                // to 0 and auto start is turned off, so nothing starts playing just by connecting.
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        // Adopt the service's playlist when it matches this one.
                        if (playlist.isSameAs(servicePlaylist)) {
                            // From here on both sides share one Playlist object, so changes to the
                            // current index or mode made in this screen also show up in the
                            // service's list.
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                    }

                    // A track from the launch intent wins over the generic auto play of track 0.
                    // Both flags are cleared afterwards so a later reconnect does not start
                    // playback again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        // Handle autoplay.
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }

                // The indicators are painted from the saved preferences, not from whichever
                // playlist was adopted above.
                updateShuffleIndicator(getSavedShuffleMode());
                updateRepeatIndicator(getSavedRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // Only the flag is reset; audioService and bindPending keep their values until
                // onStop or onDestroy.
                serviceBound = false;
            }
        };

        /** Defines callbacks for service binding, passed to bindService() */
        private ServiceConnection cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // Runs on each cache service connection: it stores the service, names its current
                // file, asks it to load the screen's cache data file, and then starts a fresh
                // CacheSyncTask. The activity field must be assigned before execute because
                // doInBackground reads every piece of state through it.
                ServiceBinder boundServiceBinder = (ServiceBinder) binder;
                audioCacheService = (AudioCacheService) boundServiceBinder.serviceReference.get();
                cacheBound = true;
                audioCacheService.setCurrentFileAndSave("audio_cache.dat");
                audioCacheService.requestLoad("Audio174900_cache.dat");
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio174900.this;
                cacheSyncTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // Clears the flag and the callback; audioCacheService itself is left set until
                // onStop.
                cacheBound = false;
                audioCacheCallback = null;
            }
        };

        /**
         * Each tick flips the current-time text between visible and invisible. blinkVisible tracks
         * the next state, and stopBlinking forces the text visible again, so it never stays
         * hidden.
         */
        private Blinker blinker = new Blinker(new Runnable() {
            @Override
            public void run() {
                // Make sure the text view is valid.
                if (currentTimeText != null) {
                    currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

        // Updates the seek bar and current time once a second while playing.
        private Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                // Updates the seek bar and current time from the service, then schedules itself
                // again 1000 ms later only while the service reports playing. A paused or stopped
                // service therefore ends the chain, and updateUiFromService starts a new one. A
                // position of -1 shows "0:00".
                if (audioService != null) {
                    if (seekBar != null) {
                        int currentPos = audioService.getPosition();
                        if (currentPos != -1) {
                            seekBar.setProgress(currentPos);
                            setCurrentTimeText(TimeFormat.format(currentPos));
                        } else {
                            seekBar.setProgress(currentPos);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };

        /**
         * Builds the share text for one item, wrapped in the listening_to string. Without a title
         * the uri alone is used, and a null item gives an empty name. With a title, any of artist,
         * album and year follow in parentheses, and the uri is appended after a space when hasUrl
         * is true. For example, title "Song", artist "Band", no album and year "2001" give "Song
         * (Band, 2001)". With album "LP" instead of the artist the result is "Song (LP, 2001)".
         */
        private String buildTrackLabel(AudioItem item) {
            String trackName = "";

            if (item == null) {
                // No track to display.
            } else if (item.title == null || item.title.length() <= 0) {
                // No title, use URL.
                if (item.uri != null && item.uri.length() > 0) {
                    trackName = item.uri;
                }
            } else {
                // Check for non-null, non-empty artist, album, and year values.
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;

                trackName = item.title;

                if (hasArtist || hasAlbum || hasYear) {
                    // Have at least one additional field, so use parentheses.
                    trackName += " (";
                    if (hasArtist) {
                        trackName += item.artist;
                        if (hasAlbum) {
                            trackName += ", " + item.album;
                        }
                        if (hasYear) {
                            trackName += ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        // Have album but no artist.
                        trackName += item.album;
                        if (hasYear) {
                            // Have album and year but no artist.
                            trackName += ", " + item.year;
                        }
                    } else if (hasYear) {
                        // Have year only but no artist or album.
                        trackName += item.year;
                    }
                    trackName += ")";
                }

                if (item.hasUrl()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
            }

            return getString(R.string.listening_to, trackName);
        }

        /**
         * Stores the request in the pending fields and checks for external storage write
         * permission. When the platform asks for a rationale, a confirm dialog explains first and
         * only OK triggers the system request. Otherwise the request is made directly. Either way
         * the answer arrives in onRequestPermissionsResult with resultCode as its request code.
         * When permission is already granted, the ringtone is set at once.
         */
        private void requestStoragePermission(int resultCode, int trackIndex) {
            pendingRequestCode = resultCode;
            pendingTrackIndex = trackIndex;

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission
                        .WRITE_EXTERNAL_STORAGE)) {
                    // Explain the request first, then ask for the permission if the user agrees.
                    showConfirmDialog(getString(R.string.file_save_permission_request),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // BUTTON_NEGATIVE deliberately falls into default, so
                                    // cancelling and any other button both clear the pending
                                    // request.
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // User clicked OK button
                                            ActivityCompat
                                                    .requestPermissions(Audio174900.this,
                                                            new String[]{Manifest
                                                            .permission
                                                            .WRITE_EXTERNAL_STORAGE},
                                                            pendingRequestCode);
                                            break;

                                        case DialogInterface.BUTTON_NEGATIVE:
                                            // User cancelled the dialog
                                        default:
                                            pendingRequestCode = -1;
                                            pendingTrackIndex = -1;
                                            break;
                                    }
                                }
                            },
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                            });
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                            .WRITE_EXTERNAL_STORAGE}, resultCode);
                }
            } else {
                // Already have WRITE_EXTERNAL_STORAGE permission, so just set the ringtone.
                switch (resultCode) {
                    // These codes must agree with the context menu group ids in
                    // onCreateContextMenu and with the cases in
                    // onRequestPermissionsResult. Any other code does nothing, and the pending
                    // values are still cleared below.
                    case 1:
                        setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                        break;

                    case 2:
                        setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                        break;

                    case 3:
                        setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                        break;
                }

                // After an immediate set, the pending values are cleared so a later
                // onActivityResult does not repeat the request.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        /**
         * Asks the playlist manager service to load the saved playlist file. maxAge is in
         * milliseconds: onCreate passes 0 while an info dialog or fetch is being restored,
         * otherwise 86400000 ms, which is 24 hours. The outcome comes back as a LOADED or
         * NOT_LOADED broadcast, which PlaylistManagerReceiver handles.
         */
        private void loadPlaylist(long maxAge) {
            Intent playlistIntent = new Intent("com.mivorio.dev653890.app649692.Audio174900.PlaylistManager.action.LOAD", null,
                    this, Audio174900_PlaylistManager.class);
            playlistIntent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.FILENAME", "Audio174900_playlist.json");
            playlistIntent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
            startService(playlistIntent);
        }

        /**
         * Called by the metadata callbacks with the fetched stream info, or with null for non-live
         * tracks. The pending fields are cleared first, so onSaveInstanceState stops saving a
         * fetch in progress. The posted runnable then closes the progress dialog 3, fills the info
         * fields and opens dialog 2.
         */
        void onTrackInfoReady(final AudioItem item, final ShoutcastInfo info) {
            // The dialogs are switched on the UI thread through the handler.
            pendingTrackTask = null;
            pendingTrackItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        String shoutCast = "";

                        // Without stream info, only the item title is shown. With it, the title
                        // gets the stream's song title after two line breaks when that title is
                        // not empty, plus one status line each for online state, listeners, peak,
                        // maximum and bitrate.
                        if (info == null || info == ShoutcastInfo.empty()) {
                            trackInfoTitle = item.title;
                        } else {
                            String lineSeparator = System.getProperty("line.separator");
                            trackInfoTitle = info.getSongTitle().length() > 0 ?
                                    item.title + lineSeparator + lineSeparator + info
                                            .getSongTitle() : item.title;

                            // A non-zero streamStatus selects the online text and zero selects the
                            // offline text.
                            String onlineListeners = getString(info.streamStatus != 0
                                    ? R.string
                                    .metadata_status_online
                                    : R.string
                                    .metadata_status_offline);
                            shoutCast = onlineListeners +
                                    lineSeparator +
                                    getString(R.string.metadata_current_listeners,
                                            info.currentListeners, info.uniqueListeners)
                                    + lineSeparator
                                    +
                                    getString(R.string.metadata_peak_listeners,
                                            info.peakListeners) +
                                    lineSeparator + getString(R
                                                    .string.metadata_max_listeners,
                                            info.maxListeners) +
                                    lineSeparator + getString(R.string.metadata_bitrate,
                                            info.bitrate);

                        }

                        trackInfoShoutcast = shoutCast;

                        // Artist, album and year are always blanked, so onPrepareDialog hides
                        // those three sections; only title, stream info and description can
                        // appear.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;

                        // Resets the scroll offset, so a new info dialog opens at the top rather
                        // than where an earlier one was left.
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
            }
        }

        /**
         * The default label shares the SEQUENTIAL branch, so any mode other than SHUFFLE shows the
         * plain shuffle icon tinted dim. SHUFFLE only changes the tint to colorNormal and keeps
         * the current drawable.
         */
        private void updateShuffleIndicator(Playlist.PlaylistMode playbackMode) {
            ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
            if (indicator != null) {
                switch (playbackMode) {
                    default:
                    case SEQUENTIAL:
                        indicator.setImageDrawable(getResources().getDrawable(R.drawable
                                .ic_shuffle_black_24dp));
                        indicator.setColorFilter(colorDim, PorterDuff.Mode.SRC_IN);
                        break;
                    case SHUFFLE:
                        indicator.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
                        break;
                }
            }
        }

        /**
         * Applies the mode to the local playlist, then to the service's playlist, then to the
         * indicator and the preferences. When shuffling, the service list is only reshuffled if
         * playlist is null or hasSameOrder reports a different order from the freshly shuffled
         * local list. If both hold the same object, as after onServiceConnected adopts the service
         * list, the same order is kept.
         */
        private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String toastText) {
            if (playlist != null) {
                playlist.playlistMode = shuffleMode;
                if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                    playlist.shuffle();
                }
            }

            Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
            if (servicePlaylist != null) {
                servicePlaylist.playlistMode = shuffleMode;
                if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                    if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
            }

            updateShuffleIndicator(shuffleMode);

            SharedPreferences prefs = getPrefs();
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // The mode is stored by enum name and read back with valueOf in
                    // getSavedShuffleMode, so renaming a constant makes saved values throw
                    // IllegalArgumentException on the next read.
                    editor.putString("PLAYLIST_MODE", shuffleMode.name());
                    editor.commit();
                }
            }

            if (toastText != null && toastText.length() > 0) {
                showToast(toastText);
            }
        }

        /**
         * OFF shows the repeat icon dimmed, ALL_TRACKS the same icon at full colour, and ONE_TRACK
         * the repeat-one icon at full colour. In the ALL_TRACKS branch the second setColorFilter
         * call replaces the first, so colorNormal is what shows.
         */
        private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
            ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
            if (indicator != null) {
                switch (repeatMode) {
                    default:
                    case OFF:
                        indicator.setImageDrawable(getResources().getDrawable(R.drawable
                                .ic_repeat_black_24dp));
                        indicator.setColorFilter(colorDim, PorterDuff.Mode.SRC_IN);
                        break;
                    case ALL_TRACKS:
                        indicator.setImageDrawable(getResources().getDrawable(R.drawable
                                .ic_repeat_black_24dp));
                        indicator.setColorFilter(ThemeUtils.getColorAttr(this, R.attr
                                .colorPrimary));
                        indicator.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
                        break;
                    case ONE_TRACK:
                        indicator.setImageDrawable(getResources().getDrawable(R.drawable
                                .ic_repeat_one_black_24dp));
                        indicator.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
                        break;
                }
            }
        }

        /**
         * Pushes the mode to the service, the local playlist, the indicator and the preferences in
         * that order. A null or empty toastText, as the options menu passes, changes the mode
         * silently.
         */
        private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
            if (audioService != null) {
                audioService.setRepeatMode(repeatMode);
            }

            if (playlist != null) {
                playlist.repeatMode = repeatMode;
            }

            updateRepeatIndicator(repeatMode);

            SharedPreferences prefs = getPrefs();
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Stored by enum name like the shuffle mode and read back with valueOf by
                    // getSavedRepeatMode.
                    editor.putString("REPEAT_MODE", repeatMode.name());
                    editor.commit();
                }
            }

            if (toastText != null && toastText.length() > 0) {
                showToast(toastText);
            }
        }

        /**
         * Both buttons share the one click listener, which tells them apart by the which argument.
         * Dismissing without a button goes to cancelListener instead.
         */
        private void showConfirmDialog(String title,
                                       DialogInterface.OnClickListener listener,
                                       DialogInterface.OnCancelListener cancelListener)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(title)
                    .setPositiveButton(android.R.string.ok, listener)
                    .setNegativeButton(android.R.string.cancel, listener)
                    .setOnCancelListener(cancelListener)
                    .create()
                    .show();
        }

        /**
         * The pause button shows only when the service is playing this screen's playlist, so
         * playback started from another list still leaves the play button visible here. Exactly
         * one of the two buttons is visible after each call, once both views are found.
         */
        private void updatePlayPauseButtons(boolean isPlaying) {
            isPlaying = isPlaying && isServiceOnCurrentPlaylist();

            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
            }
        }

        /**
         * Returns false when the cache service is unbound or the name is null or empty; otherwise
         * it checks whether the file at the cache service's path for that name exists on disk.
         */
        private boolean cachedFileExists(String fileName) {
            return audioCacheService != null && fileName != null && fileName.length() > 0
                    && new File(audioCacheService.getCachedFilePath(fileName)).exists();
        }

        /**
         * False for null and for the uri stored in lastBadUrl; onPrepareDialog skips the network
         * fetch for such uris.
         */
        private boolean isNewUrl(String url) {
            return url != null && !url.equals(lastBadUrl);
        }

        /**
         * Stores the pending ringtone request and, after the user confirms, opens the system
         * screen that lets this app's package modify system settings. Request code 50 brings the
         * user back to onActivityResult, which continues with the storage permission step.
         */
        private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
            pendingRequestCode = requestCode;
            pendingTrackIndex = trackIndex;

            // Explain the request first, then open the system settings if the user agrees.
            showConfirmDialog(getString(R.string.write_settings_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // User clicked OK button
                                    Intent settingsIntent = new Intent(Settings
                                            .ACTION_MANAGE_WRITE_SETTINGS);
                                    settingsIntent.setData(Uri.parse("package:com.mivorio.dev653890.app649692"));
                                    startActivityForResult(settingsIntent, 50);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    // User cancelled the dialog
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
        }

        /**
         * Ignores null or empty text. The single Toast is created with empty text once and then
         * only has its text replaced.
         */
        private void showToast(String toastText) {
            if (toastText != null && toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }

        /**
         * A colour of -1 means none was supplied, so colorNormal is taken from the toolbar theme
         * attribute when one exists and left unchanged when it does not. colorDim is the theme's
         * secondary text colour relative to colorNormal, or equal to it without a theme. Play,
         * pause, prev, next and the time and title texts get colorNormal; the shuffle and repeat
         * indicators get colorDim.
         */
        private void applyToolbarColors(int toolbarTextColor) {
            if (toolbarTextColor == -1) {
                int attr = ThemeUtils.getAttrResourceId(this, R.attr
                        .toolbar_theme);
                if (attr != 0) {
                    toolbarTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, attr));
                    colorNormal = toolbarTextColor;
                }
            } else {
                colorNormal = toolbarTextColor;
            }

            colorDim = colorNormal;
            int attr = ThemeUtils.getAttrResourceId(this, R.attr
                    .toolbar_theme);
            if (attr != 0) {
                colorDim = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, attr), colorNormal);
            }

            ImageView imageView = (ImageView) findViewById(R.id.play);
            if (imageView != null) {
                imageView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
            }

            imageView = (ImageView) findViewById(R.id.pause);
            if (imageView != null) {
                imageView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
            }

            TextView textView = (TextView) findViewById(R.id.track_title);
            if (textView != null) {
                textView.setTextColor(colorNormal);
            }

            textView = (TextView) findViewById(R.id.time_current);
            if (textView != null) {
                textView.setTextColor(colorNormal);
            }

            imageView = (ImageView) findViewById(R.id.prev);
            if (imageView != null) {
                imageView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
            }

            imageView = (ImageView) findViewById(R.id.next);
            if (imageView != null) {
                imageView.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
            }

            imageView = (ImageView) findViewById(R.id.indicator_shuffle);
            if (imageView != null) {
                imageView.setColorFilter(colorDim, PorterDuff.Mode.SRC_IN);
            }

            imageView = (ImageView) findViewById(R.id.indicator_repeat);
            if (imageView != null) {
                imageView.setColorFilter(colorDim, PorterDuff.Mode.SRC_IN);
            }

            textView = (TextView) findViewById(R.id.time_total);
            if (textView != null) {
                textView.setTextColor(colorNormal);
            }
        }

        /**
         * Checks in order that external storage is mounted, that a playlist exists, that the index
         * gives an item, that the item is not a live stream, and for the ringtone type only that
         * the device has phone capability. Each failure shows a long toast. Otherwise
         * SetRingtoneService is started with the item, the playlist folder and the ringtone type.
         */
        private void setAsRingtone(int trackIndex, int ringtoneType) {
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                String s = getString(R.string.unable_to_set_no_external_storage,
                        getRingtoneTypeName(ringtoneType));
                Toast.makeText(this, s, Toast.LENGTH_LONG).show();
            } else if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
                            .LENGTH_LONG).show();
                } else if (item.streamType.isLiveStream()) {
                    String s = getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, s, Toast.LENGTH_LONG).show();
                } else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    // Start a service to set the ringtone.
                    Intent svcIntent = new Intent(this, SetRingtoneService.class);
                    svcIntent.putExtra("com.mivorio.dev653890.app649692.SetRingtoneService.AUDIO_ITEM", item);
                    svcIntent.putExtra("com.mivorio.dev653890.app649692.SetRingtoneService.AUDIO_FOLDER", playlist
                            .folder);
                    svcIntent.putExtra("com.mivorio.dev653890.app649692.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(svcIntent);
                }
            }
        }

        /**
         * Looks the total-time view up on first use and silently does nothing if the layout has no
         * such view.
         */
        private void setTotalTimeText(String text) {
            if (totalTimeText == null) {
                totalTimeText = (TextView) findViewById(R.id.time_total);
            }

            if (totalTimeText != null) {
                totalTimeText.setText(text);
            }
        }

        /**
         * Moves the local playlist to index, then takes the item from the adapter, so recyclerView
         * must already be set up by onCreate. Without an item or a service only the index changes.
         * Otherwise the playlist is handed to the service, a play intent carrying the index is
         * started, and the service is bound if needed; updateUiFromService runs only when already
         * bound, since a new binding refreshes from onServiceConnected.
         */
        private void playTrack(int index) {
            if (playlist != null) {
                playlist.setCurrentIndex(index);
            }

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            AudioItem item = adapter != null ? adapter.getItem(index) : null;
            if (item != null && audioService != null) {
                audioService.setPlaylist(playlist);

                // Start the new track from the beginning.
                audioService.startPosition = 0;
                audioService.setAutoStart(false);

                // Both the action and the target class come from the service instance, so the
                // intent always reaches the same service class that is bound.
                Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playerIntent.putExtra("com.mivorio.dev653890.app649692.extra.TRACK_INDEX", index);
                startService(playerIntent);

                // Clear the cached title view so it is looked up again.
                trackTitleText = null;

                // Bind to the service if it is not already bound.
                if (!serviceBound) {
                    bindPending = true;
                    // bindPending keeps onStart from issuing a second bind and tells onStop that
                    // this connection must be unbound.
                    bindService(playerIntent, playlistConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateUiFromService();
                }
            }
        }

        /**
         * Looks the current-time view up on first use; the blinker and stopBlinking use the same
         * cached view.
         */
        private void setCurrentTimeText(String text) {
            if (currentTimeText == null) {
                currentTimeText = (TextView) findViewById(R.id.time_current);
            }

            if (currentTimeText != null) {
                currentTimeText.setText(text);
            }
        }

        /**
         * Lower-cases the literal, so the result is always "audio_event".
         */
        private static String getEventName() {
            return "Audio".toLowerCase() + "_event";
        }

        /**
         * Maps the three RingtoneManager types to display names used in error toasts. Any other
         * value throws IllegalArgumentException.
         */
        private String getRingtoneTypeName(int ringtoneType) {
            int strId;
            switch (ringtoneType) {
                case RingtoneManager.TYPE_ALARM:
                    strId = R.string.alarm_sound;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    strId = R.string.notification_sound;
                    break;
                case RingtoneManager.TYPE_RINGTONE:
                    strId = R.string.ringtone;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            return getString(strId);
        }

        /**
         * Looks the title view up lazily and sets the text when the view exists; statusText is
         * updated either way.
         */
        private void setTrackTitle(String title) {
            // Remember the status text so it can be saved and compared later.
            statusText = title;

            if (trackTitleText == null) {
                trackTitleText = (TextView) findViewById(R.id.track_title);
            }
            if (trackTitleText != null) {
                trackTitleText.setText(title);
            }
        }

        /**
         * Registers a playlist built from an expander with the fixed key, the saved modes and this
         * class name as the manager's current playlist. It then starts the EXPAND action with the
         * ids of the four resource arrays and asks the manager to save after expanding. The
         * refresh spinner runs until PlaylistManagerReceiver receives PLAYLIST_EXPANDED or an
         * ERROR_EXPANDING status.
         */
        private void expandPlaylist() {
            // Request playlist expansion.
            Intent playlistIntent = new Intent("com.mivorio.dev653890.app649692.Audio174900.PlaylistManager.action.EXPAND", null,
                    getApplicationContext(), Audio174900_PlaylistManager.class);
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

            expander.key = "Audio174900/playlist_649692_653890_174900";
            expander.source = Playlist.PlaylistSource.AUTOMATIC;
            expander.playlistMode = getSavedShuffleMode();
            expander.repeatMode = getSavedRepeatMode();
            expander.className = getClass().getName();

            Audio174900_PlaylistManager.setCurrentPlaylist(
                    expander.build());

            playlistIntent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.FILES_RES_ID", R.array.Audio174900_track_files);
            playlistIntent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio174900_track_titles);
            playlistIntent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio174900_track_descriptions);
            playlistIntent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio174900_track_types);
            playlistIntent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.FILENAME", "Audio174900_playlist.json");
            playlistIntent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(playlistIntent);

            // Set the refresh indicator while the playlist is being expanded.
            startRefreshAnimation();
        }

        /**
         * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
         * position savePlaybackState stored under "listIndex". A pending auto play runs only if
         * the service is stopped, or paused on a different list, so playing or paused audio from
         * this list is never replaced. Both pending flags are cleared either way.
         */
        private void refreshAdapter() {
            if (recyclerView == null) {
                return;
            }

            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout
                        .audio_list_row_audio174900));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            // Check for pending play operations.
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                    boolean stopped = audioService.isStopped();
                    boolean paused = audioService.isPaused();

                    // For example, autoPlayTrack 2 with the service paused on this same list plays
                    // nothing and still clears the request; the same request with the service
                    // stopped calls playTrack(2).
                    if (stopped || (paused && !sameList)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Handle automatic play on start.
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                    boolean stopped = audioService.isStopped();
                    boolean paused = audioService.isPaused();

                    if (stopped || (paused && !sameList)) {
                        playTrack(0);
                    }

                    autoPlayPending = false;
                }
            }
        }

        /**
         * Named shared preferences for the shuffle and repeat modes. The scroll position is kept
         * separately in getPreferences, which the platform names after the activity class.
         */
        private SharedPreferences getPrefs() {
            return getSharedPreferences("com.mivorio.dev653890.app649692.AudioActivity", MODE_PRIVATE);
        }

        /**
         * Because getString defaults to the OFF name and valueOf never returns null, the result is
         * non-null whenever getPrefs returns preferences. The fallback to the playlist, then the
         * service, then OFF only applies without preferences. An unknown stored name makes valueOf
         * throw IllegalArgumentException.
         */
        private Playlist.RepeatMode getSavedRepeatMode() {
            Playlist.RepeatMode repeatMode = null;

            SharedPreferences prefs = getPrefs();
            if (prefs != null) {
                String savedMode = prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name());
                repeatMode = Playlist.RepeatMode.valueOf(savedMode);
            }

            if (repeatMode == null) {
                // If no mode is set, check the playlist and use its mode,
                // but use the service mode if the playlist is null.
                if (playlist != null) {
                    repeatMode = playlist.repeatMode;
                } else if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }

            return repeatMode;
        }

        /**
         * Works like getSavedRepeatMode, with SEQUENTIAL as the stored default and the final
         * fallback.
         */
        private Playlist.PlaylistMode getSavedShuffleMode() {
            Playlist.PlaylistMode playbackMode = null;

            SharedPreferences prefs = getPrefs();
            if (prefs != null) {
                String savedMode = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode
                        .SEQUENTIAL.name
                        ());
                playbackMode = Playlist.PlaylistMode.valueOf(savedMode);
            }

            if (playbackMode == null) {
                // If no mode is set, check the playlist and use its mode,
                // but use the service mode if the playlist is null.
                if (playlist != null) {
                    playbackMode = playlist.playlistMode;
                } else if (audioService != null) {
                    playbackMode = audioService.getPlaylistMode();
                } else {
                    playbackMode = Playlist.PlaylistMode.SEQUENTIAL;
                }
            }

            return playbackMode;
        }

        /**
         * Stores the first fully visible row, using 0 when no row is fully visible and
         * findFirstCompletelyVisibleItemPosition returns -1. With a playlist it also stores its
         * playback state name and current index. refreshAdapter reads "listIndex" back to restore
         * the scroll position.
         */
        private void savePlaybackState() {
            if (layoutManager != null) {
                int index = layoutManager.findFirstCompletelyVisibleItemPosition();
                if (index == -1) {
                    index = 0;
                }

                SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {
                        editor.putInt("listIndex", index);
                        if (playlist != null) {
                            editor.putString("playerState", playlist.playbackState
                                    .name());
                            editor.putInt("currentTrack", playlist.getCurrentIndex());
                        }
                        editor.commit();
                    }
                }
            }
        }

        /**
         * True only when the service and a local playlist both exist and isSameAs matches them.
         * Most controls and broadcasts use it to ignore playback that belongs to another list.
         */
        private boolean isServiceOnCurrentPlaylist() {
            return audioService != null &&
                    playlist != null &&
                    playlist.isSameAs(audioService.getPlaylist());
        }

        /**
         * Before API level 23 no runtime grant for system settings exists, so the check is treated
         * as passed.
         */
        private boolean canWriteSettings() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return Settings.System.canWrite(this);
            } else {
                return true;
            }
        }

        /**
         * Reports true when no telephony service is returned; only a manager reporting
         * PHONE_TYPE_NONE makes it false.
         */
        private boolean isPhoneAvailable() {
            // A device without phone capability cannot use a ringtone.
            boolean result = true;
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context
                    .TELEPHONY_SERVICE);
            if (telephonyManager != null && telephonyManager
                    .getPhoneType() ==
                    TelephonyManager
                            .PHONE_TYPE_NONE) {
                // No phone capability.
                result = false;
            }
            return result;
        }

        /**
         * Swaps the refresh item's action view for a progress layout. Without the menu item yet,
         * only refreshAnimating is set, and onCreateOptionsMenu calls back here once the item
         * exists.
         */
        private void startRefreshAnimation() {
            if (refreshMenuItem == null) {
                // Start once the menu item exists.
                refreshAnimating = true;
            } else {
                android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
                refreshAnimating = false;
            }
        }

        /**
         * Restores the plain refresh item when the menu exists and always clears the deferred
         * request, so a later menu creation does not restart the spinner.
         */
        private void stopRefreshAnimation() {
            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
            }

            refreshAnimating = false;
        }

        /**
         * Brings all controls in line with the service. Without a service, or with one on another
         * playlist, everything is reset to zero and "no track", blinking stops and the list is
         * redrawn. Otherwise the seek bar is enabled and, if a track is loaded, gets its range,
         * position and times; progress polling starts while playing. The seek listener and
         * play/pause buttons are set last.
         */
        private void updateUiFromService() {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null) {
                if (audioService == null || !isServiceOnCurrentPlaylist()) {
                    seekBar.setEnabled(false);
                    seekBar.setProgress(0);
                    updatePlayPauseButtons(false);
                    setCurrentTimeText("0:00");
                    setTotalTimeText("0:00");
                    setTrackTitle(getString(R.string.no_track));

                    stopBlinking();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    seekBar.setEnabled(true);

                    // If the audio service is ready, show the total audio time.
                    if (audioService.hasTrack()) {
                        // The seek bar range is the track duration, in the same unit that
                        // getPosition returns and that TimeFormat formats.
                        seekBar.setMax(audioService.getDuration());

                        // Set the title if it doesn't have the correct text.
                        if (trackTitleText == null ||
                                statusText == null ||
                                statusText.equals(getString(R.string.no_track))) {
                            // The title is only replaced when nothing meaningful is displayed, so
                            // a message set by an ERROR broadcast is not overwritten on a refresh.
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Set the seek bar progress and time text.
                        int currentPos = audioService.getPosition();
                        if (currentPos != -1) {
                            seekBar.setProgress(currentPos);
                            setCurrentTimeText(TimeFormat.format(currentPos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }

                        int totalTime = audioService.getDuration();

                        setTotalTimeText(
                                totalTime != -1 ? TimeFormat.format(totalTime) : "0:00");

                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    } else {
                        seekBar.setProgress(0);
                    }

                    // A new listener replaces the previous one on every call. A drag from the user
                    // seeks only when the service plays this playlist, but the current-time text
                    // follows the drag in either case.
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean
                                fromUser) {
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isServiceOnCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTimeText(TimeFormat.format(progress));
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });

                    updatePlayPauseButtons(audioService.isPlaying());
                }
            }
        }

        /**
         * Saves the current playlist to internal storage, using the PlaylistManager.
         */
        private void savePlaylist() {
            // Registers the local playlist as the manager's current playlist and starts the SAVE
            // action to the playlist file; a PLAYLIST_SAVED broadcast follows and is ignored.
            Intent playlistIntent = new Intent("com.mivorio.dev653890.app649692.Audio174900.PlaylistManager.action.SAVE", null,
                    this, Audio174900_PlaylistManager.class);
            playlistIntent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.FILENAME", "Audio174900_playlist.json");
            Audio174900_PlaylistManager.setCurrentPlaylist(playlist);
            startService(playlistIntent);
        }

        /**
         * Without the cached time view nothing happens. Otherwise the blinker stops and the text
         * is forced visible, because a stop could land on a hidden phase.
         */
        private void stopBlinking() {
            if (blinker != null && currentTimeText != null) {
                blinker.stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }

        // Hands a newly created playlist to the service, keeping the playing track when the
        // service's playlist is similar to the new one.
        private void syncServicePlaylist(Playlist newPlaylist) {
            // Playlist.prepare is called before the comparison. If the service list does not match
            // the given list and isSameAs also fails, the method returns and leaves the service
            // untouched. A similar list keeps the service's index when its item equals the
            // service's current item; otherwise the playing item is looked up in the new list by
            // item, then by uri. Any match also copies the service's playback state before the new
            // list is handed over.
            if (audioService != null && newPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null) {
                    Playlist.prepare();
                    if (!servicePlaylist.matches(playlist)) {
                        if (!servicePlaylist.isSameAs(newPlaylist)) {
                            return;
                        }

                        // The lists are similar.  Set the track to match the service list.
                        int trackIndex = servicePlaylist.getCurrentIndex();
                        // For example, a service index of 3 whose item is not the playing one,
                        // with the playing item found at index 5 of the new list, sets the new
                        // list's current index to 5. With no playing item the index becomes -1 and
                        // is not applied.
                        if (trackIndex == -1 ||
                                !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                                        audioService.getCurrentItem())) {
                            // The current track can't be trusted, try
                            // to find the track in the playlist.
                            AudioItem playingItem = audioService.getCurrentItem();
                            if (playingItem != null) {
                                trackIndex = newPlaylist.indexOf(playingItem);
                                if (trackIndex == -1) {
                                    trackIndex = newPlaylist.indexOfUri(playingItem.uri);
                                }
                            } else {
                                trackIndex = -1;
                            }
                        }

                        if (newPlaylist.isValidIndex(trackIndex)) {
                            newPlaylist.setCurrentIndex(trackIndex);
                        }
                    }

                    // The service's playback state is copied onto the new list, so the list the
                    // service receives still reports playing or paused as before.
                    newPlaylist.playbackState = audioService.getPlaybackState();
                }

                // Set the service playlist.
                audioService.setPlaylist(newPlaylist);
                audioService.startPosition = 0;
            }
        }

        /**
         * Negative positions, such as the -1 RecyclerView reports for an unbound row, are ignored;
         * any other position starts that track through playTrack.
         */
        @Override
        public void onItemClick(int position) {
            if (position < 0) {
                return;
            }

            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }

        /**
         * Adds nothing without a playlist or for an invalid position. Group ids are the action
         * codes read by onContextItemSelected, and the item id is always the track position.
         * Groups 1 to 3 must match the request codes used by requestStoragePermission and
         * onRequestPermissionsResult.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, int position) {
            if (playlist == null) {
                // Do nothing if there is no playlist.
            } else if (!playlist.isValidIndex(position)) {
                // Do nothing if the track index is invalid.
            } else {
                AudioItem item = playlist.getItem(position);
                // A null item gets a generic header and no track info entry; the entries below
                // that depend on item are skipped for it as well.
                if (item == null) {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                } else {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }

                // The ringtone entry also needs phone capability, the same condition setAsRingtone
                // later enforces.
                if (ringtoneEnabled && isPhoneAvailable()) {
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
                // Each entry below is guarded by the first check of its handler.
                if (item != null && item.isCacheable() && !item.streamType.isLiveStream()) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
                // Cancel is offered for any non-null item while the cache service is bound,
                // whether or not a download is running.
                if (audioCacheService != null && item != null) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                menu.add(14, position, 0, R.string.audio_context_menu_play);
                // Pause and stop are offered only for the current track of the list the service is
                // playing.
                if (audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                }
                if (audioService != null) {
                    menu.add(18, position, 0, R.string.audio_context_menu_restart);
                }
                if (item != null) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                }
            }
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return getString(R.string.Audio174900_activity_title);
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected boolean isParentReachable() {
            // Delegates to the shared static checker with this activity and the "material" key.
            return parentChecker.isParentReachable(this,
                    "material");
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        /**
         * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
         * If the grant now holds and a full pending request exists, the flow continues with the
         * storage permission; without the grant the pending request is dropped. super runs for
         * every request code.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == 50) {
                // Returning from the system settings screen: resume the pending request if the
                // permission to modify system settings was granted.
                if (canWriteSettings()) {
                    if (pendingRequestCode == -1 || pendingTrackIndex == -1) {
                        // No request to resume, so do nothing.
                    } else {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }

            super.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onBackPressed() {
            super.onBackPressed();
        }

        /**
         * Handles the control bar. Play, pause and stop go straight to the service by intent and
         * are ignored while it is not connected. Previous and next go through the service only
         * when it plays this list; otherwise they move the local index and redraw the list, or
         * show an error toast without a playlist. The indicators toggle the modes saved in
         * preferences.
         */
        @Override
        public void onClick(View v) {
            if (v != null) {
                switch (v.getId()) {
                    case R.id.play:
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);

                            // Start the track from the beginning.
                            audioService.startPosition = 0;

                            Intent playerIntent = new Intent(audioService.getPlayAction(), null, this,
                                    audioService.getClass());
                            // Play resumes at the local playlist's current index, or at 0 without
                            // a playlist; PLAYER_TYPE 0 matches the value onStart uses when
                            // binding.
                            playerIntent.putExtra("com.mivorio.dev653890.app649692.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                            playerIntent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYER_TYPE", 0);
                            startService(playerIntent);

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        break;

                    case R.id.pause:
                        if (audioService != null) {
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                        break;

                    case R.id.stop:
                        if (audioService != null) {
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                        break;

                    case R.id.prev:
                        if (isServiceOnCurrentPlaylist()) {
                            Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                            startService(prevIntent);
                        } else if (playlist != null) {
                            playlist.previous();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        break;

                    case R.id.next:
                        if (isServiceOnCurrentPlaylist()) {
                            Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                            startService(nextIntent);
                        } else if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        break;

                    case R.id.indicator_shuffle:
                        // Toggle shuffle mode on/off.
                        if (getSavedShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string
                                    .audio_shuffle_is_on));
                        } else {
                            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string
                                    .audio_shuffle_is_off));
                        }
                        break;

                    case R.id.indicator_repeat:
                        // Toggle repeat in the following order: Off, One Track, Repeat All,
                        // Off, etc.
                        Playlist.RepeatMode currentMode = getSavedRepeatMode();
                        // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                        // saving the new mode and showing its toast.
                        switch (currentMode) {
                            case OFF:
                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                break;

                            case ONE_TRACK:
                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                break;

                            case ALL_TRACKS:
                                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                break;

                            default:
                                break;
                        }
                        break;
                }
            }
        }

        /**
         * Each group handler checks its condition again, since the service or playlist can change
         * between building the menu and choosing an item.
         */
        @Override
        public boolean onContextItemSelected(MenuItem item) {
            boolean result = true;

            // The item id is the track position and the group id is the action, as set in
            // onCreateContextMenu. An id of -1 is left to super.
            int index = item.getItemId();
            if (index == -1) {
                result = super.onContextItemSelected(item);
            } else {
                switch (item.getGroupId()) {
                    // Ringtone, notification and alarm share one flow: the system-settings grant
                    // comes first, then the storage grant, and the request code travels through
                    // both steps.
                    case 1:
                        // Set as ringtone.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(1, index);
                            } else {
                                requestWriteSettingsPermission(1, index);
                            }
                        }
                        break;

                    case 2:
                        // Set as notification sound.
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, index);
                            } else {
                                requestWriteSettingsPermission(2, index);
                            }
                        }
                        break;

                    case 3:
                        // Set as alarm sound.
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, index);
                            } else {
                                requestWriteSettingsPermission(3, index);
                            }
                        }
                        break;

                    case 4:
                        // Share.
                        if (shareEnabled) {
                            Intent shareIntent = null;

                            if (playlist == null) {
                                Toast.makeText(this, R.string.error_no_playlist, Toast
                                        .LENGTH_LONG).show();
                            } else {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem == null) {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                } else {
                                    // The label falls back to listening_to with the app name when
                                    // buildTrackLabel yields an empty string, so the shared text
                                    // is never empty.
                                    String s = buildTrackLabel(audioItem);
                                    if (s.length() == 0) {
                                        s = getString(R.string.listening_to, AppTheme.getAppName(this, appNameId));
                                    }

                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, s);
                                }
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;

                    case 6:
                        // Track info.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                audioItem.streamType.isLiveStream();
                                // The item is parked in pendingTrackItem before showDialog(3),
                                // because onPrepareDialog for that id reads it to choose and start
                                // the metadata fetch.
                                pendingTrackItem = audioItem;
                                showDialog(3);
                            }
                        }
                        break;

                    // Download-then-play: builds a PLAY intent for AudioService with the index,
                    // player type 0, playlist id, manager prefix, optional title and a pending
                    // intent that reloads the playlist file. It wraps that in a pending intent and
                    // hands it to the cache service to fire when the download completes. Without a
                    // bound cache service the same request is sent as a DOWNLOAD intent with the
                    // autoplay extras.
                    case 11: {
                        // Download, then play.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.streamType.isLiveStream()) {
                                // With flags 0, getService returns an existing PendingIntent when
                                // the intent and request code match, keeping its old extras. A
                                // fresh id from IdGenerator for each request keeps callbacks for
                                // different downloads apart.
                                int autoplayRequestCode = IdGenerator.nextId();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;

                                Intent playIntent = new Intent("com.mivorio.dev653890.app649692.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev653890.app649692.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio174900_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev653890.app649692.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio174900_PlaylistManager.createLoadIntent(this,
                                        "Audio174900_playlist.json");
                                playIntent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                                PendingIntent callback = PendingIntent.getService(this, autoplayRequestCode,
                                        playIntent, 0);

                                // A null callback gets an error toast and no download starts.
                                if (callback == null) {
                                    // Couldn't set up the callback.  Report an error.
                                    Toast.makeText(this, R.string
                                            .error_unable_to_start_audio_service, Toast
                                            .LENGTH_LONG).show();
                                } else {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, callback);
                                    } else {
                                        Intent cacheIntent = new Intent("com.mivorio.dev653890.app649692.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev653890.app649692.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev653890.app649692.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev653890.app649692.extra.AUTOPLAY_INTENT", callback);
                                        startService(cacheIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;

                    // Download only: queues the same uri without an autoplay callback, directly on
                    // the bound cache service or through a DOWNLOAD intent with AUTOPLAY false.
                    case 12: {
                        // Download only.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.streamType
                                    .isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev653890.app649692.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev653890.app649692.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev653890.app649692.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;

                    // Cancel works only through the bound cache service; without it the choice
                    // does nothing.
                    case 13: {
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                    // Groups 14 and 15 both play the chosen track, although the menu only ever
                    // adds 14.
                    case 14:
                    case 15:
                        playTrack(index);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;

                    // Pause is sent only if the chosen row is still the current track of the list
                    // the service plays. The start position is reset and auto start turned off
                    // before the pause intent goes out.
                    case 16:
                        // Pause the current track.
                        if (audioService != null && playlist != null) {
                            boolean canPause = playlist.isSameAs(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(index);

                            if (canPause) {
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);

                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                        break;

                    case 17:
                        // Stop the current track.
                        if (audioService != null && playlist != null) {
                            boolean canStop = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                            if (canStop) {
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);

                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                        break;

                    // For the current track on the service's list the service seeks to 0 and, when
                    // bound, the cache service's stored progress for the uri is reset. For other
                    // tracks only the stored progress is reset. The list is redrawn only if one of
                    // these happened.
                    case 18:
                        // Reset the play position of the track.
                        if (audioService != null && playlist != null) {
                            boolean updated = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getItemUri(index), 0);
                                }
                                updated = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(index), 0);
                                updated = true;
                            }

                            if (updated) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    // Deletes the cached copy of the track's uri through the bound cache service,
                    // or through a DELETE intent when it is not bound.
                    case 19: {
                        // Delete the cached file.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCachedFile(audioItem.uri);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev653890.app649692.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev653890.app649692.extra.FROM_URI", audioItem.uri);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;

                    default:
                        result = super.onContextItemSelected(item);
                        break;
                }
            }

            return result;
        }

        /**
         * Setup order: toolbar title, inflating the music controls, click listeners, the recycler
         * view, restoring saved fields, reading the launch extras, then getting the playlist.
         * Volume stream, ad, display rotation and theme colours come last, so the colours tint
         * controls that already exist.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            broadcastManager = LocalBroadcastManager.getInstance(this);

            setToolbarTitle(R.string.Audio174900_activity_title);

            ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
            if (viewStub != null) {
                viewStub.setLayoutResource(R.layout.music_controls);
                // Keep the inflated layout's own id.
                viewStub.setInflatedId(View.NO_ID);
                // If inflation yields no view, the stub is hidden and the later lookups of control
                // views simply find nothing.
                if (viewStub.inflate() == null) {
                    viewStub.setVisibility(View.GONE);
                }
            }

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

            ImageButton btn = (ImageButton) findViewById(R.id.prev);
            if (btn != null) {
                btn.setOnClickListener(this);
            }

            btn = (ImageButton) findViewById(R.id.next);
            if (btn != null) {
                btn.setOnClickListener(this);
            }

            btn = (ImageButton) findViewById(R.id.indicator_shuffle);
            if (btn != null) {
                btn.setOnClickListener(this);
            }

            btn = (ImageButton) findViewById(R.id.indicator_repeat);
            if (btn != null) {
                btn.setOnClickListener(this);
            }

            recyclerView = (RecyclerView) findViewById(R.id.recycler);
            // The recycler view is used without a null check, so the layout must contain
            // R.id.recycler.
            recyclerView.setHasFixedSize(true);

            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);

            if (appNameId == -1) {
                appNameId = AppTheme.getAppNameId(this);
            }

            boolean gettingHtml = false;
            if (savedInstanceState != null) {
                // Restore values from previous instance, if they exist.
                showingTrackInfo =
                        savedInstanceState.getBoolean("ShowingTrackInfo");
                // The key string must match the one written in onSaveInstanceState.
                lastBadUrl = savedInstanceState.getString("LastBad7Html");

                pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
                // A saved pendingTrackItem means a metadata fetch was under way; gettingHtml then
                // forces a fresh playlist load with max age 0.
                gettingHtml = pendingTrackItem != null;
                trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
                trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
                trackInfoYear = savedInstanceState.getString("TrackInfoYear");
                trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

                trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
                statusText = savedInstanceState.getString("StatusText");
                if (statusText != null) {
                    setTrackTitle(statusText);
                }

                // Restores the deferred spinner request and the refresh and expandability flags,
                // so the recreated menu looks as it did before.
                refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
                playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }

            Intent intent = getIntent();
            // A recreated screen does not replay the launch's track.
            if (intent != null && savedInstanceState == null) {
                // The extra is read only on a fresh launch, so a recreated screen does not play
                // the launch track again.
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack",
                        -1);
                intent.getBooleanExtra("fromNotification",
                        false);
            }

            // Auto play of track 0 is always turned off here; only an explicit AutoPlayTrack extra
            // can start playback on launch.
            autoPlayPending = false;

            // Unless the playlist manager is already working on it, load the saved playlist or
            // build the playlist directly from the resources.
            if (!Audio174900_PlaylistManager.isLoadingOrExpanding(this)) {
                // Expandable playlists are loaded asynchronously through the manager; the refresh
                // menu item is enabled for them.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio174900_track_types, R.array.Audio174900_track_files);

                if (playlistExpandable) {
                    // Load the playlist asynchronously.
                    needRefreshAction = true;
                    // 0 when restoring an info dialog or fetch, otherwise 86400000 ms (24 hours).
                    loadPlaylist(
                            showingTrackInfo || gettingHtml ? 0 : 86400000L);
                } else {
                    // Playlist can't be expanded, so it must be generated here
                    // using the saved mode values.
                    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                    expander.key = "Audio174900/playlist_649692_653890_174900";
                    Playlist.PlaylistExpander trackExpander = expander.fromResources(this,
                                    R.array.Audio174900_track_files,
                                    R.array.Audio174900_track_titles,
                                    R.array.Audio174900_track_descriptions,
                                    R.array.Audio174900_track_types);
                    trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                    trackExpander.playlistMode = getSavedShuffleMode();
                    trackExpander.repeatMode = getSavedRepeatMode();
                    trackExpander.className = getClass().getName();
                    // A non-expandable list is built synchronously from the four resource arrays
                    // with the saved modes, and shown at once through refreshAdapter.
                    playlist = trackExpander.build();

                    refreshAdapter();
                }
            } else {
                // While the manager is busy, the flags are recomputed only on a fresh start; a
                // recreated screen keeps the values restored from its bundle.
                if (savedInstanceState == null) {
                    needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                            R.array.Audio174900_track_types, R.array.Audio174900_track_files);
                }

                // An expansion already running shows the spinner; its completion broadcast stops
                // it.
                if (Audio174900_PlaylistManager.isExpanding(this)) {
                    startRefreshAnimation();
                }
            }

            // Volume keys on this screen adjust the music stream.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);

            AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id
                    .contentAdLayout));

            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                displayRotation = display.getRotation();
            }

            // -1 makes the colours come from the toolbar theme until onToolbarSwatchReady supplies
            // actual colours.
            applyToolbarColors(-1);
        }

        /**
         * Creates the managed dialogs. Id 2 is the track info dialog, whose inflated view is kept
         * in trackInfoView so onPrepareDialog can fill it each time. Id 3 is the indeterminate
         * progress dialog shown during a metadata fetch. removeDialog(3) discards it, so each
         * showDialog(3) creates it anew.
         */
        @Override
        protected Dialog onCreateDialog
                (int id) {
            Dialog result = null;
            switch (id) {
                case 2:
                    // Track info dialog.
                    LayoutInflater inflater = LayoutInflater.from(this);
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // OK and cancel both clear showingTrackInfo, so the dialog is
                                    // not reopened after recreation.
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            });
                    result = alertDialogBuilder.create();
                    break;

                case 3:
                    // Progress dialog while the track info is fetched.
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancel the AsyncTask if the user aborts the progress dialog.
                            if (pendingTrackTask != null) {
                                // Cancelling the progress dialog cancels the running fetch with
                                // interruption and clears both pending fields. A callback that
                                // arrives afterwards therefore finds nothing pending.
                                pendingTrackTask.cancel(true);
                                pendingTrackTask = null;
                                pendingTrackItem = null;

                                removeDialog(3);
                            }
                        }
                    });
                    result = progressDialog;
                    break;

                default:
                    result = super.onCreateDialog(id);
                    break;
            }
            return result;
        }

        /**
         * Pins the share item or removes it, keeps the refresh item only when needRefreshAction is
         * set, and replays a spinner request made before the menu existed. It then delegates to
         * the base class's three-argument overload.
         */
        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            MenuInflater mi = getMenuInflater();

            mi.inflate(R.menu.audio_list_options_menu, menu);

            if (showShareAction) {
                // Show the share button.
                MenuItem item = menu.findItem(R.id.share);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    if (item != null) {
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        item.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            } else {
                // Don't show the share button.
                menu.removeItem(R.id.share);
            }

            if (needRefreshAction) {
                // Playlist can be refreshed, so enable the refresh menu item.
                refreshMenuItem = menu.findItem(R.id.refresh);
                if (refreshAnimating) {
                    startRefreshAnimation();
                }
            } else {
                refreshMenuItem = null;
                menu.removeItem(R.id.refresh);
            }

            return super.onCreateOptionsMenu(mi,
                    menu, false);
        }

        @Override
        public void onDelayedAdLoad() {
            super.onDelayedAdLoad();
            AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id
                    .contentAdLayout));
        }

        /**
         * Cancels any running metadata fetch and drops the service reference, so callbacks that
         * arrive afterwards do not use this screen's fields.
         */
        @Override
        protected void onDestroy
                () {
            if (pendingTrackTask != null) {
                pendingTrackTask.cancel(true);
                pendingTrackTask = null;
            }

            pendingTrackItem = null;

            audioService = null;

            super.onDestroy();
        }

        /**
         * Share takes text from the service when it has a track, joining the now-playing text with
         * the uri when hasUrl is true. Otherwise it uses the local playlist's current item, and
         * finally the app name. Shuffle items leave result false, so super also sees them after
         * the mode is set. Go to current track only shows a toast.
         */
        @Override
        public boolean onOptionsItemSelected
                (MenuItem item) {
            boolean result = false;

            switch (item.getItemId()) {
                case R.id.share:
                    Intent intent = null;
                    String txt = "";

                    if (audioService != null && audioService.hasTrack()) {
                        // First get title.  That might be blank.
                        String trackTitle = audioService.getNowPlayingText();
                        if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals
                                (getString(R.string.no_track))) {
                            txt = getString(R.string.listening_to, trackTitle);
                        }

                        // Append the track's address when it can be shared.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.hasUrl()) {
                            if (txt.length() > 0) {
                                txt += " ";
                            }
                            txt += currentItem.uri;
                        }
                    } else {
                        if (playlist != null && playlist.getCurrentIndex() != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();

                            txt = buildTrackLabel(currentItem);
                        }
                    }

                    if (txt.length() == 0) {
                        txt = getString(R.string.listening_to, AppTheme.getAppName(this, appNameId));
                    }

                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, txt);

                    startActivity(intent);
                    result = true;
                    break;

                case R.id.goto_current_track:
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    result = true;
                    break;

                case R.id.repeat_mode_off:
                    // The repeat items only act when a playlist exists; otherwise result stays
                    // false and super handles the item.
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                        result = true;
                    }
                    break;

                case R.id.repeat_mode_single:
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                        result = true;
                    }
                    break;

                case R.id.repeat_mode_all:
                    if (playlist != null) {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        result = true;
                    }
                    break;

                case R.id.shuffle_mode_off:
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                    break;

                case R.id.shuffle_mode_on:
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                    break;

                case R.id.refresh:
                    // The scroll position is saved first, so refreshAdapter can restore it when
                    // the expanded list arrives.
                    savePlaybackState();

                    // Force a refresh of the playlist.
                    expandPlaylist();

                    getEventName();
                    getActivityTitleForAnalytics();

                    result = true;
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    result = true;
                    break;
            }

            if (!result) {
                result = super.onOptionsItemSelected(item);
            }

            return result;
        }

        /**
         * Saves the scroll position and playback state each time the screen leaves the foreground.
         */
        @Override
        protected void onPause() {
            super.onPause();

            savePlaybackState();

            retainingConfig = false;
        }

        /**
         * For dialog 2, fills each section. An empty artist, album, year, stream info or
         * description hides that section's heading, divider and text; a filled one shows all
         * three. For dialog 3, starts the fetch that matches pendingTrackItem.
         */
        @Override
        protected void onPrepareDialog
                (int id, Dialog dialog) {
            super.onPrepareDialog(id, dialog);

            switch (id) {
                case 2:
                    // Nothing is filled unless the dialog is meant to show and its view has been
                    // inflated.
                    if (showingTrackInfo && trackInfoView != null) {
                        TextView tv;

                        tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            // A missing or empty title shows track_has_no_title.
                            tv.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0 ?
                                    getString(R.string.track_has_no_title) : trackInfoTitle);
                        }

                        final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.GONE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        } else {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }

                        final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.GONE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        } else {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }

                        final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.GONE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        } else {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }

                        final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        final View shoutcastLineView = trackInfoView.findViewById(R.id
                                .shoutcast_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        } else {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }

                        final View descriptionHeadingView = trackInfoView.findViewById(R.id
                                .description_heading);
                        final View descriptionLineView = trackInfoView.findViewById(R.id
                                .description_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        } else {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);

                                // Restore the scroll position once the layout is done.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after layout;
                                    // trackInfoScrollY is only restored when the description
                                    // section is shown.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                    break;

                case 3:
                    // The item is copied into a final local because the callbacks below need it
                    // after pendingTrackItem may have been cleared.
                    final AudioItem item = pendingTrackItem;
                    if (item != null) {
                        // Live streams are fetched by uri with ShoutcastMetadataTask, unless the
                        // uri equals lastBadUrl, in which case the dialog opens at once with empty
                        // stream info.
                        if (item.streamType.isLiveStream()) {
                            // A live stream whose uri equals lastBadUrl is not fetched again; its
                            // info is shown at once with an empty ShoutcastInfo.
                            if (isNewUrl(item.uri)) {
                                pendingTrackItem = item;
                                MetadataFetchTask.ResultCallback callback =
                                        new MetadataFetchTask.ResultCallback() {
                                            @Override
                                            public void onResult(final ShoutcastInfo info) {
                                                onTrackInfoReady(item, info);
                                            }

                                            @Override
                                            public void onError(String url, int code) {
                                            }
                                        };

                                ShoutcastMetadataTask mdTask = new ShoutcastMetadataTask(callback);
                                pendingTrackTask = mdTask;

                                mdTask.execute(new String[]{item.uri});
                            } else {
                                onTrackInfoReady(item, ShoutcastInfo.empty());
                            }
                        } else {
                            pendingTrackItem = item;
                            MetadataListener callback =
                                    new MetadataListener() {
                                        @Override
                                        public void onTrackInfo(TrackInfo info) {
                                            // For non-live tracks the received TrackInfo is not
                                            // passed on; onTrackInfoReady gets null, so only title
                                            // and description appear.
                                            onTrackInfoReady(item, null);
                                        }
                                    };
                            // Asset tracks are opened through the asset manager, other non-live
                            // tracks are fetched by uri with StreamMetadataTask.
                            if (item.isAsset()) {
                                AssetMetadataTask asItemTask = new AssetMetadataTask(callback);
                                pendingTrackTask = asItemTask;

                                String url;
                                try {
                                    // Assets may live in the playlist's folder.
                                    url = item.uri;
                                    // A non-empty playlist folder is prefixed: folder "tracks"
                                    // with uri "a.mp3" opens "tracks/a.mp3". playlist is used here
                                    // without a null check.
                                    String filesDir = playlist.folder;
                                    if (filesDir != null && !"".equals(filesDir)) {
                                        url = filesDir + "/" + url;
                                    }

                                    AssetFileDescriptor afd;
                                    afd = getAssets().openFd(url);
                                    asItemTask.execute(new AssetFileDescriptor[]{afd});
                                } catch (IOException e) {
                                    // A missing asset clears the pending fields. Closing the
                                    // dialog and showing the toast are posted to the handler, so
                                    // they run after the current showDialog call returns.
                                    e.printStackTrace();
                                    pendingTrackTask = null;
                                    pendingTrackItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                Toast.makeText(Audio174900.this, R.string.error_could_not_get_selected_item,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            } else {
                                // This is a remote URL.  Use the StreamMetadataTask
                                // class to fetch the metadata.
                                StreamMetadataTask smTask = new StreamMetadataTask(callback);
                                pendingTrackTask = smTask;

                                smTask.execute(new String[]{item.uri});
                            }
                        }
                    } else {
                        // Without a pending item there is nothing to fetch, so the progress dialog
                        // is closed and an error toast shown, again through the handler.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    Toast.makeText(Audio174900.this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();

                                }
                            });
                        }
                    }
                    break;
            }
        }

        /**
         * Checks the submenu entries that match the saved shuffle and repeat modes, so the menu
         * agrees with the indicators.
         */
        @Override
        public boolean onPrepareOptionsMenu
                (Menu menu) {
            MenuItem item = menu.findItem(R.id.shuffle_mode);
            if (item != null) {
                SubMenu subMenu = item.getSubMenu();
                if (subMenu != null) {
                    MenuItem subItem = subMenu.findItem(getSavedShuffleMode() ==
                            Playlist.PlaylistMode.SEQUENTIAL ?
                            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                    if (subItem != null) {
                        subItem.setChecked(true);
                    }
                }
            }

            item = menu.findItem(R.id.repeat_mode);
            if (item != null) {
                SubMenu subMenu = item.getSubMenu();
                if (subMenu != null) {
                    MenuItem subItem;
                    Playlist.RepeatMode currentMode = getSavedRepeatMode();
                    switch (currentMode) {
                        default:
                        case OFF:
                            subItem = subMenu.findItem(R.id.repeat_mode_off);
                            break;
                        case ONE_TRACK:
                            subItem = subMenu.findItem(R.id.repeat_mode_single);
                            break;
                        case ALL_TRACKS:
                            subItem = subMenu.findItem(R.id.repeat_mode_all);
                            break;
                    }

                    if (subItem != null) {
                        subItem.setChecked(true);
                    }
                }
            }

            return super.onPrepareOptionsMenu(menu);
        }

        /**
         * Codes 1, 2 and 3 map to ringtone, notification and alarm, the same codes
         * requestStoragePermission used. A denied or cancelled request, with an empty or
         * non-granted result, does nothing. The pending fields are cleared after every result,
         * including codes passed to super.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                               int[] grantResults) {
            // If request is cancelled, the result arrays are empty.
            switch (requestCode) {
                case 3:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager
                            .PERMISSION_GRANTED) {
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;

                case 2:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager
                            .PERMISSION_GRANTED) {
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;

                case 1:
                    if (grantResults.length > 0 && grantResults[0] == PackageManager
                            .PERMISSION_GRANTED) {
                        setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;

                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }

        /**
         * Only expandable playlists are refreshed on restart: an EXPANDED status triggers a new
         * expansion, SAVED a load with a 24-hour limit, and any other status does nothing.
         */
        @Override
        protected void onRestart
                () {
            super.onRestart();

            if (playlistExpandable) {
                AdManager.refreshState();

                PlaylistStatus playlistStatus = Audio174900_PlaylistManager.getStatus(this);
                if (playlistStatus == PlaylistStatus.EXPANDED) {
                    // Request playlist expansion.
                    expandPlaylist();
                } else if (playlistStatus == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000L);
                }
            }
        }

        @Override
        protected void onRestoreInstanceState
                (Bundle savedInstanceState) {
            super.onRestoreInstanceState(savedInstanceState);
        }

        @Override
        protected void onResume() {
            super.onResume();
        }

        @Override
        public Object onRetainCustomNonConfigurationInstance() {
            // Marks that the activity is being kept across a configuration change; onPause resets
            // the flag.
            retainingConfig = true;

            return super.onRetainCustomNonConfigurationInstance();
        }

        /**
         * Every key written here must match the one onCreate reads. The scroll offset is read from
         * the live dialog view only while the info dialog is showing; otherwise no offset is
         * stored and onCreate falls back to 0.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            // Save any pending parameters.
            if (pendingTrackItem != null) {
                // Written only while a fetch is pending; onCreate uses its presence to detect that
                // a fetch was interrupted.
                outState.putParcelable("GettingTrackInfo", pendingTrackItem);
            }
            outState.putString("LastBad7Html", lastBadUrl);

            // Save track info fields.
            outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
            if (showingTrackInfo && trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
            outState.putString("TrackInfoTitle", trackInfoTitle);
            outState.putString("TrackInfoAlbum", trackInfoAlbum);
            outState.putString("TrackInfoArtist", trackInfoArtist);
            outState.putString("TrackInfoYear", trackInfoYear);
            outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
            outState.putString("TrackInfoDescription", trackInfoDescription);

            outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
            outState.putBoolean("NeedRefreshAction", needRefreshAction);
            outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

            outState.putString("StatusText", statusText);
        }

        /**
         * Binds the playback service unless a binding exists or is pending, binds the cache
         * service on every start, and registers each of the three receivers only if not already
         * registered. updateUiFromService runs last, so the controls show the no-track state until
         * onServiceConnected refreshes them.
         */
        @Override
        protected void onStart() {
            super.onStart();

            // The stream type preference is re-read on each start, so a change made elsewhere
            // applies when the user returns.
            streamType = PodcastPreferences.getStreamType(this);

            // Bind to the audio service unless bound or a bind is already pending.
            if (!serviceBound && !bindPending) {
                bindPending = true;

                Intent serviceIntent = new Intent("com.mivorio.dev653890.app649692.audio.action.START", null, this,
                        AudioService.class);
                serviceIntent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYER_TYPE", 0);
                // The START action and PLAYER_TYPE 0 are sent with the bind; the connection
                // callback does the real setup.
                bindService(serviceIntent, playlistConnection, Context.BIND_AUTO_CREATE);
            }
            // No guard flag here: onStop unbinds only when cacheBound was set by a completed
            // connection.
            bindService(new Intent("com.mivorio.dev653890.app649692.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

            if (audioServiceReceiver == null) {
                // Register for updates from the audio service.
                IntentFilter filter = new IntentFilter("com.mivorio.dev653890.app649692.broadcast.STATE_CHANGED");
                filter.addAction("com.mivorio.dev653890.app649692.broadcast.NOW_PLAYING_TEXT_CHANGED");
                filter.addAction("com.mivorio.dev653890.app649692.broadcast.POSITION_CHANGED");
                filter.addAction("com.mivorio.dev653890.app649692.broadcast.TRACK_CHANGED");
                filter.addAction("com.mivorio.dev653890.app649692.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                audioServiceReceiver = new AudioServiceReceiver();
                if (audioServiceReceiver != null) {
                    broadcastManager
                            .registerReceiver(audioServiceReceiver, filter);
                }
            }

            if (setRingtoneReceiver == null) {
                // Register the ringtone set broadcast receiver.
                IntentFilter filter = new IntentFilter("com.mivorio.dev653890.app649692.SetRingtoneService.RINGTONE_SET");
                filter.addAction("com.mivorio.dev653890.app649692.SetRingtoneService.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                setRingtoneReceiver = new SetRingtoneReceiver();
                if (setRingtoneReceiver != null) {
                    broadcastManager
                            .registerReceiver(setRingtoneReceiver, filter);
                }
            }

            if (playlistReceiver == null) {
                IntentFilter filter = new IntentFilter("com.mivorio.dev653890.app649692.Audio174900.PlaylistManager.broadcast.PLAYLIST_LOADED");
                filter.addAction("com.mivorio.dev653890.app649692.Audio174900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                filter.addAction("com.mivorio.dev653890.app649692.Audio174900.PlaylistManager.broadcast.PLAYLIST_SAVED");
                filter.addAction("com.mivorio.dev653890.app649692.Audio174900.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                filter.addAction("com.mivorio.dev653890.app649692.Audio174900.PlaylistManager.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                playlistReceiver = new PlaylistManagerReceiver();
                if (playlistReceiver != null) {
                    broadcastManager.registerReceiver(playlistReceiver, filter);
                }
            }

            updateUiFromService();
        }

        /**
         * Order matters. The playlist is saved first while still current. The cache sync task is
         * cancelled before the cache service is unbound, because the task reads it. Both bindings
         * are released, then the three receivers. Finally the cached views are dropped and the
         * spinner stopped.
         */
        @Override
        protected void onStop() {
            super.onStop();

            // Save the playlist unless the playlist manager is already saving or expanding it.
            if (playlistExpandable && !Audio174900_PlaylistManager.isSavingOrExpanding(this)) {
                // Saving is skipped while the manager is already saving or expanding, which keeps
                // two requests from overlapping.
                savePlaylist();
            }

            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
                cacheSyncTask = null;
            }
            if (cacheBound) {
                unbindService(cacheConnection);
                cacheBound = false;
                audioCacheService = null;
            }

            // An established or requested binding is released here.
            if (serviceBound || bindPending) {
                // Unbind from the service.
                unbindService(playlistConnection);
                // Both flags are cleared, so the next onStart binds again.
                serviceBound = false;
                bindPending = false;
            }
            if (audioServiceReceiver != null) {
                // Remove the broadcast manager receiver.
                broadcastManager.unregisterReceiver(audioServiceReceiver);
                audioServiceReceiver = null;
            }

            if (setRingtoneReceiver != null) {
                // Unregister the broadcast receiver.
                broadcastManager.unregisterReceiver(setRingtoneReceiver);
                setRingtoneReceiver = null;
            }

            if (playlistReceiver != null) {
                broadcastManager.unregisterReceiver(playlistReceiver);
                playlistReceiver = null;
            }

            // Clear UI references.
            trackTitleText = null;
            // Dropping the seek bar also makes progressUpdater stop touching it until
            // updateUiFromService looks it up again.
            seekBar = null;

            stopRefreshAnimation();
        }

        /**
         * A swatch of -1 means none; otherwise it becomes the music controls' background. The
         * title colour is always passed on, and applyToolbarColors treats -1 as "derive from the
         * theme".
         */
        @Override
        protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
            if (swatchColor != -1) {
                toolbarColor = swatchColor;
                // Set background for media controls.
                LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
                if (linearLayout != null) {
                    linearLayout.setBackgroundColor(toolbarColor);
                }
            }

            applyToolbarColors(titleColor);
        }

        @Override
        protected void onUserLeaveHint
                () {
        }

        @Override
        protected
        void setContentView
                () {
            // Supplies the layout for this screen; onCreate then looks up its controls and
            // recycler view in it.
            setContentView(R.layout.audio_main);
        }

        /**
         * Receives the ringtone service's success and error broadcasts and takes no action for
         * either.
         */
        public class SetRingtoneReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if ("com.mivorio.dev653890.app649692.SetRingtoneService.RINGTONE_SET".equals(action)) {
                    // Nothing to do once the ringtone is set.
                } else if ("com.mivorio.dev653890.app649692.SetRingtoneService.ERROR".equals(action)) {
                    // Errors are not reported here.
                }
            }
        }

        /**
         * LOADED and EXPANDED both adopt the manager's current playlist, apply the saved modes to
         * it, hand it to the service, refresh the list and indicators, and set it on the service
         * when that applies. LOADED also saves the list, refreshes the controls and restarts
         * blinking when paused; EXPANDED stops the spinner. NOT_LOADED starts an expansion
         * instead. ERROR stops the spinner only for ERROR_EXPANDING.
         */
        public class PlaylistManagerReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                boolean newPlaylistOnService = false;
                if ("com.mivorio.dev653890.app649692.Audio174900.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                    // Evaluated before playlist is replaced below, so it compares the service's
                    // list with the old local list. True when the service has no list or was on
                    // the same one, in which case the service also gets the new list.
                    newPlaylistOnService =
                            audioService != null
                                    &&
                                    (audioService.getPlaylist() == null ||
                                     audioService.getPlaylist().isSameAs(playlist));

                    // Load the repeat and shuffle modes using the global method.
                    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                    Playlist.PlaylistMode playbackMode = getSavedShuffleMode();

                    Playlist playlistCreated = Audio174900_PlaylistManager.getCurrentPlaylist();
                    if (playlistCreated != null) {
                        playlist = playlistCreated;
                        playlist.repeatMode = repeatMode;
                        playlist.playlistMode = playbackMode;
                        syncServicePlaylist(playlist);

                        refreshAdapter();
                        updateShuffleIndicator(getSavedShuffleMode());
                        updateRepeatIndicator(getSavedRepeatMode());
                        // A freshly loaded list is saved back at once; the expanded case relies on
                        // the manager's save-after-expanding option instead.
                        savePlaylist();

                        if (newPlaylistOnService) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                        updateUiFromService();

                        if (audioService != null &&
                                isServiceOnCurrentPlaylist() &&
                                audioService.getPlaybackState() ==
                                        AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                } else if ("com.mivorio.dev653890.app649692.Audio174900.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals
                        (action)) {
                    expandPlaylist();
                } else if ("com.mivorio.dev653890.app649692.Audio174900.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    newPlaylistOnService = audioService != null &&
                            (audioService.getPlaylist() == null ||
                                    audioService.getPlaylist().isSameAs(playlist));

                    // Load the repeat and shuffle modes using the global method.
                    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                    Playlist.PlaylistMode playbackMode = getSavedShuffleMode();

                    Playlist playlistCreated = Audio174900_PlaylistManager.getCurrentPlaylist();
                    if (playlistCreated != null) {
                        playlist = playlistCreated;
                        playlist.repeatMode = repeatMode;
                        playlist.playlistMode = playbackMode;
                        syncServicePlaylist(playlist);

                        refreshAdapter();
                        updateShuffleIndicator(getSavedShuffleMode());
                        updateRepeatIndicator(getSavedRepeatMode());

                        if (newPlaylistOnService) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }

                    stopRefreshAnimation();
                } else if ("com.mivorio.dev653890.app649692.Audio174900.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                    // Nothing to do.
                } else if ("com.mivorio.dev653890.app649692.Audio174900.PlaylistManager.broadcast.ERROR".equals(action)) {
                    String errorStr = intent.getStringExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.STATUS");

                    if (errorStr != null) {
                        // valueOf throws IllegalArgumentException if the status string names no
                        // constant.
                        PlaylistStatus error = PlaylistStatus.valueOf(errorStr);
                        switch (error) {
                            case ERROR_EXPANDING:
                                stopRefreshAnimation();
                                break;
                        }
                    }
                }
            }
        }

        /**
         * Declares no handling: every broadcast it receives is ignored.
         */
        public class AudioCacheServiceReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        }

        /**
         * Every broadcast is ignored unless the service plays this screen's playlist.
         * STATE_CHANGED maps the state name with valueOf and updates buttons, blinking, progress
         * and title, then redraws the list. POSITION_CHANGED moves the seek bar,
         * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
         */
        public class AudioServiceReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (!isServiceOnCurrentPlaylist()) {
                    // Ignore all broadcasts unless the current service playlist is the active
                    // list in this activity.
                } else if ("com.mivorio.dev653890.app649692.broadcast.STATE_CHANGED".equals(action)) {
                    String name = intent.getStringExtra("com.mivorio.dev653890.app649692.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev653890.app649692.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(name);

                    switch (currentState) {
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        // Playing runs a full refresh, which also restarts the once-per-second
                        // progress updates.
                        case Playing:
                            updateUiFromService();

                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;

                        // Preparing already shows the pause button and clears the progress, so the
                        // new track starts from zero on screen.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();

                            // Clear the currently playing track info.
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // The seek bar may have been nulled by onStop, so it is looked up again
                        // before being reset.
                        case Stopped:
                            // Make sure the controls are valid.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // The title is blanked only when it showed a real track, leaving the
                            // no_track text in place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev653890.app649692.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position defaults to 0 when the extra is missing and is shown with
                        // the same TimeFormat as the service-polled time.
                        int current = intent.getIntExtra("com.mivorio.dev653890.app649692.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(current);
                        setCurrentTimeText(TimeFormat.format(current));
                    }
                } else if ("com.mivorio.dev653890.app649692.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String name = intent.getStringExtra("com.mivorio.dev653890.app649692.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no_track. New text that arrives while playback is stopped
                    // and a real title is displayed clears the title, so a stopped service shows
                    // no stale track name.
                    if (name == null || name.length() == 0) {
                        name = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        // Playback is stopped, so don't show the text.
                        name = "";
                    }
                    setTrackTitle(name);
                } else if ("com.mivorio.dev653890.app649692.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev653890.app649692.broadcast.ERROR".equals(action)) {
                    // A null message leaves the title unchanged.
                    String message = intent.getStringExtra("com.mivorio.dev653890.app649692.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }

        /**
         * Runs off the UI thread after each cache service connection and reconciles the cache
         * records of every track with the files on disk and with the player's state. It returns
         * whether it changed any record, and onPostExecute redraws the list only in that case.
         * With no playback service, only the disk checks run.
         */
        final class CacheSyncTask extends AsyncTask {
            Audio174900 activity;

            @Override
            protected Object doInBackground(Object[] params) {
                boolean result = false;
                Playlist currentPlaylist = activity.playlist;
                if (currentPlaylist != null && activity.audioCacheService != null) {
                    boolean cacheDownloadEnabled = CacheSettings.isCacheEnabled();
                    boolean cacheQueueEnabled = NetworkUtils.isDownloadAllowed();

                    if (activity.audioService != null) {
                        AudioItem playingItem;
                        boolean isOnSamePlaylist =
                                activity.playlist.isSameAs(activity.audioService
                                        .getPlaylist());

                        if (isOnSamePlaylist) {
                            playingItem = activity.audioService.getCurrentItem();
                        } else {
                            // AudioItem.empty is a placeholder to compare against: when the
                            // service plays another list, no item of this list counts as the
                            // playing one.
                            playingItem = AudioItem.empty();
                        }

                        int trackCount = activity.playlist.size();
                        // The loop checks isCancelled each pass, so the cancel from onStop ends it
                        // at the next track.
                        for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;
                                boolean isPlayingItemOnCurrentPlaylist =
                                        item.matches(playingItem);

                                if (activity.audioCacheService.isDownloaded(uri)) {
                                    CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                    // A cached record keeps its overwrite flag only while
                                    // downloads are enabled and its file exists; otherwise the
                                    // flag is cleared. A DOWNLOADED record with a file gets the
                                    // flag set, and without one falls back to NONE.
                                    if (cacheItem.cached) {
                                        // Make sure the cached file still exists.
                                        if (!(cacheDownloadEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                            activity.audioCacheService.setOverwriteFlag(uri, false);
                                            result = true;
                                        }
                                    } else if (cacheItem.state ==
                                            CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheDownloadEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                            activity.audioCacheService
                                                    .setOverwriteFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem
                                                    .CacheState.NONE);
                                        }
                                        result = true;
                                    }

                                    CacheItem.CacheState state = cacheItem.state;
                                    // Queued records are downloaded only while network downloads
                                    // are allowed, and only for cacheable non-live items.
                                    if (cacheQueueEnabled && state ==
                                            CacheItem.CacheState.QUEUED) {
                                        // Live streams can't be downloaded.
                                        if (item.isCacheable()
                                                && !item.streamType
                                                .isLiveStream()) {
                                            activity.audioCacheService.downloadFile(item.uri);
                                        }
                                    } else if ((state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING) &&
                                            (!isOnSamePlaylist || ! isPlayingItemOnCurrentPlaylist)) {
                                        // A record still marked PLAYING or STREAMING for a track
                                        // that is not the one playing here is reset to STOPPED.
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }

                                // The playing track's record follows the service: STREAMING or
                                // PLAYING while it plays, PAUSED while paused, and untouched in
                                // any other state.
                                if (isOnSamePlaylist && isPlayingItemOnCurrentPlaylist) {
                                    CacheItem.CacheState newState;
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            newState = CacheItem.CacheState.STREAMING;
                                        } else {
                                            newState = CacheItem.CacheState.PLAYING;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        newState = CacheItem.CacheState.PAUSED;
                                    } else {
                                        newState = null;
                                    }

                                    if (newState != null) {
                                        activity.audioCacheService.setStatus(uri,
                                                newState);
                                        result = true;
                                    }
                                }
                            }
                        }
                    } else {
                        int trackCount = activity.playlist.size();
                        for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String uri = item.uri;
                                if (activity.audioCacheService.isDownloaded(uri)) {
                                    CacheItem cacheItem =
                                            activity.audioCacheService.getCacheItem
                                                    (uri);
                                    if (cacheItem.cached) {
                                        // Make sure the cached file still exists.
                                        if (!(cacheDownloadEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                            activity.audioCacheService.setOverwriteFlag(uri, false);
                                            result = true;
                                        }
                                    } else if (cacheItem.state ==
                                            CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheDownloadEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                            activity.audioCacheService
                                                    .setOverwriteFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                } else if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }

                // The flag is boxed because the task is declared without type parameters, and
                // onPostExecute casts it back.
                return new Boolean(result);
            }

            @Override
            protected void onCancelled() {
            }

            @Override
            protected void onPostExecute(Object result) {
                boolean updated = (Boolean) result;
                // A cancelled task, an unchanged cache or a missing recycler view leaves the list
                // as it is.
                if (!isCancelled() && updated && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
