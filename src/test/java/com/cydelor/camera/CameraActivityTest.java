/*
 * Launches CameraActivity through AppStart on a 360x640dp xhdpi screen and exercises the camera
 * screen end to end: preview layout, shutter, delay countdown, touch capture, front fill light,
 * camera switching, the gallery button, permission flows, orientation and failure paths. The
 * CameraManager and AppConfig singletons are cleared before every test so settings such as delay
 * time do not leak between tests. Clicks and timers only take effect after the main looper is
 * idled or AppStart.settle runs, and a shot is observed as the next started activity, which is the
 * makeup editor.
 */
package com.cydelor.camera;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydelor.AppConfig;
import com.cydelor.common.util.CameraStorage;
import com.cydelor.host.AppStart;
import com.cydelor.makeup.R;
import com.cydelor.thumbnail.ThumbnailProvider;
import com.cydelor.util.CameraUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CameraActivityTest {
    private CameraActivity act;

    /**
     * Both singletons hold state that survives across tests, so they are reset before each one.
     */
    @Before
    public void fresh() {
        ReflectionHelpers.setStaticField(CameraManager.class, "instance", null);
        ReflectionHelpers.setStaticField(AppConfig.class, "instance", null);
    }

    /**
     * With no arguments, both the camera and storage permissions are granted.
     */
    private void start(String... perms) throws Exception {
        act = (CameraActivity) AppStart.launch(perms.length > 0 ? perms : new String[] {CAMERA, WRITE_EXTERNAL_STORAGE});
    }

    /**
     * Idling with zero delay runs only the work already posted for the click.
     */
    private void click(int id) {
        act.findViewById(id).performClick();
        idle(0);
    }

    private void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Shoots and settles so the save and the editor launch have finished, then returns the editor
     * intent, or null when nothing was started.
     */
    private Intent shoot() throws Exception {
        click(R.id.iv_takePic);
        AppStart.settle();
        return shadowOf(act).getNextStartedActivity();
    }

    private String text(int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /**
     * Stores a real 40x30 JPEG through CameraStorage, named and dated by the time value, so the
     * gallery thumbnail has photos to pick from.
     */
    private Uri save(long time) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        CameraStorage.ensureCameraDir();
        return CameraStorage.saveImage(act.getContentResolver(), CameraUtil.generateFileName(time), time, null, out.toByteArray(), 0, 0);
    }

    @Test
    public void previewAt3by4BelowTopBar() throws Exception {
        start();
        View surface = ((ViewGroup) act.findViewById(R.id.surface_camera)).getChildAt(0);
        // The preview fills the 720 pixel width, and 720 * 4 / 3 = 960 gives its 3:4 height.
        assertEquals(720, surface.getWidth());
        assertEquals(960, surface.getHeight());
        // With no saved photos the gallery button has no bitmap thumbnail, and loadLatest returns
        // null.
        assertFalse(((ImageView) act.findViewById(R.id.riv_gallery)).getDrawable() instanceof BitmapDrawable);
        assertNull(new ThumbnailProvider().loadLatest(act, act.getContentResolver()));
        AppStart.screenshot(act, "camera-preview");
    }

    @Test
    public void shutterSavesAndOpensEditor() throws Exception {
        start();
        Intent i = shoot();
        assertEquals("com.cydelor.makeup.MakeupActivity", i.getComponent().getClassName());
        String path = i.getStringExtra("path");
        assertTrue(path.startsWith(CameraStorage.cameraDir));
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        assertEquals(1200, o.outWidth); // 1600x1200 picked, front camera turned 270
        assertEquals(1600, o.outHeight);
        // The default camera is the front one, so the editor is asked to mirror and, when held
        // upright, not to crop.
        assertTrue(i.getBooleanExtra("mirror", false));
        assertFalse(i.getBooleanExtra("crop", true));
        // The intent data points at the MediaStore row that was written for the picture.
        Cursor c = act.getContentResolver().query(i.getData(), null, null, null, null);
        assertTrue(c.moveToFirst());
        c.close();
    }

    @Test
    public void delayCyclesCountdownShootsBackCancels() throws Exception {
        start();
        click(R.id.riv_camera_more);
        // From the default, each press steps the delay through 3, 5, 10 and back to 0, then starts
        // again at 3.
        for (int d : new int[] {3, 5, 10, 0, 3}) {
            click(R.id.delay_time_image);
            assertEquals(d, CameraManager.getInstance(act).getDelayTime());
        }
        // The hint shows the delay that was just chosen.
        assertEquals("3", text(R.id.add_hint_view));
        click(R.id.iv_takePic);
        assertEquals("3", text(R.id.delay_time));
        AppStart.screenshot(act, "camera-countdown");
        // One second of the 3 second countdown leaves 2.
        idle(1000);
        assertEquals("2", text(R.id.delay_time));
        // Back pressed during the countdown hides it instead of leaving the screen.
        act.onBackPressed();
        assertEquals(View.GONE, act.findViewById(R.id.rl_delaytime_root).getVisibility());
        click(R.id.iv_takePic); // leaving the screen mid-countdown ends it too
        act.onPause();
        act.onResume();
        // Far past the 3 second delay, nothing has been shot, so the pause ended the countdown
        // rather than just delaying it.
        idle(5000);
        assertEquals(View.GONE, act.findViewById(R.id.rl_delaytime_root).getVisibility());
        assertNull(shadowOf(act).getNextStartedActivity());
        assertFalse(act.isFinishing());
        // An uninterrupted countdown shoots after its 3 seconds.
        click(R.id.iv_takePic);
        idle(3000);
        AppStart.settle();
        assertNotNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void touchCapture() throws Exception {
        start();
        View touch = act.findViewById(R.id.touch_controller);
        // Touch capture starts off, so in the first pass a tap shoots nothing and the toggle turns
        // it on with the open hint. In the second pass the tap shoots and the toggle turns it off
        // with the close hint.
        for (int on = 0; on < 2; on++) {
            touch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 600, 0));
            touch.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 300, 600, 0));
            AppStart.settle();
            assertEquals(on == 1, shadowOf(act).getNextStartedActivity() != null);
            click(R.id.touch_capter_image);
            assertEquals(act.getString(on == 0 ? R.string.touch_screen_hint_open : R.string.touch_screen_hint_close), text(R.id.add_hint_view));
        }
    }

    @Test
    public void frontFillLight() throws Exception {
        start();
        // With the flash on and the front camera active, the shutter shows a full-screen light
        // view and raises the brightness to the maximum of 1 until the picture is taken.
        click(R.id.riv_camera_flash);
        click(R.id.iv_takePic);
        View flash = act.findViewById(R.id.flash_view);
        assertEquals(View.VISIBLE, flash.getVisibility());
        assertEquals(1f, act.getWindow().getAttributes().screenBrightness, 0.01);
        AppStart.screenshot(act, "camera-fill-light");
        AppStart.settle();
        // After settling, the fill light has been removed and the editor was started.
        assertEquals(View.GONE, flash.getVisibility());
        assertNotNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void switchCamera() throws Exception {
        start();
        click(R.id.riv_camera_switch);
        AppStart.settle();
        // Switching away from the default front camera opens the back camera, which has id 0.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, act.cameraFacing);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(act.findViewById(R.id.riv_camera_flash).isEnabled()); // back camera has flash
        AppStart.screenshot(act, "camera-switched");
        Intent i = shoot(); // back camera: focuses, then shoots
        // Pictures from the back camera are not mirrored.
        assertFalse(i.getBooleanExtra("mirror", true));
    }

    @Test
    public void oneCameraCannotSwitch() throws Exception {
        // A new CameraInfo has facing 0, which is CAMERA_FACING_BACK, so the only camera is a back
        // one and the switch button is disabled.
        Camera.CameraInfo back = new Camera.CameraInfo();
        ShadowCamera.addCameraInfo(0, back);
        start();
        assertFalse(act.findViewById(R.id.riv_camera_switch).isEnabled());
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, act.cameraFacing);
    }

    @Test
    public void galleryButtonShowsNewestAndOpensGallery() throws Exception {
        start();
        // Two photos with rising timestamps are saved, and a second launch is needed so the
        // thumbnail is loaded again and picks the newer one.
        save(1000);
        Uri newest = save(2000);
        start();
        assertEquals(newest, new ThumbnailProvider().loadLatest(act, act.getContentResolver()).getUri());
        assertTrue(((ImageView) act.findViewById(R.id.riv_gallery)).getDrawable() instanceof BitmapDrawable);
        click(R.id.riv_gallery);
        assertEquals("com.cydelor.gallery.GalleryActivity", shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeAndHomeResult() throws Exception {
        start();
        click(R.id.riv_camera_home);
        assertTrue(act.isFinishing());
        start();
        Intent editor = shoot();
        // The editor's return type 4097 keeps the camera screen open, while 4098 finishes it.
        shadowOf(act).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("shareact_return_type", 4097));
        assertFalse(act.isFinishing());
        shadowOf(act).receiveResult(editor, Activity.RESULT_OK, new Intent().putExtra("shareact_return_type", 4098));
        assertTrue(act.isFinishing());
    }

    @Test
    public void cameraRefusedThenSettingsThenGranted() throws Exception {
        // Only storage is granted, so the camera permission is requested with code 1.
        start(WRITE_EXTERNAL_STORAGE);
        assertEquals(1, shadowOf(act).getLastRequestedPermission().requestCode);
        // A result of -1 is PERMISSION_DENIED, and with no rationale to show it leads to the
        // dialog that sends the user to app settings.
        act.onRequestPermissionsResult(1, new String[] {CAMERA}, new int[] {-1});
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(act.getString(R.string.request_setting_camera_permission),
                ((TextView) dialog.findViewById(R.id.alter_dialog_main_text)).getText().toString());
        dialog.findViewById(R.id.back_dialog_confirm).performClick();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(act).getNextStartedActivity().getAction());
        shadowOf(act.getApplication()).grantPermissions(CAMERA);
        // Granting the permission and then reporting 0, PERMISSION_GRANTED, lets the camera open
        // and shoot.
        act.onRequestPermissionsResult(1, new String[] {CAMERA}, new int[] {0});
        AppStart.settle();
        assertNotNull(shoot());
    }

    /** Answers the system's pending permission request as the user would. */
    private void answer(int requestCode, String permission, int result) {
        // The system's permission request shows up as an activity started for result, and the
        // answer comes back as its result with the name and code extras. The permission is granted
        // first on success so later checks agree with the reply.
        ShadowActivity.IntentForResult request = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        if (result == 0) {
            shadowOf(act.getApplication()).grantPermissions(permission);
        }
        shadowOf(act).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
    }

    @Test
    public void firstStartShowsNoDialogUntilTheUserAnswers() throws Exception {
        act = (CameraActivity) AppStart.launch();
        // On first start the permission request is the only thing shown, with no dialog before the
        // user answers.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // With a rationale allowed, a denial shows the tips dialog instead of the settings dialog,
        // and confirming it asks again.
        shadowOf(act.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        answer(1, CAMERA, -1);
        assertEquals(act.getString(R.string.request_camera_show_tips),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alter_dialog_main_text)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.back_dialog_confirm).performClick();
        answer(1, CAMERA, 0);
        act.onPause();
        act.onResume();
        // Once the camera is granted, resuming requests storage with code 10, and a denial shows
        // the storage settings text.
        answer(10, WRITE_EXTERNAL_STORAGE, -1);
        assertEquals(act.getString(R.string.request_setting_storage_permission),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alter_dialog_main_text)).getText().toString());
    }

    @Test
    public void iconsTurnAndSidewaysAsksCrop() throws Exception {
        start();
        OrientationEventListener l = ReflectionHelpers.getField(act, "orientationListener");
        // A reading of 100 degrees counts as sideways, and after the 1 second turn the icons are
        // rotated by -90.
        l.onOrientationChanged(100);
        idle(1000);
        assertEquals(-90f, act.findViewById(R.id.riv_camera_home).getRotation(), 0.1);
        AppStart.screenshot(act, "camera-turned");
        // A picture taken sideways asks the editor to crop.
        assertTrue(shoot().getBooleanExtra("crop", false));
    }

    @Test
    public void openFailureToastsAndFinishes_noStorageUsesFileProvider() throws Exception {
        // With external storage removed, the picture is saved under the app's files directory and
        // shared through the FileProvider authority.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        start();
        Intent i = shoot();
        assertEquals("com.cydelor.makeup.provider", i.getData().getAuthority());
        assertTrue(i.getStringExtra("path").startsWith(act.getFilesDir().getPath()));
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front); // a single camera is taken as the back one: none
        start();
        // When the camera fails to open, a toast is shown and the activity finishes.
        assertEquals(act.getString(R.string.camera_start_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(act.isFinishing());
    }
}
