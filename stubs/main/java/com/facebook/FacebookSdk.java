// Stand-in for the Facebook SDK (a sign-in service that can't be had here): only the call the share
// screen makes. It keeps the application context, as the SDK does; nothing is signed in.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }
}
