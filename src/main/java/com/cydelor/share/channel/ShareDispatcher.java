package com.cydelor.share.channel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.cydelor.common.util.CommonUtil;
import com.cydelor.common.util.ToastUtil;
import com.cydelor.share.ShareResources;

import java.io.File;
import java.util.HashMap;

public class ShareDispatcher {
    /**
     * Shared across calls and keeps the last activity, path and URI passed in until getInstance
     * replaces them.
     */
    private static ShareDispatcher instance = null;
    private Activity activity;
    private Uri uri;
    private String path;

    private ShareDispatcher(Activity activity, String path, Uri uri) {
        this.activity = activity;
        this.path = path;
        this.uri = uri;
    }

    private void setActivity(Activity activity) {
        this.activity = activity;
    }

    private void setPath(String path) {
        this.path = path;
    }

    private void setUri(Uri uri) {
        this.uri = uri;
    }

    /**
     * Creates the instance on the first call; later calls overwrite all three fields, including
     * with null values.
     */
    public static ShareDispatcher getInstance(Activity activity, String path, Uri uri) {
        if (instance != null) {
            instance.setActivity(activity);
            instance.setPath(path);
            instance.setUri(uri);
        } else {
            instance = new ShareDispatcher(activity, path, uri);
        }

        return instance;
    }

    /**
     * The path is used only to check the file and for the album and "other" helpers. Intents for
     * app targets carry the URI instead.
     */
    public void shareTo(int tag) {
        File file = null;
        if (path != null)
            file = new File(path);
        // A null path, a missing file or a zero-length file all show the load-failed toast and
        // stop before any share attempt.
        if (file == null || !file.exists() || file.length() <= 0) {
            ToastUtil.showResToast(activity, ShareResources.string.edt_tst_load_failed);
            return;
        }

        // Returns silently when AppInstallChecker.canShare refuses or when there is no URI to put
        // in EXTRA_STREAM.
        if (!AppInstallChecker.canShare(activity) || uri == null) {
            return;
        }

        // Runs for every tag that passed the checks, including tags the switch below does not
        // match.
        prepareShare();

        HashMap<String, String> hashMap = new HashMap<String, String>();

        // Unmatched tags fall to default and do nothing. Only the listed constants reach a target,
        // and 65540 maps to a method with an empty body.
        switch(tag) {
            case 65536:
                shareToQqCollection();
                break;
            case 65537:
                shareToQq();
                break;
            case 65538:
                saveToAlbum();
                break;
            case 65539:
                shareToOther();
                break;
            case 65540:
                shareNoOp();
                break;
            case 65542:
                shareToQqSpace();
                break;
            case 65544:
                shareToFacebook();
                break;
            case 65545:
                shareToTwitter();
                break;
            case 65552:
                shareToSystemChooser();
                break;
            case 65554:
                shareToInstagram();
                break;
            case 65555:
                shareToPinterest();
                break;
            case 65556:
                shareToMessenger();
                break;
            case 65557:
                shareToWhatsApp();
                break;
            case 65558:
                shareToSnapchat();
                break;
            case 65559:
                shareToLine();
                break;
            default:
                break;
        }
    }

    private void prepareShare() {
        CommonUtil.beforeShare();
    }

    private void shareToQq() {
        if (!AppInstallChecker.isAppInstalled(activity, "com.tencent.mobileqq")) {
            ToastUtil.showToast(activity, activity.getString(ShareResources.string.qq_notinstall_alert));
            return;
        }
    }

    private void shareToQqSpace() {
        if (!AppInstallChecker.isAppInstalled(activity, "com.tencent.mobileqq")) {
            ToastUtil.showToast(activity, activity.getString(ShareResources.string.qq_notinstall_alert));
            return;
        }
    }

    private void shareToQqCollection() {
        if (!AppInstallChecker.isAppInstalled(activity, "com.tencent.mobileqq")) {
            ToastUtil.showToast(activity, activity.getString(ShareResources.string.qq_notinstall_alert));
            return;
        }
    }

