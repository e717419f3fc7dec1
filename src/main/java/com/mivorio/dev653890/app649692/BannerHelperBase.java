/*
 * Abstract contract for one banner source: whether it is enabled, initializing it against an
 * activity and view, attaching it into a container for an orientation, and its type.
 */
package com.mivorio.dev653890.app649692;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A banner source; AdManager uses the first enabled one.
 */
public abstract class BannerHelperBase {

    protected abstract boolean isEnabled();

    protected abstract boolean initialize(Activity container, View contentView);

    public abstract boolean attach(Activity container, ViewGroup contentView, int orientation);

    protected abstract int getType();
}
