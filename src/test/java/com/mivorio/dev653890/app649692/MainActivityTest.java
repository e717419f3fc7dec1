/*
 * Checks the launcher screen and Up navigation under Robolectric. The launch intent must resolve
 * to MainActivity, whose list shows seven screens, and a click on position 1 must start
 * Audio174895. The Up test builds Audio174895 after its services are bound and expects a CLEAR_TOP
 * intent back to MainActivity while the screen finishes.
 */
package com.mivorio.dev653890.app649692;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.mivorio.dev653890.app649692.stubs.robolectric.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void launcherListsTheScreensAndOpensTheChosenOne()
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        ListView list = (ListView) main.findViewById(R.id.screen_list);
        assertEquals(7, list.getAdapter().getCount());
        assertEquals(app.getString(R.string.Audio174894_activity_title), list.getAdapter().getItem(0));

        // The arguments are a null view, position 1 and id 1; the started activity shows that
        // position 1 maps to Audio174895.
        list.performItemClick(null, 1, 1);
        assertEquals(Audio174895.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upFromAScreenReturnsToTheLauncher()
    {
        // Both services are bound to their START actions before the screen is built, because
        // setup() runs the screen's lifecycle.
        new AndroidHost(RuntimeEnvironment.getApplication())
                .bind(AudioService.class, "com.mivorio.dev653890.app649692.audio.action.START")
                .bind(AudioCacheService.class, "com.mivorio.dev653890.app649692.AudioCache.action.START");
        Audio174895 screen = Robolectric.buildActivity(Audio174895.class).setup().get();
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP returns to the existing launcher instead of stacking a new one.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
