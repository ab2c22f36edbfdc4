package com.galtenor.lebian.main;

import android.content.Context;
import android.content.Intent;

public class IntentFactory {
    /**
     * Both arguments are ignored, and the result is always an empty Intent.
     */
    public static Intent createIntent(Context context, String packageName) {
        return new Intent();
    }
}
