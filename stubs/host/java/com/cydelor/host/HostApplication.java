package com.cydelor.host;

import android.app.Application;

/**
 * Stand-in for the phone around the app (Robolectric is the host here, see README): the application
 * object that robolectric.properties names for the tests and the start. It puts in place what the
 * phone and the outside world would provide.
 */
public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        MediaStoreProvider.register(this);
        MaterialServer.start(this);
    }
}
