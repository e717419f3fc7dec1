/*
 * Tests AdManager's interstitial against a real AudioService under Robolectric. Each test starts
 * audio, calls refreshState once more so the ad shows, and then checks the service state after the
 * ad closes or fails to load. Started intents take effect only as host.run advances the hosted
 * service. The tests reach the SDK ad through AdMobInterstitial's interstitialAd field. For the
 * failed load, they use reflection on the listener that InterstitialAd keeps privately.
 */
package com.mivorio.dev653890.app649692;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.mivorio.dev653890.app649692.stubs.robolectric.AndroidHost;
import com.mivorio.dev653890.app649692.stubs.robolectric.WavMedia;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ads through AdManager as the screens call it: loadContentAd from onCreate, refreshState from
 * onRestart (the first call loads the interstitial, the next shows it). AndroidHost hands the ad's
 * intents to the real AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AndroidHost host;
    private AudioService service;
    private LinearLayout slot;

    @Before
    public void setUp() throws IOException {
        WavMedia.registerAll(app);
        host = new AndroidHost(app);
        service = host.service(AudioService.class);
        // interstitials is static, so it is cleared before loading; otherwise an ad left over from
        // an earlier test would be reused here.
        AdManager.interstitials = null;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        slot = new LinearLayout(activity);
        AdManager.loadContentAd(activity, slot);
        // Because this call already loaded the ad, the next refreshState inside a test is the one
        // that shows it.
        AdManager.refreshState();
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void adPausesThePlayingTrackAndResumesItWhenClosed() {
        // loadContentAd must leave the slot without child views.
        assertEquals(0, slot.getChildCount());
        play();
        // Showing the ad pauses the track; the 200 ms run lets the service handle the pause before
        // the check.
        AdManager.refreshState();
        host.run(200);
        assertTrue(service.isPaused());
        // Closing resumes playback because the track was playing when the ad appeared.
        interstitialAd().close();
        host.run(200);
        assertTrue(service.isPlaying());
    }

    @Test
    public void closingTheAdWithNothingPlayingPlaysNothing() {
        play();
        // The track is paused before the ad shows, so closing the ad must leave it paused rather
        // than start it.
        app.startService(new Intent(service.getPauseAction(), null, app, AudioService.class));
        host.run(200);
        AdManager.refreshState();
        host.run(200);
        interstitialAd().close();
        host.run(200);
        assertTrue(service.isPaused());
    }

    @Test
    public void failedLoadDropsTheAdUntilInitializedAgain() throws Exception {
        // The SDK keeps its listener in a private field, so reflection fetches it to report a
        // failed load.
        Field listener = InterstitialAd.class.getDeclaredField("adListener");
        listener.setAccessible(true);
        ((AdListener) listener.get(interstitialAd())).onAdFailedToLoad(0);
        assertFalse(AdManager.interstitials.get(0).isLoaded());
        // Right after the failed load this call starts no service; the call after it shows the ad
        // again, as the PAUSE_IF_PLAYING intent proves.
        AdManager.refreshState();
        assertNull(shadowOf(app).getNextStartedService());
        AdManager.refreshState();
        assertEquals("com.mivorio.dev653890.app649692.audio.action.PAUSE_IF_PLAYING",
                shadowOf(app).getNextStartedService().getAction());
    }

    /**
     * Loads the Audio174895 playlist from resource arrays into the service, starts track 0 with a
     * PLAY intent and asserts that it plays after 200 ms.
     */
    private void play() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("ads", "Audio174895/ads");
        service.setPlaylist(expander.fromResources(app, R.array.Audio174895_track_files, R.array.Audio174895_track_titles,
                R.array.Audio174895_track_descriptions, R.array.Audio174895_track_types).build());
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra("com.mivorio.dev653890.app649692.extra.TRACK_INDEX", 0));
        host.run(200);
        assertTrue(service.isPlaying());
    }

    private InterstitialAd interstitialAd() {
        // The cast holds only while AdManager's first interstitial is an AdMobInterstitial.
        return ((AdMobInterstitial) AdManager.interstitials.get(0)).interstitialAd;
    }
}
