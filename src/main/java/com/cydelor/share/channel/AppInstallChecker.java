package com.cydelor.share.channel;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Asks the PackageManager whether a target app is on the device.
 */
public class AppInstallChecker {

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A share starts only from a screen that is still showing.
     */
    public static boolean canShare(Activity activity) {
        return activity != null && !activity.isFinishing();
    }
}
