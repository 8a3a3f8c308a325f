/*
 * Rebuilds SlidingPanel$SavedState objects for the parcel framework: createFromParcel passes the
 * parcel and a zero byte to the state's two-argument constructor, and newArray makes typed arrays.
 */
package com.ralvedex.maha;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Recreates a SlidingPanel$SavedState from its parcel.
 */
class SavedStateCreator implements Parcelable.Creator<SlidingPanel$SavedState> {
	@Override
	public SlidingPanel$SavedState createFromParcel(Parcel parcel) {
		return new SlidingPanel$SavedState(parcel, (byte) 0);
	}

	@Override
	public SlidingPanel$SavedState[] newArray(int size) {
		return new SlidingPanel$SavedState[size];
	}
}
