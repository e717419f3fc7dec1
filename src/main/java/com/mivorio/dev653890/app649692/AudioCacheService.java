/*
 * Keeps one "current" map from remote audio URLs to locally cached files and works with four
 * helper services: a downloader, a loader, a saver and an updater. It starts each helper with an
 * intent and reacts to that helper's local broadcasts, updating item states and sending its own
 * AudioCache broadcasts for the UI. A static registry keyed by cache file name holds AudioCacheMap
 * instances, so a map can be passed to other components by name. startSaver registers the map
 * before it launches the saver, sending only the filename. Each download sent raises
 * activeDownloads and keeps the service in the foreground with a progress notification. When
 * terminal replies bring the count back to zero, the map is saved if lastChangeTime is newer than
 * lastSaveTime.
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients can bind and call the public methods through the ServiceBinder returned by onBind, or
 * start the service with an action intent that onStartCommand dispatches.
 */
public class AudioCacheService extends Service implements AudioCacheCallback {
    /**
     * Shared by every instance and created lazily by registerCacheMap. A ConcurrentHashMap rejects
     * null keys and values, so a null map is recorded by removing the entry instead of storing it.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;
    /**
     * Map for currentFilename. It is replaced by setCurrentFile and by a merging load, and set to
     * null in onDestroy, which is why the public accessors check it before use.
     */
    AudioCacheMap cacheMap;
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file that cacheMap belongs to; empty means no file has been chosen yet.
     * Replies from the downloader whose AUDIO_CACHE_FILENAME matches this name are treated as
     * belonging to the current map.
     */
    private String currentFilename = "";
    /**
     * URLs with a download reply still outstanding. The ArraySet is created on first add and set
     * back to null whenever it empties, so every reader checks for null first. Adding a URL twice
     * has no effect.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads counted as running. Terminal replies lower it and clamp it at zero;
     * reaching zero saves unsaved changes and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Cache file to load once the running save ends; the saver receiver loads it and clears it,
     * and loadFile clears it when it loads the same name.
     */
    private String queuedFilename = "";
    /**
     * Name of the load in flight, or empty. loadFile ignores a second request for this name, and
     * CANCELLED, FILE_NOT_FOUND and ERROR replies are only acted on when they match it.
     */
    private String loadingFilename;
    /**
     * There are unsaved changes exactly when lastChangeTime > lastSaveTime. For example, a change
     * at 1000 ms and a save started at 1200 ms that completes leave nothing to save, and a further
     * change at 1300 ms makes the map unsaved again.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save that succeeded; compared with lastChangeTime by
     * hasUnsavedChanges.
     */
    private long lastSaveTime;
    /**
     * Taken when startSaver launches the saver, and copied into lastSaveTime when that save
     * reports SAVED.
     */
    private long saveStartTime;
    /**
     * File whose save is in flight, or empty. startSaver drops a request for the same name, and
     * saver replies count only when they match it.
     */
    private String savingFilename;
    /**
     * When non-null, gets every status change after the local STATUS_CHANGE broadcast has been
     * sent.
     */
    private AudioCacheCallback.StatusListener callback;
    /**
     * Passed to every map this service owns. It turns a deletion done by the map into a DELETED
     * broadcast, or into an ERROR broadcast carrying the file path in the message.
     */
    private AudioCacheMap.MapDeleteListener mapDeleteListener = new AudioCacheMap.MapDeleteListener() {
        @Override
        public void onFileDeleted(String url, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(url, filePath);
            } else {
                broadcastErrorMessage(url,
                        getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    {
        // Instance initializers and field initializers run in textual order. mapDeleteListener is
        // already set here, but statusListener is still null, so onCreate attaches the status
        // listener afterwards.
        this.cacheMap = new AudioCacheMap(this.mapDeleteListener);
    }

    /**
     * Each state change of an item in the current map stamps lastChangeTime, so the next
     * saveIfChanged writes the map. The new state is then broadcast by enum name together with the
     * item's key.
     */
    private AudioCacheCallback.StatusListener statusListener = new AudioCacheCallback.StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev653890.app649692.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev653890.app649692.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev653890.app649692.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(intent);
            if (callback != null) {
                callback.onStatusChanged(filename, state);
            }
        }
    };

    /**
     * An empty or null filename is ignored. A null map removes the name, so a later getCacheMap
     * for that name returns null.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (audioCacheMaps != null) {
                if (cacheMap != null) {
                    audioCacheMaps.put(filename, cacheMap);
                } else {
                    audioCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, for a name never registered, and before the registry exists.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps != null) {
                return audioCacheMaps.get(filename);
            }
        }
        return null;
    }

    /**
     * Saves the current map under currentFilename only when changes are newer than the last
     * successful save. When no file has been chosen, startSaver rejects the empty name and nothing
     * happens.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Records a "notfound_" flag for the cache file in the service's private preferences, which
     * makes requestLoad skip that file from then on.
     */
    private static void markNotFound(Context context, String audioCacheFilename) {
        if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
            // Mode 0 is Context.MODE_PRIVATE. The same preferences name is read by requestLoad.
            SharedPreferences prefs = context.getSharedPreferences
                ("AudioCacheService", 0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + audioCacheFilename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Each bind creates a new binder that wraps this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Prepares the notification channel, makes sure a map exists with this service's listeners,
     * and registers the four local receivers. Each receiver is only created when its field is
     * still null, so it is registered once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // On API 26 and later a notification must name an existing channel. The id "audio_cache"
        // must match the one used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache", getString(R.string
                .audio_manager_notification_channel), NotificationManager
                .IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Rebuilds the map if it was cleared, or if it still holds the shared empty placeholder.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(this.mapDeleteListener);
        }
        // The initializer ran before statusListener was assigned, so the status listener is
        // attached here.
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev653890.app649692.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev653890.app649692.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev653890.app649692.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev653890.app649692.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev653890.app649692.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver,
                    intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev653890.app649692.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev653890.app649692.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev653890.app649692.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // An empty savingFilename lets startSaver accept any name.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev653890.app649692.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev653890.app649692.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev653890.app649692.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev653890.app649692.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev653890.app649692.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev653890.app649692.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev653890.app649692.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver,
                    intentFilter);
            }
        }
    }

    /**
     * The receivers are unregistered first, so a late helper reply cannot reach a map that is
     * about to be cleared. The saver started by saveIfChanged below will therefore not be heard by
     * this instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // startSaver registers the map under currentFilename before cacheMap is cleared, so the
        // registry keeps that map reachable by its name.
        saveIfChanged();
        if (cacheMap != null) {
            // Detaching the listeners stops a map still held in the registry from calling back
            // into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches a started intent by its action. START does nothing beyond starting the service.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless new
     * intents are waiting.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action
            .equals("com.mivorio.dev653890.app649692.AudioCache.action.START")) {
        } else if (action
            .equals("com.mivorio.dev653890.app649692.AudioCache.action.SAVE_CACHE")) {
            String filename = intent
                .getStringExtra("com.mivorio.dev653890.app649692.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. If no file has been
            // chosen either, saveFile rejects the empty name.
            if ((filename == null || filename.length() == 0)
                && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean onlyChanged = intent
                .getBooleanExtra("com.mivorio.dev653890.app649692.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the last
            // save. For example, lastChangeTime 1000 and lastSaveTime 1200 skip it, while
            // lastChangeTime 1300 would save.
            if (!onlyChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action
            .equals("com.mivorio.dev653890.app649692.AudioCache.action.LOAD_CACHE")) {
            String filename = intent
                .getStringExtra("com.mivorio.dev653890.app649692.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // loadFile itself ignores an empty name and a name that is already loading.
            loadFile(filename);
        } else if (action
            .equals("com.mivorio.dev653890.app649692.AudioCache.action.SET_ITEM")) {
        } else if (action
            .equals("com.mivorio.dev653890.app649692.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent
                .getStringExtra("com.mivorio.dev653890.app649692.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                "com.mivorio.dev653890.app649692.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(
                "com.mivorio.dev653890.app649692.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent
                .getParcelableExtra("com.mivorio.dev653890.app649692.extra.AUTOPLAY_INTENT");
            // The result of download, true when the request was handled and false otherwise, is
            // not reported back to the sender.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action
            .equals("com.mivorio.dev653890.app649692.AudioCache.action.DELETE")) {
            String fromUri = intent
                .getStringExtra("com.mivorio.dev653890.app649692.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * With no map registered under the name, a fresh map is registered and the loader is asked to
     * fill it. Otherwise the registered map is adopted with this service's listeners. Either way,
     * when currentIsCached is true, the outgoing map is merged into it first.
     */
    private void setCurrentFile(String filename, boolean currentIsCached) {
        // A map registered under the new name, for example by a finished loader, takes priority
        // over building a fresh one.
        AudioCacheMap newCache = getCacheMap(filename);
        if (newCache == null) {
            AudioCacheMap oldCache = cacheMap;
            // The constructor gives the new map the delete listener; the status listener is
            // attached just below.
            cacheMap = new AudioCacheMap(mapDeleteListener);
            if (currentIsCached && oldCache != null) {
                cacheMap.merge(oldCache);
            }
            cacheMap.statusListener = statusListener;
            // The empty map is registered before the loader starts. When LOADED arrives for the
            // current name, setCurrentFile runs again and finds a registered map instead of
            // building another.
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            newCache.deleteListener = mapDeleteListener;
            newCache.statusListener = statusListener;
            // Merging is skipped when the registered map is already the current one, so a map is
            // never merged into itself.
            if (currentIsCached && cacheMap != null && newCache != cacheMap) {
                newCache.merge(cacheMap);
            }
            cacheMap = newCache;
        }
        // Set last. The loader reply arrives later through a broadcast, and by then this name is
        // current, which the loader receiver requires.
        currentFilename = filename;
    }

    /**
     * True only when the last change is newer than the start of the last successful save; see
     * lastChangeTime.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused. PROGRESS updates change its text and progress on the same builder, so
     * later builds keep the values set last.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            Context appContext = getApplicationContext();
            notificationBuilder = new NotificationCompat
                .Builder(appContext, "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save is still running; such a
     * request is dropped rather than queued. On API 26 and later,
     * ContextCompat.startForegroundService starts the helper as a foreground service, which
     * requires it to call startForeground soon after.
     */
    private void startSaver(String filename, AudioCacheMap sourceMap) {
        if (filename != null && filename.length() > 0 && sourceMap != null && !
            filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the name, and only the filename goes into the intent.
            registerCacheMap(filename, sourceMap);
            intent.putExtra("com.mivorio.dev653890.app649692.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Creates the set on first use, because it is set back to null whenever it empties.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Sends an ERROR broadcast with an empty FILE extra and no message, for failures that have no
     * single item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev653890.app649692.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev653890.app649692.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts the loader without MERGE_AND_DELETE, so its LOADED reply takes the branch that makes
     * the file current. A name that is already loading is ignored.
     */
    final void loadFile(String filePath) {
        if (filePath != null && filePath.length() > 0 && !filePath.equals
            (loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev653890.app649692.extra.FILENAME", filePath);
            loadingFilename = filePath;
            startService(intent);
            // A queued load that is started here no longer needs to wait for the save to finish.
            if (filePath.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Does nothing once onDestroy has cleared the map.
     */
    public void setProgress(String url, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(url, progress);
        }
    }

    /**
     * Changing a state through the map reaches statusListener, which stamps lastChangeTime and
     * broadcasts the change.
     */
    public void setStatus(String url, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(url, state);
        }
    }

    /**
     * Reports the source URL and the local path for a finished download.
     */
    final void broadcastDownloaded(String fromUri, String tempFile) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev653890.app649692.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev653890.app649692.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev653890.app649692.extra.TO_PATH", tempFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    public void setOverwriteFlag(String url, boolean overwrite) {
        if (cacheMap != null) {
            cacheMap.setOverwrite(url, overwrite);
        }
    }

    /**
     * Returns true when the URL is already pending, when a cached copy still exists, or when a
     * request was sent. Returns false when there is no map, the URI is empty, or NetworkUtils
     * reports no network. The notification is built before any of these checks.
     */
    public boolean download(String fromUri, boolean overwrite, boolean
        autoplay, PendingIntent autoplayIntent) {
        // A repeat request for a pending URL sends nothing and does not raise activeDownloads, so
        // each URL is counted once.
        if (isPendingDownload(fromUri)) {
            return true;
        }
        String title = "";
        Notification notification = getNotificationBuilder().setContentText
            (title).build();
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry only counts when its file is still on disk. If the file is missing,
            // the method goes on to download it again.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String filepath = cacheMap.getFilePath(fromUri);
                File audioFile = new File(filepath);
                if (audioFile.exists()) {
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev653890.app649692.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev653890.app649692.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev653890.app649692.extra.TO_PATH", filepath);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (NetworkUtils.isAvailable()) {
                cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
                // mkdirs returns false when the directory already exists; that result is not
                // needed here.
                new File(cacheMap.getDirectory()).mkdirs();
                // The target path is stored in the map before the request, and TO_PATH is then
                // read back from the map.
                String filepath = cacheMap.createFilePath(fromUri);
                cacheMap.setPath(fromUri, filepath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev653890.app649692.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev653890.app649692.extra.TO_PATH", cacheMap
                    .getFilePath(fromUri));
                intent.putExtra("com.mivorio.dev653890.app649692.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev653890.app649692.extra.AUTOPLAY", autoplay);
                // The current file name travels with the request. FileDownloaderReceiver compares
                // it with currentFilename to decide whether the reply belongs to the current map.
                intent.putExtra("com.mivorio.dev653890.app649692.extra.AUDIO_CACHE_FILENAME",
                    currentFilename);
                intent.putExtra("com.mivorio.dev653890.app649692.extra.TIMESTAMP",
                    System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.mivorio.dev653890.app649692.extra.AUTOPLAY_INTENT",
                        autoplayIntent);
                }
                // The downloader always gets OVERWRITE false. This method's overwrite argument
                // only decides whether the cached-copy check above is skipped.
                intent.putExtra("com.mivorio.dev653890.app649692.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra(
                    "com.mivorio.dev653890.app649692.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // The counter is raised and the foreground notification shown only for a request
                // sent, whose terminal reply lowers it again.
                activeDownloads++;
                // Uses the same notification id that PROGRESS updates post to, so the progress
                // replaces this notification.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // Marking the URL pending makes its later terminal reply lower activeDownloads.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    final void broadcastDeleted(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev653890.app649692.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev653890.app649692.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev653890.app649692.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE, so its items are folded
     * into the current map. The current file and files flagged by markNotFound are skipped.
     */
    public void requestLoad(String path) {
        if (path.length() > 0) {
            boolean notFound = false;
            if (path.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", 0);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + path, false);
                }
            }
            // A file that was flagged as missing, or whose contents were already merged and
            // deleted, is not requested again.
            if (!notFound && !path.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev653890.app649692.extra.FILENAME", path);
                // MERGE_AND_DELETE routes the loader's reply to the merging branch of
                // AudioCacheLoaderReceiver.
                intent.putExtra("com.mivorio.dev653890.app649692.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    final void broadcastErrorMessage(String fromUri, String sMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev653890.app649692.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev653890.app649692.extra.ERROR_MESSAGE", sMessage);
        intent.putExtra("com.mivorio.dev653890.app649692.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Switches the current cache file. With no current name yet, the existing map is kept and
     * merged into the new file. Otherwise the old map is first saved under its old name. For
     * example, going from "a" to "b" registers and saves the map as "a", then calls
     * setCurrentFile("b", false).
     */
    public void setCurrentFileAndSave(String path) {
        if (path.length() > 0) {
            if (cacheMap != null) {
                // Choosing the current file again changes nothing.
                if (path.equals(currentFilename)) {
                    return;
                }
                // Items collected before any file was chosen would otherwise be lost, so they are
                // merged into the new file.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentFile(path, true);
                    return;
                }
                // startSaver registers the map again; this call also keeps the map reachable under
                // the old name if the save is dropped.
                registerCacheMap(currentFilename, cacheMap);
                saveFile(currentFilename);
            }
            // Also reached when cacheMap is null after onDestroy; the switch then happens without
            // a save.
            setCurrentFile(path, false);
        }
    }

    /**
     * False when nothing is pending or the URI is null.
     */
    final boolean isPendingDownload(String fromUri) {
        boolean found = false;
        boolean pending = pendingDownloads != null;
        if (pending) {
            if (fromUri != null) {
                found = pendingDownloads.contains(fromUri);
            }
        }
        return found;
    }

    public boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item produces a cancel request. Its state is left unchanged
     * here, and the downloader's CANCELLED reply sets it to CANCELLED.
     */
    public void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent(
                    "com.mivorio.dev653890.app649692.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev653890.app649692.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.mivorio.dev653890.app649692.extra.TIMESTAMP",
                    System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev653890.app649692.extra.AUDIO_CACHE_FILENAME",
                    currentFilename);
                // The timestamp and the cache file name are sent the same way as in a download
                // request.
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true for any URL the map holds as cached, whether or not a file is deleted, and
     * false otherwise. After a deletion, or when the file is already gone, the item is set to
     * READY with overwrite false.
     */
    public boolean deleteCachedFile(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0
            && cacheMap.isCached(fromUri)) {
            final String filePath = cacheMap.getFilePath(fromUri);
            // The callback may run after onDestroy has cleared cacheMap.
            final AudioCacheMap map = cacheMap;
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                // An existing file is removed by FileDeleteTask. Its callback sends DELETED or an
                // ERROR with the path, and the method returns true at once without waiting for it.
                if (file.exists()) {
                    final String filename = fromUri;
                    FileDeleteTask.DeleteCallback deleteCallback = new FileDeleteTask
                        .DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                map.setOverwrite(filename, false);
                                map.setState(filename, CacheItem.CacheState.READY);
                                broadcastDeleted(filename, filePath);
                            } else {
                                broadcastErrorMessage(filename, getString(R.string
                                    .unable_to_delete_file, filePath));
                            }
                        }
                    };
                    new FileDeleteTask(deleteCallback).execute(filePath);
                    return true;
                }
                // The file is already gone, so the item is reset right away and no broadcast is
                // sent.
                cacheMap.setOverwrite(fromUri, false);
                cacheMap.setState(fromUri, CacheItem.CacheState.READY);
            }
            // Also reached when the stored path is empty, in which case nothing is changed.
            return true;
        }
        return false;
    }

    /**
     * After onDestroy this returns CacheItem.empty() instead of null.
     */
    public CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    public boolean isDownloaded(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(fromUri);
        }
        return false;
    }

    public boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    public String getCachedFilePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUri);
        }
        return "";
    }

    final void broadcastLoaded(String audioFilename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev653890.app649692.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev653890.app649692.extra.FILENAME", audioFilename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String mapFilename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev653890.app649692.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev653890.app649692.extra.FILENAME", mapFilename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Receives replies from AudioCacheUpdater, which records finished downloads that belong to a
     * cache file other than the current one. It runs any autoplay request, forwards DOWNLOADED,
     * and releases pending URLs from the download count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev653890.app649692.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(
                    "com.mivorio.dev653890.app649692.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(
                        "com.mivorio.dev653890.app649692.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(
                        "com.mivorio.dev653890.app649692.extra.AUTOPLAY", false);
                    // A PendingIntent whose target has been cancelled throws CanceledException;
                    // the exception is swallowed and processing goes on.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                            "com.mivorio.dev653890.app649692.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // Unable to send intent
                            }
                        }
                    }
                    // Only a URL this instance counted lowers activeDownloads. For example, with
                    // activeDownloads 1 and pending {u}, SAVED for u empties the set, drops the
                    // count to 0, saves changes, and removes the foreground notification.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key that was not pending is still reported as downloaded but leaves
                        // the counter alone.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev653890.app649692.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed update only releases the pending URL and the counter; no
                // AudioCache broadcast is sent.
                String key = intent.getStringExtra(
                    "com.mivorio.dev653890.app649692.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev653890.app649692.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(
                    "com.mivorio.dev653890.app649692.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of loader replies. Loads that requestLoad marked MERGE_AND_DELETE fold
     * another cache file into the current map and delete that file. Plain loads from loadFile
     * install the loaded map when it is for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev653890.app649692.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String audioFilename = intent.getStringExtra(
                    "com.mivorio.dev653890.app649692.extra.FILENAME");
                if (audioFilename != null && audioFilename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.mivorio.dev653890.app649692.extra.MERGE_AND_DELETE", false);
                    // The loaded map is looked up in the registry under the loaded name. It
                    // becomes the current map, with the old current map merged into it, and is
                    // registered under currentFilename. The loaded file is then deleted, flagged
                    // as not found, and removed from the registry.
                    if (mergeAndDelete) {
                        boolean deleteOldFile = false;
                        if (audioFilename != null && audioFilename.length() > 0) {
                            if (!audioFilename.equals(currentFilename)) {
                                // When the loaded name is not registered, nothing is merged and no
                                // LOADED broadcast is sent.
                                AudioCacheMap newCache = getCacheMap(audioFilename);
                                if (newCache != null) {
                                    if (newCache != null) {
                                        newCache.deleteListener = mapDeleteListener;
                                        newCache.statusListener = statusListener;
                                        if (newCache != cacheMap && cacheMap != null) {
                                            newCache.merge(cacheMap);
                                        }
                                        cacheMap = newCache;
                                        // The merged map replaces the registry entry of the
                                        // current file, so the next save writes the combined items
                                        // under that name.
                                        registerCacheMap(currentFilename, cacheMap);
                                    }
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory.
                                    File oldFile = getFileStreamPath(audioFilename);
                                    final String filePath = oldFile.getAbsolutePath();
                                    if (oldFile.exists()) {
                                        // The result of the deletion is ignored.
                                        FileDeleteTask fdt = new FileDeleteTask(new FileDeleteTask
                                            .DeleteCallback() {
                                            @Override
                                            public void onDeleted(boolean
                                                                  success) {
                                            }
                                        });
                                        fdt.execute(filePath);
                                    }
                                    // Flagging the file keeps requestLoad from asking for it again
                                    // after it is deleted.
                                    markNotFound(AudioCacheService.this, audioFilename);
                                    if (audioFilename != null && audioFilename.length() > 0) {
                                        if (audioCacheMaps != null) {
                                            audioCacheMaps.remove(audioFilename);
                                        }
                                    }
                                    deleteOldFile = true;
                                }
                            }
                        }
                        if (deleteOldFile) {
                            // Stamping the change time makes the next saveIfChanged write the
                            // merged map.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(audioFilename);
                        }
                    } else if (audioFilename.equals(currentFilename)) {
                        // Installs the registered loaded map and merges the map used while loading
                        // into it, so items changed in the meantime are kept.
                        setCurrentFile(audioFilename, true);
                        if (audioFilename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(audioFilename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev653890.app649692.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String audioFilename = intent.getStringExtra(
                    "com.mivorio.dev653890.app649692.extra.FILENAME");
                // Only the load in flight is reported as cancelled.
                if (audioFilename != null && audioFilename.equals(loadingFilename)) {
                    broadcastCancelled(audioFilename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev653890.app649692.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String audioFilename = intent.getStringExtra(
                    "com.mivorio.dev653890.app649692.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.mivorio.dev653890.app649692.extra.MERGE_AND_DELETE", false);
                // A missing file in a merge load is only flagged for requestLoad, and nothing is
                // broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, audioFilename);
                } else if (audioFilename != null && audioFilename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev653890.app649692.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String audioFilename = intent.getStringExtra(
                    "com.mivorio.dev653890.app649692.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.mivorio.dev653890.app649692.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are ignored; only the load in flight reports an error.
                if (!mergeAndDelete) {
                    if (audioFilename != null && audioFilename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts. A reply is applied to the current map when it is tagged with
     * the current file, or when that map already has the URL downloaded. A DOWNLOADED reply tagged
     * with another file is passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioFilename = intent.getStringExtra(
                "com.mivorio.dev653890.app649692.extra.AUDIO_CACHE_FILENAME");
            // A reply with no cache file name is never treated as belonging to the current file.
            boolean active = audioFilename != null && audioFilename.equals
                (currentFilename);
            if ("com.mivorio.dev653890.app649692.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "com.mivorio.dev653890.app649692.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The same test guards every reply type: the reply is tagged with the current
                    // file, or the current map already reports the URL as downloaded.
                    if (active || cacheMap.isDownloaded(fromUri)) {
                        String tempPath = intent.getStringExtra(
                            "com.mivorio.dev653890.app649692.extra.TO_PATH");
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Marking the URL pending here makes its terminal reply lower
                        // activeDownloads.
                        addPendingDownload(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction(
                            "com.mivorio.dev653890.app649692.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev653890.app649692.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.mivorio.dev653890.app649692.extra.TO_PATH", tempPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.mivorio.dev653890.app649692.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "com.mivorio.dev653890.app649692.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (active || cacheMap.isDownloaded(fromUri)) {
                        String tempPath = intent.getStringExtra(
                            "com.mivorio.dev653890.app649692.extra.TO_PATH");
                        // The overwrite flag is set before the state change, so the status
                        // listener sees the final flags.
                        cacheMap.setOverwrite(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(
                            "com.mivorio.dev653890.app649692.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.mivorio.dev653890.app649692.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ce) {
                                    // Unable to send intent
                                }
                            }
                        }
                        // Checked before the URL is removed from the set; after removal,
                        // isPendingDownload would return false.
                        boolean found = active || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED is broadcast even for a URL this instance did not count; only
                        // the counter depends on found.
                        broadcastDownloaded(fromUri, tempPath);
                        if (found) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Not exclusive with the branch above. A reply for another file whose URL the
                    // current map already holds as downloaded updates both maps.
                    if (!active) {
                        // The download belongs to another cache file: let the updater record it there
                        String path = intent.getStringExtra(
                            "com.mivorio.dev653890.app649692.extra.TO_PATH");
                        if (audioFilename != null && audioFilename.length() > 0
                            && fromUri != null && fromUri.length() > 0
                            && path != null && path.length() > 0) {
                            Intent serviceIntent = new Intent(
                                "com.mivorio.dev653890.app649692.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying every downloader extra passes AUTOPLAY and
                                // AUTOPLAY_INTENT on to the updater along with KEY and PATH.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.mivorio.dev653890.app649692.extra.AUDIO_CACHE_FILENAME",
                                audioFilename);
                            serviceIntent.putExtra("com.mivorio.dev653890.app649692.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.mivorio.dev653890.app649692.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                serviceIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev653890.app649692.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Shows only the last path segment in the notification. For example,
                // "/files/audio/track.mp3" becomes "track.mp3", and a path without '/' falls back
                // to splitting on '\'.
                String fromUri = intent.getStringExtra(
                    "com.mivorio.dev653890.app649692.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (active || cacheMap.isDownloaded(fromUri)) {
                        long progressBytes = intent.getLongExtra(
                            "com.mivorio.dev653890.app649692.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra(
                            "com.mivorio.dev653890.app649692.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra(
                            "com.mivorio.dev653890.app649692.extra.TO_PATH");
                        if (filePath == null) {
                            filePath = "";
                        } else {
                            int lastSlash = filePath.lastIndexOf('/');
                            if (lastSlash < 0) {
                                lastSlash = filePath.lastIndexOf('\\');
                            }
                            if (lastSlash >= 0) {
                                filePath = filePath.substring(lastSlash + 1);
                            }
                        }
                        String sText = filePath;
                        // A progress bar with a total of 0 and a fraction of 0 is shown when the
                        // downloader sends no byte counts, because both extras default to 0.
                        Notification notification = getNotificationBuilder()
                            .setContentText(sText).setProgress((int) totalBytes,
                                (int) progressBytes, false).build();
                        // Posting under the foreground notification's id updates it in place
                        // instead of adding a second notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev653890.app649692.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "com.mivorio.dev653890.app649692.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancelled download releases the counter when it is tagged with the current
                    // file or is pending, and may end the foreground state.
                    if (active || cacheMap.isDownloaded(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        if (active || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev653890.app649692.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(
                    "com.mivorio.dev653890.app649692.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The downloader's message is forwarded when present. Otherwise a generic
                    // ERROR is sent with an empty FILE.
                    if (active || cacheMap.isDownloaded(fromUri)) {
                        cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                        String error = intent.getStringExtra(
                            "com.mivorio.dev653890.app649692.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            broadcastErrorMessage(fromUri, error);
                        } else {
                            broadcastError();
                        }
                        if (active || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles saver replies that match savingFilename. Every matched outcome clears savingFilename
     * and then starts any load that was waiting for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev653890.app649692.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.mivorio.dev653890.app649692.extra.FILENAME");
                // A reply for any other file, such as one finishing after a newer save started, is
                // ignored.
                if (filename != null && filename.equals(savingFilename)) {
                    // On success lastSaveTime takes the time the save started, so a change made
                    // while it was in flight still counts as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev653890.app649692.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev653890.app649692.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    // Cleared before the queued load starts, so another save of the same name is
                    // accepted again.
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev653890.app649692.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.mivorio.dev653890.app649692.extra.FILENAME");
                // A cancelled save leaves lastSaveTime unchanged, so the changes still count as
                // unsaved.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev653890.app649692.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                    "com.mivorio.dev653890.app649692.extra.FILENAME");
                // A failed save also leaves lastSaveTime unchanged, so the next saveIfChanged
                // tries again.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

}
