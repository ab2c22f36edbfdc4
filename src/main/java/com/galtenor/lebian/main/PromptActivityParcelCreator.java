/*
 * Rebuilds PromptActivityParcel objects through their Parcel constructor and creates typed arrays
 * of the requested size.
 */
package com.galtenor.lebian.main;

import android.os.Parcel;
import android.os.Parcelable;

final class PromptActivityParcelCreator implements Parcelable.Creator<PromptActivityParcel> {

    @Override
    public PromptActivityParcel createFromParcel(Parcel in) {
        return new PromptActivityParcel(in);
    }

    @Override
    public PromptActivityParcel[] newArray(int size) {
        return new PromptActivityParcel[size];
    }
}
