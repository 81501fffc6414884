/*
 * Sends an image uri with ACTION_SEND to one app only.
 */
package com.cydelor.share.module.platform;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands the image to the Messenger app.
 */
public class MessengerShareHelper {

    public static void share(Activity activity, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // With a package set, startActivity throws ActivityNotFoundException when that app is not
        // installed.
        intent.setPackage("com.facebook.orca");
        activity.startActivity(intent);
    }
}
