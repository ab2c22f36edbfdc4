/*
 * Parcelable creator for NextChapterParcel. createFromParcel delegates to the Parcel-reading
 * constructor, and newArray returns an array of nulls of the requested length.
 */
package com.galtenor.lebian.main;

import android.os.Parcel;
import android.os.Parcelable;

final class NextChapterParcelCreator implements Parcelable.Creator<NextChapterParcel> {
    NextChapterParcelCreator() {
        super();
    }

    public NextChapterParcel createFromParcel(Parcel source) {
        return new NextChapterParcel(source);
    }

    public NextChapterParcel[] newArray(int len) {
        return new NextChapterParcel[len];
    }
}
