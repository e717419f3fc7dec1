/*
 * Disabled InterstitialHelperBase subclass: isEnabled, initialize, show and isLoaded each return
 * false, getType returns AdTypes.NONE, and clearAd leaves state untouched because none is ever
 * held.
 */
package com.mivorio.dev653890.app649692;

import android.app.Activity;

public final class NoOpInterstitialB extends InterstitialHelperBase {

    @Override
    protected final boolean isEnabled() {
        return false;
    }

    @Override
    protected final boolean initialize(Activity activity) {
        return false;
    }

    @Override
    protected final int getType() {
        return AdTypes.NONE;
    }

    @Override
    protected final boolean show(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isLoaded() {
        return false;
    }

    @Override
    protected final void clearAd() {
        // do nothing
    }
}
