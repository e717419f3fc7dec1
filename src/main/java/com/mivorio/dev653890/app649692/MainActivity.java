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
    };

    private static final Class<?>[] SCREENS = {
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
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
                startActivity(new Intent(MainActivity.this, SCREENS[position]));
            }
        });
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.activity_main);
    }
}
