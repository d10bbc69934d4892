/*
 * A LinearLayout panel that reads a duration from its SlidingPanel styleable attributes, loads the
 * fade animation and holds a PanelAnimationListener bound to itself. SavedState carries one int
 * through a Parcel for view state saving.
 */
package com.mivorio.dev410805.app377024;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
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

        // When the duration attribute is absent, the duration stays 300. The TypedArray must be
        // recycled once read.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        duration = attributes.getInt(R.styleable.SlidingPanel_duration, 300);
        attributes.recycle();

        animation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    /**
     * Fields must be read in the same order they are written: the base state first, then state.
     */
    static class SavedState extends View.BaseSavedState {

        /**
         * Parcelable requires a public static CREATOR field, which the platform uses to rebuild a
         * SavedState from a Parcel.
         */
        public static final Parcelable.Creator CREATOR = new SavedStateCreator();
        int state;

        private SavedState(Parcel in) {
            super(in);
            this.state = in.readInt();
        }

        // Gives the creator access to the private constructor.
        SavedState(Parcel in, byte unused) {
            this(in);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.state);
        }
    }
}
