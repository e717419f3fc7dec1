package com.google.ads.mediation.admob;

/**
 * Stand-in for the AdMob mediation adapter (the ad service is not served here); only its class is used.
 */
public final class AdMobAdapter {
}
