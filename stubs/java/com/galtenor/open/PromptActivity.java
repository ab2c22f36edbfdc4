// Stands in for the host shell's com.galtenor.open.PromptActivity (action
// com.galtenor.open.action.startPromptActivity): a plain activity that hands itself and a main-looper
// Handler to com.galtenor.lebian.main.PromptActivityParcel and forwards its lifecycle to it. It draws
// no dialog of its own. PlatformResources also finds lbui.jar through this class's loader.
package com.galtenor.open;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.galtenor.lebian.main.PromptActivityParcel;

public class PromptActivity extends Activity {
    private static final String KEY_PARCEL = "com.galtenor.open.PromptActivity.parcel";

    private PromptActivityParcel parcel;

    public PromptActivityParcel getParcel() {
        return parcel;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parcel = ParcelCalls.restore(savedInstanceState, KEY_PARCEL, PromptActivityParcel.CREATOR,
                PromptActivityParcel.class);
        parcel.init(this, new Handler(Looper.getMainLooper()), savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ParcelCalls.call(parcel, "onNewIntent", new Class<?>[] {Intent.class}, intent);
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
        outState.putParcelable(KEY_PARCEL, parcel);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ParcelCalls.call(parcel, "onDestroy");
    }
}
