package com.mivorio.dev410805.app377024;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;

    private boolean isOpen = false;
    private Animation animation = null;
    Animation.AnimationListener animationListener = new PanelAnimationListener(this);

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Index 0 is the first attribute of R.styleable.SlidingPanel. When it is absent, the
        // duration stays 300. The TypedArray must be recycled once read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        duration = a.getInt(0, 300);
        a.recycle();

        animation = AnimationUtils.loadAnimation(context, R.anim.fade);

        String message = "SlidingPanel construct isOpen: " + isOpen;
    }

}
