/*
 * Downloads one URI at a time to a file on the IntentService worker thread, and reports start,
 * progress, completion, cancellation and errors as local broadcasts that carry a copy of the
 * request's extras. onStartCommand sees each intent first on the main thread: a matching cancel
 * sets the cancelled flags on both the service and the current listener, broadcasts cancellation
 * and stops the service. onHandleIntent reads a request, calls downloadFile and broadcasts the
 * outcome. downloadFile resolves the target file, holds a Wi-Fi lock while FileFetcher.download
 * runs, and the listener stops the transfer by returning the shared cancelled flag from
 * onProgress.
 */
package com.mivorio.dev653890.app649692;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{	
	public final static String ACTION_CANCEL = "com.mivorio.dev653890.app649692.FileDownloader.action.CANCEL";
	public final static String BROADCAST_CANCELLED = "com.mivorio.dev653890.app649692.FileDownloader.broadcast.CANCELLED";
	public final static String BROADCAST_DOWNLOADING = "com.mivorio.dev653890.app649692.FileDownloader.broadcast.DOWNLOADING";
	public final static String BROADCAST_DOWNLOADED = "com.mivorio.dev653890.app649692.FileDownloader.broadcast.DOWNLOADED";
	public final static String BROADCAST_PROGRESS = "com.mivorio.dev653890.app649692.FileDownloader.broadcast.PROGRESS";
	public final static String BROADCAST_ERROR = "com.mivorio.dev653890.app649692.FileDownloader.broadcast.ERROR";
	public final static String EXTRA_FROM_URI = "com.mivorio.dev653890.app649692.extra.FROM_URI";
	public final static String EXTRA_TIMESTAMP = "com.mivorio.dev653890.app649692.extra.TIMESTAMP";
	public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev653890.app649692.extra.UNACCEPTABLE_MIME_TYPES";
	public final static String EXTRA_ACCEPT_HEADER = "com.mivorio.dev653890.app649692.extra.ACCEPT_HEADER";
	public final static String EXTRA_TO_PATH = "com.mivorio.dev653890.app649692.extra.TO_PATH";
	public final static String EXTRA_PROGRESS_BYTES = "com.mivorio.dev653890.app649692.extra.PROGRESS_BYTES";
	public final static String EXTRA_TOTAL_BYTES = "com.mivorio.dev653890.app649692.extra.TOTAL_BYTES";
	public final static String EXTRA_ERROR_MESSAGE = "com.mivorio.dev653890.app649692.extra.ERROR_MESSAGE";
	public final static String EXTRA_OVERWRITE = "com.mivorio.dev653890.app649692.extra.OVERWRITE";

	/**
	 * Set in onCreate, and every broadcast, including the listener's, is sent through it.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Written by the worker in onHandleIntent and read on the main thread by onStartCommand to
	 * match cancel requests, hence volatile.
	 */
	private volatile String sourceUri;
	/**
	 * Set by a matching cancel or by onDestroy, and checked after the download to choose CANCELLED
	 * over DOWNLOADED.
	 */
	private volatile boolean cancelled;
	private volatile long timestamp;
	/**
	 * Listener of the current download; its own flag is set alongside the service's so onProgress
	 * can stop the fetch.
	 */
	volatile DownloadProgressListener listener;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
    public void onDestroy()
	{
		// Makes a running fetch stop at its next progress callback once the service is being
		// destroyed.
		cancelled = true;

        if (listener!=null) listener.cancelled = true;

		super.onDestroy();
	}
	
	@Override
    protected void onHandleIntent(Intent intent)
	{
		// A cancel was handled in onStartCommand; its queued copy is no download request.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
		// 0 means no timestamp, and onStartCommand treats 0 on either side as matching any cancel.
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Defaults to true, so an existing file is replaced unless the request says otherwise.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if (sourceUri == null || toPath == null) {
			broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		File file = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Cancellation is checked first, so a cut-short download reports CANCELLED even when a
		// file was returned; a null file means an error was already broadcast.
		if (cancelled) {
			broadcastCancelled(sourceUri, intent);
		} else if (file != null) {
			broadcastDownloaded(sourceUri, file.getAbsolutePath(), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				long ts = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// ignore cancel requests older than the current download
				boolean tsOK = ts == 0 || timestamp == 0 || ts >= timestamp;
				// A cancel with no URI stops whatever is running; otherwise the URI must be
				// non-empty, equal the current source and pass the timestamp check, e.g. with
				// current timestamp 1000 a cancel stamped 900 is ignored, while one stamped 1000
				// or 0 cancels.
				if (uri == null || (uri.length() > 0 && uri.equals(sourceUri) && tsOK)) {
					cancelled = true;
                    if (listener!=null) listener.cancelled = true;
					broadcastCancelled(sourceUri, intent);
					// In an IntentService, onDestroy quits the worker queue, so requests still
					// waiting are not handled.
					stopSelf();
				}
			}
		}
		// Forwarded so IntentService queues the intent and tracks its start id.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns the target file on success, or when it exists and overwrite is false; returns null
	 * after an IOException once an error is broadcast; throws IllegalArgumentException when a
	 * directory target yields no file name.
	 */
	private File downloadFile(String uri, String toPath, String httpAcceptHeader,
				Collection<String> deniedTypes, boolean overwrite, Intent requestIntent)
	{
		if (uri == null || toPath == null) {
			return null;
		}
		File file = new File(toPath);
		// A directory target gets a name guessed from the URI, e.g. toPath /sdcard/dl and a URI
		// ending in /b.zip give /sdcard/dl/b.zip.
		if (file.isDirectory()) {
			String name = URLUtil.guessFileName(uri, null, null);
			if (name == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			file = new File(file, name);
		}
		// An existing file counts as done: there is no fetch and no DOWNLOADING broadcast, but
		// onHandleIntent still reports it downloaded.
		if (!overwrite && file.exists()) {
			return file;
		}
		
        WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).
        					createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        
		try {
	        if (wifiLock != null) {
	        	// Without reference counting, the single release in finally frees the lock.
	        	wifiLock.setReferenceCounted(false);
	        	try {
		        	wifiLock.acquire();
	        	} catch (UnsupportedOperationException ex) {
	        		ex.printStackTrace();
	        	}
	        }
        	
        	// broadcast initial notification without total size
    		broadcastDownloading(uri, file.getAbsolutePath(), requestIntent);
    		
            // A fresh listener for each download, holding a copy of the request intent, so its
            // progress broadcasts carry the request extras.
            listener = new DownloadProgressListener(uri, new Intent(requestIntent));

    		// Runs synchronously on the worker thread, ending early when onProgress returns true.
    		FileFetcher.download(uri, file, httpAcceptHeader, deniedTypes, listener);
		} catch (IOException ex) {
    		ex.printStackTrace();
    		broadcastError(uri, ex.getMessage(), requestIntent);
    		return null;
		} finally {
        	// Released in finally so the lock is dropped after success, an IOException or any
        	// runtime exception.
        	if (wifiLock!=null && wifiLock.isHeld()) {
        		wifiLock.release();
        	}
		}
		// Also reached after a cancelled fetch; onHandleIntent checks cancelled before reporting
		// it done.
		return file;
	}
	
	private void broadcastDownloading(String uri, String toPath, Intent requestIntent)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras go in first, so the URI and path put after them replace any values under
        // the same keys.
        if (requestIntent!=null) intent.putExtras(requestIntent.getExtras());    // copy request extras
        intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastDownloaded(String uri, String toPath, Intent requestIntent)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent!=null) intent.putExtras(requestIntent.getExtras());    // copy request extras
        intent.putExtra(EXTRA_FROM_URI, uri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Called from onStartCommand with the cancel intent and from onHandleIntent with the request
	 * intent, so the copied extras differ.
	 */
	private void broadcastCancelled(String uri, Intent requestIntent)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent!=null) intent.putExtras(requestIntent.getExtras());    // copy request extras
        intent.putExtra(EXTRA_FROM_URI, uri);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String uri, String message, Intent requestIntent)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent!=null) intent.putExtras(requestIntent.getExtras());    // copy request extras
        intent.putExtra(EXTRA_FROM_URI, uri);
		// The message can be null, e.g. for an IOException created without one.
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Turns FileFetcher callbacks into PROGRESS broadcasts and passes the cancel flag back through
	 * onProgress's return value.
	 */
	private final class DownloadProgressListener implements FileFetcher.DownloadCallback
	{
        private String url;
        private Intent requestIntent;
        volatile boolean cancelled;
        /**
         * Stays 0 until onTotalBytes runs, so earlier reports show a total of 0 and the interval
         * uses its floor.
         */
        private long totalBytes;

        DownloadProgressListener(String url, Intent requestIntent)
        {
            this.url = url;
            this.requestIntent = requestIntent;
        }

        // bytes between progress reports: 5% of the total, at least 2 MB
        @Override
        public final int getProgressInterval()
        {
            // Example: a total of 100,000,000 bytes gives 5,000,000; 10,000,000 gives 500,000,
            // which is raised to 2,097,152. The cast from double clamps very large totals to
            // Integer.MAX_VALUE.
            return Math.max((int)(totalBytes * 0.05), 2097152);
        }

        // returns true to stop the download
        @Override
        public final boolean onProgress(long progressBytes)
        {
            // After a cancel, no more progress is broadcast, and returning true tells FileFetcher
            // to stop.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null)
                    intent.putExtras(requestIntent.getExtras());    // copy request extras
                intent.putExtra(EXTRA_FROM_URI, url);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void onTotalBytes(long totalBytes)
        {
            // Stored for later progress extras and for the report interval.
            this.totalBytes = totalBytes;
        }
	}
}
