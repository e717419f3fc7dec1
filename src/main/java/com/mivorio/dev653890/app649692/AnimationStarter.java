/*
 * Runnable that starts a stored Animation on a weakly held view, so a pending task does not keep
 * the view alive. It does nothing if the view is gone, the animation is null, or the view is GONE.
 */
package com.mivorio.dev653890.app649692;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation) {
        viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        View view = viewRef.get();
        if (view != null && animation != null) {
            if (view.getVisibility() != View.GONE)
                view.startAnimation(animation);
        }
    }
}
