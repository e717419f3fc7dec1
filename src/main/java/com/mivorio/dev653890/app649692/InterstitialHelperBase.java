/*
 * Abstract base for an interstitial source: subclasses supply enabling, loading, showing and
 * clearing of an ad. The base registers a local-broadcast receiver for the PAUSED broadcast, and
 * only while isPausingAudio is set does it keep the broadcast's AudioItem in pausedAudioItem.
 * broadcastManager must be assigned before registerPausedReceiver is called, since both register
 * and unregister use it.
 */
package com.mivorio.dev653890.app649692;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An interstitial source; AdManager uses the first enabled one. While an ad shows, the PAUSED
 * receiver records the item AudioService paused for it, so it can be resumed when the ad closes.
 */
public abstract class InterstitialHelperBase {
    protected Context audioContext;
    protected boolean audioServiceExists;
    protected AudioItem pausedAudioItem;
    protected boolean isPausingAudio;
    protected LocalBroadcastManager broadcastManager;
    private BroadcastReceiver pausedReceiver;

    protected abstract boolean isEnabled();

    protected abstract boolean initialize(Activity activity);

    protected abstract int getType();

    protected abstract boolean show(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract void clearAd();

    protected void reset() {
    }

    protected void onInterstitialFailed() {
    }

    protected void onInterstitialClosed() {
    }

    void registerPausedReceiver() {
        pausedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The flag makes pauses that happen outside an ad show go unrecorded; each
                // broadcast received while it is set replaces the stored item, so the last one
                // wins.
                if (isPausingAudio) {
                    pausedAudioItem = intent.getParcelableExtra("com.mivorio.dev653890.app649692.extra.AUDIO_ITEM");
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.mivorio.dev653890.app649692.broadcast.PAUSED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(pausedReceiver, filter);
    }

    void unregisterPausedReceiver() {
        // The null check makes a repeated call, or one with no receiver registered, do nothing.
        if (pausedReceiver != null) {
            broadcastManager.unregisterReceiver(pausedReceiver);
            pausedReceiver = null;
        }
    }
}
