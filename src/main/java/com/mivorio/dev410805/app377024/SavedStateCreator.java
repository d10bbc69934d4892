/*
 * Parcelable creator that turns a parcel back into a SlidingPanel.SavedState and makes arrays of
 * that type for the framework.
 */
package com.mivorio.dev410805.app377024;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a SlidingPanel.SavedState from a parcel.
 */
final class SavedStateCreator implements Parcelable.Creator
{
    @Override
    public Object createFromParcel(Parcel in)
    {
        return new SlidingPanel.SavedState(in, (byte)0);
    }

    @Override
    public Object[] newArray(int size)
    {
        // Elements stay null until the framework fills them.
        return new SlidingPanel.SavedState[size];
    }
}
