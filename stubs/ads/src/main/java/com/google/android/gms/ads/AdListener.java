package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads listener (the ad service is not served here).
 */
public class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
