/*
 * Saved view state for the sliding panel, holding an open-state int after the state kept by
 * View.BaseSavedState.
 */
package com.ralvedex.maha;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

class SlidingPanel$SavedState extends View.BaseSavedState {
	public static final Parcelable.Creator CREATOR = new SavedStateCreator();

	int openState;

	private SlidingPanel$SavedState(Parcel parcel) {
		super(parcel);
		this.openState = parcel.readInt();
	}

	SlidingPanel$SavedState(Parcel parcel, byte ignored) {
		this(parcel);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Written after the superclass data, in the same order the parcel constructor reads it
		// back.
		dest.writeInt(this.openState);
	}
}
