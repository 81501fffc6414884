/*
 * Drives the share screen under Robolectric, starting it as the editor would: a JPEG is saved to
 * the camera folder and registered in the media store, and its path and Uri are passed in. Entries
 * of the channel list are tapped through tap(), which forces a layout so the holder at a position
 * exists, then reads the next started activity from the shadow. Checked are the shown path, a
 * one-time scroll hint, app shares that need the app installed, saving to the album, the system
 * chooser, failures on a missing Uri or an empty or deleted file, and the result each return
 * button leaves.
 */
package com.cydelor.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cydelor.camera.CameraActivity;
import com.cydelor.common.util.CameraStorage;
import com.cydelor.makeup.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    /**
     * Set by start(); later assertions compare shared streams, saved copies and intent extras
     * against this file and its media store Uri.
     */
    private File photo;
    private Uri uri;

    /** Saves a JPEG the way the editor does and opens the share screen with the editor's extras. */
    private ShareActivity start(boolean withUri) throws Exception {
        CameraStorage.ensureCameraDir();
        // Every start writes the same IMG_1.jpg, overwriting the file from any earlier start in
        // the same test.
        photo = new File(CameraStorage.cameraDir, "IMG_1.jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        FileOutputStream out = new FileOutputStream(photo);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // Registers the file in the media store so the activity has a content Uri to share; it is
        // kept in uri to compare with EXTRA_STREAM of sent intents.
        uri = CameraStorage.insertMediaStore(photo.getPath(), 1L, 0, photo.length(), null,
                RuntimeEnvironment.getApplication().getContentResolver());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
                .setData(withUri ? uri : null).putExtra("share_Image_Path", photo.getPath())
                .putExtra("share_from_activity", 8194);
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // when it returns.
        return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    /** Scrolls the channel at position into view and taps it; returns the activity it started. */
    private Intent tap(ShareActivity activity, int position) {
        RecyclerView list = activity.overlayView.recyclerView;
        // scrollToPosition only requests a layout; measuring and laying out at the current size
        // makes the list bind that position, so findViewHolderForAdapterPosition is non-null.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Null when the tap started nothing; getNextStartedActivity also removes the intent from
        // the queue, so each call sees only newer starts.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Lets 3 s pass and gives the farthest the channel list scrolled meanwhile. */
    private static int maxScroll(RecyclerView list) {
        int max = 0;
        // 60 steps of 50 ms cover 3 s of main-looper time; sampling after each step catches a hint
        // that scrolls out and back again.
        for (int i = 0; i < 60; i++) {
            idle(50);
            max = Math.max(max, list.computeHorizontalScrollOffset());
        }
        return max;
    }

    private static void idle(long ms) {
        // idleFor advances the paused main looper's clock, running everything posted to it that
        // falls due within ms, such as scroll animations.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void showsPathAndChannelsWithOneScrollHint() throws Exception {
        ShareActivity activity = start(true);
        assertEquals(photo.getPath(), ((TextView) activity.findViewById(R.id.save_path)).getText().toString());
        RecyclerView list = activity.overlayView.recyclerView;
        // 10 entries: album at 0, the eight apps at 1 to 8, and more at 9, the positions the other
        // tests tap.
        assertEquals(10, list.getAdapter().getItemCount());
        assertTrue(maxScroll(list) > 0);
        assertEquals(0, list.computeHorizontalScrollOffset());

        // A second start must not scroll at all, so the hint is remembered across activity
        // instances.
        activity = start(true);
        assertEquals(0, maxScroll(activity.overlayView.recyclerView));
    }

    @Test
    public void channelsOpenTheirAppOnlyWhenInstalled() throws Exception {
        ShareActivity activity = start(true);
        String[] packages = {"com.instagram.android", "com.facebook.katana", "com.facebook.orca", "com.whatsapp",
                "com.twitter.android", "com.snapchat.android", "jp.naver.line.android", "com.pinterest"};
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        // For each app, a tap before installing gives the not-installed toast and no intent; after
        // installing, the tap must send ACTION_SEND with the photo's Uri to exactly that package.
        for (int i = 0; i < packages.length; i++) {
            assertNull(tap(activity, i + 1));
            assertTrue(ShadowToast.getTextOfLatestToast().endsWith("is not installed"));
            PackageInfo info = new PackageInfo();
            info.packageName = packages[i];
            pm.installPackage(info);
            Intent sent = tap(activity, i + 1);
            // Instagram and Facebook also need an activity that takes the image.
            if (i < 2) {
                assertNull(sent);
                ComponentName target = new ComponentName(packages[i], packages[i] + ".Share");
                pm.addActivityIfNotPresent(target);
                IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "image/*");
                // CATEGORY_DEFAULT is needed because implicit intent resolution only matches
                // activities whose filter declares it.
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                pm.addIntentFilterForActivity(target, filter);
                sent = tap(activity, i + 1);
            }
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(packages[i], sent.getPackage());
            assertEquals(uri, sent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    @Test
    public void savesToAlbumAndOffersMore() throws Exception {
        ShareActivity activity = start(true);
        // The album entry copies the photo rather than starting an activity, so no intent results.
        assertNull(tap(activity, 0));
        assertEquals(activity.getString(R.string.share_album_saved), ShadowToast.getTextOfLatestToast());
        // Finds the copy the album entry made, a row whose path is IMG_1_ plus any suffix in the
        // camera folder; exactly one must exist, with the original's size.
        Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns.DATA}, MediaStore.Images.ImageColumns.DATA + " like ?",
                new String[]{CameraStorage.cameraDir + "/IMG_1_%.jpg"}, null);
        assertTrue(c.moveToFirst());
        assertEquals(photo.length(), new File(c.getString(0)).length());
        assertEquals(1, c.getCount());
        c.close();

        // The last entry wraps a send intent in ACTION_CHOOSER, so the image travels inside
        // EXTRA_INTENT.
        Intent chooser = tap(activity, 9);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // For this small file available() equals the full length, showing the shared Uri opens to
        // the photo's bytes.
        assertEquals(photo.length(), activity.getContentResolver().openInputStream(stream).available());
    }

    @Test
    public void missingEmptyFileOrNoUriSharesNothing() throws Exception {
        ShareActivity activity = start(false);
        // Without a Uri the more entry starts nothing and shows no toast at all.
        assertNull(tap(activity, 9));
        assertNull(ShadowToast.getLatestToast());

        activity = start(true);
        // Truncates the photo to zero bytes; sharing must then fail with the load-failed toast.
        new FileOutputStream(photo).close();
        assertNull(tap(activity, 9));
        assertEquals(activity.getString(R.string.edt_tst_load_failed), ShadowToast.getTextOfLatestToast());
        photo.delete();
        assertNull(tap(activity, 0));
        // Two toasts in all: the empty file and the deleted file each gave one, and the earlier
        // no-Uri case gave none.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.edt_tst_load_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void returnActions() throws Exception {
        ShareActivity activity = start(true);
        activity.findViewById(R.id.share_home).performClick();
        // Runs 10 ms of main-looper time so work the click posted completes before isFinishing is
        // checked.
        idle(10);
        assertTrue(activity.isFinishing());
        // Home returns OK with a return type, gallery returns OK without that extra, and back
        // returns CANCELED, so the caller can tell the three apart.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(4098, shadowOf(activity).getResultIntent().getIntExtra("shareact_return_type", 0));

        activity = start(true);
        activity.findViewById(R.id.ll_back_to_gallery).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(shadowOf(activity).getResultIntent().hasExtra("shareact_return_type"));

        activity = start(true);
        activity.findViewById(R.id.share_back_image).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        activity = start(true);
        activity.findViewById(R.id.share_camera_image).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // With CLEAR_TOP, an existing camera instance in the task is brought forward and the
        // activities above it are closed, rather than a new camera being stacked on top.
        assertTrue((camera.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
