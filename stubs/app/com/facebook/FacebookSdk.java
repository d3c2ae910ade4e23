// Stand-in for the Facebook SDK: keeps the application context that ShareDialog looks the Facebook app up with.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /** Null until sdkInitialize has run. */
    public static Context getApplicationContext() {
        return applicationContext;
    }
}
