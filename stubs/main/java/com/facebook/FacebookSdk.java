// Stand-in for the Facebook SDK (a sign-in service that can't be had here): only the call the share
// screen makes. Nothing is signed in.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public static synchronized void sdkInitialize(Context context) {
    }
}
