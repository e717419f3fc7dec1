/*
 * Drives the app from its launcher entry under Robolectric with native graphics. A local
 * MediaServer on port 8765 serves the sample media, and AudioService and AudioCacheService are
 * hosted behind AndroidHost so the activities' intents reach real instances. The optional
 * properties are applied in order. The screen index clicks a list item and launches the resulting
 * activity in place of the first. The row index then taps an item in that screen's recycler.
 * Finally the visible text tree is printed and the decor view is drawn into a PNG.
 */
package com.mivorio.dev653890.app649692;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import com.mivorio.dev653890.app649692.stubs.media.MediaServer;
import com.mivorio.dev653890.app649692.stubs.robolectric.AndroidHost;
import com.mivorio.dev653890.app649692.stubs.robolectric.WavMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric as Android would. It launches the manifest's launcher
 * activity, opens list entry -Dstart.screen (0-based) and taps row -Dstart.row when given, prints
 * the text the screen shows and saves a screenshot to -Dstart.png (target/start.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        MediaServer server = MediaServer.start(8765, new File("stubs/media"));
        WavMedia.registerAll(app);
        // Each bind names the actions whose intents go to that hosted service.
        AndroidHost host = new AndroidHost(app)
                .bind(AudioService.class, "com.mivorio.dev653890.app649692.audio.action.START", "com.mivorio.dev653890.app649692.audio.action.PLAY")
                .bind(AudioCacheService.class, "com.mivorio.dev653890.app649692.AudioCache.action.START");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = launch(launch);
        String screen = System.getProperty("start.screen");
        if (screen != null)
        {
            ListView list = (ListView) activity.findViewById(R.id.screen_list);
            int position = Integer.parseInt(screen);
            // Clicks the item with a null view and uses the index as both position and id.
            list.performItemClick(null, position, position);
            // Robolectric only records the started activity, so the recorded intent is built into
            // a new activity here and replaces the current one.
            activity = launch(shadowOf(activity).getNextStartedActivity());
            // 3000 ms of host time lets the new screen's services and loading settle before its
            // rows are read.
            host.run(3000);
        }
        String row = System.getProperty("start.row");
        if (row != null)
        {
            RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
            // findViewHolderForAdapterPosition returns null for a row that is not laid out, and
            // this line then throws.
            recycler.findViewHolderForAdapterPosition(Integer.parseInt(row)).itemView.performClick();
            host.run(3000);
        }
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
        // Only the latest toast is printed, if any was shown.
        if (ShadowToast.getTextOfLatestToast() != null)
        {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        File png = new File(System.getProperty("start.png", "target/start.png"));
        View decor = activity.getWindow().getDecorView();
        // The decor must already be measured; a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // getAbsoluteFile gives a bare name such as start.png a parent folder, so the folders can
        // be created before writing.
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        server.stop();
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException
    {
        // Resolves the activity class named in the intent, so both the launcher intent and the
        // recorded next intent can be built the same way; an intent without a component fails
        // here.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void printTexts(View view)
    {
        // isShown is false for a view under a hidden ancestor, so returning here skips whole
        // hidden subtrees.
        if (!view.isShown())
        {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println(((TextView) view).getText());
        }
        // Children are visited in order and depth first, so the texts print in layout order.
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
            {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
