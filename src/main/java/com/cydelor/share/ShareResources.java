/*
 * Gives the share code its string ids through ShareResources.string, each field equal to the app's
 * R.string id of the same name, including a not-installed alert for each target app.
 */
package com.cydelor.share;

import com.cydelor.makeup.R;

/**
 * The share module's resource ids, taken from the app's R.
 */
public final class ShareResources {

    /**
     * These are plain copies of R values, so renaming or removing one of these strings in the
     * app's resources breaks compilation here.
     */
    public static final class string {
        public static final int edt_tst_load_failed = R.string.edt_tst_load_failed;
        public static final int share_send_to = R.string.share_send_to;
        public static final int qq_notinstall_alert = R.string.qq_notinstall_alert;
        public static final int facebook_notinstall_alert = R.string.facebook_notinstall_alert;
        public static final int instagram_notinstall_alert = R.string.instagram_notinstall_alert;
        public static final int twitter_notinstall_alert = R.string.twitter_notinstall_alert;
        public static final int messenger_notinstall_alert = R.string.messenger_notinstall_alert;
        public static final int whatsapp_notinstall_alert = R.string.whatsapp_notinstall_alert;
        public static final int pinterest_notinstall_alert = R.string.pinterest_notinstall_alert;
        public static final int snapchat_notinstall_alert = R.string.snapchat_notinstall_alert;
        public static final int line_notinstall_alert = R.string.line_notinstall_alert;
    }
}
