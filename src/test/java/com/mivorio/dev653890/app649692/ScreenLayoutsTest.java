/*
 * Inflates the screens' main layout, track-info layout and options menu in a plain
 * AppCompatActivity, and checks that each id the screens look up exists with the view type they
 * cast it to. assertView reports a failure by the id's resource entry name. The last test checks
 * that DetachingRecyclerView clears its adapter once it is removed from its parent.
 */
package com.mivorio.dev653890.app649692;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** The views the screens look up, with the types they cast them to. */
@RunWith(RobolectricTestRunner.class)
public class ScreenLayoutsTest {
    /**
     * JUnit creates a new instance for each test method, so every test gets a freshly set-up
     * activity.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    /**
     * Fails, naming the id's entry, when the view is missing or is not an instance of type;
     * subclasses of type pass.
     */
    private static void assertView(View root, int id, Class<?> type) {
        View view = root.findViewById(id);
        assertNotNull(root.getResources().getResourceEntryName(id), view);
        assertTrue(root.getResources().getResourceEntryName(id), type.isInstance(view));
    }

    @Test
    public void screenLayoutsHaveTheViewsTheScreensLookUp() {
        activity.setContentView(R.layout.audio_main);
        // as the screens do: the stub takes music_controls and keeps its root id
        ViewStub stub = (ViewStub) activity.findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        stub.setInflatedId(View.NO_ID);
        // Once inflated, the stub is replaced in the hierarchy, so music_controls then resolves to
        // the inflated LinearLayout.
        stub.inflate();
        View root = activity.getWindow().getDecorView();
        assertView(root, R.id.toolbar, Toolbar.class);
        assertView(root, R.id.music_controls, LinearLayout.class);
        for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
            assertView(root, id, ImageButton.class);
        }
        assertView(root, R.id.seekbar, SeekBar.class);
        for (int id : new int[] { R.id.track_title, R.id.time_current, R.id.time_total }) {
            assertView(root, id, TextView.class);
        }
        // The recycler must be the DetachingRecyclerView subclass; the last test depends on this.
        assertView(root, R.id.recycler, DetachingRecyclerView.class);
        assertView(root, R.id.contentAdLayout, LinearLayout.class);

        View info = activity.getLayoutInflater().inflate(R.layout.audio_track_info, null);
        assertView(info, R.id.scrollview, ScrollView.class);
        assertView(info, R.id.title_text, TextView.class);
        for (int id : new int[] { R.id.artist_heading, R.id.artist_line, R.id.album_heading, R.id.album_line, R.id.year_heading, R.id.year_line,
                R.id.shoutcast_heading, R.id.shoutcast_line, R.id.description_heading, R.id.description_line }) {
            // The headings and lines are only checked to exist, so any View type passes.
            assertView(info, id, View.class);
        }
        for (int id : new int[] { R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text }) {
            assertView(info, id, TextView.class);
        }

        // refresh_progress must have a ProgressBar as its root view.
        assertTrue(activity.getLayoutInflater().inflate(R.layout.refresh_progress, null) instanceof ProgressBar);
        for (int res : new int[] { R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_shuffle_black_24dp, R.drawable.ic_share_black_24dp }) {
            // A positive intrinsic width shows that each drawable resource loads.
            assertTrue(activity.getResources().getDrawable(res).getIntrinsicWidth() > 0);
        }
    }

    @Test
    public void optionsMenuHasTheItemsAndSubmenus() {
        // A PopupMenu provides a Menu to inflate into without needing an action bar.
        PopupMenu popup = new PopupMenu(activity, new View(activity));
        Menu menu = popup.getMenu();
        popup.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        for (int id : new int[] { R.id.share, R.id.refresh, R.id.goto_current_track, R.id.stop }) {
            assertNotNull(menu.findItem(id));
        }
        Menu shuffle = menu.findItem(R.id.shuffle_mode).getSubMenu();
        assertNotNull(shuffle.findItem(R.id.shuffle_mode_off));
        // Only shuffle_mode_on is checked for checkability, while all three repeat items must be
        // checkable.
        assertTrue(shuffle.findItem(R.id.shuffle_mode_on).isCheckable());
        Menu repeat = menu.findItem(R.id.repeat_mode).getSubMenu();
        for (int id : new int[] { R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all }) {
            assertTrue(repeat.findItem(id).isCheckable());
        }
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenDetached() {
        activity.setContentView(R.layout.audio_main);
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // Null callbacks are enough here, because no row is ever bound or clicked.
        recycler.setAdapter(new PlaylistAdapter(activity, null, null, null, R.layout.audio_list_row_audio174894));
        ((ViewGroup) recycler.getParent()).removeView(recycler);
        // Removing the view from its parent detaches it, and that must set its adapter to null.
        assertNull(recycler.getAdapter());
    }
}
