/*
 * Launcher screen that fills a ListView with the strings in SCREEN_TITLES and, on a tap, starts
 * the activity at the same position in SCREENS. The two arrays are read in parallel by index, so
 * they must keep the same length and order.
 */
package com.mivorio.dev653890.app649692;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Launcher: lists the playlist screens and opens the chosen one.
 */
public class MainActivity extends MivorioActivity
{
    private static final int[] SCREEN_TITLES = {
        R.string.Audio174894_activity_title,
        R.string.Audio174895_activity_title,
        R.string.Audio174896_activity_title,
        R.string.Audio174897_activity_title,
        R.string.Audio174898_activity_title,
        R.string.Audio174899_activity_title,
        R.string.Audio174900_activity_title,
    };

    private static final Class<?>[] SCREENS = {
        Audio174894.class,
        Audio174895.class,
        Audio174896.class,
        Audio174897.class,
        Audio174898.class,
        Audio174899.class,
        Audio174900.class,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The base onCreate has already called setContentView() and installed the toolbar as
        // action bar, so the title can be set here.
        setToolbarTitle(R.string.app_name);
        List<String> titles = new ArrayList<String>();
        for (int title : SCREEN_TITLES)
        {
            titles.add(getString(title));
        }
        ListView list = (ListView) findViewById(R.id.screen_list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The tapped position indexes SCREENS directly: the third title, position 2, opens
                // Audio174896.
                startActivity(new Intent(MainActivity.this, SCREENS[position]));
            }
        });
    }

    @Override
    protected void setContentView()
    {
        // MivorioActivity.onCreate calls this first; the layout must hold screen_list, and a
        // toolbar view if the action bar is wanted.
        setContentView(R.layout.activity_main);
    }
}
