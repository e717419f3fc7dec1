package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the Google Mobile Ads interstitial (the ad service is not served here). loadAd loads at
 * once and reports onAdLoaded, show reports onAdOpened, and close, called as the user closing the ad,
 * reports onAdClosed.
 */
public final class InterstitialAd {
    private AdListener adListener = new AdListener();
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        loaded = true;
        adListener.onAdLoaded();
    }

    public void show() {
        adListener.onAdOpened();
    }

    public void close() {
        loaded = false;
        adListener.onAdClosed();
    }
}
