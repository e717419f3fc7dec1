/*
 * Plays the tracks of a Playlist with one MediaPlayer per track, in a service that is both started
 * by action intents (onStartCommand) and bound for direct calls from the screens. A track goes
 * from playItem through prepareAsync to onPrepared and start; completion, error, audio-focus and
 * noisy-audio callbacks then move to the next track, retry, pause or stop. Every state change
 * passes through setState, which copies it into the playlist, broadcasts it locally and switches
 * the foreground notification and noisy receiver. A PLAY naming a playlist the service does not
 * hold is deferred: the load PendingIntent is sent, and the static hooks called by the playlist
 * managers finish it on the main thread, while a 30 s timeout or a failure broadcast drops it.
 */
package com.mivorio.dev653890.app649692;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * The service is itself the listener for MediaPlayer and audio focus, so abandonAudioFocus(this)
 * releases the same listener that requestAudioFocus registered.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Paused can be entered from Preparing before the player is ready; pauseWhenPrepared then
     * holds it in Paused once onPrepared runs.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Set in onCreate and cleared in onDestroy, so the playlist managers' static hooks reach the
     * running service, or nothing.
     */
    private static volatile AudioService sInstance;

    /**
     * Offset in ms at which the next started track begins; applied when it is prepared, then reset.
     */
    public volatile int startPosition;

    // Read by the screens' background tasks, so volatile and never backed by the MediaPlayer.
    private volatile PlaybackState state = PlaybackState.Stopped;
    /**
     * Shared with the playlist managers: setState writes playbackState into it and setRepeatMode
     * writes repeatMode into it.
     */
    private volatile Playlist playlist;
    /**
     * Null after halt; playItem compares it by reference to decide whether retryCount restarts.
     */
    private volatile AudioItem currentItem;
    /**
     * True only when a remote uri is played straight from the network, not from an asset, the
     * cache or a local file; releasePlayer clears it.
     */
    private volatile boolean streaming;

    /**
     * A new player per track; null between releasePlayer and the next playItem, so callers check
     * prepared or hasTrack first.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Set in onPrepared and cleared in releasePlayer; seekTo, setVolume, resume and hasTrack all
     * depend on it.
     */
    private boolean prepared;
    private boolean live;
    /**
     * Set when pause arrives during Preparing, so onPrepared skips start and leaves the state at
     * Paused.
     */
    private boolean pauseWhenPrepared;
    /**
     * The service may start or resume playback on its own: a deferred play waiting for its
     * playlist, or a resume after a transient focus loss.
     */
    private boolean autoStart;
    /**
     * Fallback used only when there is no playlist or it has no repeat mode; setRepeatMode writes
     * both.
     */
    private Playlist.RepeatMode repeatMode;
    /**
     * Taken from the bind or PLAY intent and echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;
    /**
     * Counts live-stream retries in onError; reset when a different item object is played or a
     * playlist is set.
     */
    private int retryCount;
    private String nowPlayingText = "";
    /**
     * Non-null exactly while a deferred play waits; stopIfIdle will not stop the service while it
     * is set.
     */
    private PendingPlay pendingPlay;
    /**
     * Tracks registration so each register and unregister happens once; Context.unregisterReceiver
     * throws for a receiver that is not registered.
     */
    private boolean noisyRegistered;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private AudioManager audioManager;
    /**
     * Not reference counted, so the single release in releasePlayer undoes any number of acquires.
     */
    private WifiManager.WifiLock wifiLock;

    /**
     * A "download and play" PLAY for a playlist the service does not hold yet. It waits for the
     * manager to load that playlist.
     */
    private static class PendingPlay {
        /**
         * Compared with the id of the playlist handed to playLoadedPlaylist or
         * reloadPendingPlaylist.
         */
        String id;
        int index;
        /**
         * Used to find the track again if the loaded list has moved it to another index.
         */
        String title;
        PendingIntent load;
        /**
         * Set after the one extra load sent on expansion, so a second expansion does not send it
         * again.
         */
        boolean reloaded;
    }

    /**
     * Registered with the LocalBroadcastManager only when the PLAY carried a manager prefix, for
     * its PLAYLIST_NOT_LOADED and ERROR actions.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The playlist could not be loaded, so the deferred play is dropped.
            cancelPendingPlay();
            // -1 makes stopIfIdle call stopSelf() without a start id, stopping the service no
            // matter which commands came after.
            stopIfIdle(-1);
        }
    };

    /**
     * Receives the system's audio-becoming-noisy broadcast (for example headphones unplugged);
     * setState registers it only while Playing.
     */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            pause();
            // Cleared so that a later focus gain does not resume the paused track.
            autoStart = false;
        }
    };

    /**
     * Posted 30000 ms after deferPlay; if the playlist has not arrived by then the deferred play
     * is dropped.
     */
    private final Runnable pendingTimeout = new Runnable() {
        @Override
        public void run() {
            cancelPendingPlay();
            stopIfIdle(-1);
        }
    };

    /**
     * May be called from any thread; posting to the main looper keeps playLoadedPlaylist on the
     * thread the other callbacks use, and sInstance is read only when the runnable runs, so a
     * service destroyed meanwhile is skipped.
     */
    public static void onPlaylistLoaded(final Playlist p) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = sInstance;
                if (service != null) {
                    service.playLoadedPlaylist(p);
                }
            }
        });
    }

    /**
     * Receives the source shell, not the expanded list. The manager saves the expanded list right
     * after this call, so loading again returns it through onPlaylistLoaded.
     */
    public static void onPlaylistExpanded(final Playlist source) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = sInstance;
                if (service != null) {
                    service.reloadPendingPlaylist(source);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published before the rest of setup, so a hook posted now finds this instance.
        sInstance = this;
        NetworkUtils.init(getApplicationContext());
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "AudioService");
        wifiLock.setReferenceCounted(false);
        // Android 8.0 and above require a channel; its id "audio_player" must match the one given
        // to the builder in buildNotification.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("audio_player",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Releasing the player first also clears the wifi lock; focus is abandoned and the
        // deferred play's timeout and receiver removed before sInstance is cleared so pending
        // hooks do nothing.
        releasePlayer();
        audioManager.abandonAudioFocus(this);
        cancelPendingPlay();
        setNoisyReceiver(false);
        sInstance = null;
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The bind intent is START or PLAY; a PLAY also arrives through onStartCommand.
        playerType = intent.getIntExtra("com.mivorio.dev653890.app649692.extra.PLAYER_TYPE", playerType);
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind rather than onBind for later clients.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Tolerates a null intent; an unknown or missing action only reaches stopIfIdle.
        String action = intent != null ? intent.getAction() : null;
        if ("com.mivorio.dev653890.app649692.audio.action.PLAY".equals(action)) {
            playerType = intent.getIntExtra("com.mivorio.dev653890.app649692.extra.PLAYER_TYPE", playerType);
            play(intent);
        } else if ("com.mivorio.dev653890.app649692.audio.action.PAUSE".equals(action)) {
            // When nothing was paused autoStart keeps its value, so a pending resume on focus gain
            // is not lost.
            if (pause()) {
                autoStart = false;
            }
        } else if ("com.mivorio.dev653890.app649692.audio.action.STOP".equals(action)) {
            stop();
        } else if ("com.mivorio.dev653890.app649692.audio.action.NEXT".equals(action)) {
            skip(true);
        } else if ("com.mivorio.dev653890.app649692.audio.action.PREVIOUS".equals(action)) {
            skip(false);
        } else if ("com.mivorio.dev653890.app649692.audio.action.PAUSE_IF_PLAYING".equals(action)) {
            // The PAUSED broadcast carries the item so a later PLAY_IF_PAUSED can name it and
            // resume only that track.
            AudioItem item = currentItem;
            if (pause()) {
                autoStart = false;
                Intent paused = new Intent("com.mivorio.dev653890.app649692.broadcast.PAUSED");
                paused.addCategory(Intent.CATEGORY_DEFAULT);
                paused.putExtra("com.mivorio.dev653890.app649692.extra.AUDIO_ITEM", item);
                broadcastManager.sendBroadcast(paused);
            }
        } else if ("com.mivorio.dev653890.app649692.audio.action.PLAY_IF_PAUSED".equals(action)) {
            AudioItem item = intent.getParcelableExtra("com.mivorio.dev653890.app649692.extra.AUDIO_ITEM");
            // areSame compares uri and title, so a parcelled copy of the paused item matches; a
            // null currentItem never matches.
            if (state == PlaybackState.Paused && AudioItem.areSame(currentItem, item)) {
                resume();
            }
        }
        // stopSelf(startId) only stops if startId is the latest one delivered, so a command that
        // arrived later keeps the service alive.
        stopIfIdle(startId);
        // After a kill the playlist is gone, so there is nothing to restart.
        return START_NOT_STICKY;
    }

    /**
     * Stopped with no deferred play waiting: nothing keeps the started service alive. It keeps
     * running while bound.
     */
    private void stopIfIdle(int startId) {
        if (state == PlaybackState.Stopped && pendingPlay == null) {
            if (startId < 0) {
                stopSelf();
            } else {
                stopSelf(startId);
            }
        }
    }

    private void play(Intent intent) {
        String id = intent.getStringExtra("com.mivorio.dev653890.app649692.extra.PLAYLIST_ID");
        Playlist list = playlist;
        // A PLAY without a playlist id plays from the held playlist; one naming a different
        // playlist waits for it to load.
        if (id != null && (list == null || !id.equals(list.id))) {
            deferPlay(intent, id);
            return;
        }
        // A direct play supersedes any deferred one.
        cancelPendingPlay();
        // A missing TRACK_INDEX gives -1, which playIndex replaces with the current index or 0.
        playIndex(intent.getIntExtra("com.mivorio.dev653890.app649692.extra.TRACK_INDEX", -1));
    }

    /**
     * An invalid index falls back to the list's current index, then to 0. Play on the item that
     * is already loaded resumes it when paused and does nothing while it plays or prepares.
     */
    private void playIndex(int index) {
        Playlist list = playlist;
        if (list == null || list.size() == 0) {
            return;
        }
        // For example an index of 7 that is invalid for the list becomes the current index; if
        // that too is invalid, index 0 is played.
        if (!list.isValidIndex(index)) {
            index = list.getCurrentIndex();
        }
        if (!list.isValidIndex(index)) {
            index = 0;
        }
        list.setCurrentIndex(index);
        AudioItem item = list.getItem(index);
        // A play on the item already loaded does not restart it; it only resumes a pause.
        if (state != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        playItem(item);
    }

    /**
     * Next and previous move through the model, so shuffle and repeat stay there. When the index
     * does not move (end of the list with repeat off) nothing changes.
     */
    private void skip(boolean forward) {
        Playlist list = playlist;
        if (list == null || list.size() == 0) {
            return;
        }
        // Comparing the index before and after tells whether next or previous actually moved.
        int before = list.getCurrentIndex();
        if (forward) {
            list.next(Playlist.AdvanceReason.MANUAL);
        } else {
            list.previous();
        }
        if (list.getCurrentIndex() != before) {
            playItem(list.getCurrentItem());
        }
    }

    private void playItem(AudioItem item) {
        // onError passes the same currentItem object, so a retry keeps its count; any other item
        // starts from zero.
        if (item != currentItem) {
            retryCount = 0;
        }
        // Releasing first also clears prepared, pauseWhenPrepared, streaming and the wifi lock
        // left by the previous track.
        releasePlayer();
        Playlist list = playlist;
        currentItem = item;
        // An empty or null title falls back to the uri, so the notification never shows a blank
        // track.
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        live = item.streamType.isLiveStream();
        // Receivers read the getters when the Preparing broadcast arrives, so the fields are set first.
        setState(PlaybackState.Preparing);
        sendNowPlayingText();
        Intent changed = new Intent("com.mivorio.dev653890.app649692.broadcast.TRACK_CHANGED");
        changed.addCategory(Intent.CATEGORY_DEFAULT);
        // -1 when no playlist is held.
        changed.putExtra("com.mivorio.dev653890.app649692.extra.TRACK_INDEX", list != null ? list.getCurrentIndex() : -1);
        changed.putExtra("com.mivorio.dev653890.app649692.extra.AUDIO_ITEM", item);
        broadcastManager.sendBroadcast(changed);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Holds a partial wake lock while the player plays, so playback continues with the screen
        // off.
        mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        try {
            String cachedPath = null;
            if (item.isAsset()) {
                // Folder "music" with uri "a.wav" opens "music/a.wav".
                String folder = list != null ? list.folder : null;
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor is closed once setDataSource returns; the player no longer needs
                // it.
                afd.close();
            } else if (!live && item.isCacheable() && (cachedPath = getCachedPath(item.uri)) != null) {
                mediaPlayer.setDataSource(cachedPath);
            } else if (item.uri.startsWith("/") || item.uri.startsWith("file:") || item.uri.startsWith("content:")) {
                // Absolute paths and file or content uris use the Context overload, which resolves
                // content uris through the content resolver.
                mediaPlayer.setDataSource(this, Uri.parse(item.uri));
            } else {
                // Everything else is opened as a network stream; the wifi lock is taken only for
                // live streams.
                streaming = true;
                if (live) {
                    wifiLock.acquire();
                }
                mediaPlayer.setDataSource(item.uri);
            }
            // The result arrives later in onPrepared or onError, while the state stays Preparing.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Any exception while opening the source (a missing asset, a bad uri, a player in the
            // wrong state) halts playback and broadcasts ERROR.
            fail("Unable to play " + nowPlayingText);
        }
    }

    /**
     * The file of a downloaded remote item, found through the global cache map that the screens
     * keep registered. Null when caching is off, the item is not cached or the file is gone.
     */
    static String getCachedPath(String uri) {
        // Returns null when caching is off, when no cache map is registered under
        // "audio_cache.dat", when the uri is not cached, or when the cached file was deleted.
        if (CacheSettings.isCacheEnabled()) {
            AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
            if (map != null && map.isCached(uri)) {
                String path = map.getFilePath(uri);
                if (new File(path).exists()) {
                    return path;
                }
            }
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Live streams cannot seek, so their start position is ignored.
        if (startPosition > 0 && !live) {
            // POSITION_CHANGED follows from onSeekComplete.
            mp.seekTo(startPosition);
        }
        // Reset so the offset applies only to the track it was set for.
        startPosition = 0;
        if (pauseWhenPrepared) {
            // Paused while preparing: the state is already Paused.
            pauseWhenPrepared = false;
            return;
        }
        start();
    }

    private void start() {
        // The focus request names this service as listener, so later focus changes arrive in
        // onAudioFocusChange.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    private void resume() {
        // Not yet prepared: clearing pauseWhenPrepared lets onPrepared call start, and the state
        // returns to Preparing until then.
        if (!prepared) {
            pauseWhenPrepared = false;
            setState(PlaybackState.Preparing);
        } else {
            start();
        }
    }

    /**
     * Pauses a playing track, or holds a preparing one in Paused once it is prepared. Returns
     * false when there was nothing to pause.
     */
    private boolean pause() {
        if (state == PlaybackState.Playing) {
            mediaPlayer.pause();
        } else if (state == PlaybackState.Preparing) {
            pauseWhenPrepared = true;
        } else {
            return false;
        }
        setState(PlaybackState.Paused);
        return true;
    }

    /**
     * The list and its index stay, so the screens still match it.
     */
    private void stop() {
        // Unlike fail, stop broadcasts the now emptied text so the screens clear the title.
        cancelPendingPlay();
        halt();
        sendNowPlayingText();
    }

    /**
     * Shared by stop and fail; it leaves the playlist and its index untouched.
     */
    private void halt() {
        releasePlayer();
        currentItem = null;
        nowPlayingText = "";
        live = false;
        audioManager.abandonAudioFocus(this);
        setState(PlaybackState.Stopped);
    }

    /**
     * Stopped is broadcast before the error, because the Stopped handler clears the title the
     * error message is shown in.
     */
    private void fail(String message) {
        halt();
        Intent intent = new Intent("com.mivorio.dev653890.app649692.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev653890.app649692.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Resets the flags even when there is no player, so a failed open leaves no stale prepared or
     * streaming state.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        pauseWhenPrepared = false;
        streaming = false;
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * ONE_TRACK replays the item, ALL_TRACKS wraps, OFF stops after the last item.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist list = playlist;
        if (list != null && list.size() > 0) {
            int before = list.getCurrentIndex();
            list.next(Playlist.AdvanceReason.TRACK_COMPLETED);
            // Plays on when the index moved, or when repeat is on even though it did not, so
            // ONE_TRACK replays the same index; with OFF at the last item the index stays and the
            // service stops.
            if (list.getCurrentIndex() != before || (list.repeatMode != null && list.repeatMode != Playlist.RepeatMode.OFF)) {
                playItem(list.getCurrentItem());
                return;
            }
        }
        stop();
    }

    /**
     * A live stream is retried up to three times before it counts as failed.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // retryCount runs 0, 1, 2 through three retries; the fourth error, or any error on a
        // non-live item, fails.
        if (live && retryCount < 3) {
            retryCount++;
            playItem(currentItem);
        } else {
            fail("Unable to play " + nowPlayingText);
        }
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called
        // for it.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // The only place POSITION_CHANGED is sent for a real seek, including the start-position
        // seek from onPrepared.
        sendPosition(mp.getCurrentPosition());
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // autoStart is set only if something was actually paused, so focus gain does not start
            // a track that was stopped.
            if (pause()) {
                autoStart = true;
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            pause();
            autoStart = false;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // Ducks to 20% volume; only a prepared player is touched, since before that
            // mediaPlayer may be null.
            if (prepared) {
                mediaPlayer.setVolume(0.2f, 0.2f);
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (prepared) {
                mediaPlayer.setVolume(1f, 1f);
            }
            // Resumes only after a transient loss or a deferred play set autoStart and the track
            // is still Paused.
            if (autoStart && state == PlaybackState.Paused) {
                resume();
            }
        }
    }

    /**
     * Every transition is written into the playlist and broadcast; the foreground state and the
     * noisy-audio receiver follow it.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        Playlist list = playlist;
        if (list != null) {
            // Screens read the state from the playlist as well as from the broadcast.
            list.playbackState = newState;
        }
        Intent intent = new Intent("com.mivorio.dev653890.app649692.broadcast.STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev653890.app649692.extra.STATE", newState.name());
        intent.putExtra("com.mivorio.dev653890.app649692.extra.PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
        // The noisy receiver is held only while Playing; any other state unregisters it.
        setNoisyReceiver(newState == PlaybackState.Playing);
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            startForeground(R.id.audio_player_notification, buildNotification());
        } else {
            // Paused keeps the notification but lets the service leave the foreground; Stopped
            // removes the notification too.
            stopForeground(newState == PlaybackState.Stopped);
        }
    }

    private void setNoisyReceiver(boolean register) {
        if (register && !noisyRegistered) {
            registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            noisyRegistered = true;
        } else if (!register && noisyRegistered) {
            unregisterReceiver(noisyReceiver);
            noisyRegistered = false;
        }
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent("com.mivorio.dev653890.app649692.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev653890.app649692.extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPosition(int position) {
        Intent intent = new Intent("com.mivorio.dev653890.app649692.broadcast.POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev653890.app649692.extra.SEEK_POSITION", position);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Opens the screen of the playing list (without AutoPlayTrack), else the launcher.
     */
    private Notification buildNotification() {
        Intent content;
        Playlist list = playlist;
        // The playlist's screen class is opened when known; getLaunchIntentForPackage can return
        // null, leaving the notification with no content intent.
        if (list != null && list.className != null) {
            content = new Intent().setClassName(this, list.className);
        } else {
            content = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "audio_player")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_previous, "Previous", getActionIntent(getPreviousAction()))
                .addAction(android.R.drawable.ic_media_play, "Play", getActionIntent(getPlayAction()))
                .addAction(android.R.drawable.ic_media_pause, "Pause", getActionIntent(getPauseAction()))
                .addAction(android.R.drawable.ic_media_next, "Next", getActionIntent(getNextAction()))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", getActionIntent(getStopAction()));
        if (content != null) {
            content.putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras on each build.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, content,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private PendingIntent getActionIntent(String action) {
        // The PendingIntents all use request code 0 but differ by action, so each button keeps its
        // own intent.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class),
                PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Stores the request, asks the manager to load the playlist, and waits for onPlaylistLoaded.
     */
    private void deferPlay(Intent intent, String id) {
        PendingIntent load = intent.getParcelableExtra("com.mivorio.dev653890.app649692.extra.PLAYLIST_LOAD_INTENT");
        // Without a load intent there is no way to get the playlist, so the request is dropped.
        if (load == null) {
            return;
        }
        // A new deferred play replaces any earlier one, with its timeout and receiver.
        cancelPendingPlay();
        PendingPlay pending = new PendingPlay();
        pending.id = id;
        pending.index = intent.getIntExtra("com.mivorio.dev653890.app649692.extra.TRACK_INDEX", -1);
        pending.title = intent.getStringExtra("com.mivorio.dev653890.app649692.extra.TITLE");
        pending.load = load;
        pendingPlay = pending;
        // playLoadedPlaylist requires autoStart, so setAutoStart(false) before the playlist
        // arrives leaves the request unplayed.
        autoStart = true;
        String prefix = intent.getStringExtra("com.mivorio.dev653890.app649692.extra.PLAYLIST_MANAGER_PREFIX");
        if (prefix != null) {
            // A prefix "com.x.pm" becomes "com.x.pm." so the filter matches
            // "com.x.pm.broadcast.PLAYLIST_NOT_LOADED".
            if (!prefix.endsWith(".")) {
                prefix = prefix + ".";
            }
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        handler.postDelayed(pendingTimeout, 30000);
        try {
            // A cancelled PendingIntent means the playlist can never arrive, so the deferred play
            // is dropped at once.
            load.send();
        } catch (PendingIntent.CanceledException e) {
            cancelPendingPlay();
        }
    }

    private void cancelPendingPlay() {
        if (pendingPlay != null) {
            pendingPlay = null;
            handler.removeCallbacks(pendingTimeout);
            broadcastManager.unregisterReceiver(playlistReceiver);
        }
    }

    private void playLoadedPlaylist(Playlist p) {
        PendingPlay pending = pendingPlay;
        // Ignored when nothing is pending, auto start was withdrawn, or the loaded playlist is a
        // different one.
        if (pending == null || !autoStart || p == null || !pending.id.equals(p.id)) {
            return;
        }
        cancelPendingPlay();
        // The playlist is set before playIndex, which reads it.
        setPlaylist(p);
        int index = pending.index;
        // The list may have changed since the request; the title finds the track again.
        if (pending.title != null && (!p.isValidIndex(index) || !pending.title.equals(p.getItem(index).title))) {
            for (int i = 0; i < p.size(); i++) {
                if (pending.title.equals(p.getItem(i).title)) {
                    index = i;
                    break;
                }
            }
        }
        playIndex(index);
    }

    private void reloadPendingPlaylist(Playlist source) {
        PendingPlay pending = pendingPlay;
        // Sends the load once more after an expansion so the manager returns the expanded list;
        // the reloaded flag limits this to once.
        if (pending != null && !pending.reloaded && source != null && pending.id.equals(source.id)) {
            pending.reloaded = true;
            try {
                pending.load.send();
            } catch (PendingIntent.CanceledException e) {
                cancelPendingPlay();
            }
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Only stores the reference; playback goes on untouched until the next play.
     */
    public void setPlaylist(Playlist p) {
        playlist = p;
        // A new playlist gives live-stream retries a fresh count.
        retryCount = 0;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        // Requires a prepared player, so the getters below touch mediaPlayer only in a state where
        // it can answer.
        return currentItem != null && prepared
                && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public boolean isStreaming() {
        return streaming;
    }

    public int getDuration() {
        // -1 for a live stream or when no track is ready.
        return hasTrack() && !live ? mediaPlayer.getDuration() : -1;
    }

    public int getPosition() {
        return hasTrack() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * Before the track is prepared the position is kept as the start position.
     */
    public void seekTo(int ms) {
        if (live) {
            return;
        }
        if (prepared) {
            // The target is clamped to the track: -500 becomes 0, and 999999 on a 180000 ms track
            // becomes 180000.
            mediaPlayer.seekTo(Math.max(0, Math.min(ms, mediaPlayer.getDuration())));
        } else {
            // While preparing, the position is kept for onPrepared; with no player at all it is
            // broadcast at once so the screens show it.
            startPosition = ms;
            if (mediaPlayer == null) {
                sendPosition(ms);
            }
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        if (list != null && list.repeatMode != null) {
            return list.repeatMode;
        }
        // Falls back to the service's own mode, then to OFF.
        return repeatMode != null ? repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        Playlist list = playlist;
        if (list != null) {
            list.repeatMode = mode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        Playlist list = playlist;
        if (list != null && list.playlistMode != null) {
            return list.playlistMode;
        }
        // SEQUENTIAL when the playlist is missing or has no mode.
        return Playlist.PlaylistMode.SEQUENTIAL;
    }

    /**
     * The action strings handled by onStartCommand; the notification buttons are built from them.
     */
    public String getPlayAction() {
        return "com.mivorio.dev653890.app649692.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev653890.app649692.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev653890.app649692.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.mivorio.dev653890.app649692.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.mivorio.dev653890.app649692.audio.action.PREVIOUS";
    }

    /**
     * False cancels a deferred play and any resume on regained focus.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        if (!autoStart) {
            cancelPendingPlay();
        }
    }
}
