/*
 * Inactive BannerHelperBase subclass: every check and setup call (isEnabled, initialize, attach)
 * returns false, and getType returns 0, leaving the layout unchanged.
 */
package com.mivorio.dev653890.app649692;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoOpBannerC extends BannerHelperBase {

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean initialize(Activity container, View contentView) {
        return false;
    }

    @Override
    public final boolean attach(Activity container, ViewGroup contentView, int orientation) {
        return false;
    }

    @Override
    protected final int getType() {
        return 0;
    }
}
