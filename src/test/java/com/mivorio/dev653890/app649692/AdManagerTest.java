package com.mivorio.dev653890.app649692;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.mivorio.dev653890.app649692.stubs.robolectric.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ads through AdManager as the screens call it: loadContentAd from onCreate, refreshState from
 * onRestart. Intents the ad sends to AudioService are handed to a real service instance.
 */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private Application app;
    private AndroidHost host;
    private Activity activity;
    private ServiceController<AudioService> controller;
    private int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new AndroidHost(app);
        AdManager.interstitials = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout slot = new LinearLayout(activity);
        AdManager.loadContentAd(activity, slot);
        assertEquals(0, slot.getChildCount());
        controller = Robolectric.buildService(AudioService.class).create();
    }

    @Test
    public void adPausesThePlayingTrackAndResumesItWhenClosed() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.key = "Audio174895/playlist";
        AudioService service = controller.get();
        service.setPlaylist(expander.fromResources(app, R.array.Audio174895_track_files, R.array.Audio174895_track_titles,
                R.array.Audio174895_track_descriptions, R.array.Audio174895_track_types).build());
        deliver(new Intent(service.getPlayAction()).putExtra("com.mivorio.dev653890.app649692.extra.TRACK_INDEX", 0));
        assertTrue(service.isPlaying());

        showAd();
        assertTrue(service.isPaused());
        interstitialAd().close();
        deliverStartedService("com.mivorio.dev653890.app649692.audio.action.PLAY_IF_PAUSED");
        assertTrue(service.isPlaying());
    }

    @Test
    public void closingTheAdWithNothingPlayingPlaysNothing() {
        showAd();
        interstitialAd().close();
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(controller.get().isPlaying());
    }

    @Test
    public void failedLoadDropsTheAdUntilInitializedAgain() throws Exception {
        AdManager.refreshState();
        Field listener = InterstitialAd.class.getDeclaredField("adListener");
        listener.setAccessible(true);
        ((AdListener) listener.get(interstitialAd())).onAdFailedToLoad(0);
        AdManager.refreshState();
        assertNull(shadowOf(app).getNextStartedService());
        showAd();
    }

    /** The screen comes back: the first refreshState loads the ad if needed, the next one shows it. */
    private void showAd() {
        if (!AdManager.interstitials.get(0).isLoaded()) {
            AdManager.refreshState();
        }
        AdManager.refreshState();
        deliverStartedService("com.mivorio.dev653890.app649692.audio.action.PAUSE_IF_PLAYING");
    }

    private InterstitialAd interstitialAd() {
        return ((AdMobInterstitial) AdManager.interstitials.get(0)).interstitialAd;
    }

    private void deliverStartedService(String action) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(action, intent.getAction());
        deliver(intent);
    }

    private void deliver(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
        host.run(1000);
    }
}
