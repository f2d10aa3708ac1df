/*
 * Runnable that, when run, starts a stored animation on a view. It holds the view only through a
 * weak reference, so a queued task does not keep the view alive.
 */
package com.alnedor.marioowimbounanikosha;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable
{
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(final View view, final Animation animation)
    {
        this.viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public final void run()
    {
        final View view = this.viewRef.get();
        final Animation animation = this.animation;

        // The view may have been collected before run, so get can return null; then nothing
        // happens.
        if(view == null || animation == null)
            return;

        // A view set to GONE is skipped.
        if(view.getVisibility() == View.GONE)
            return;

        view.startAnimation(animation);
    }
}
