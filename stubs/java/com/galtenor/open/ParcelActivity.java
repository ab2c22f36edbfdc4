// Part of the stand-ins for the host shell's activities (PromptActivity, AssistActivity,
// NextChapter), not a shell class of its own: what the three do alike. Each builds its *Parcel
// (restored from the saved state when there is one), saves it with the state, and forwards onResume,
// onPause and onDestroy to it; each hands itself to its Parcel in its own onCreate.
package com.galtenor.open;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;

abstract class ParcelActivity<P extends Parcelable> extends Activity {
    private final String key = getClass().getName() + ".parcel";
    private final Parcelable.Creator<P> creator;
    private final Class<P> type;

    P parcel;

    ParcelActivity(Parcelable.Creator<P> creator, Class<P> type) {
        this.creator = creator;
        this.type = type;
    }

    public P getParcel() {
        return parcel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parcel = ParcelCalls.restore(savedInstanceState, key, creator, type);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ParcelCalls.call(parcel, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        ParcelCalls.call(parcel, "onPause");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(key, parcel);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ParcelCalls.call(parcel, "onDestroy");
    }
}
