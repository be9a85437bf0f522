package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's FacebookSdk (the Facebook SDK and its sign-in service cannot be
 * had here): keeps the application context that the rest of the stand-in and its callers use.
 */
public final class FacebookSdk {

    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        // Returns null before sdkInitialize here, whereas the SDK throws when it is not
        // initialized.
        return applicationContext;
    }
}
