/*
 * Wraps one Google Mobile Ads InterstitialAd for a single ad unit as an InterstitialHelperBase.
 * initialize builds the ad on the application context, attaches a listener and starts an
 * asynchronous load with the request from buildAdRequest. show displays the ad only once it has
 * loaded, and first asks AudioService to pause any playing audio. When the ad closes, the listener
 * asks the service to resume the paused item. A failed load, a close, clearAd or reset each drop
 * the ad reference, so initialize must run again before show can succeed. The audio fields are
 * inherited: show sets them and onAdClosed reads and clears them.
 */
package com.mivorio.dev653890.app649692;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitial extends InterstitialHelperBase {
    /**
     * AdMob ad unit id, applied to each new InterstitialAd in initialize.
     */
    private String unitId;
    /**
     * Null until initialize runs, and null again after a failed load, a close, clearAd or reset;
     * show and isLoaded test for null first.
     */
    InterstitialAd interstitialAd;

    public AdMobInterstitial(String unitId) {
        this.unitId = unitId;
    }

    /**
     * Adds every id to the builder in list order and returns that same builder. The builder comes
     * back untouched if it is null or the list is empty. The list itself must not be null, because
     * isEmpty is called on it.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> testDevices) {
        if (builder == null || testDevices.isEmpty())
            return builder;

        for (int i = 0; i < testDevices.size(); ++i) {
            builder.addTestDevice(testDevices.get(i));
        }

        return builder;
    }

    /**
     * Starts from fixed test device ids and adds a non-personalized flag when AdManager reports
     * that personalized ads are not allowed.
     */
    private static AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();

        // devices registered for development and testing.
        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        builder = addTestDevices(builder, Arrays.asList("C3A07D917FB812C0D983BB0E8D5D9AF5","54ECB63777CA3A9837821C6F65597541","39AC1E0681DF6192A1296E1C7D59C841","EE6ADD045A3DB3B101625D6445959A80","62D023E4E59CB4BA182D1FE9D285D0E5","227AC149C3E11155016989EEA03C7765","40D0E80D3564CD8BAB1502DD480FCC84","E478379C828DDE4B9ED70FA2DF3EA108","C51A0605F37ACDBBE2B50644DF698F1B"));

        String testDeviceString = "";
        if (!testDeviceString.isEmpty()) {
            List<String> testDevices = new ArrayList<String>();
            if (!testDeviceString.isEmpty()) {
                // Splits on commas along with any spaces around them, so "a , b" gives the two ids
                // "a" and "b".
                testDevices = Arrays.asList(testDeviceString.split("\\s*,\\s*"));
            }
            builder = addTestDevices(builder, testDevices);
        }

        if (!AdManager.isPersonalizedAdsAllowed()) {
            // request non-personalized ads
            Bundle extras = new Bundle();
            // The AdMob adapter reads "npa" set to "1" only when the bundle is registered under
            // AdMobAdapter.class.
            extras.putString("npa", "1");

            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }

        return builder.build();
    }

    @Override
    protected final boolean isEnabled() {
        return true;
    }

    /**
     * Returns false only for a null activity. Otherwise it returns true at once, because the load
     * result arrives later through the listener callbacks.
     */
    @Override
    protected final boolean initialize(Activity activity) {
        if (activity == null)
            return false;

        new StringBuilder("initializeInterstitial: AdMob unitID - ").append(unitId);

        interstitialAd = new InterstitialAd(activity.getApplicationContext());
        interstitialAd.setAdUnitId(unitId);
        if (interstitialAd != null && !interstitialAd.isLoaded()) {
            AdRequest adRequest = buildAdRequest();
            // The listener is attached before loadAd so that a load failure is delivered to it.
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public final void onAdLoaded() {
                    "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(unitId);
                }

                @Override
                public final void onAdFailedToLoad(int errorCode) {
                    "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(unitId);
                    // Dropping the failed ad makes isLoaded false and makes show return false
                    // until initialize creates a new one.
                    AdMobInterstitial.this.interstitialAd = null;
                    onInterstitialFailed();
                }

                @Override
                public final void onAdOpened() {
                    "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(unitId);
                }

                @Override
                public final void onAdClosed() {
                    // A shown interstitial cannot be reused, so the reference is cleared before
                    // the base class hears of the close.
                    interstitialAd = null;
                    // Resumes audio only when show found the audio service. If pausedAudioItem
                    // holds an item, that item is sent back with PLAY_IF_PAUSED; otherwise only
                    // the pausing flag is cleared.
                    if (audioContext != null && audioServiceExists) {
                        unregisterPausedReceiver();
                        if (pausedAudioItem != null) {
                            Intent playMe = new Intent("com.mivorio.dev653890.app649692.audio.action.PLAY_IF_PAUSED", null, audioContext, AudioService.class);
                            playMe.putExtra("com.mivorio.dev653890.app649692.extra.AUDIO_ITEM", pausedAudioItem);
                            audioContext.startService(playMe);
                            pausedAudioItem = null;
                        } else {
                            isPausingAudio = false;
                        }
                    }
                    // Cleared on every close so the next show starts from no stored Activity.
                    audioContext = null;
                    onInterstitialClosed();
                }
            });

            interstitialAd.loadAd(adRequest);
        }

        return true;
    }

    @Override
    protected final int getType() {
        return AdTypes.ADMOB;
    }

    @Override
    protected final boolean show(Activity activity) {
        new StringBuilder("showInterstitial - AdMob unitID").append(unitId);
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            // The receiver is registered and isPausingAudio is set before the pause request goes
            // out. Both are undone below if the service cannot be started.
            broadcastManager = LocalBroadcastManager.getInstance(activity);
            audioContext = activity;
            registerPausedReceiver();
            isPausingAudio = true;
            // pause any playing audio while the ad is shown
            audioServiceExists = (activity.startService(new Intent("com.mivorio.dev653890.app649692.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class)) != null);
            new StringBuilder("Audio service exists: ").append(audioServiceExists);
            // Without the service, the audio state is reset so onAdClosed skips the resume step.
            if (!audioServiceExists) {
                Log.e("InterstitialHelperBase", "No audio service, so no point listening for PAUSED broadcast!");
                audioContext = null;
                isPausingAudio = false;
                unregisterPausedReceiver();
            }
            interstitialAd.show();
            return true;
        }
        return false;
    }

    @Override
    protected final boolean isLoaded() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    /**
     * Only drops the reference; no teardown call is made on the ad object.
     */
    @Override
    protected final void clearAd() {
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }

    @Override
    protected final void reset() {
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }
}
