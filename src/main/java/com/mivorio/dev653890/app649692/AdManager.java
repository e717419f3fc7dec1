/*
 * Holds ad state shared by all screens in static fields. loadContentAd records the activity and
 * application context, builds the helper lists once, and attaches the first enabled banner to the
 * given container. refreshState then shows the first enabled interstitial if it is loaded, or
 * initializes it otherwise. refreshState does nothing until loadContentAd has run, or once the
 * recorded activity has been collected.
 */
package com.mivorio.dev653890.app649692;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

/**
 * Shows the screens' ads: the first enabled banner in the content ad slot, and the first enabled
 * interstitial when a screen comes back.
 */
public final class AdManager {
    /**
     * The weak reference keeps this static field from holding a finished activity in memory.
     */
    static WeakReference<Activity> activityReference;
    static Context applicationContext;
    static List<InterstitialHelperBase> interstitials;
    static List<BannerHelperBase> banners;

    static boolean isPersonalizedAdsAllowed() {
        // False until loadContentAd sets the context, and when the preference is unset.
        return applicationContext != null
                && PreferenceManager.getDefaultSharedPreferences(applicationContext).getBoolean("personalized_ads", false);
    }

    static void loadContentAd(Activity activity, LinearLayout container) {
        activityReference = new WeakReference<Activity>(activity);
        applicationContext = activity.getApplicationContext();
        // Built only on the first call; later calls reuse the lists, including the interstitial
        // unit id read then.
        if (interstitials == null) {
            interstitials = Arrays.asList(new AdMobInterstitial(activity.getString(R.string.admob_interstitial_unit_id)),
                    new NoOpInterstitialA(), new NoOpInterstitialB(), new NoOpInterstitialC(), new NoOpInterstitialD(),
                    new NoOpInterstitialE());
            banners = Arrays.asList(new NoOpBannerA(), new NoOpBannerB(), new NoOpBannerC(), new NoOpBannerD());
        }
        // Only the first enabled banner is attached; if none is enabled, the container is left
        // unchanged.
        for (BannerHelperBase banner : banners) {
            if (banner.isEnabled()) {
                banner.initialize(activity, container);
                banner.attach(activity, container, activity.getResources().getConfiguration().orientation);
                return;
            }
        }
    }

    static void refreshState() {
        Activity activity = activityReference == null ? null : activityReference.get();
        if (activity == null)
            return;

        for (InterstitialHelperBase interstitial : interstitials) {
            if (interstitial.isEnabled()) {
                // Only the first enabled interstitial is tried; if it has not loaded, it is
                // initialized instead of shown, and later entries are skipped.
                if (interstitial.isLoaded()) {
                    interstitial.show(activity);
                } else {
                    interstitial.initialize(activity);
                }
                return;
            }
        }
    }
}