    private void shareToFacebook() {
        if (!AppInstallChecker.isAppInstalled(activity, "com.facebook.katana")) {
            ToastUtil.showToast(activity, activity.getString(ShareResources.string.facebook_notinstall_alert));
            return;
        }

        // The hashtag text goes in EXTRA_TEXT alongside the image. setPackage makes the intent go
        // straight to that app instead of showing a chooser.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra(Intent.EXTRA_TEXT, "" + "#SweetSelfie");
        share.setPackage("com.facebook.katana");
        // resolveActivity returns null when nothing in the package accepts an image send, so a
        // toast is shown instead of calling startActivity with no handler.
        if (share.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(share);
        } else {
            ToastUtil.showToast(activity, activity.getString(ShareResources.string.facebook_notinstall_alert));
        }
    }

    private void shareToInstagram() {
        if (!AppInstallChecker.isAppInstalled(activity, "com.instagram.android")) {
            ToastUtil.showToast(activity, activity.getString(ShareResources.string.instagram_notinstall_alert));
            return;
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra(Intent.EXTRA_TEXT, "" + "#SweetSelfie");
        share.setPackage("com.instagram.android");

        if (share.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(share);
        } else {
            ToastUtil.showToast(activity, activity.getString(ShareResources.string.instagram_notinstall_alert));
        }
    }

    private void shareToSystemChooser() {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.setType("image/*");
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
        activity.startActivity(Intent.createChooser(sharingIntent, activity.getResources().getText(ShareResources.string.share_send_to)));
    }

    private void shareToTwitter() {
        if (!AppInstallChecker.isAppInstalled(activity, "com.twitter.android")) {
            ToastUtil.showToast(activity, activity.getString(ShareResources.string.twitter_notinstall_alert));
            return;
        }
        // Built like the Facebook intent but started without a resolveActivity check.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra(Intent.EXTRA_TEXT, "" + "#SweetSelfie");
        share.setPackage("com.twitter.android");

        activity.startActivity(share);
    }

    private void saveToAlbum() {
        // Passes the file path, not the URI, to ImageShareHelper.
        com.cydelor.share.module.platform.ImageShareHelper.getInstance(activity).saveToAlbum(path);
    }

    public void shareToOther() {
        com.cydelor.share.module.platform.ImageShareHelper.getInstance(activity).shareToOther(path);
    }

    private void shareNoOp() {

    }

    private void shareToMessenger() {
        if (!AppInstallChecker.isAppInstalled(activity, "com.facebook.orca")) {
            ToastUtil.showToast(activity, activity.getString(ShareResources.string.messenger_notinstall_alert));
            return;
        }

        // After the Messenger install check, sending is left to MessengerShareHelper with the URI.
        com.cydelor.share.module.platform.MessengerShareHelper.share(activity, uri);
    }

    private void shareToWhatsApp() {
        if (!AppInstallChecker.isAppInstalled(activity, "com.whatsapp")) {
            ToastUtil.showToast(activity, activity.getString(ShareResources.string.whatsapp_notinstall_alert));
            return;
        }

        // Same direct image send as the Facebook intent, with the hashtag as EXTRA_TEXT.
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "#SweetSelfie");
        shareIntent.setPackage("com.whatsapp");
        activity.startActivity(shareIntent);
    }

    private void shareToPinterest() {
        if (!AppInstallChecker.isAppInstalled(activity, "com.pinterest")) {
            ToastUtil.showToast(activity, activity.getString(ShareResources.string.pinterest_notinstall_alert));
            return;
        }

        // Sends only the image stream, with no EXTRA_TEXT.
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setPackage("com.pinterest");
        activity.startActivity(shareIntent);
    }

    private void shareToSnapchat() {
        if (!AppInstallChecker.isAppInstalled(activity, "com.snapchat.android")) {
            ToastUtil.showToast(activity, activity.getString(ShareResources.string.snapchat_notinstall_alert));
            return;
        }

        // Sends only the image stream, with no EXTRA_TEXT.
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setPackage("com.snapchat.android");
        activity.startActivity(shareIntent);
    }

    private void shareToLine() {
        if (!AppInstallChecker.isAppInstalled(activity, "jp.naver.line.android")) {
            ToastUtil.showToast(activity, activity.getString(ShareResources.string.line_notinstall_alert));
            return;
        }

        // Sends only the image stream, with no EXTRA_TEXT.
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setPackage("jp.naver.line.android");
        activity.startActivity(shareIntent);
    }
}
