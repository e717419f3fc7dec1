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
 * The activity that shows a playlist and controls audio playback.
 */
public class Audio174899 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Delay between seek-bar refreshes; updateControls uses it for the first post and
     * progressRunnable for each repost while the service reports it is playing.
     */
    private static final int PROGRESS_UPDATE_MS = 1000;         // Rate to update the seek bar

    // Theme info
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means the app name resource has not been resolved yet; onCreate fills it from AppTheme,
     * and the share actions use it when there is no track text to share.
     */
    int appNameId = -1;
    private static boolean enabledFlag = true;

    /**
     * The activity's playlist. It can be replaced by the service's own instance when the service
     * connects with an equal playlist, or by the playlist manager's current playlist on a load or
     * expand broadcast. It is null until one of those happens, so nearly every user checks it
     * first.
     */
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Content view of the track info dialog, set in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Context-menu action (1 ringtone, 2 notification, 3 alarm) waiting on a permission step,
     * paired with the track index below; -1 in both means nothing is pending, and each path
     * through the permission flow resets them once it finishes.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private StreamType streamType = StreamType.STREAM;

    /**
     * Created lazily by showToast and then reused, with only its text replaced on each message.
     */
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Registered in onStart and unregistered and nulled in onStop, so a non-null value means the
     * receiver is live.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The track info fields below hold what the info dialog (id 2) displays; showTrackInfo fills
     * them, onPrepareDialog copies them into the views, and they round-trip through the
     * saved-state bundle so a recreated activity can redraw the dialog without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Restored from the saved-state bundle; isNewUrl treats a live-stream uri equal to this value
     * as one not to fetch, so the info panel opens empty instead.
     */
    volatile String lastBadUrl;
    /**
     * Item whose info is being fetched. The track-info menu action sets it before showDialog(3),
     * onPrepareDialog reads it to start the task, and showTrackInfo or a cancel clears it. It is
     * saved as a parcelable so a recreated activity restarts the fetch.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    MetadataTask currentTask;
    /**
     * True while the info dialog is up; its OK button or a cancel clears it, and onCreate uses it
     * to choose a zero max age when reloading the playlist.
     */
    boolean showingTrackInfo;

    /**
     * Whether the resource track list needs expanding by the playlist manager; it decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When set and no specific track is pending, the first service connection or refreshAdapter
     * plays track 0, then clears this flag.
     */
    private boolean autoPlayPending;
    /**
     * Track index read from the launch intent's AutoPlayTrack extra; -1 means none. It is consumed
     * once, either in onServiceConnected or in refreshAdapter, whichever finds both playlist and
     * service present first.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Set when the framework asks for a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;

    // View for list of audio files
    protected RecyclerView recyclerView;
    /**
     * Also used to remember the first fully visible row in savePlaylistState and to scroll back to
     * it in refreshAdapter.
     */
    protected LinearLayoutManager layoutManager;

    // Variables to allow the program to indicate that the AudioService has been asked to bind (or not),
    // in order to prevent accidental multiple binds.
    private boolean serviceBound = false;
    /**
     * Set before every bindService so onStart does not bind a second time before
     * onServiceConnected arrives, and so onStop still unbinds a connection that was requested but
     * has not connected.
     */
    private boolean bindRequested = false;
    /**
     * Service instance taken from the binder; null before the first connection and after
     * onDestroy, and many paths treat null as "no playback available".
     */
    private AudioService audioService;
    /**
     * On connection: refresh the controls, start blinking if our playlist is paused, reconcile
     * playlists with the service, run any deferred autoplay, then redraw the shuffle and repeat
     * icons from preferences.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder ibinder) {
            // This is called when the connection with the service has been established
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist sync, so the seek bar and buttons show the service's state
            // as soon as it is reachable.
            updateControls();

            // A paused track of this playlist is shown by blinking the current time, matching what
            // the Paused broadcast does later.
            if (audioService != null && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                // Begin to blink the time text
                if (blinker != null) blinker.start();
            }

            // The sync needs both a playlist and a service; without a playlist only the icons
            // below are refreshed.
            if (playlist != null && audioService != null) {
                // Sync our Playlist with that in AudioService

                Playlist servicePlaylist = audioService.getPlaylist();
                // An idle service gets our playlist, with auto start off and position 0, so
                // binding alone never starts playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // There is no playlist in AudioService.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else {
                    // Use the playlist held by AudioService if it is the same playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // A specific pending track wins over the generic flag. For example,
                // AutoPlayTrack=3 in the launch intent gives playTrack(3) here; both values are
                // then cleared so the replay happens once.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }

            }
            // Icons follow the persisted modes, not the service's values, since getShuffleMode and
            // getRepeatMode read preferences first.
            updateShuffleIcon(Audio174899.this.getShuffleMode());
            updateRepeatIcon(Audio174899.this.getRepeatMode());
        }

        // Only the bound flag drops here; audioService keeps its last value until onDestroy.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };


    /**
     * Background pass over the playlist that brings each item's cache record in line with the
     * files on disk and with what the service is playing. It returns a Boolean telling
     * onPostExecute whether a redraw is needed. The cache service's connection starts it, and
     * onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            // Without a playlist or a bound cache service the task does nothing and reports no
            // change.
            if (playlist != null && audioCacheService != null) {
                // Both settings are read once per pass and applied to every item.
                final boolean cachingAllowed = CacheSettings.isCacheEnabled();
                final boolean downloadAllowed = NetworkUtils.isDownloadAllowed();

                AudioItem pItem = null;
                // With the service bound, the pass also corrects playing and paused markers;
                // otherwise only file validity is checked, in the else branch.
                if (audioService != null) {
                    // Computed once; when the service plays some other playlist, pItem becomes
                    // AudioItem.empty(), so the item comparison below is not made against a track
                    // from a different list.
                    boolean playlistIsService = playlist.isSameAs(audioService.getPlaylist());
                    if (playlistIsService) {
                        pItem = audioService.getCurrentItem();
                    } else {
                        pItem = AudioItem.empty();
                    }

                    int total = playlist.size();
                    // Checking isCancelled per item lets the cancel in onStop end a long pass
                    // early.
                    for (int i = 0; i < total; i++) {
                        if (isCancelled()) break;

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(pItem);

                            // Only items the cache service reports as downloaded get their records
                            // checked against disk.
                            if (audioCacheService.isDownloaded(uri)) {
                                CacheItem ci = audioCacheService.getCacheItem(uri);
                                // A record flagged as cached stays valid only if caching is
                                // enabled, it has a non-empty file name and that file exists under
                                // getCachedFilePath. Otherwise its overwrite flag is cleared, for
                                // example when caching was switched off in settings.
                                if (ci.cached) {
                                    boolean hasValidCachedFile = cachingAllowed && (Audio174899.this.audioCacheService != null &&
                                            ci.fileName != null && ci.fileName.length() > 0 &&
                                            new File(Audio174899.this.audioCacheService.getCachedFilePath(ci.fileName)).exists());
                                    if (!hasValidCachedFile) {
                                        audioCacheService.setOverwriteFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean hasValidCachedFile = cachingAllowed && (Audio174899.this.audioCacheService != null &&
                                            ci.fileName != null && ci.fileName.length() > 0 &&
                                            new File(Audio174899.this.audioCacheService.getCachedFilePath(ci.fileName)).exists());
                                    if (hasValidCachedFile) {
                                        audioCacheService.setOverwriteFlag(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cstate =  ci.state;

                                // Queued downloads resume only when the network setting allows it,
                                // and only for cacheable items that are not live streams, the same
                                // test the download menu entries use.
                                if (downloadAllowed && (cstate == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.streamType.isLiveStream()) {
                                        audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cstate == CacheItem.CacheState.PLAYING) || (cstate == CacheItem.CacheState.STREAMING)) {
                                    // Correct an item that is no longer the playing one
                                    if (!playlistIsService || !isCurrentItem) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's status comes from the live service state for
                            // every item, downloaded or not: STREAMING or PLAYING when it plays,
                            // PAUSED when paused, and unchanged otherwise.
                            if (playlistIsService && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    final boolean isStreaming = audioService.isStreaming();
                                    if (isStreaming) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Service not running
                    int total = playlist.size();
                    // Same file-validity checks as above, but play-state markers are left alone
                    // because there is no service to compare against.
                    for (int i = 0; i < total; i++) {
                        if (isCancelled()) break;

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.isDownloaded(uri)) {
                                CacheItem ci = audioCacheService.getCacheItem(uri);
                                if (ci.cached) {
                                    boolean hasValidCachedFile = cachingAllowed && (Audio174899.this.audioCacheService != null &&
                                            ci.fileName != null && ci.fileName.length() > 0 &&
                                            new File(Audio174899.this.audioCacheService.getCachedFilePath(ci.fileName)).exists());
                                    if (!hasValidCachedFile) {
                                        audioCacheService.setOverwriteFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean hasValidCachedFile = cachingAllowed && (Audio174899.this.audioCacheService != null &&
                                            ci.fileName != null && ci.fileName.length() > 0 &&
                                            new File(Audio174899.this.audioCacheService.getCachedFilePath(ci.fileName)).exists());
                                    if (hasValidCachedFile) {
                                        audioCacheService.setOverwriteFlag(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so the untyped AsyncTask can pass it to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled pass, or one that changed nothing, skips the redraw.
            if (!isCancelled() && changed.booleanValue() && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * True only when the service is bound and holds a playlist equal to ours. It gates the seek
     * bar, play/pause display, receiver handling and whether prev/next go to the service.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * From API 23 on, writing system ringtone settings needs an explicit user grant that canWrite
     * reports; earlier versions have no such runtime check, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone, so only a device that reports
     * PHONE_TYPE_NONE returns false; setRingtone and the ringtone menu entry use this.
     */
    private boolean hasPhone() {
        // Check the device to see if it has a phone
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Private preferences that hold PLAYLIST_MODE and REPEAT_MODE, separate from the
     * getPreferences store used for the scroll position and current track.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev653890.app649692.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the shuffle mode for the playlist and audio service, updates the UI, and saves it in
     * preferences for restoral on next app start.
     *
     * @param shuffleMode   The new shuffle mode.
     * @param toastMessage  A string to display in a toast, usually indicating the new mode.
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.playlistMode = shuffleMode;
            // Switching to SHUFFLE reshuffles every time, so toggling shuffle off and on again
            // gives a new order.
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = shuffleMode;
            // The service playlist is shuffled only when hasSameOrder reports that its order
            // differs from ours, so a playlist shared with the service, just shuffled above, is
            // not shuffled a second time.
            if ((shuffleMode == Playlist.PlaylistMode.SHUFFLE) && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a getShuffleMode call right after this sees the
                // new value.
                prefsEditor.commit();
            }
        }

        // Callers from the options menu pass null, so only the tap on the shuffle indicator shows
        // a toast.
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the repeat mode to the service and to our playlist, redraws the icon, and persists
     * it under REPEAT_MODE the same way setShuffleMode does.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Set repeat mode on the service and the playlist
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Gets the play mode (shuffle mode) saved in the preferences. If the preferences are not
     * available then the mode is taken from the playlist or AudioService.
     *
     * @return  The play mode
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode shuffleMode = null;

        // Get the shuffle setting from the preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // With preferences present, the default name makes the lookup non-null, so the
            // fallback below runs only if getPrefs returns null; a stored name that is not a
            // constant makes valueOf throw.
            shuffleMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            // No mode from the preferences, so use the playlist or audio service state
            if (playlist != null) {
                shuffleMode = playlist.playlistMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaylistMode();
            } else {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Gets the repeat mode saved in the preferences. If the preferences are not available then
     * the mode is taken from the playlist or AudioService.
     *
     * @return  The repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Get the repeat setting from the preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same rule as for shuffle: absent key gives OFF, an unknown stored name throws, and
            // the fallback runs only without preferences.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            // No mode from the preferences, so use the playlist or audio service state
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
     * SHUFFLE is tinted with tintColor and SEQUENTIAL with dimColor, so the indicator looks lit
     * only while shuffling; the drawable is reset only on the non-shuffle paths.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode playlistMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            int color = 0;

            switch (playlistMode) {
                case SHUFFLE:
                    color = tintColor;
                    break;
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end tinted with
     * tintColor and OFF with dimColor, the last filter set in each case being the one that stays.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            int color = 0;

            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = tintColor;
                    break;
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the whole control strip from the service. When the service plays our playlist, the seek
     * bar gets its duration and position and the title and times are filled in; otherwise the
     * strip resets to 0:00, the no-track title, no blinking and a redrawn list. The seek bar is
     * looked up again on each call because onStop clears it.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // With no track loaded, only the progress is zeroed and the title and times keep
                // their last values.
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when none has been set or it shows the no-track
                    // text, so text from a NOW_PLAYING_TEXT_CHANGED or ERROR broadcast is not
                    // overwritten.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    // The service reports -1 for an unknown position or duration; both show as
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Polling starts only while playing; progressRunnable reposts itself and stops
                    // once the service no longer reports playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, PROGRESS_UPDATE_MS);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only while it plays our playlist, but the
                // current-time label follows the thumb in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(i);
                            }
                            setCurrentTime(TimeFormat.format(i));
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

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // The list is redrawn so rows stop showing playing or paused markers for a
                // playlist the service no longer holds.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops the blinker and leaves the current time visible, since the blink may have stopped in
     * its invisible phase.
     */
    final private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exactly one of play and pause is visible; "playing" counts only if the service is on our
     * playlist, so a service busy with another list still shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Last text passed to setTrackTitle. Comparing it against the no-track string decides whether
     * a title may be replaced or blanked, and it is saved so a recreated activity shows the same
     * title.
     */
    private String statusText;
    /**
     * Polls the service position every PROGRESS_UPDATE_MS and reschedules only while the service
     * reports playing; an unknown position (-1) labels as 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, PROGRESS_UPDATE_MS);
                    }
                }
            }
        }
    };

    /**
     * Views are looked up lazily and cached; onStop does not clear this one, so it stays cached
     * across restarts.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(currentTime);
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) totalTimeView.setText(totalTime);
    }

    /**
     * statusText is recorded even when the title view cannot be found, so later comparisons still
     * see the intended text.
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

    /**
     * Builds "title (artist, album, year)", leaving out absent parts, then appends a space and the
     * item's uri when hasUrl is true, and wraps the result in the listening_to string. For title
     * "Intro", album "Live" and no artist or year the inner text is "Intro (Live)"; with no title
     * it is the uri, and with neither it is empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String metadataArtist = item.artist;
                String metadataAlbum = item.album;
                String metadataYear = item.year;

                boolean hasTrackArtist = ((metadataArtist != null) && (metadataArtist.length() > 0));
                boolean hasTrackAlbum = ((metadataAlbum != null) && (metadataAlbum.length() > 0));
                boolean hasTrackYear = ((metadataYear != null) && (metadataYear.length() > 0));

                // The parenthesised part is added only when at least one of artist, album or year
                // is non-empty; otherwise the bare title is used.
                if (hasTrackArtist || hasTrackAlbum || hasTrackYear) {
                    // We can construct a track title using metadata
                    nowPlayingText = title + " (";

                    if (hasTrackArtist) {
                        // Tracks with artist
                        nowPlayingText += metadataArtist;
                        if (hasTrackAlbum) {
                            // Tracks with artist and album
                            nowPlayingText += (", " + metadataAlbum);
                            if (hasTrackYear) {
                                // Tracks with artist, album, and year
                                nowPlayingText += (", " + metadataYear);
                            }
                        } else {
                            // Tracks with artist but no album
                            if (hasTrackYear) {
                                // Tracks with  artist and year but no album
                                nowPlayingText += (", " + metadataYear);
                            }
                        }
                    } else {
                        // Tracks with no artist
                        if (hasTrackAlbum) {
                            // Tracks with album but no artist
                            nowPlayingText += metadataAlbum;
                            if (hasTrackYear) {
                                // Tracks with album and year but no artist
                                nowPlayingText += (", " + metadataYear);
                            }
                        } else {
                            // Tracks with year only
                            if (hasTrackYear) {
                                nowPlayingText += metadataYear;
                            }
                        }
                    }

                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }

                // Stream uris are shown after the metadata so shared text carries the address of
                // the stream.
                if (item.hasUrl()) {
                    String streamDescription = item.uri;
                    if (nowPlayingText.length() > 0) nowPlayingText += " ";
                    nowPlayingText += streamDescription;
                }

            } else {
                // No title given, show the URI if it has one
                String streamDescription = item.uri;
                if ((streamDescription != null) && (streamDescription.length() > 0)) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as an adapter position for a row being removed, are ignored.
        if (index < 0) return;

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Sets our current index and fetches the item through the adapter. It then gives the playlist
     * to the service and asks it to play the index through startService, so playback does not
     * depend on the binding. If the service is not bound yet, it binds; otherwise the controls
     * refresh at once. Nothing happens without both an item and a service.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);

        // Use the adapter since it has additional error checking
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            // Playlist is loaded and service bound, so play it
            Intent actionPlayIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            actionPlayIntent.putExtra("com.mivorio.dev653890.app649692.extra.TRACK_INDEX", trackIndex);
            startService(actionPlayIntent);
            // Clearing the cached title view makes the next setTrackTitle look the view up again.
            titleView = null;

            // Update the controls
            if (!serviceBound) {
                bindRequested = true;
                bindService(actionPlayIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Cache service instance from its binder; set on connect and cleared in onStop after
     * unbinding.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheCallback audioCacheCallback;
    /**
     * Set by the cache connection callback; onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    /**
     * On connection the cache service is told which data files to use, and a fresh CacheSyncTask
     * is started; each connection starts a new task, which onStop cancels.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder ibinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFileAndSave("audio_cache.dat");
            audioCacheService.requestLoad("Audio174899_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            audioCacheCallback = null;
        }
    };

    /**
     * Null or empty messages are ignored; a single Toast is reused so quick successive messages
     * replace one another.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // The blinker runs in the main thread and "blinks" the current time text.
    private boolean blinkVisible = false;

    /**
     * Each run flips the current-time label between visible and invisible; stopBlinking undoes the
     * last flip by forcing it visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Handles the control-strip buttons. Play hands our playlist to the service and plays its
     * current index; pause and stop need a bound service. Previous and next go to the service only
     * when it plays our playlist, and otherwise just move our index locally without playing.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given our playlist even if it was playing another, so play
                    // always targets this list, starting at its current index (0 when there is no
                    // playlist).
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent actionPlayIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    actionPlayIntent.putExtra("com.mivorio.dev653890.app649692.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    actionPlayIntent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYER_TYPE", 0);
                    startService(actionPlayIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent actionPauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(actionPauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent actionStopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(actionStopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent actionPreviousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(actionPreviousIntent);
                } else {
                    // Local stepping changes only which row is current; the redraw shows the new
                    // selection, and the next play starts from it.
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent actionNextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(actionNextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The group id of each entry encodes the action and the item id holds the track index, which
     * is how onContextItemSelected recovers both. Groups: 1 ringtone, 2 notification, 3 alarm, 4
     * share, 6 track info, 11 download and play, 12 download, 13 cancel download, 14 play, 16
     * pause, 17 stop, 18 restart, 19 delete download.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices reporting telephony; setRingtone repeats the
            // check.
            if (ringtoneEnabled && hasPhone()) {
                contextMenu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                contextMenu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                contextMenu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                contextMenu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
            }

            // Each entry below is guarded by the first check of its handler.
            if ((item != null) && item.isCacheable() && !item.streamType.isLiveStream()) {
                contextMenu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
            }

            if ((audioCacheService != null) && (item != null)) {
                contextMenu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
            }

            contextMenu.add(14, index, Menu.NONE, R.string.audio_context_menu_play);

            // Pause and stop are offered only for the track that is current in the service's copy
            // of our playlist.
            if ((audioService != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                contextMenu.add(16, index, Menu.NONE, R.string.audio_context_menu_pause);
                contextMenu.add(17, index, Menu.NONE, R.string.audio_context_menu_stop);
            }

            if (audioService != null) {
                contextMenu.add(18, index, Menu.NONE, R.string.audio_context_menu_restart);
            }

            if (item != null) {
                contextMenu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_download);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // False only when the default branches hand the item to super; every recognised group
        // reports the selection as handled.
        boolean ret = false;

        // The item id is the track index set in onCreateContextMenu; -1 marks an item that did not
        // come from this menu.
        int targetIndex = item.getItemId();
        if (targetIndex != -1) {
            Intent shareIntent = null;
            ret = true;

            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Setting a sound needs two grants in order: write-settings first, through
                        // the settings screen that returns to onActivityResult with code 50, then
                        // storage, through startSetRingtone and onRequestPermissionsResult.
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(1, targetIndex);
                        } else {
                            startSetRingtone(1, targetIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(2, targetIndex);
                        } else {
                            startSetRingtone(2, targetIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettingsPermission(3, targetIndex);
                        } else {
                            startSetRingtone(3, targetIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        int errorMessageResId = 0;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(targetIndex);
                            if (selectedItem != null) {
                                String stringToShare = getNowPlayingText(selectedItem);
                                // If the built text were empty the app name is shared instead, the
                                // same fallback the share option uses.
                                if (stringToShare.length() == 0) {
                                    stringToShare = getString(R.string.listening_to, AppTheme.getAppName(this, appNameId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, stringToShare);
                            } else {
                                errorMessageResId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorMessageResId = R.string.error_no_playlist;
                        }

                        if (errorMessageResId != 0) {
                            Toast.makeText(this, errorMessageResId, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(targetIndex);
                        if (selectedItem != null) {
                            // Only cacheable, non-live items are downloaded. Without a bound cache
                            // service the request goes as a DOWNLOAD intent with AUTOPLAY false,
                            // so the service starts and fetches on its own.
                            if (selectedItem.isCacheable() && !selectedItem.streamType.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(selectedItem.uri);
                                } else {
                                    shareIntent = new Intent("com.mivorio.dev653890.app649692.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    shareIntent.putExtra("com.mivorio.dev653890.app649692.extra.FROM_URI", selectedItem.uri);
                                    shareIntent.putExtra("com.mivorio.dev653890.app649692.extra.AUTOPLAY", false);
                                    startService(shareIntent);
                                }
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(targetIndex);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            } else {
                                shareIntent = new Intent("com.mivorio.dev653890.app649692.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                shareIntent.putExtra("com.mivorio.dev653890.app649692.extra.FROM_URI", selectedItem.uri);
                                startService(shareIntent);
                            }
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(targetIndex);
                        if (selectedItem != null) {
                            // Download and play builds a PendingIntent for the audio service's
                            // PLAY action, carrying the track index, playlist id, manager action
                            // prefix, title and a nested PendingIntent that loads the saved
                            // playlist file. The cache service receives it with the download
                            // request and can fire it later to start playback of the downloaded
                            // track.
                            if (selectedItem.isCacheable() && !selectedItem.streamType.isLiveStream()) {
                                final PendingIntent pendingPlayAction;
                                final Intent intent;

                                {
                                    // Fresh request codes keep each PendingIntent distinct, since
                                    // PendingIntents with the same request code and an equal
                                    // intent are reused instead of created anew.
                                    int requestCode = IdGenerator.nextId();

                                    Playlist aPlaylist = playlist;
                                    String title = selectedItem.title;

                                    intent = new Intent("com.mivorio.dev653890.app649692.audio.action.PLAY", null, this, AudioService.class);

                                    intent.putExtra("com.mivorio.dev653890.app649692.extra.TRACK_INDEX", targetIndex);
                                    intent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYER_TYPE", 0);

                                    if (aPlaylist != null) {
                                        intent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYLIST_ID", aPlaylist.id);
                                    }

                                    intent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYLIST_MANAGER_PREFIX", Audio174899_PlaylistManager.getActionPrefix());

                                    if ((title != null) && !title.isEmpty()) {
                                        intent.putExtra("com.mivorio.dev653890.app649692.extra.TITLE", title);
                                    }

                                    // Intent that loads the playlist when needed
                                    Intent requestIntent = Audio174899_PlaylistManager.createLoadIntent(this, "Audio174899_playlist.json");
                                    intent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), requestIntent, 0));

                                    pendingPlayAction = PendingIntent.getService(this, requestCode, intent, 0);
                                }

                                if (pendingPlayAction == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                } else {
                                    // A bound cache service takes the call directly; otherwise the
                                    // same request goes by intent with AUTOPLAY true and the
                                    // PendingIntent attached.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(selectedItem.uri, false, true, pendingPlayAction);
                                    } else {
                                        shareIntent = new Intent("com.mivorio.dev653890.app649692.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                        shareIntent.putExtra("com.mivorio.dev653890.app649692.extra.FROM_URI", selectedItem.uri);
                                        shareIntent.putExtra("com.mivorio.dev653890.app649692.extra.AUTOPLAY", true);
                                        shareIntent.putExtra("com.mivorio.dev653890.app649692.extra.AUTOPLAY_INTENT", pendingPlayAction);
                                        startService(shareIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
                case 14:
                // Both groups play the chosen track through playTrack.
                case 15:
                    playTrack(targetIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null) {
                        // Rechecked here because the service may have moved on since the menu was
                        // built; pause and stop act only on the track still current in our shared
                        // playlist.
                        if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(targetIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);

                            shareIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(shareIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(targetIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);

                            shareIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(shareIntent);
                        }
                    }
                    break;
                case 18:
                    // Restart on the current track seeks the service to 0 and zeroes its saved
                    // progress; on any other track only the saved progress is zeroed, which needs
                    // the cache service. The list is redrawn so the zeroed progress shows.
                    if ((audioService != null) && (playlist != null)) {
                        boolean updateAdapter = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(targetIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(targetIndex), 0);
                            }
                            updateAdapter = true;
                        } else if (audioCacheService != null) {
                            // Rewind a track that is not currently playing
                            audioCacheService.setProgress(playlist.getItemUri(targetIndex), 0);
                            updateAdapter = true;
                        }

                        if (updateAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem selectedItem = playlist.getItem(targetIndex);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Track info stores the item and shows the progress dialog; onPrepareDialog for
                // dialog 3 then starts the fetch.
                case 6:
                    // Show track information
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(targetIndex);
                        if (trackItem != null) {
                            trackItem.streamType.isLiveStream();
                            pendingItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    // Groups not handled here go to the base activity's menu handling.
                    ret = super.onContextItemSelected(item);
                    break;
            }

        } else {
            ret = super.onContextItemSelected(item);
        }

        return ret;
    }

    /**
     * True only for a non-null url that differs from lastBadUrl. onPrepareDialog uses it to
     * decide between fetching live-stream info and opening an empty panel.
     */
    private boolean isNewUrl(String url) {
        boolean ret = (url != null);
        if (ret) ret = !url.equals(lastBadUrl);
        return ret;
    }

    /**
     * Shows the track info dialog for the given item, using the Shoutcast info if available.
     *
     * @param trackItem The AudioItem
     */
    void showTrackInfo(AudioItem trackItem, ShoutcastInfo shoutcastInfo) {
        // Clears the fetch state first so a later save no longer restores an in-progress fetch.
        // The dialog work is posted through a handler created on the main thread, so it runs there
        // whichever thread calls this. removeDialog(3) discards the progress dialog so the next
        // showDialog(3) creates and prepares it again.
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            final AudioItem item = trackItem;
            final ShoutcastInfo info = shoutcastInfo;

            handler.post(new Runnable() {
                public void run() {

                    removeDialog(3);

                    // Build values for track info dialog display
                    String newlineText = System.getProperty("line.separator");

                    // The shared empty info, matched by identity, is treated like no info: title
                    // only, no status block.
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String statusText = "";
                        String trackAndArtistText;

                        int haveTitle = info.getSongTitle().length();

                        // Example: title "Radio One" and song "Track X" give "Radio One", a blank
                        // line, then "Track X".
                        if (haveTitle > 0) {
                            trackAndArtistText = item.title + newlineText + newlineText + info.getSongTitle();
                        } else {
                            trackAndArtistText = item.title;
                        }

                        // A zero streamStatus counts as offline; any other value as online.
                        boolean online = (info.streamStatus != 0);

                        statusText = getString(online ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        // The status block lists online state, current and unique listeners, peak,
                        // maximum and bitrate, one per line.
                        statusText = statusText + newlineText + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                newlineText + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newlineText + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newlineText + getString(R.string.metadata_bitrate, info.bitrate);

                        trackInfoTitle = trackAndArtistText;
                        trackInfoShoutcast = statusText;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // These are always cleared here, so the artist, album and year rows stay
                    // hidden; only title, stream status and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // New info starts scrolled to the top; only a restored dialog reuses a saved
                    // scroll position.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Share is forced into the action bar when enabled and removed otherwise. The refresh item is
     * kept only when the playlist can be refreshed, and it receives the progress view at once if a
     * refresh started before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshButton();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and menu; the meaning of the false argument is
        // defined there.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            case R.id.refresh:
                // Refresh
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.share:
                // Share
                {
                    String stringToShare = "";
                    // The service's now-playing text is preferred, followed by the current item's
                    // uri when it has one; without a service track, our current playlist item is
                    // described instead.
                    if ((audioService != null) && audioService.hasTrack()) {
                        String currentTitle = audioService.getNowPlayingText();
                        if ((currentTitle != null) && (currentTitle.length() > 0) && !currentTitle.equals(getString(R.string.no_track))) {
                            stringToShare = getString(R.string.listening_to, currentTitle);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();
                        if ((currentItem != null) && currentItem.hasUrl()) {
                            if (stringToShare.length() > 0) stringToShare  += " ";
                            stringToShare += currentItem.uri;
                        }
                    } else {
                        if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                            stringToShare = getNowPlayingText(playlist.getCurrentItem());
                        }
                    }

                    if (stringToShare.length() == 0) {
                        stringToShare = getString(R.string.listening_to, AppTheme.getAppName(this, appNameId));
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, stringToShare);
                    startActivity(shareIntent);

                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent actionStopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(actionStopIntent);
                }
                handled = true;
                break;
            // Repeat choices from the menu need a playlist; without one the item is left to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The shuffle choices leave handled false, so after setting the mode the item also
            // reaches the base class.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            default:
                handled = false;
        }

        // Equivalent to handled || super.onOptionsItemSelected(item).
        return handled ? true : (super.onOptionsItemSelected(item) ? true : false);
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu opens, so they stay in step with indicator taps.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int smodeId = R.id.shuffle_mode_on;
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        smodeId = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                        smodeId = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem shuffleItem = sub.findItem(smodeId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int rmodeId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        rmodeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        rmodeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        rmodeId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem modeItem = sub.findItem(rmodeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio174899_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen started from requestWriteSettingsPermission. If the
        // grant now holds and a request is pending, the flow continues with the storage permission
        // step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
                    startSetRingtone(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up the controls and list, restores track-info and refresh state from the bundle, and
     * reads the autoplay track only on a fresh launch. It then chooses where the playlist comes
     * from: the manager's saved file, the resource arrays directly, or nothing while the manager
     * is already expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio174899_activity_title);

        // Set up music controls
        ViewStub ctl = (ViewStub)findViewById(R.id.music_controls);
        if (ctl != null) {
            ctl.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            ctl.setInflatedId(View.NO_ID);
            View v = ctl.inflate();
            if (v == null) {
                ctl.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppTheme.getAppNameId(this);
        }

        boolean restoredTrackInfo = false;

        // Values restored here are in place before onRestoreInstanceState re-creates any managed
        // dialog, which re-enters onPrepareDialog with them.
        if (savedInstanceState != null) {
            boolean showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            if (showingTrackInfo) {
                restoredTrackInfo = true;
            }

            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            AudioItem pendingtrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            pendingItem = pendingtrackItem;
            if (pendingtrackItem != null) {
                restoredTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text even before the service connects.
            if (statusText != null) setTrackTitle(statusText);

            refreshProgressPending = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent launchIntent = getIntent();
        // A recreated screen does not replay the launch's track.
        if (launchIntent != null && savedInstanceState == null) {
            pendingAutoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not expanding, an expandable list is loaded from the saved file,
        // accepting a copy up to one day old (24*60*60*1000 = 86,400,000 ms), or with a zero age
        // when track info is showing or being restored. A non-expandable list is built straight
        // from the resource arrays with the persisted modes.
        if (!Audio174899_PlaylistManager.isExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio174899_track_types, R.array.Audio174899_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                if (showingTrackInfo || restoredTrackInfo) {
                    loadPlaylist(0);
                } else {
                    loadPlaylist(24 * 60 * 60 * 1000); // Considered old if not refreshed within the last day
                }
            } else {
                Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
                exp.key = "Audio174899/playlist_649692_653890_174899";

                exp = exp.fromResources(this, R.array.Audio174899_track_files, R.array.Audio174899_track_titles, R.array.Audio174899_track_descriptions, R.array.Audio174899_track_types);
                exp.source = Playlist.PlaylistSource.AUTOMATIC;
                exp.playlistMode = getShuffleMode();
                exp.repeatMode = getRepeatMode();
                exp.className = getClass().getName();
                playlist = exp.build();

                refreshAdapter();
            }
        } else {
            // The manager is already expanding, so none is started; a fresh launch recomputes the
            // flags, and a save in progress shows the refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio174899_track_types, R.array.Audio174899_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio174899_PlaylistManager.isSaving(this)) showRefreshButton();
        }

        // Volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyTheme to derive the tint from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Maps ringtone type 1, 2 or 4 (alarm) to its display name for messages; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String str = null;
        switch (ringtoneType) {
            case 1:
                str = getString(R.string.ringtone);
                break;
            case 2:
                str = getString(R.string.notification_sound);
                break;
            case 4:
                str = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return str;
    }

    /**
     * Requires mounted external storage, a playlist and a valid index. Live streams are refused,
     * and so is ringtone type 1 on a device without telephony. Otherwise SetRingtoneService
     * receives the item, the playlist folder and the type, and its results come back as
     * SetRingtoneService broadcasts.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (item != null) {
                    if (item.streamType.isLiveStream()) {
                        // Streaming audio source
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhone() && (ringtoneType == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.mivorio.dev653890.app649692.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("com.mivorio.dev653890.app649692.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.mivorio.dev653890.app649692.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);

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
     * Dialog 3 is an indeterminate progress dialog whose cancel aborts the running metadata task;
     * dialog 2 is the track info panel, whose inflated view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 3:
                {
                    // Show progress dialog with cancel capability
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // A cancel with no running task leaves the dialog managed as it is.
                            if (currentTask != null) {
                                currentTask.cancel(true);
                                currentTask = null;
                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    dialog = progressDialog;
                }
                break;
            case 2:
                {
                    // Show the track info dialog
                    LayoutInflater factory = LayoutInflater.from(this);
                    trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                    dialog = new android.support.v7.app.AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialogInterface) {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
                }
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs each time a dialog is shown, including when the framework restores managed dialogs
     * after recreation. For dialog 3 that means a restored pendingItem starts its fetch again; for
     * dialog 2 the views are refilled from the saved fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 3:
                {
                    // Start a metadata task for the pending item
                    final AudioItem item = pendingItem;
                    if (item != null) {
                        // Live streams are fetched only when isNewUrl allows it. Otherwise the
                        // panel opens at once with ShoutcastInfo.empty(), which shows no status
                        // block.
                        if (item.streamType.isLiveStream()) {
                            // Live stream
                            if (isNewUrl(item.uri)) {
                                // Show progress, save temporarily for orientation changes
                                pendingItem = item;

                                MetadataFetchTask.ResultCallback callback = new MetadataFetchTask.ResultCallback() {
                                    @Override
                                    public void onResult(ShoutcastInfo shoutcastInfo) {
                                        // Progress dialog will have been replaced by showTrackInfo()
                                        Audio174899.this.showTrackInfo(item, shoutcastInfo);
                                    }

                                    @Override
                                    public void onError(String url, int code) {
                                    }
                                };

                                // The task is kept in currentTask so the progress dialog's cancel
                                // can stop it; its result reaches showTrackInfo through the
                                // callback.
                                ShoutcastMetadataTask connectTask = new ShoutcastMetadataTask(callback);
                                currentTask = connectTask;
                                connectTask.execute(new String[] { item.uri});
                            } else {
                                // Show empty value with no progress
                                showTrackInfo(item, ShoutcastInfo.empty());
                            }
                        } else {
                            pendingItem = item;

                            // The TrackInfo result is not used; the panel for a non-live item
                            // shows the item's own title and description.
                            MetadataListener callback = new MetadataListener() {
                                @Override
                                public void onTrackInfo(TrackInfo info) {
                                    // Progress dialog will have been replaced by showTrackInfo()
                                    Audio174899.this.showTrackInfo(item, null);
                                }
                            };

                            if (item.isAsset()) {
                                AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                                currentTask = assetTask;
                                try {
                                    String url = item.uri;
                                    String folder = playlist.folder;
                                    // A playlist folder prefixes the asset path; folder "audio"
                                    // and uri "a.mp3" open "audio/a.mp3".
                                    if ((folder != null) && !"".equals(folder)) {
                                        url = folder + "/" + url;
                                    }

                                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                                } catch (IOException e) {
                                    e.printStackTrace();

                                    currentTask = null;
                                    pendingItem = null;

                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                Toast.makeText(Audio174899.this, "Error initializing AssetFileDescriptor for '" + item.uri + "'", Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            } else {
                                StreamMetadataTask streamTask = new StreamMetadataTask(callback);
                                currentTask = streamTask;
                                streamTask.execute(new String[] { item.uri });
                            }
                        }
                    } else {
                        if (handler != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(Audio174899.this, "No track information available.", Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }
                break;

            // Each section (heading, divider line and text) is shown only when its string is
            // non-empty and hidden with GONE otherwise; an empty title shows the no-title text
            // instead.
            case 2:
                if (showingTrackInfo && (trackInfoView != null)) {

                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                    }

                    // Artist

                    View articleHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View articleLine = trackInfoView.findViewById(R.id.artist_line);

                    TextView articleText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (articleHeading != null) articleHeading.setVisibility(View.VISIBLE);
                        if (articleLine != null) articleLine.setVisibility(View.VISIBLE);
                        if (articleText != null) {
                            articleText.setText(trackInfoArtist);
                            articleText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (articleHeading != null) articleHeading.setVisibility(View.GONE);
                        if (articleLine != null) articleLine.setVisibility(View.GONE);
                        if (articleText != null) articleText.setVisibility(View.GONE);
                    }

                    // Album

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);

                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    // Year

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);

                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    // Shoutcast info

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);

                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }

                    // Description

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the restored text has been
                                // laid out; scrolling earlier could be limited by the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Saves everything needed to rebuild the track-info dialogs and the refresh state. The scroll
     * position is read only while the info panel is up; otherwise the last stored value is kept in
     * the field.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        AudioItem trackItem = pendingItem;
        if (trackItem != null) {
            outState.putParcelable("GettingTrackInfo", trackItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        outState.putBoolean(BUNDLE_START_PROGRESS, refreshProgressPending);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Only records that a configuration change is in progress; the returned object is whatever the
     * base class provides.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saving here means the scroll position and current track are stored whenever the screen loses
     * focus, not only on exit.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is still loading it, cancels the cache pass
     * and unbinds both services. It then unregisters all three receivers, drops the cached seek
     * bar and title view so the next start looks them up again, and clears the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio174899_PlaylistManager.isLoading(Audio174899.this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // bindRequested covers a bind whose connection has not arrived yet, which still needs a
        // matching unbind.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshButton();
    }

    /**
     * Cancels any metadata fetch; by now onSaveInstanceState has already stored pendingItem if
     * recreation needs it.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Binds the audio service once, using the bindRequested guard, and binds the cache service on
     * every start; its connection callback sets cacheBound, which onStop relies on to unbind. The
     * three receivers are registered if absent. The closing updateControls shows the disconnected
     * state until onServiceConnected refreshes it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Update stream type
        streamType = PodcastPreferences.getStreamType(this);

        if (!serviceBound && !bindRequested) {
            // Bind to service
            bindRequested = true;

            Intent callingIntent = new Intent("com.mivorio.dev653890.app649692.audio.action.START", null, this, AudioService.class);
            callingIntent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYER_TYPE", 0);
            bindService(callingIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.mivorio.dev653890.app649692.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);

        // Receive Audio broadcasts

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev653890.app649692.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev653890.app649692.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev653890.app649692.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev653890.app649692.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev653890.app649692.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev653890.app649692.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev653890.app649692.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Playlist loaded/expanded
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev653890.app649692.Audio174899.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev653890.app649692.Audio174899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev653890.app649692.Audio174899.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev653890.app649692.Audio174899.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev653890.app649692.Audio174899.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updateControls();
    }

    /**
     * When the user returns to an expandable list, the manager's stored status decides the next
     * step: EXPANDED expands again, SAVED reloads the saved file if it is under a day old, and any
     * other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refreshState();
            PlaylistStatus status = Audio174899_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private static final String BUNDLE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";


    /**
     * Handles playlist manager results. LOADED and EXPANDED both adopt the manager's current
     * playlist with the persisted modes, sync it into the service and redraw. LOADED also saves it
     * and refreshes the controls, while EXPANDED clears the refresh progress. NOT_LOADED falls
     * back to expanding, and ERROR only clears the progress after a failed expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev653890.app649692.Audio174899.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: the service is
                // re-pointed below only if it had no playlist or was playing the list this screen
                // showed.
                boolean keepServiceIndex = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                // Retain current state
                Playlist newCurrent = Audio174899_PlaylistManager.getCurrentPlaylist();
                if (newCurrent != null) {
                    playlist = newCurrent;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Stores the adopted playlist through the manager, including the persisted
                    // modes just applied.
                    savePlaylist();

                    if (keepServiceIndex) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    if ((audioService != null) && isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        // Begin to blink the time text
                        if (blinker != null) blinker.start();
                    }

                }
            } else if ("com.mivorio.dev653890.app649692.Audio174899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, for example one older than the requested max age, so the
                // list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev653890.app649692.Audio174899.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean keepServiceIndex = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                // Retain current state
                Playlist newCurrent = Audio174899_PlaylistManager.getCurrentPlaylist();
                if (newCurrent != null) {
                    playlist = newCurrent;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (keepServiceIndex) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshButton();

            } else if ("com.mivorio.dev653890.app649692.Audio174899.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev653890.app649692.Audio174899.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String playlistErrorStatus = intent.getStringExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.STATUS");
                if (playlistErrorStatus != null) {
                    // A status name that is not a PlaylistStatus constant makes valueOf throw.
                    final PlaylistStatus status = PlaylistStatus.valueOf(playlistErrorStatus);
                    switch (status) {
                        case ERROR_LOADING:
                            // Nothing to do in these cases
                            break;
                        case ERROR_SAVING:
                            // Nothing to do in this case
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                    }
                }
            }
        }
    }

    private SetRingtoneReceiver setRingtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev653890.app649692.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev653890.app649692.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Creates the adapter on first use, with this activity as both click and context-menu
     * listener, or points the existing one at the current playlist. It then scrolls to the saved
     * row and runs any deferred autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio174899));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to last displayed track
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Deferred playback for user selection of an item during early startup
        if ((playlist != null) && (audioService != null)) {
            if (pendingAutoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistsDiffer = !playlist.isSameAs(servicePlaylist);
                // Deferred playback starts only if the service is stopped, or paused on a
                // different playlist, so a playing service is never interrupted. Example: service
                // paused on another list with track 2 pending gives playTrack(2). The pending
                // values are cleared either way.
                boolean shouldPlay = audioService.isStopped() || (audioService.isPaused() && playlistsDiffer);
                if (shouldPlay) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistsDiffer = !playlist.isSameAs(servicePlaylist);
                boolean shouldPlay = audioService.isStopped() || (audioService.isPaused() && playlistsDiffer);
                if (shouldPlay) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }

    }

    /**
     * Registers a fresh empty playlist, carrying the key, modes and class name, as the manager's
     * current one, then asks the manager to expand the resource arrays into it and save the result
     * to the JSON file. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, and the
     * refresh progress shows meanwhile.
     */
    private void expandPlaylist() {
        // Expand the playlist
        Intent expandIntent = new Intent("com.mivorio.dev653890.app649692.Audio174899.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio174899_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio174899/playlist_649692_653890_174899";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio174899_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.FILES_RES_ID", R.array.Audio174899_track_files);
        expandIntent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio174899_track_titles);
        expandIntent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio174899_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio174899_track_types);

        expandIntent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.FILENAME", "Audio174899_playlist.json");
        expandIntent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshButton();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand instead.
     */
    private void loadPlaylist(long maxAge) {
        // Load the saved playlist if it is not older than maxAge
        Intent loadIntent = new Intent("com.mivorio.dev653890.app649692.Audio174899.PlaylistManager.action.LOAD", null, this, Audio174899_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.FILENAME", "Audio174899_playlist.json");
        loadIntent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(loadIntent);
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, for example a list scrolled mid-row or empty, and
            // is stored as 0 so refreshAdapter scrolls to the top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor pEditor = prefs.edit();
                if (pEditor != null) {
                    pEditor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        pEditor.putString("playerState", playlist.playbackState.name());
                        pEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    pEditor.commit();
                }
            }
        }
    }

    /**
     * The playlist goes to the manager through setCurrentPlaylist before the SAVE intent is sent,
     * because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev653890.app649692.Audio174899.PlaylistManager.action.SAVE", null, this, Audio174899_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.dev653890.app649692.PlaylistManager.extra.FILENAME", "Audio174899_playlist.json");
        Audio174899_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track. If
     * the service's playlist neither matches nor equals the new one, it is left alone. If it
     * equals it, the service's current item is located in the new list by index, then by item,
     * then by uri, and that index is applied along with the service's playback state.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        Playlist playlistToSet = newPlaylist;
        if ((audioService != null) && (playlistToSet != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(playlistToSet)) {
                        return;
                    }

                    // If the service playlist's current track is stale, look up the service's
                    // current track in the new playlist instead.
                    int serviceCurrentTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is trusted only while it still points at
                    // the item the service reports as current. Example: the old index 5 no longer
                    // holds that item, but the uri is found at 7 in the new list, so the current
                    // index becomes 7.
                    if ((serviceCurrentTrackIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(serviceCurrentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceCurrentTrack = audioService.getCurrentItem();
                        if (serviceCurrentTrack != null) {
                            serviceCurrentTrackIndex = playlistToSet.indexOf(serviceCurrentTrack);
                            if (serviceCurrentTrackIndex == -1) {
                                // Try URI
                                serviceCurrentTrackIndex = playlistToSet.indexOfUri(serviceCurrentTrack.uri);
                            }
                        } else {
                            serviceCurrentTrackIndex = -1;
                        }
                    }

                    if (playlistToSet.isValidIndex(serviceCurrentTrackIndex)) {
                        playlistToSet.setCurrentIndex(serviceCurrentTrackIndex);
                    }
                }

                // The new playlist takes the service's playback state so its rows show the same
                // playing or paused status.
                playlistToSet.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlistToSet);
            audioService.startPosition = 0;
        }
    }

    /**
     * With the refresh menu item present, its action view becomes the progress spinner and nothing
     * stays pending. Without it (menu not built yet), refreshProgressPending is set, so
     * onCreateOptionsMenu applies the spinner once the item exists.
     */
    private void showRefreshButton() {
        boolean showAnimationSlowly = !(!refreshProgressPending && (refreshItem != null));

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            showAnimationSlowly = false;
        }
        refreshProgressPending = showAnimationSlowly;
    }

    /**
     * Clears both the spinner and any pending request, so a menu built later shows the plain
     * refresh item.
     */
    private void hideRefreshButton() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshProgressPending = false;
    }

    /**
     * Saved and restored with the instance state, so a refresh still running across recreation
     * keeps its spinner.
     */
    private boolean refreshProgressPending;
    private MenuItem refreshItem;
    /**
     * Whether the menu keeps its refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Records the pending request, then proceeds once storage write permission is granted. Menu
     * code 3 (alarm) maps to ringtone type 4. Without permission, a rationale dialog or a direct
     * request follows, using the menu code (1 to 3) as the request code so
     * onRequestPermissionsResult can finish the same action.
     */
    private void startSetRingtone(int type, int index) {
        permissionRequestCode = type;
        permissionTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // Have permission, continue
            switch (permissionRequestCode) {
                case 1:
                    setRingtone(permissionTrackIndex, 1);
                    break;
                case 2:
                    setRingtone(permissionTrackIndex, 2);
                    break;
                case 3:
                    setRingtone(permissionTrackIndex, 4);
                    break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        } else {
            // Do not have permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio174899.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
    }

    /**
     * Explains why the write-settings grant is needed; OK opens this app's settings page with
     * request code 50, so the answer returns to onActivityResult, and any other button or a cancel
     * drops the pending request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        permissionRequestCode = type;
        permissionTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev653890.app649692"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Codes 1 to 3 come from startSetRingtone, with alarm code 3 again mapped to type 4. An empty
     * result array, as from an interrupted request, counts as a denial. The pending request is
     * cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionTrackIndex, 1);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionTrackIndex, 2);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(permissionTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * One listener serves both buttons, so each caller's listener tells OK from Cancel by the
     * button argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        b.create().show();
    }

    /**
     * Chooses the tint: with -1 it is the contrast color of the toolbar theme's primary color,
     * kept unchanged if the theme attribute is missing; otherwise the given color. The dim color
     * is derived from the toolbar primary and the tint when a toolbar theme exists, else equals
     * the tint. Transport buttons and text get the tint and the two indicators the dim color,
     * until updateShuffleIcon and updateRepeatIcon recolor them by mode.
     */
    private void applyTheme(int themeColor) {
        int theTheme = themeColor;

        // No color given, so use default theme.
        if (theTheme == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                theTheme = ThemeUtils.getPrimaryColor(this, toolbarTheme);
                theTheme = ThemeUtils.getContrastColor(theTheme);
                tintColor = theTheme;
            }
        } else {
            tintColor = themeColor;
        }

        dimColor = tintColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int toolbarPrimary = ThemeUtils.getPrimaryColor(this, toolbarTheme);
            int toolbarContrast = ThemeUtils.getDimColor(toolbarPrimary, tintColor);
            dimColor = toolbarContrast;
        }

        ImageView tintedView;
        tintedView = (ImageView) findViewById(R.id.play);
        if (tintedView != null) {
            tintedView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        tintedView = (ImageView) findViewById(R.id.pause);
        if (tintedView != null) {
            tintedView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }

        tintedView = (ImageView) findViewById(R.id.prev);
        if (tintedView != null) {
            tintedView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        tintedView = (ImageView) findViewById(R.id.next);
        if (tintedView != null) {
            tintedView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        tintedView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (tintedView != null) {
            tintedView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        tintedView = (ImageView)findViewById(R.id.indicator_repeat);
        if (tintedView != null) {
            tintedView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(tintColor);
        }
    }

    /**
     * Toolbar palette callback: a real color also paints the control strip background, then the
     * controls are retinted with the toolbar text color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyTheme(toolbarTextColor);
    }

    private int toolbarColor;
    private int tintColor = -536870913;
    private int dimColor = -536870913;

    // Handler for posting UI updates to the main thread.
    private final Handler handler = new Handler();

    /**
     * Ignores every broadcast unless the service is playing our playlist, so another screen's
     * playback never changes these controls. State changes set the buttons, blinking, seek bar and
     * title; position updates move the seek bar; text updates and errors replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev653890.app649692.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev653890.app649692.extra.STATE");
                intent.getIntExtra("com.mivorio.dev653890.app649692.extra.PLAYER_TYPE", 0);

                // A missing or unknown STATE extra makes valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the pause button early and resets progress, so the strip
                    // looks active before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // Stopped blanks the title unless it already shows the no-track text.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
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
                    int seekPos = intent.getIntExtra("com.mivorio.dev653890.app649692.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                }
            } else if ("com.mivorio.dev653890.app649692.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev653890.app649692.extra.NOW_PLAYING_TEXT");
                // Empty text from the service becomes the no-track message; non-empty text is
                // blanked if the service is stopped and the title is not already the no-track
                // text, matching the Stopped case above.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev653890.app649692.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do

            } else if ("com.mivorio.dev653890.app649692.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev653890.app649692.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }

            }
        }
    }

    /**
     * Task started by the cache service connection and cancelled, then nulled, in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private
    AudioServiceReceiver audioServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Feature switches that decide which context-menu and options-menu entries are offered and
     * which of their actions run.
     */
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /**
     * Supplies audio_main as this screen's layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;
}
