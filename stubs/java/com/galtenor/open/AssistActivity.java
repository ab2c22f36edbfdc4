// Stands in for the host shell's com.galtenor.open.AssistActivity (action
// com.galtenor.open.action.startAssistActivity): a plain activity that hands itself to
// com.galtenor.lebian.main.AssistActivityParcel (init, then setHandler with a main-looper Handler)
// and forwards its lifecycle (ParcelActivity) and activity results to it.
package com.galtenor.open;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.galtenor.lebian.main.AssistActivityParcel;

public class AssistActivity extends ParcelActivity<AssistActivityParcel> {
    public AssistActivity() {
        super(AssistActivityParcel.CREATOR, AssistActivityParcel.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parcel.init(this, savedInstanceState);
        parcel.setHandler(new Handler(Looper.getMainLooper()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ParcelCalls.call(parcel, "onActivityResult",
                new Class<?>[] {int.class, int.class, Intent.class}, requestCode, resultCode, data);
    }
}
