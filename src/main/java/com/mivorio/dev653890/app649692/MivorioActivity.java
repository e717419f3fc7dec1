/*
 * Base screen: onCreate sets the subclass's content view, installs the layout's toolbar as action
 * bar and shows the Up arrow when isParentReachable allows it, and onPostCreate passes the theme's
 * primary colour to onToolbarSwatchReady. An Up tap runs navigateUp, which starts the first
 * loadable parent named by getParentClassNamesArray, other than the screen's own class, and then
 * finishes this screen. Subclasses change behaviour by overriding the protected hooks.
 */
package com.mivorio.dev653890.app649692;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the screen's content view, uses its Toolbar as the action bar and
 * navigates Up to the first parent class that can be loaded.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
    private static final String TAG = "MivorioActivity";

    /**
     * Sets the screen's content view; called by onCreate before it returns.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, otherwise the toolbar would not exist yet; subclasses find
        // their views inflated once super.onCreate returns.
        setContentView();
        if (isToolbarEnabled())
        {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null)
            {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // isParentReachable returns false by default, so the Up arrow stays hidden unless
                // a subclass enables it.
                if (actionBar != null && isParentReachable())
                {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
        Log.d(TAG, getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Runs after the subclass's onCreate, when its controls have been inflated.
        TypedValue value = new TypedValue();
        // With resolveRefs true, data holds the final colour; when the theme lacks the attribute,
        // the hook is not called. -1 stands for no text colour.
        if (getTheme().resolveAttribute(R.attr.colorPrimary, value, true))
        {
            onToolbarSwatchReady(value.data, -1);
        }
    }

    protected void setToolbarTitle(int resId)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setTitle(resId);
        }
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean isParentReachable()
    {
        return false;
    }

    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected String getActivityTypeForAnalytics()
    {
        return "";
    }

    protected String getActivityTitleForAnalytics()
    {
        return String.valueOf(getTitle());
    }

    public void onDelayedAdLoad()
    {
    }

    /**
     * Toolbar swatch colours; -1 means no value.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag)
    {
        // Delegates to the Activity's menu method and always reports the menu as created.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            navigateUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void navigateUp()
    {
        // Detail screens skip launching a parent and only finish, which returns to the screen
        // below them.
        if (!isDetailActivity())
        {
            Class<?> parent = ParentChecker.findParentClass(this);
            if (parent != null)
            {
                // CLEAR_TOP with SINGLE_TOP reuses an existing parent instance and removes the
                // screens above it, rather than stacking a new copy.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
        }
        // Runs even when no parent was found, so Up always leaves this screen.
        finish();
    }

    static class ParentChecker
    {
        boolean isParentReachable(Activity activity, String style)
        {
            return "material".equals(style) && findParentClass((MivorioActivity) activity) != null;
        }

        static Class<?> findParentClass(MivorioActivity activity)
        {
            for (String name : activity.getParentClassNamesArray())
            {
                try
                {
                    Class<?> parent = Class.forName(name);
                    // A name that resolves to the screen's own class is skipped, so Up never
                    // restarts the same screen; an unloadable name is logged and the next one is
                    // tried. An empty array, or no match, gives null.
                    if (parent != activity.getClass())
                    {
                        return parent;
                    }
                }
                catch (ClassNotFoundException e)
                {
                    Log.w(TAG, "Parent class not found: " + name);
                }
            }
            return null;
        }
    }
}
