// Stands in for the host shell's com.galtenor.open.AssistActivity (action
// com.galtenor.open.action.startAssistActivity): a plain activity that hands itself to
// com.galtenor.lebian.main.AssistActivityParcel (init, then setHandler with a main-looper Handler)
// and forwards its lifecycle and activity results to it.
package com.galtenor.open;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.galtenor.lebian.main.AssistActivityParcel;

public class AssistActivity extends Activity {
    private static final String KEY_PARCEL = "com.galtenor.open.AssistActivity.parcel";

    private AssistActivityParcel parcel;

    public AssistActivityParcel getParcel() {
        return parcel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parcel = ParcelCalls.restore(savedInstanceState, KEY_PARCEL, AssistActivityParcel.CREATOR,
                AssistActivityParcel.class);
        parcel.init(this, savedInstanceState);
        parcel.setHandler(new Handler(Looper.getMainLooper()));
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ParcelCalls.call(parcel, "onActivityResult",
                new Class<?>[] {int.class, int.class, Intent.class}, requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_PARCEL, parcel);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ParcelCalls.call(parcel, "onDestroy");
    }
}
