/*
 * Builds a three-item playlist with the middle track paused and binds it through PlaylistAdapter
 * into a RecyclerView that is laid out by hand at a fixed size. It then checks each row's title,
 * description and state icon, and the positions the adapter passes to its tap and context-menu
 * callbacks. The two lists collect what those callbacks receive, so the assertions can run after
 * the clicks.
 */
package com.mivorio.dev653890.app649692;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    /**
     * Positions handed to the tap callback, in the order the taps arrive.
     */
    private final List<Integer> clicks = new ArrayList<>();
    /**
     * Positions handed to the context-menu callback; the lambda also asserts that the menu it
     * receives is not null.
     */
    private final List<Integer> menus = new ArrayList<>();

    @Test
    public void showsRowsAndDispatchesTapsAndContextMenusWithThePosition() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Playlist playlist = new Playlist.PlaylistExpander("id", "Test/list").expand(
                new String[] { "a.wav", "b.wav", "c.wav" }, new String[] { "A", "B", "C" },
                new String[] { "first", "second", "third" }, new String[] { AudioItem.ASSET, AudioItem.ASSET, AudioItem.ASSET }).build();
        // Index 1 with Paused should be the only row showing ic_row_paused; the other rows are
        // expected to have no drawable at all.
        playlist.setCurrentIndex(1);
        playlist.playbackState = AudioService.PlaybackState.Paused;
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        PlaylistAdapter adapter = new PlaylistAdapter(activity, clicks::add, (menu, position) -> {
            assertNotNull(menu);
            menus.add(position);
        }, null, R.layout.audio_list_row_audio174897);
        // Before setPlaylist is called the adapter reports zero items.
        assertEquals(0, adapter.getItemCount());
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        adapter.setPlaylist(playlist);
        // Measuring and laying out by hand at 480 by 800 makes the RecyclerView create its rows,
        // so all three items get a child view that can be looked up by adapter position.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);

        assertEquals(3, recycler.getChildCount());
        View row = recycler.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("C", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
        assertEquals("third", ((TextView) row.findViewById(R.id.row_description)).getText().toString());
        assertNull(((ImageView) row.findViewById(R.id.row_state)).getDrawable());
        View current = recycler.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(R.drawable.ic_row_paused, shadowOf(((ImageView) current.findViewById(R.id.row_state)).getDrawable()).getCreatedFromResId());
        // Index 3 is one past the last item, and getItem returns null for it instead of throwing.
        assertNull(adapter.getItem(3));

        // Tapping row 2 and long-pressing row 1 must reach the callbacks with exactly those
        // adapter positions.
        row.performClick();
        current.performLongClick();
        assertEquals(2, (int) clicks.get(0));
        assertEquals(1, (int) menus.get(0));
    }
}
