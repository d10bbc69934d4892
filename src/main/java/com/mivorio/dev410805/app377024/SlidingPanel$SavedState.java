package com.mivorio.dev410805.app377024;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class SlidingPanel$SavedState extends View.BaseSavedState {

    public static final Parcelable.Creator CREATOR = new SavedStateCreator();
    int state;

    private SlidingPanel$SavedState(Parcel in) {
        super(in);
        this.state = in.readInt();
    }

    // Gives the creator access to the private constructor.
    SlidingPanel$SavedState(Parcel in, byte unused) {
        this(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // state is written after the base-class fields and must be read back in the same order.
        dest.writeInt(this.state);
    }
}
