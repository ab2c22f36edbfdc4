// Stands in for the host shell's com.galtenor.open.PromptActivity (action
// com.galtenor.open.action.startPromptActivity): a plain activity that hands itself and a
// main-looper Handler to com.galtenor.lebian.main.PromptActivityParcel and forwards its lifecycle
// to it (ParcelActivity). It draws no dialog of its own. PlatformResources also finds lbui.jar
// through this class's loader.
package com.galtenor.open;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.galtenor.lebian.main.PromptActivityParcel;

public class PromptActivity extends ParcelActivity<PromptActivityParcel> {
    public PromptActivity() {
        super(PromptActivityParcel.CREATOR, PromptActivityParcel.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parcel.init(this, new Handler(Looper.getMainLooper()), savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ParcelCalls.call(parcel, "onNewIntent", new Class<?>[] {Intent.class}, intent);
    }
}
