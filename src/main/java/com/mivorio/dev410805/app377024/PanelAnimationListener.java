package com.mivorio.dev410805.app377024;

import android.view.animation.Animation;

/**
 * Listens to the animation of a SlidingPanel. The panel never starts its animation, so there is
 * nothing to do here.
 */
final class PanelAnimationListener implements Animation.AnimationListener
{
    final SlidingPanel panel;

    PanelAnimationListener(SlidingPanel panel)
    {
        this.panel = panel;
    }

    @Override
    public void onAnimationStart(Animation animation)
    {
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
    }

    @Override
    public void onAnimationRepeat(Animation animation)
    {
    }
}
