/*
 * Shows a list of audio tracks with play, pause, seek, shuffle and repeat controls, and drives
 * playback through a bound AudioService while a bound AudioCacheService tracks downloads. The
 * playlist is either built at once from resource arrays or loaded and expanded in the background
 * by Audio174894_PlaylistManager, which hands it back through a static getter and local
 * broadcasts. The playlist field and the audioService reference are shared by nearly every method.
 * When the service plays this same list, its instance is adopted so that both sides agree on the
 * current track. onStart binds both services and registers three receivers, and onStop undoes all
 * of it. Shuffle and repeat modes persist in SharedPreferences, and the context menu covers
 * ringtones, sharing, cache actions and a track-info dialog.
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
 * Receives row taps and context-menu requests from PlaylistAdapter; refreshPlaylistView passes
 * this activity to the adapter's constructor three times, once as the context and once for each of
 * these listener roles.
 */
public class Audio174894 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * PLAYLIST_KEY is set as the expander key both when the list is built from resources in
     * onCreate and when expandPlaylist asks the manager to expand it, so the two paths produce
     * lists under the same key.
     */
    private static final String PLAYLIST_FOLDER = "Audio174894";
    private static final String PLAYLIST_KEY = PLAYLIST_FOLDER + "/playlist_649692_653890_174894";
    /**
     * File name handed to the playlist manager for load, save and expand requests, and to
     * createLoadIntent for the download-and-play action; all of them must use the same name for a
     * saved list to be found again.
     */
    private final String playlistFile = PLAYLIST_FOLDER + "_playlist.json";
    /**
     * Last text passed to setTrackTitle, kept even when the title view is absent; it is saved in
     * the instance state and compared with the no_track string to decide whether the title needs
     * refreshing.
     */
    private String statusText;
    /**
     * Both colours are replaced by applyToolbarTheme during onCreate and again when the toolbar
     * swatch arrives; accentColor tints the buttons and times, and dimColor tints inactive shuffle
     * and repeat indicators.
     */
    private int accentColor = -536870913;
    private int dimColor = -536870913;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * autoPlayTrack holds a track index from the launch intent, or -1 for none; it is consumed by
     * whichever comes first with both a playlist and a service, onServiceConnected or
     * refreshPlaylistView, and each resets it to -1 so the track is not started twice.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * These flags decide which context-menu entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them; showShareMenu decides whether the share item stays in
     * the options menu.
     */
    private boolean showRingtone = true, showNotification = true, showAlarm = true;
    private boolean showShare = true, showShareMenu = true;
    /**
     * Set when a refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu checks it and shows the spinner once refreshItem is available. It is
     * saved across recreation.
     */
    private boolean startProgressWhenReady;
    private LocalBroadcastManager localBroadcast;
    private AudioServiceReceiver audioBroadcastReceiver;
    private SetRingtoneReceiver setRingtoneBroadcastReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the playlist goes through the manager (load, expand, save) instead of being built
     * straight from resources; onStop and onRestart act on the manager only in that case.
     */
    private boolean playlistExpandable;
    /**
     * Resolved lazily in onCreate and used to put the app name into share text when there is
     * nothing else to share.
     */
    int appNameId = -1;
    /**
     * Decides whether the refresh item stays in the options menu; it becomes true for a
     * manager-backed playlist and is carried across recreation.
     */
    private boolean needRefreshAction;
    /**
     * serviceBinding is set before bindService is called, so onStart does not bind twice while a
     * connection is still pending, and onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Started each time the cache service connects and cancelled in onStop; it runs with activity
     * set to this instance.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * The running track-info fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    MetadataTask metadataTask;
    /**
     * Filled by applyTrackInfo and read by onPrepareDialog to fill the track-info dialog; all six
     * are saved and restored so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    private View trackInfoView;
    /**
     * trackInfoScrollY is the description scroll offset restored after layout, and
     * showingTrackInfo stays true from the moment the info dialog is shown until OK or cancel.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    /**
     * URI of the last live stream whose metadata fetch returned null; isNewUrl makes a repeated
     * request for it skip the fetch and show an empty result. It is saved under the key
     * LastBad7Html, which onCreate reads back.
     */
    volatile String lastBadUrl;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable delegates
     * to it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Item whose info is being fetched. If it is non-null at save time, onCreate treats the
     * recreated screen as getting track info and requests the playlist with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * Carry a ringtone request through the write-settings screen and the permission prompt; -1 in
     * either field means no request is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private AudioCacheService audioCacheService;
    private AudioCacheCallback audioCacheCallback;
    private boolean cacheBound;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * One toast is reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * The refresh menu item, or null when the menu is not built yet or the item was removed;
     * showRefreshAction and hideRefreshAction set its action view.
     */
    private MenuItem refreshItem;
    /**
     * Toggled by each blinker tick; the value decides whether that tick shows or hides the current
     * time.
     */
    private boolean textVisible = false;
    private static boolean defaultFlag = true;

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;

    /**
     * Created with the activity, so posted runnables run on the thread that created it; dialog
     * changes from metadata callbacks go through it.
     */
    private final Handler handler = new Handler();

    // blinks the current time label while playback is paused
    private Blinker progressBlinker = new Blinker(new Runnable() {
        // Each tick flips the current-time label: a tick with textVisible true makes it visible,
        // one with false hides it, and the flag is then inverted for the next tick.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (textVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                textVisible = !textVisible;
            }
        }
    });

    /**
     * Playback connection: when it connects, it reconciles the displayed list with the service's
     * list and then carries out any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service is reached through the binder's reference and may come back null, which
            // is why every use below checks audioService first.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Redrawn at once so the seek bar, times and buttons show the service's state.
            refreshPlayerUi();

            // if we're paused when we start, the blinker won't get started when the service is connected, so check it here
            if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            // compare our loaded list with the service's loaded list (if it has one)
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, is given ours without auto start, so
                // this screen's list becomes the one it plays next.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track wins over a plain pending request; both are cleared afterwards
                // so refreshPlaylistView does not start playback again. For example, a launch with
                // AutoPlayTrack 3 calls playTrack(3) and leaves autoPlayTrack at -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn from the persisted modes now that the control views
            // exist.
            Playlist.PlaylistMode shuffleMode = getShuffleMode();
            applyShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            applyRepeatIndicator(repeatMode);
        }
        
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Cache connection: once connected, it names the cache data files, requests the cache load and
     * then starts a CacheUpdateTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The reference is stored before the task is created, because doInBackground reads
            // activity.audioCacheService and does nothing when it is null.
            audioCacheService.setCurrentFileAndSave("audio_cache.dat");
            audioCacheService.requestLoad("Audio174894_cache.dat");
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.activity = Audio174894.this;
            cacheUpdateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag so onStop does not unbind a connection that is already gone.
            cacheBound = false;
            audioCacheCallback = null;
        }
    };
    /**
     * Keys under which getPrefs stores the enum names of the shuffle and repeat modes.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Order matters: the controls stub is inflated before any button lookup, state is restored
     * before the playlist is requested, and the playlist is requested only when the manager is not
     * already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // create a BroadcastManager so we receive local broadcasts from the audio service
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio174894_activity_title);

        // Swaps the stub for the music_controls layout; setInflatedId(View.NO_ID) leaves the
        // inflated root with whatever id its own layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        // The buttons are looked up only if not cached yet, and every control that exists sends
        // its clicks to onClick, which dispatches by view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);        
        }
        
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
         
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);        
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
               
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Used without a null check here and in many later methods, so the content layout must
        // contain this view.
        recycler = (RecyclerView) findViewById(R.id.recycler);

        // Rows do not change the list's own size, so layout of the RecyclerView can skip
        // remeasuring itself when items change.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppTheme.getAppNameId(this);
        }

        // True when the screen is recreated while the info dialog was shown or a fetch was
        // pending; it makes the playlist load below use a maximum age of 0.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // Each key read here is written by onSaveInstanceState; a key renamed on one side must
            // be renamed on the other.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is put back at once so the control bar does not show an empty title
            // before the service reports in.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent intent = getIntent();
        // A recreated screen does not replay the launch's track.
        if (intent != null && savedInstanceState == null) {
            // check for optional auto play request
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Any pending auto-play from before recreation is dropped; only the launch intent's track
        // can start playback.
        autoPlayPending = false;

        // Three paths: when the manager is idle, a manager-backed list is requested and a plain
        // one is built now; when the manager is already loading, the activity waits for its
        // broadcast.
        if (!Audio174894_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio174894_track_types, R.array.Audio174894_track_files);
            if (playlistExpandable) {
                // if the playlist needs to be loaded, then load it
                needRefreshAction = true;
                // One day in milliseconds, 24 * 60 * 60 * 1000 = 86,400,000, passed to the manager
                // as the maximum age; it drops to 0 when track info is involved.
                long age = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || gettingTrackInfo) {
                    age = 0;
                }
                loadPlaylist(age);
            } else {
                // build the playlist directly from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = PLAYLIST_KEY;
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio174894_track_files, R.array.Audio174894_track_titles, R.array.Audio174894_track_descriptions, R.array.Audio174894_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.playlistMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();

                refreshPlaylistView();
            }
        } else {
            // On a fresh start both flags take the expandability result; on recreation they were
            // already restored from the bundle. A running expansion shows the spinner, deferred
            // until the menu exists if needed.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio174894_track_types, R.array.Audio174894_track_files);
            }
            if (Audio174894_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is read from the default display once the window service is available.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarTheme to take the accent from the toolbar theme;
        // onToolbarSwatchReady later calls it again with a concrete colour.
        applyToolbarTheme(-1);
    }

   /**
    * Null or empty messages are ignored; the single toast is created lazily and reused for every
    * later message.
    */
   private void showToast(String s) {
       if (s != null && s.length() > 0) {
           if (toast == null) {
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
           }
           if (toast != null) {
               toast.setText(s);
               toast.show();
           }
       }
   }

    /**
     * The same click listener serves both buttons and tells them apart by its which argument;
     * cancel via back or outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Applies the mode to the service, the local list and the indicator, persists it with a
     * synchronous commit, and shows msg only when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        applyRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon dimmed, ONE_TRACK shows the repeat-one icon
     * in the accent colour, and ALL_TRACKS shows the plain icon in the accent colour.
     */
    private void applyRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator == null) {
            return;
        }
        switch (mode) {
            case OFF:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * The persisted value wins and defaults to OFF when absent; valueOf throws if the stored text
     * is not a constant name. The playlist, service and OFF fallbacks are reached only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // read the mode we're using
            String repeatMode = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else  if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Switching to SHUFFLE shuffles the local list, and shuffles the service's list only when its
     * order differs from the local one, so both keep a single shuffled order. Switching to
     * SEQUENTIAL only changes the mode field.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String msg) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist= audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        applyShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }
    
    /**
     * True only when the service exists and holds the same list as this screen; controls, seeking
     * and service broadcasts all depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    
    /**
     * The argument means the track is playing: true shows pause and hides play, false does the
     * opposite. It is forced to false unless the service plays this list, so a list playing
     * elsewhere still shows the play button here.
     */
    private void setPlayControlsVisible(boolean visible) {
        visible = visible && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            int vis = 0;
            if (visible) {
                vis = View.GONE;
            } else {
                vis = View.VISIBLE;
            }
            playButton.setVisibility(vis);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int vis = 0;
            if (visible) {
                vis = View.VISIBLE;
            } else {
                vis = View.GONE;
            }
            pauseButton.setVisibility(vis);
        }
    }
    
    /**
     * Modes live in this named file, while scroll position and play state go to getPreferences,
     * the activity's own file; the two are separate stores.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev653890.app649692.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * Same order as getRepeatMode: the persisted name first, defaulting to SEQUENTIAL, with the
     * other fallbacks used only when getPrefs returns null.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // read the mode we're using
            String shuffleMode = prefs.getString(PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name());
            mode = Playlist.PlaylistMode.valueOf(shuffleMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else  if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The share item is either forced into the action bar or removed. The refresh item is kept
     * only when needRefreshAction is set, and a spinner requested earlier is shown here once the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked submenu entries always follow the persisted
     * modes; any shuffle mode other than SEQUENTIAL checks the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {

                Playlist.PlaylistMode mode = getShuffleMode();
                int id = R.id.shuffle_mode_off;
                if (mode != Playlist.PlaylistMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }

                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items that are handled here return true; everything else, including the two shuffle entries,
     * which do not set handled, goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track: 
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop:
            {
                // Stop goes to the service as a start intent with its stop action, so the service
                // handles it even while this screen is not bound.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: 
            {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: 
            {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_all:
            {
                // Repeat changes are applied only when a playlist exists; without one the item
                // falls through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.refresh:
            {
                savePlayState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The share text is taken from the service's now-playing text and current URI first,
            // then from the local current item, and finally from the app name when both yield
            // nothing.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as if it were a track name.
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildListeningText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppTheme.getAppName(this, appNameId));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // Set the default text to share
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);
                handled = true;
                break;
            }
            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Builds the listening text from a title with optional details and URI. For example, title
     * Song, artist A, no album, year 1999 and a URL gives Song (A, 1999) followed by a space and
     * the URI. Without a title only the URI is used, and the result is always passed through the
     * listening_to string.
     */
    private String buildListeningText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean artistPresent = artist != null && artist.length() > 0;
                boolean albumPresent = album != null && album.length() > 0;
                boolean yearPresent = year != null && year.length() > 0;

                // Details are joined with commas inside one pair of brackets, in the order artist,
                // album, year, skipping any that are empty.
                if (artistPresent || albumPresent || yearPresent) {
                    title = title + " (";
                    if (artistPresent) {
                        title += artist;
                        if (albumPresent) {
                            title += ", " + album;
                        }
                        if (yearPresent) {
                            title += ", " + year;
                        }
                    } else if (albumPresent) {
                        title += album;
                        if (yearPresent) {
                            title += ", " + year;
                        }
                    } else if (yearPresent) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += ' ';
                    }
                    title += item.uri;
                }
                nowPlayingText = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // State is saved on every pause, so it is current even if the process is killed while in
        // the background.
        savePlayState();
        retaining = false;
    }

    /**
     * Records the first fully visible row, using 0 when no row is fully visible and the call
     * returns -1, plus the list's playback state name and current index, all in the activity's own
     * preferences.
     */
    private void savePlayState() {
        if (layoutManager != null) {
            int mainScrollPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (mainScrollPos == -1) {
                mainScrollPos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", mainScrollPos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The adapter is created once and afterwards only given the new list. The saved scroll
     * position is restored next, and then any pending auto-play runs if the service is stopped or
     * paused on a different list, so a track already playing here is not interrupted.
     */
    private void refreshPlaylistView() {
        if (recycler == null) {
            return;
        }
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio174894));
        } else {
            PlaylistAdapter cardAdapter = (PlaylistAdapter) adapter;
            cardAdapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPos);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request there is nothing more to do, so the reset below is
                // skipped.
                return;
            }
            autoPlayPending = false;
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
     * Background pass that reconciles the cache service's per-track state with the files on disk
     * and with the player, and returns whether anything changed so the list can redraw.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio174894 activity;

        @Override
        protected final Object doInBackground(Object[] objArray) {
            Playlist currentPlaylist = activity.playlist;
            boolean changes = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean currentListLoaded = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in as the current
                    // one, so no row matches as current.
                    AudioItem currentItem = currentListLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String playlistUri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            // Only tracks the cache service reports as downloaded are checked. A
                            // cached entry whose file is gone gets its overwrite flag cleared; a
                            // DOWNLOADED entry not marked cached gets the flag set if its file
                            // exists, or falls back to NONE if not.
                            if (activity.audioCacheService.isDownloaded(playlistUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(playlistUri);
                                if (cacheItem.cached) {
                                    boolean fileExists = cacheEnabled && activity.isFileCached(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setOverwriteFlag(playlistUri, false);
                                        changes = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled && activity.isFileCached(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setOverwriteFlag(playlistUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(playlistUri, CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With downloads allowed, queued cacheable non-live tracks are
                                // downloaded; any track still marked PLAYING or STREAMING that is
                                // not the service's current one is marked STOPPED.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.streamType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!currentListLoaded || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(playlistUri, CacheItem.CacheState.STOPPED);
                                    changes = true;
                                }
                            }

                            // The current track's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves it
                            // unchanged.
                            if (currentListLoaded && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(playlistUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(playlistUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changes = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(playlistUri, CacheItem.CacheState.PAUSED);
                                    changes = true;
                                }
                            }
                        }
                    }
                } else {
                    // this loop doesn't update play flags
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String playlistUri = item.uri;
                            if (activity.audioCacheService.isDownloaded(playlistUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(playlistUri);
                                if (cacheItem.cached) {
                                    boolean fileExists = cacheEnabled && activity.isFileCached(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setOverwriteFlag(playlistUri, false);
                                        changes = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled && activity.isFileCached(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setOverwriteFlag(playlistUri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(playlistUri, CacheItem.CacheState.NONE);
                                    }
                                    changes = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            }

            // The result is boxed for the untyped AsyncTask and unboxed again in onPostExecute.
            return new Boolean(changes);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * The playback service is bound only when no binding exists or is pending. The cache service
     * is bound here on every start, and the three receivers are registered only when their fields
     * are null, which onStop restores.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getStreamType(this);
        
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The start action and player type 0 travel with the bind intent; playTrack later
            // reuses its own play intent for the same purpose.
            Intent intent = new Intent("com.mivorio.dev653890.app649692.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.mivorio.dev653890.app649692.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        
        if (audioBroadcastReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev653890.app649692.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev653890.app649692.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev653890.app649692.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev653890.app649692.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev653890.app649692.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioBroadcastReceiver = new AudioServiceReceiver();
            if (audioBroadcastReceiver != null) {
                localBroadcast.registerReceiver(audioBroadcastReceiver, filter);
            }
        }
          
        if (setRingtoneBroadcastReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev653890.app649692.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev653890.app649692.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneBroadcastReceiver = new SetRingtoneReceiver();
            if (setRingtoneBroadcastReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneBroadcastReceiver, filter);
            }
        }

         if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev653890.app649692.Audio174894.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev653890.app649692.Audio174894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev653890.app649692.Audio174894.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev653890.app649692.Audio174894.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev653890.app649692.Audio174894.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Called before the connection completes, so it usually shows the disabled state until
        // onServiceConnected redraws.
        refreshPlayerUi();
    }
    
    /**
     * The playlist is saved first, unless the manager is already saving, before the task is
     * cancelled, the services are unbound and the receivers are removed. The title and seek bar
     * references are dropped so they are looked up again on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio174894_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }
        
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
               
        if (audioBroadcastReceiver != null) {
            localBroadcast.unregisterReceiver(audioBroadcastReceiver);
            audioBroadcastReceiver = null;
        }
  
        if (setRingtoneBroadcastReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneBroadcastReceiver);
            setRingtoneBroadcastReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }
    
    /**
     * With the service playing this list, the seek bar is enabled, sized to the duration and set
     * to the position, and the updater is scheduled if playback is running; otherwise everything
     * is reset to 0:00 and no_track. A position or duration of -1 shows 0:00.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
    
        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {           
                // if the seek bar max isn't set (usually 0), the seek bar won't display the progress correctly
                seekBar.setMax(audioService.getDuration());
                // update the title text if it isn't showing right:
                // - not showing at all
                // - showing "no track"
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                String posString = "0:00";
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    posString = TimeFormat.format(pos);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTime(posString);

                int duration = audioService.getDuration();
                String durationString = "0:00";
                if (duration != -1) {
                    durationString = TimeFormat.format(duration);
                }
                setTotalTime(durationString);
                if (audioService.isPlaying()) {
                    // Starts the one-second polling loop in progressUpdater, which reposts itself
                    // while playback continues.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar _seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek, and only when the service plays this list; the
                    // time label still follows the thumb otherwise.
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar _seekBar) {
                }
    
                @Override
                public void onStopTrackingTouch(SeekBar _seekBar) {
                }
            });
            boolean playing = audioService.isPlaying();
            setPlayControlsVisible(playing);
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayControlsVisible(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            hideProgressLabel();
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Stops the blinker and makes the label visible, since the blinker may have stopped on a
     * hidden tick.
     */
    private void hideProgressLabel() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * The seek bar may have been dropped by onStop, so it is looked up again before it is reset.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }
    
    /**
     * From API 23 the app needs the separate system write-settings grant to change sounds; before
     * that it is always treated as granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }
    
    /**
     * Maps a RingtoneManager type to its display name for error messages; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }
    
    /**
     * Remembers the request, then asks the user. OK opens the system write-settings screen for
     * this package with request code 50, and cancel or any other button forgets the request.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev653890.app649692"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }
    
    /**
     * When the write-settings screen returns, a request still waiting continues to the storage
     * permission step if the grant is now present, and is forgotten otherwise.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Publishes an empty list built from the key and modes as the manager's current list, sends
     * the four resource ids and the file name, and asks for a save after expanding. The result
     * comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev653890.app649692.Audio174894.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio174894_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio174894_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.FILES_RES_ID", R.array.Audio174894_track_files);
        expandIntent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio174894_track_titles);
        expandIntent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio174894_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio174894_track_types);
        expandIntent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.FILENAME", playlistFile);
        expandIntent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver fall back to expandPlaylist.
     */
    private void loadPlaylist(long ageInMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev653890.app649692.Audio174894.PlaylistManager.action.LOAD", null, this, Audio174894_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.FILENAME", playlistFile);
        loadIntent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.MAX_AGE_MILLISECS", ageInMillis);
        startService(loadIntent);
    }

    /**
     * The list is handed over through the manager's static setter before the save is started, so
     * the service must read it from there.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev653890.app649692.Audio174894.PlaylistManager.action.SAVE", null, this, Audio174894_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.FILENAME", playlistFile);
        Audio174894_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Shows the spinner as the refresh item's action view, or records that it is wanted when the
     * item does not exist yet.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Clears the spinner and any deferred request, so a recreated menu does not show it again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The text is recorded even when the view is missing, so it can be saved and restored later.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }  

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }  

    /**
     * Polls the service position once per second while playback runs and stops by itself when
     * playback stops or onStop has dropped the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    String posString = "0:00";
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posString = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(pos);
                    }
                    setCurrentTime(posString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * Play hands the service this list at its current index. Previous and next go to the service
     * only when it plays this list; otherwise they move the local cursor and redraw the rows.
     * Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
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
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.PlaylistMode mode = getShuffleMode();
                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                    }
            }
        }
    }
    /**
     * Dialog ids for the managed dialogs: TRACK_INFO is the info sheet and TRACK_FILE_OPERATION
     * the progress dialog shown while info is fetched; they differ from the GroupIDs values.
     */
    static final int TRACK_INFO = 2;
    static final int TRACK_FILE_OPERATION = 3;

    /**
     * With write-external-storage permission granted, the action runs at once and the request is
     * cleared. Otherwise the user is shown a rationale dialog or asked directly, and
     * onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), 
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    // The stored request code is used here, so the result arrives
                                    // with the same REQUEST_SET value that
                                    // onRequestPermissionsResult maps to a sound type.
                                    ActivityCompat.requestPermissions(Audio174894.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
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
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // we have permission already
            switch (requestCode) {
                // Request codes map to sound types: 1 ringtone, 2 notification, 3 alarm.
                case REQUEST_SET_RINGTONE: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_SET_NOTIFICATION: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_SET_ALARM: {
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * A grant runs the waiting action for the stored track; the stored request is then cleared
     * whatever the outcome, including for codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults) {
       switch (requestCode) {
           case REQUEST_SET_RINGTONE: {
               if (grantResults.length > 0 
                       && grantResults[0] == PackageManager.PERMISSION_GRANTED) { 
                   setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
               }
               break;
          }
          case REQUEST_SET_NOTIFICATION: {
              if (grantResults.length > 0 
                      && grantResults[0] == PackageManager.PERMISSION_GRANTED) { 
                  setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
              }
              break;
          }
          case REQUEST_SET_ALARM: {
              if (grantResults.length > 0 
                      && grantResults[0] == PackageManager.PERMISSION_GRANTED) { 
                  setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
              }
              break;
          }
          default:
              super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
    
    /**
     * Requires mounted external storage, a valid index and a non-live item, and setting a ringtone
     * also requires telephony. The item, the list folder and the type are then sent to
     * SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int type) {
        String storageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(storageState)) { 
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.streamType.isLiveStream()) {
                         Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // can't get ringtone duration on wifi only phones, so exclude them
                    if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev653890.app649692.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev653890.app649692.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev653890.app649692.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets the current index and takes the item through the adapter, so a list without an adapter
     * starts nothing. With a service, it hands it the list and asks it to play that index, binding
     * with the same intent if not bound yet or redrawing if bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev653890.app649692.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropped so the next setTrackTitle looks the view up again.
                trackTitleView = null;
    
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * A missing telephony manager counts as telephony, so only a reported phone type of NONE
     * blocks ringtone setting.
     */
    private boolean hasTelephony() {
        TelephonyManager telMan = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telMan == null || telMan.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable; SEQUENTIAL and unknown modes
     * reset the icon and dim it.
     */
    private void applyShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator == null) {
            return;
        }
        switch (mode) {
            case SHUFFLE:
                indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * onCreateContextMenu adds every entry with the row position as its item id, so the id is the
     * track index, and the group id selects the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // The sound actions check the write-settings grant first; without it they detour
            // through requestWriteSettings, which later resumes with the storage permission step.
            case GroupIDs.RINGTONE:
                if (showRingtone) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_SET_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettings(REQUEST_SET_RINGTONE, trackIndex);
                    }
                }
                return true;
            case GroupIDs.NOTIFICATION:
                if (showNotification) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_SET_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettings(REQUEST_SET_NOTIFICATION, trackIndex);
                    }
                }
                return true;
            case GroupIDs.ALARM:
                if (showAlarm) {
                    if (canWriteSettings()) {
                        requestStoragePermission(REQUEST_SET_ALARM, trackIndex);
                    } else {
                        requestWriteSettings(REQUEST_SET_ALARM, trackIndex);
                    }
                }
                return true;
            case GroupIDs.SHARE:
                if (showShare) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(trackIndex);
                        if (audio != null) {
                            String nowPlayingText = buildListeningText(audio);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppTheme.getAppName(this, appNameId));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            // Set the default text to share
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                return true;
        }
        switch (groupId) {
            // Builds a PendingIntent that will play this track in AudioService with this list's
            // id, carrying a nested PendingIntent that reloads the saved playlist. It goes to the
            // bound cache service's download, or is sent in a DOWNLOAD intent with autoplay when
            // not bound.
            case GroupIDs.CACHE_SAVE:
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(trackIndex);
                    if (audio != null && audio.isCacheable()  && !audio.streamType.isLiveStream()) {
                        int notifyIntentId = IdGenerator.nextId();
                        Playlist list = playlist;
                        String title = audio.title;

                        Intent playServiceIntent = new Intent("com.mivorio.dev653890.app649692.audio.action.PLAY", null, this, AudioService.class);
                        playServiceIntent.putExtra("com.mivorio.dev653890.app649692.extra.TRACK_INDEX", trackIndex);
                        playServiceIntent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playServiceIntent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYLIST_ID", list.id);
                        }
                        playServiceIntent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYLIST_MANAGER_PREFIX", Audio174894_PlaylistManager.getIntentPrefix());

                        if (title != null && !title.isEmpty()) {
                            playServiceIntent.putExtra("com.mivorio.dev653890.app649692.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio174894_PlaylistManager.createLoadIntent(this, playlistFile);
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // system does not merge it with an earlier one for the same service.
                        playServiceIntent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent notifyIntent = PendingIntent.getService(this, notifyIntentId, playServiceIntent, 0);
                        if (notifyIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audio.uri, false, true, notifyIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev653890.app649692.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev653890.app649692.extra.FROM_URI", audio.uri);
                                cacheIntent.putExtra("com.mivorio.dev653890.app649692.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev653890.app649692.extra.AUTOPLAY_INTENT", notifyIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            return true;
            // Plain download with no autoplay, through the bound service if present, otherwise
            // through a DOWNLOAD start intent.
            case GroupIDs.CACHE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(trackIndex);
                    if (audio != null && audio.isCacheable()  && !audio.streamType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audio.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev653890.app649692.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev653890.app649692.extra.FROM_URI", audio.uri);
                            cacheIntent.putExtra("com.mivorio.dev653890.app649692.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
            return true;
            case GroupIDs.CACHE_CANCEL:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audio = playlist.getItem(trackIndex);
                    if (audio != null) {
                        audioCacheService.cancelDownload(audio.uri);
                    }
                }
            return true;
            case GroupIDs.CACHE_DELETE:
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(trackIndex);
                    if (audio != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audio.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev653890.app649692.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev653890.app649692.extra.FROM_URI", audio.uri);
                            startService(cacheIntent);
                        }
                    }
                }
            return true;
            case GroupIDs.MEDIA_PLAY:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
            return true;
            case GroupIDs.MEDIA_PAUSE:
                // Pause and stop act only when the service plays this list and the row is its
                // current track.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            return true;
            case GroupIDs.MEDIA_STOP:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            return true;
            // For the current track the player seeks to 0 and the stored progress resets; for any
            // other row only the stored progress in the cache service resets. The rows redraw only
            // when something changed.
            case GroupIDs.MEDIA_RESTART:
                if (audioService != null && playlist != null) {
                    boolean updateUi = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        }
                        updateUi = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        updateUi = true;
                    }
                    if (updateUi) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            return true;
           // Only records the item and shows the progress dialog; onPrepareDialog starts the fetch
           // when the dialog is prepared.
           case GroupIDs.TRACK_INFO:
            if (playlist != null) {
                AudioItem infoItem = playlist.getItem(trackIndex);
                if (infoItem != null) {
                    infoItem.streamType.isLiveStream();
                    pendingItem = infoItem;
                    showDialog(TRACK_FILE_OPERATION);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Clears the fetch state at once, then on the handler's thread swaps the progress dialog for
     * the info dialog, filling the fields and resetting the scroll before showing it.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo streamInfo) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_FILE_OPERATION);
                    applyTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO);
                }
            });
        }
    }

    /**
     * A non-empty stream result is compared by reference with ShoutcastInfo.empty(). It adds the
     * song title after two line breaks and a five-line stream status block; otherwise only the
     * item title is used. Artist, album and year are always emptied, so those dialog sections stay
     * hidden.
     */
    private void applyTrackInfo(AudioItem item, ShoutcastInfo result) {
        if (result != null && result != ShoutcastInfo.empty()) {
            String sep = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + sep + sep + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast =
                    getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + sep
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + sep
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + sep
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle  = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * newPlaylist is the same object as this.playlist at both call sites. When the service's list
     * matches it, only the playback state is copied; when it is merely the same list, the current
     * position is moved over; when it is unrelated, the service keeps its own list.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.matches(this.playlist)) {
                    if (servicePlaylist.isSameAs(newPlaylist)) {
                        // move service playlist position info over to new list
                        int oldCurrentIndex = servicePlaylist.getCurrentIndex();
                        int scanIndex = -1;
                        if (oldCurrentIndex != -1) {
                            // The service's old index is reused if it still points at the playing
                            // item; otherwise the item is searched for in the new list, first by
                            // item and then by URI. For example, an old index of 4 that holds the
                            // playing item makes index 4 current in the new list.
                            if (AudioItem.areSame(servicePlaylist.getItem(oldCurrentIndex), audioService.getCurrentItem())) {
                                scanIndex = oldCurrentIndex;
                            }
                        }
                        if (scanIndex == -1) {
                            // scan for the current track in the new list
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                scanIndex = newPlaylist.indexOf(currentItem);
                                if (scanIndex == -1) {
                                    scanIndex = newPlaylist.indexOfUri(currentItem.uri);
                                }
                            }
                        }
                        if (newPlaylist.isValidIndex(scanIndex)) {
                            newPlaylist.setCurrentIndex(scanIndex);
                        }
                    } else {
                        // old playlists don't correspond, do nothing
                        return;
                    }
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A service without a list is also given the new one here.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Ignores every broadcast unless the service plays this list. A state extra that is missing or
     * not a PlaybackState name makes valueOf throw.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context , Intent intent) {
            String intentAction = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev653890.app649692.broadcast.STATE_CHANGED".equals(intentAction)) {
                String state = intent.getStringExtra("com.mivorio.dev653890.app649692.extra.STATE");
                intent.getIntExtra("com.mivorio.dev653890.app649692.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the pause button and resets the time to 0:00 before the new
                    // track starts reporting its position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayControlsVisible(true);
                        hideProgressLabel();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        setPlayControlsVisible(false);
                        hideProgressLabel();
                        // A stopped player clears the title, unless the no_track placeholder is
                        // already showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused shows the play button and starts the blinking time label, which
                    // hideProgressLabel stops on the next state.
                    case Paused:
                        setPlayControlsVisible(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        setPlayControlsVisible(true);
                        hideProgressLabel();
                        break;
                    default:
                        break;
                }
                // Rows redraw after every state change so their playing or paused marks follow the
                // player.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev653890.app649692.broadcast.POSITION_CHANGED".equals(intentAction)) {
                 if (seekBar != null) {
                     int pos = intent.getIntExtra("com.mivorio.dev653890.app649692.extra.SEEK_POSITION", 0);
                     seekBar.setProgress(pos);
                     setCurrentTime(TimeFormat.format(pos));
                 }
            } else if ("com.mivorio.dev653890.app649692.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String text = intent.getStringExtra("com.mivorio.dev653890.app649692.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; text arriving while the player is stopped blanks the
                // title unless the placeholder is showing.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev653890.app649692.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // not used
            } else if ("com.mivorio.dev653890.app649692.broadcast.ERROR".equals(intentAction)) {
                String message = intent.getStringExtra("com.mivorio.dev653890.app649692.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context , Intent intent) {
        }
    }

    /**
     * Applies a playlist the manager has finished with. Loaded and expanded lists both take the
     * persisted modes, are merged into the service and redrawn; a loaded one is also saved back,
     * and a failed load starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev653890.app649692.Audio174894.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {

                // the service has no playlist yet, or is playing the one we're displaying
                boolean resyncRequired = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();

                Playlist newPlaylist = Audio174894_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView();

                    applyShuffleIndicator(getShuffleMode());
                    applyRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (resyncRequired) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    // if we're paused, the blinker won't get started otherwise, so check it here
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev653890.app649692.Audio174894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No saved list was usable, so the list is rebuilt from resources by the manager.
                expandPlaylist();
            } else if ("com.mivorio.dev653890.app649692.Audio174894.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // if the playlist is (just) expanded, then treat it like a (just) loaded one
                boolean resyncRequired = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getShuffleMode();

                Playlist newPlaylist = Audio174894_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    mergePlaylist(playlist);
                    refreshPlaylistView(); 

                    applyShuffleIndicator(getShuffleMode());
                    applyRepeatIndicator(getRepeatMode());

                    if (resyncRequired) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when no list came back.
                hideRefreshAction();
            } else if ("com.mivorio.dev653890.app649692.Audio174894.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String status = intent.getStringExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    // Only an expanding error hides the spinner, because only an expansion shows
                    // it.
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"com.mivorio.dev653890.app649692.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.mivorio.dev653890.app649692.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);

        if (pendingItem != null) {
            saveState.putParcelable("GettingTrackInfo", pendingItem);
       } 
        saveState.putString("LastBad7Html", lastBadUrl);
        saveState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saveState.putString("TrackInfoTitle", trackInfoTitle);
        saveState.putString("TrackInfoAlbum", trackInfoAlbum);
        saveState.putString("TrackInfoArtist", trackInfoArtist);
        saveState.putString("TrackInfoYear", trackInfoYear);
        saveState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saveState.putString("TrackInfoDescription", trackInfoDescription);
        saveState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        saveState.putBoolean("NeedRefreshAction", needRefreshAction);
        saveState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saveState.putString("StatusText", statusText);
    }

    /**
     * TRACK_INFO fills the sheet each time it is prepared: every section shows its heading,
     * divider and text only when the value is non-empty. TRACK_FILE_OPERATION starts the metadata
     * fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or missing title shows the track_has_no_title string instead.
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : 
                            getString(R.string.track_has_no_title));
                    }
                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    TextView valueView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoArtist);
                        valueView.setVisibility(View.VISIBLE);
                       }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                       }
                    }
                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    valueView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoAlbum);
                        valueView.setVisibility(View.VISIBLE);
                       }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                       }
                    }
                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    valueView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoYear);
                        valueView.setVisibility(View.VISIBLE);
                       }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                       }
                    }
                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoShoutcast);
                        valueView.setVisibility(View.VISIBLE);
                       }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                       }
                    }
                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    valueView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (valueView != null) {
                            valueView.setText(trackInfoDescription);
                        valueView.setVisibility(View.VISIBLE);
                        // The scroll is restored in a posted runnable so it runs after the new
                        // text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }});
                        }
                       }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (valueView != null) {
                            valueView.setVisibility(View.GONE);
                       }
                    }
                }
                break;
            }
            case TRACK_FILE_OPERATION: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams use the stream metadata task unless the URI last came back
                    // empty, in which case the info is shown at once with an empty result. A null
                    // result records the URI in lastBadUrl.
                    if (item.streamType.isLiveStream()) {

                        if (isNewUrl(item.uri)) {
                            pendingItem = item;

                            MetadataFetchTask.ResultCallback callback = new MetadataFetchTask.ResultCallback() {
                                @Override
                                public void onResult(ShoutcastInfo result) {
                                    if (result == null) {
                                        lastBadUrl = item.uri;
                                        result = ShoutcastInfo.empty();
                                    }
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String url, int code) {
                                }
                            };
                            ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(callback);
                            metadataTask = shoutcastTask;
                            shoutcastTask.execute(new String[] {item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = item;

                        // The listener ignores the info it receives and passes null, so
                        // applyTrackInfo uses only the item's own title and description.
                        MetadataListener callback = new MetadataListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(item, null);
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            metadataTask = assetTask;
                            try {
                                // prepend path name
                                String itemPath = item.uri;
                                String playlistPath = playlist.folder;
                                
                                // Assets inside the list's folder are opened by folder and name;
                                // for example folder music and URI a.mp3 give music/a.mp3.
                                if (playlistPath != null && ! "".equals(playlistPath)) {
                                    itemPath = playlistPath + "/" + itemPath;
                                }
                                
                                assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(itemPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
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
                        } else {
                            StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                            metadataTask = streamTask;
                            streamTask.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    // No item to fetch: the progress dialog is removed and an error toast is
                    // shown, both on the handler's thread.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_FILE_OPERATION);
                                Toast.makeText(Audio174894.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }                        
                break;
            }
        }
   }

    /**
     * False for a null URI or the one recorded as returning no metadata.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * TRACK_INFO inflates a view kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState, and OK or cancel both end showingTrackInfo. Cancelling the progress
     * dialog cancels the running fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO:

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
            case TRACK_FILE_OPERATION: {

                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_FILE_OPERATION);
                        }
                    }
                });

                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled so its callback does not act after the activity is
        // gone.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * True only with a bound cache service, a non-empty name and a file that exists at the path
     * the service gives for it.
     */
    private boolean isFileCached(String cacheFile) {
        return audioCacheService != null && cacheFile != null && cacheFile.length() > 0 && new File(audioCacheService.getCachedFilePath(cacheFile)).exists();
    }
    
   @Override
    protected void onRestart() {
        super.onRestart();

        // After the user returns, a manager-backed list is refreshed: an EXPANDED status expands
        // again and a SAVED one reloads with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refreshState();
            PlaylistStatus status = Audio174894_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int accentColor) {
        // -1 means no background colour was found, so the control bar keeps its own background.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(accentColor);
    }

    /**
     * An accent of -1 takes the primary colour of the toolbar theme. dimColor is that theme's
     * secondary text colour derived from the accent, or the accent itself when no theme is set.
     * The buttons and times are then tinted.
     */
    private void applyToolbarTheme(int accentColor) {
        if (accentColor == -1) { 
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, theme));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }
        dimColor = this.accentColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), this.accentColor);
        }

        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView nowPlayingView = (TextView)findViewById(R.id.track_title);
        if (nowPlayingView != null) {
            nowPlayingView.setTextColor(this.accentColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.accentColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView playlistModeIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (playlistModeIndicator != null) {
            playlistModeIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatModeIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null) {
            repeatModeIndicator.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView)findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(this.accentColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Items appear only for a valid row, each with the row position as its id. Ringtone needs
     * telephony, cache save and download need a cacheable non-live item, and pause and stop need
     * the service to be playing this very row.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GroupIDs.TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtone && hasTelephony()) {
                menu.add(GroupIDs.RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotification) {
                menu.add(GroupIDs.NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarm) {
                menu.add(GroupIDs.ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShare) {
                menu.add(GroupIDs.SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            if (item != null && item.isCacheable() && !item.streamType.isLiveStream()) {
                menu.add(GroupIDs.CACHE_SAVE, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                menu.add(GroupIDs.CACHE_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
            }
            if (audioCacheService != null && item != null) {
                menu.add(GroupIDs.CACHE_CANCEL, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            }
            menu.add(GroupIDs.MEDIA_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
            if (isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
                menu.add(GroupIDs.MEDIA_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                menu.add(GroupIDs.MEDIA_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
            }
            if (audioService != null) {
                menu.add(GroupIDs.MEDIA_RESTART, position, Menu.NONE, R.string.audio_context_menu_restart);
            }
            if (item != null) {
                menu.add(GroupIDs.CACHE_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio174894_activity_title);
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
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Always returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Group ids for context-menu entries; they must stay distinct because onContextItemSelected
     * chooses the action by group alone.
     */
    private class GroupIDs {
        private static final int RINGTONE = 1;
        private static final int NOTIFICATION = 2;
        private static final int ALARM = 3;
        private static final int SHARE = 4;
        private static final int MEDIA_PLAY = 14;
        private static final int MEDIA_PAUSE = 16;
        private static final int MEDIA_STOP = 17;
        private static final int MEDIA_RESTART = 18;
        private static final int TRACK_INFO = 6;
        private static final int CACHE_SAVE = 11;
        private static final int CACHE_DOWNLOAD = 12;
        private static final int CACHE_CANCEL = 13;
        private static final int CACHE_DELETE = 19;
    }

    /**
     * Supplies the layout whose views onCreate looks up, including the recycler it uses without a
     * null check.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
