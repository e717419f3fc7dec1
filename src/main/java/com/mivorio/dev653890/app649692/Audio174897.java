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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity that shows a playlist and controls audio playback. It binds AudioService for
 * playback and AudioCacheService for downloads, and hands its own Audio174897$16..$19 objects to
 * the track-info tasks as their callbacks.
 */
public class Audio174897 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static final int PROGRESS_UPDATE_MS = 1000;         // Rate to update the seek bar

    /**
     * The playlist id; its directory is the asset folder.
     */
    private static final String PLAYLIST_KEY = "Audio174897/playlist_649692_653890_174897";
    private static final String PLAYLIST_FILENAME = "Audio174897_playlist.json";

    private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // -1 until onCreate reads the app name resource
    int appNameId = -1;

    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private String statusText;
    private View trackInfoView;
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;
    private final Handler handler = new Handler();

    private int tintColor = -536870913;
    private int dimColor = -536870913;

    // The ringtone request waiting for a permission: the type (1, 2 or 3) and the track index
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    // -1 means no track was requested with the launch extra "AutoPlayTrack"
    private int autoPlayTrack = -1;

    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    volatile String lastBadUrl;
    AudioItem pendingItem;
    MetadataTask metadataTask;
    boolean trackInfoReady;

    protected RecyclerView recyclerView;

    private AudioServiceReceiver audioServiceReceiver;

    // bindRequested prevents a second bind before onServiceConnected arrives.
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder ibinder) {
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceReference.get();
            serviceBound = true;

            updateControls();

            if (isPlayingCurrentPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                blinker.start();
            }

            if (audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's object shares its current index and shuffle order
                    // with this screen. The adapter must draw the same object.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder ibinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFileAndSave("audio_cache.dat");
            audioCacheService.requestLoad("Audio174897_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
        }
    };

    /**
     * Brings the cache records of this playlist's tracks in line with the files on disk and with
     * what the audio service plays, and redraws the list once when a record changed. A cached file
     * counts as present only while caching is enabled. Without the audio service only the files
     * are checked.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            Playlist list = playlist;
            AudioService service = audioService;
            AudioCacheService cacheService = audioCacheService;

            if (cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                // When the service plays another list, the empty item stands in for its current
                // item, so no row matches it.
                boolean listInService = (service != null) && list.isSameAs(service.getPlaylist());
                AudioItem serviceItem = listInService ? service.getCurrentItem() : AudioItem.empty();

                for (int i = 0; (i < list.size()) && !isCancelled(); i++) {
                    AudioItem item = list.getItem(i);
                    String uri = item.uri;
                    boolean isCurrentItem = item.matches(serviceItem);

                    if (cacheService.isDownloaded(uri)) {
                        CacheItem cacheItem = cacheService.getCacheItem(uri);
                        boolean fileExists = cacheEnabled && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                new File(cacheService.getCachedFilePath(cacheItem.fileName)).exists();
                        if (cacheItem.cached) {
                            if (!fileExists) {
                                cacheService.setOverwriteFlag(uri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (fileExists) {
                                cacheService.setOverwriteFlag(uri, true);
                            } else {
                                cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        if (service != null) {
                            // Queued tracks start downloading only while downloads are allowed,
                            // and never for local items or live streams.
                            if (downloadAllowed && (cacheItem.state == CacheItem.CacheState.QUEUED)) {
                                if (item.isCacheable() && !item.streamType.isLiveStream()) {
                                    cacheService.downloadFile(uri);
                                }
                            } else if (((cacheItem.state == CacheItem.CacheState.PLAYING) || (cacheItem.state == CacheItem.CacheState.STREAMING)) &&
                                    (!listInService || !isCurrentItem)) {
                                cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The current track's mark follows the service whether or not it has a record.
                    if (listInService && isCurrentItem) {
                        if (service.isPlaying()) {
                            cacheService.setStatus(uri, service.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            changed = true;
                        } else if (service.isPaused()) {
                            cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (changed && (adapter != null)) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * False whenever the service is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23, writing system settings needs no runtime grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhone() {
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means none.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes are kept in this file shared by all screens, under PLAYLIST_MODE
        // and REPEAT_MODE.
        return getSharedPreferences("com.mivorio.dev653890.app649692.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.PlaylistMode getShuffleMode() {
        return Playlist.PlaylistMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
    }

    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Sets the shuffle mode on this playlist and the service's, and keeps it in the preferences.
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String toastMessage) {
        playlist.playlistMode = shuffleMode;
        if (shuffleMode == Playlist.PlaylistMode.SHUFFLE) {
            playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = shuffleMode;
            // When the service holds this very list, the shuffle above has already reordered it,
            // and a second pass would reorder it again.
            if ((shuffleMode == Playlist.PlaylistMode.SHUFFLE) && !servicePlaylist.hasSameOrder(playlist)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);
        getPrefs().edit().putString("PLAYLIST_MODE", shuffleMode.name()).commit();
        showToast(toastMessage);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);
        getPrefs().edit().putString("REPEAT_MODE", repeatMode.name()).commit();
        showToast(toastMessage);
    }

    private void updateShuffleIcon(Playlist.PlaylistMode playlistMode) {
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleIcon.setColorFilter(playlistMode == Playlist.PlaylistMode.SHUFFLE ? tintColor : dimColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon; OFF is drawn in the dim colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setImageDrawable(getResources().getDrawable(repeatMode == Playlist.RepeatMode.ONE_TRACK ?
                    R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp));
            repeatIcon.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? dimColor : tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows the service's track, time and state while it plays this playlist, and the no-track
     * state otherwise. Positions and durations of -1 are shown as 0:00.
     */
    private void updateControls() {
        // onStop clears the seek bar, so it is looked up again here.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        if (isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // An error message set by a broadcast stays until the no-track text replaces it.
                if ((statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                seekBar.setProgress(position != -1 ? position : 0);
                setCurrentTime(position != -1 ? TimeFormat.format(position) : "0:00");

                int duration = audioService.getDuration();
                setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, PROGRESS_UPDATE_MS);
                }
            } else {
                seekBar.setProgress(0);
            }
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // The rows are redrawn so they no longer show this list as playing.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Polls the position every PROGRESS_UPDATE_MS while the service plays; a pause ends the loop
     * and updateControls starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if ((audioService != null) && (seekBar != null)) {
                int position = audioService.getPosition();
                seekBar.setProgress(position);
                setCurrentTime(position != -1 ? TimeFormat.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, PROGRESS_UPDATE_MS);
                }
            }
        }
    };

    // Toggled by the blinker: the current time blinks while playback is paused.
    private boolean blinkVisible = false;

    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void stopBlinking() {
        blinker.stop();
        if (currentTimeView != null) currentTimeView.setVisibility(View.VISIBLE);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of the two shows; pause only while the service plays this playlist.
        playing = playing && isPlayingCurrentPlaylist();

        View playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        View pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(currentTime);
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(totalTime);
    }

    private void setTrackTitle(String title) {
        // statusText keeps the text even without the view; it is saved across recreation and
        // compared with the no-track string.
        statusText = title;

        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) titleView.setText(title);
    }

    /**
     * One Toast is kept and its text replaced, so quick taps update the message on screen.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * "Listening to" text for an item: its title with the non-empty artist, album and year in
     * brackets, e.g. "Song (Band, 1999)", then a space and the uri when the item has a web link.
     * Without a title, the uri alone.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if ((item.title != null) && (item.title.length() > 0)) {
            String details = "";
            for (String detail : new String[] { item.artist, item.album, item.year }) {
                if ((detail != null) && (detail.length() > 0)) {
                    details += (details.length() > 0 ? ", " : "") + detail;
                }
            }
            nowPlayingText = (details.length() > 0) ? item.title + " (" + details + ")" : item.title;

            if (item.hasUrl()) {
                nowPlayingText += " " + item.uri;
            }
        } else if (item.uri != null) {
            nowPlayingText = item.uri;
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    public void onItemClick(int position) {
        // RecyclerView.NO_POSITION and other negative positions are ignored.
        if (position < 0) return;

        playTrack(position);
    }

    private void playTrack(int trackIndex) {
        playlist.setCurrentIndex(trackIndex);

        // The adapter returns null for an invalid index.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            Intent actionPlayIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            actionPlayIntent.putExtra("com.mivorio.dev653890.app649692.extra.TRACK_INDEX", trackIndex);
            // Started before binding, so the service keeps running after onStop unbinds.
            startService(actionPlayIntent);

            if (!serviceBound) {
                bindRequested = true;
                bindService(actionPlayIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.play) {
            // Play uses the playlist's current index; the service starts at 0 when it is -1.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent actionPlayIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                actionPlayIntent.putExtra("com.mivorio.dev653890.app649692.extra.TRACK_INDEX", playlist.getCurrentIndex());
                actionPlayIntent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYER_TYPE", 0);
                startService(actionPlayIntent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if ((id == R.id.prev) || (id == R.id.next)) {
            // When the service is not playing this playlist, prev and next only move the local
            // current index and redraw the list.
            if (isPlayingCurrentPlaylist()) {
                String action = (id == R.id.prev) ? audioService.getPreviousAction() : audioService.getNextAction();
                startService(new Intent(action, null, this, audioService.getClass()));
            } else {
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (getRepeatMode()) {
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

    /**
     * Each entry's item id is the track index and its group id the action: 6 track info, 1
     * ringtone (only on devices with a phone), 2 notification sound, 3 alarm sound, 4 share, 11
     * download and play, 12 download, 13 cancel the download, 14 play, 16 pause, 17 stop, 18
     * restart, 19 delete the download. An entry shows only when its handler's first check passes.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);

            if (hasPhone()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);

            if (item.isCacheable() && !item.streamType.isLiveStream()) {
                contextMenu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                contextMenu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            }
            if (audioCacheService != null) {
                contextMenu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            }
            contextMenu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
            if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position)) {
                contextMenu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                contextMenu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
            }
            if (audioService != null) {
                contextMenu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
            }
            contextMenu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // An item id of -1 carries no track index, so such items go to the superclass.
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        AudioItem item = playlist.getItem(trackIndex);

        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 first need permission to write system settings; the storage permission
            // is then checked in startSetRingtone.
            case 1:
            case 2:
            case 3:
                if (!canWriteSettings()) {
                    requestWriteSettingsPermission(menuItem.getGroupId(), trackIndex);
                } else {
                    startSetRingtone(menuItem.getGroupId(), trackIndex);
                }
                break;
            case 4:
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getNowPlayingText(item));
                    startActivity(shareIntent);
                }
                break;
            case 6:
                // onPrepareDialog(3) starts the fetch for pendingItem.
                if (item != null) {
                    pendingItem = item;
                    showDialog(3);
                }
                break;
            // Group 11 downloads a remote, non-live track and plays it once it is ready: the play
            // request goes to AudioService as a PendingIntent fired by the cache service. It
            // carries the playlist id, the manager's prefix and a second PendingIntent that loads
            // the playlist file, for a service that holds another list by then.
            case 11:
                if ((item != null) && item.isCacheable() && !item.streamType.isLiveStream()) {
                    Intent playIntent = new Intent("com.mivorio.dev653890.app649692.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev653890.app649692.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYER_TYPE", 0);
                    playIntent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYLIST_ID", playlist.id);
                    playIntent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYLIST_MANAGER_PREFIX", Audio174897_PlaylistManager.getPrefsName());
                    if ((item.title != null) && !item.title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev653890.app649692.extra.TITLE", item.title);
                    }
                    // Each PendingIntent gets a fresh request code: PendingIntents that differ only
                    // in their extras count as equal and would replace each other.
                    Intent loadIntent = Audio174897_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    playIntent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                    PendingIntent pendingPlayIntent = PendingIntent.getService(this, IdGenerator.nextId(), playIntent, 0);

                    if (audioCacheService != null) {
                        audioCacheService.download(item.uri, false, true, pendingPlayIntent);
                    } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev653890.app649692.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev653890.app649692.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.mivorio.dev653890.app649692.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev653890.app649692.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                        startService(downloadIntent);
                    }
                }
                break;
            case 12:
                if ((item != null) && item.isCacheable() && !item.streamType.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(item.uri);
                    } else {
                        Intent downloadIntent = new Intent("com.mivorio.dev653890.app649692.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev653890.app649692.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.mivorio.dev653890.app649692.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                break;
            // Cancelling needs the bound cache service; no intent is sent without it.
            case 13:
                if ((audioCacheService != null) && (item != null)) {
                    audioCacheService.cancelDownload(item.uri);
                }
                break;
            case 14:
                playTrack(trackIndex);
                break;
            // Pause and stop act only on the current track of the list the service holds.
            case 16:
            case 17:
                if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    String action = (menuItem.getGroupId() == 16) ? audioService.getPauseAction() : audioService.getStopAction();
                    startService(new Intent(action, null, this, audioService.getClass()));
                }
                break;
            // Restarting the playing track seeks the service to 0; for any track the stored
            // position in the cache service is reset.
            case 18:
                if (audioService != null) {
                    boolean updateAdapter = false;
                    if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        updateAdapter = true;
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        updateAdapter = true;
                    }
                    if (updateAdapter && (recyclerView.getAdapter() != null)) {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                if (item != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(item.uri);
                    } else {
                        Intent deleteIntent = new Intent("com.mivorio.dev653890.app649692.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev653890.app649692.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * False for a null url and for the url whose status page last failed (-1 or -3).
     */
    private boolean isNewUrl(String url) {
        return (url != null) && !url.equals(lastBadUrl);
    }

    /**
     * The live-stream result: shows the item with the SHOUTcast status. A null info counts as
     * ShoutcastInfo.empty(), which shows no status block.
     */
    void showShoutcastInfo(final AudioItem item, final ShoutcastInfo info) {
        updateTrackInfo();

        handler.post(new Runnable() {
            public void run() {
                removeDialog(3);

                String newline = System.getProperty("line.separator");
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // empty() is compared by reference: any parsed status page gets the status block.
                if ((info != null) && (info != ShoutcastInfo.empty())) {
                    // For example "Station", a blank line, then "Song".
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                    }
                    trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                            newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                            newline + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                            newline + getString(R.string.metadata_max_listeners, info.maxListeners) +
                            newline + getString(R.string.metadata_bitrate, info.bitrate);
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                setTrackInfoPublished();
                // Set before showDialog: onPrepareDialog fills dialog 2 only while it is true.
                trackInfoReady = true;
                showDialog(2);
            }
        });
    }

    /**
     * Clears the finished or failed fetch, so it is neither saved across recreation nor cancelled
     * later.
     */
    void updateTrackInfo() {
        metadataTask = null;
        pendingItem = null;
    }

    void setTrackInfoPublished() {
        trackInfoScrollY = 0;
    }

    /**
     * The track-info callbacks call this once the fields are filled; this screen shows no album
     * cover.
     */
    void showAlbumCoverIfReady() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareItem = menu.findItem(R.id.share);
        if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }

        // Only an expandable playlist has the refresh action.
        menu.removeItem(R.id.refresh);

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                {
                    // The service's track when it has one, else the list's current item, else the
                    // app name.
                    String stringToShare = "";
                    if ((audioService != null) && audioService.hasTrack()) {
                        String currentTitle = audioService.getNowPlayingText();
                        // The no-track placeholder is never shared as a title.
                        if ((currentTitle != null) && (currentTitle.length() > 0) && !currentTitle.equals(getString(R.string.no_track))) {
                            stringToShare = getString(R.string.listening_to, currentTitle);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ((currentItem != null) && currentItem.hasUrl()) {
                            if (stringToShare.length() > 0) stringToShare += " ";
                            stringToShare += currentItem.uri;
                        }
                    } else if (playlist.getCurrentIndex() != -1) {
                        stringToShare = getNowPlayingText(playlist.getCurrentItem());
                    }

                    if (stringToShare.length() == 0) {
                        stringToShare = getString(R.string.listening_to, AppTheme.getAppName(this, appNameId));
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, stringToShare);
                    startActivity(shareIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.repeat_mode_off:
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                break;
            case R.id.repeat_mode_single:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                break;
            case R.id.repeat_mode_all:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                break;
            // The shuffle items are also passed to super.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries of the modes kept in the preferences.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu = (item != null) ? item.getSubMenu() : null;
        if (subMenu != null) {
            MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (checkedItem != null) checkedItem.setChecked(true);
        }

        item = menu.findItem(R.id.repeat_mode);
        subMenu = (item != null) ? item.getSubMenu() : null;
        if (subMenu != null) {
            int checkedId = R.id.repeat_mode_off;
            switch (getRepeatMode()) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
            }
            MenuItem checkedItem = subMenu.findItem(checkedId);
            if (checkedItem != null) checkedItem.setChecked(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio174897_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. The
     * grant is read again through canWriteSettings; the stored ringtone request then continues.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings() && (permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
                startSetRingtone(permissionRequestCode, permissionTrackIndex);
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio174897_activity_title);

        // The controls are inflated into the stub before any of them is looked up.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep its own id, which onToolbarSwatchReady looks up.
            controlsStub.setInflatedId(View.NO_ID);
            controlsStub.inflate();
        }
        for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
            View button = findViewById(id);
            if (button != null) button.setOnClickListener(this);
        }

        SeekBar seekBarView = (SeekBar) findViewById(R.id.seekbar);
        if (seekBarView != null) {
            // The fromUser check keeps the program's own setProgress calls from seeking the service.
            seekBarView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        // The layout must contain R.id.recycler; it is used without null checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        if (appNameId == -1) {
            appNameId = AppTheme.getAppNameId(this);
        }

        // A restored pending item means dialog 3 was up; its fetch restarts when the dialog is
        // prepared again.
        if (savedInstanceState != null) {
            trackInfoReady = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
        }

        // A value of 0 or more is played once both the service and the playlist are there. A
        // recreated screen does not replay the launch's track.
        if (savedInstanceState == null) autoPlayTrack = getIntent().getIntExtra("AutoPlayTrack", -1);

        // The list is not expandable (it holds no feed), so it is built from the resource arrays
        // at once, with the modes kept in the preferences.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_KEY;
        expander = expander.fromResources(this, R.array.Audio174897_track_files, R.array.Audio174897_track_titles, R.array.Audio174897_track_descriptions, R.array.Audio174897_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        playlist = expander.build();
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio174897));

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Ringtone types are 1, 2 and 4; the alarm entry (group 3) is turned into 4 before this.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private void setRingtone(int trackIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = playlist.getItem(trackIndex);
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.streamType.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            } else if (!hasPhone() && (ringtoneType == 1)) {
                // The ringtone duration cannot be read on wifi-only devices.
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.mivorio.dev653890.app649692.SetRingtoneService.AUDIO_ITEM", item);
                ringtoneIntent.putExtra("com.mivorio.dev653890.app649692.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra("com.mivorio.dev653890.app649692.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(ringtoneIntent);
            }
        }
    }

    /**
     * Dialog 2 shows the track info, built once around trackInfoView and filled in
     * onPrepareDialog. Dialog 3 waits for the fetch; cancelling it cancels the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                trackInfoReady = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                trackInfoReady = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            // Removing the managed dialog keeps it from coming back after
                            // recreation.
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 3 starts the fetch for pendingItem: the SHOUTcast status of a live stream (unless its
     * status page failed before), or the tags of an asset or a remote file. The callbacks are this
     * screen's Audio174897$16..$19. Results and errors are posted, because dialog 3 shows only
     * after this method returns.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 3) {
            final AudioItem item = pendingItem;
            if (item == null) {
                handler.post(new Audio174897$19(this));
            } else if (item.streamType.isLiveStream()) {
                if (isNewUrl(item.uri)) {
                    ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(new Audio174897$16(this, item));
                    metadataTask = shoutcastTask;
                    shoutcastTask.execute(item.uri);
                } else {
                    showShoutcastInfo(item, ShoutcastInfo.empty());
                }
            } else if (item.isAsset()) {
                AssetMetadataTask assetTask = new AssetMetadataTask(new Audio174897$17(this, item));
                metadataTask = assetTask;
                // For example folder "Audio174897" and uri "a.wav" open "Audio174897/a.wav".
                String path = ((playlist.folder != null) && (playlist.folder.length() > 0)) ? playlist.folder + "/" + item.uri : item.uri;
                try {
                    assetTask.execute(getAssets().openFd(path));
                } catch (IOException e) {
                    e.printStackTrace();
                    updateTrackInfo();
                    handler.post(new Audio174897$18(this, item));
                }
            } else {
                StreamMetadataTask streamTask = new StreamMetadataTask(new Audio174897$17(this, item));
                metadataTask = streamTask;
                streamTask.execute(item.uri);
            }
        } else if ((id == 2) && trackInfoReady && (trackInfoView != null)) {
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) ? getString(R.string.track_has_no_title) : trackInfoTitle);
            }

            showTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            if (showTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // Posted so the scroll runs after the text is laid out; before layout it
                    // would be clamped to 0.
                    scrollView.post(new Runnable() {
                        public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
    }

    /**
     * A row's heading, line and text show together only for a non-empty text.
     */
    private boolean showTrackInfoRow(int headingId, int lineId, int textId, String text) {
        boolean show = (text != null) && (text.length() > 0);
        int visibility = show ? View.VISIBLE : View.GONE;

        View heading = trackInfoView.findViewById(headingId);
        if (heading != null) heading.setVisibility(visibility);
        View line = trackInfoView.findViewById(lineId);
        if (line != null) line.setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        if (textView != null) {
            if (show) textView.setText(text);
            textView.setVisibility(visibility);
        }
        return show;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys match those read in onCreate.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", trackInfoReady);
        if (trackInfoReady && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
            }
        }
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent callingIntent = new Intent("com.mivorio.dev653890.app649692.audio.action.START", null, this, AudioService.class);
            callingIntent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYER_TYPE", 0);
            bindService(callingIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        bindService(new Intent("com.mivorio.dev653890.app649692.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev653890.app649692.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev653890.app649692.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev653890.app649692.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev653890.app649692.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Until the service connects, the controls show the no-track state.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The cache pass reads fields that are torn down here, so it is cancelled first.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // audioService keeps its last reference until onDestroy.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Looked up again on demand by updateControls and the setters.
        titleView = null;
        seekBar = null;
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch keeps its result from reaching a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Type and index are stored first, because the permission callbacks get only a request code.
     * The type doubles as that code: 1 ringtone, 2 notification, 3 alarm (given to setRingtone as
     * 4).
     */
    private void startSetRingtone(int type, int index) {
        permissionRequestCode = type;
        permissionTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            setRingtone(permissionTrackIndex, (type == 3) ? 4 : type);
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        ActivityCompat.requestPermissions(Audio174897.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                    } else {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                }
            });
        } else {
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
        }
    }

    /**
     * Writing system settings is granted on a settings screen for this package, whose return is
     * handled in onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        permissionRequestCode = type;
        permissionTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev653890.app649692"));
                    startActivityForResult(intent, 50);
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            }
        });
    }

    /**
     * Request codes 1 to 3 are the ringtone types of startSetRingtone. An empty grantResults counts
     * as refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if ((requestCode >= 1) && (requestCode <= 3)) {
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtone(permissionTrackIndex, (requestCode == 3) ? 4 : requestCode);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * The listener gets BUTTON_POSITIVE for OK and BUTTON_NEGATIVE for cancel; cancelling the
     * dialog counts as refusal.
     */
    private void showPermissionDialog(String message, final DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        listener.onClick(dialogInterface, DialogInterface.BUTTON_NEGATIVE);
                    }
                })
                .create()
                .show();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 leaves the controls as they are; a text colour of -1 is taken from
        // the toolbar theme.
        if (backgroundColor != -1) {
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(backgroundColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    /**
     * Tints the controls with the toolbar text colour; shuffle and repeat are dimmed while off.
     * Without a toolbar theme the colours stay as they were, and the dim colour equals the tint.
     */
    private void applyToolbarTheme(int textColor) {
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (textColor != -1) {
            tintColor = textColor;
        } else if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemedContext(this, toolbarTheme));
        }
        dimColor = (toolbarTheme != 0) ? ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), tintColor) : tintColor;

        for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next }) {
            ImageView button = (ImageView) findViewById(id);
            if (button != null) button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        for (int id : new int[] { R.id.track_title, R.id.time_current, R.id.time_total }) {
            TextView text = (TextView) findViewById(id);
            if (text != null) text.setTextColor(tintColor);
        }
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Playback broadcasts from the service. All of them are ignored while the service holds
     * another playlist, so this screen never shows another list's track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev653890.app649692.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf needs the exact name of a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(intent.getStringExtra("com.mivorio.dev653890.app649692.extra.STATE"))) {
                    case Preparing:
                        setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        blinker.start();
                        break;
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked unless the no-track text is shown, which stays.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // The rows follow the service after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev653890.app649692.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev653890.app649692.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev653890.app649692.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no-track string. While stopped, a new text blanks the
                // title unless the no-track string is shown, as in the Stopped case.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev653890.app649692.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev653890.app649692.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev653890.app649692.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
