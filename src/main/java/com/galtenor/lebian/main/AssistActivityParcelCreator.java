/*
 * Gives Android the factory that rebuilds AssistActivityParcel objects from a Parcel and allocates
 * arrays of them when unmarshalling.
 */
package com.galtenor.lebian.main;

import android.os.Parcel;
import android.os.Parcelable;

final class AssistActivityParcelCreator implements Parcelable.Creator<AssistActivityParcel> {
    @Override
    public AssistActivityParcel createFromParcel(Parcel parcel) {
        return new AssistActivityParcel(parcel);
    }

    @Override
    public AssistActivityParcel[] newArray(int size) {
        return new AssistActivityParcel[size];
    }
}
