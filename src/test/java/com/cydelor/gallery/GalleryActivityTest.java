/*
 * Robolectric tests for the gallery screen. Before each test, JPEG files are written into a camera
 * album and a Travel album and registered in MediaStore with chosen add times. Each test starts
 * GalleryActivity, with or without storage permission, or hosts a PhotoFragment, and then checks
 * what the screen shows and does: day grouping, the album picker, opening the editor, deletion,
 * sharing, back navigation and the permission flow. settle() must follow any step that loads in
 * the background before its views are read.
 */
package com.cydelor.gallery;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore.Images.Media;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cydelor.common.util.CameraStorage;
import com.cydelor.gallery.GalleryUtil.PhotoInfo;
import com.cydelor.makeup.MakeupActivity;
import com.cydelor.makeup.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    /**
     * A fixed local noon in seconds, the unit stored in DATE_ADDED; every photo date is an offset
     * from it.
     */
    private long noon;
    /**
     * Kept so tests can pause and resume the activity to force a reload.
     */
    private ActivityController<GalleryActivity> controller;
    private GalleryActivity activity;
    /**
     * Content container: child 0 is the photo list, child 1 the album list and child 2 the delete
     * button.
     */
    private GalleryLayout layout;

    /** Camera: 5 photos on a day, a photo and a non-image the day before; Travel: a newer photo */
    @Before
    public void addPhotos() throws Exception {
        // GregorianCalendar months are zero-based. Dividing by 1000 turns milliseconds into the
        // seconds MediaStore keeps.
        noon = new GregorianCalendar(2024, 4, 10, 12, 0).getTimeInMillis() / 1000;
        // CameraStorage.cameraDir is fixed when first loaded: keep the storage root under it
        ShadowEnvironment.setExternalStorageDirectory(new File(CameraStorage.cameraDir).getParentFile().getParentFile().toPath());
        // c0..c4 fall 0, 60, 120, 180 and 240 s before noon, all on one day. c5 falls 86400 s
        // earlier, on the previous day. The green channel runs 0, 40, 80 and so on, so each photo
        // has its own colour.
        for (int i = 0; i < 6; i++) {
            add(CameraStorage.cameraDir + "/c" + i, Color.rgb(200, 40 * i, 0), noon - (i < 5 ? i * 60 : 86400));
        }
        // 90000 s before noon puts this unreadable file on the same previous day as c5, but older.
        add(CameraStorage.cameraDir + "/broken", 0, noon - 90000);
        add(Environment.getExternalStorageDirectory() + "/Travel/t0", Color.BLUE, noon + 3600);
    }

    /**
     * Writes path + ".jpg" and inserts a MediaStore row for it; a colour of 0 writes text bytes
     * instead of a JPEG, giving a file that will not decode.
     */
    private void add(String path, int color, long dateAdded) throws Exception {
        new File(path).getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(path + ".jpg");
        if (color == 0) {
            out.write("not an image".getBytes());
        } else {
            Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            b.eraseColor(color);
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        out.close();
        ContentValues v = new ContentValues();
        v.put(Media.DATA, path + ".jpg");
        v.put(Media.DATE_ADDED, dateAdded);
        RuntimeEnvironment.application.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, v);
    }

    /**
     * Permission has to be granted before setup(), because setup() runs create, start and resume,
     * and the gallery decides at that point whether to load or ask.
     */
    private void start(boolean granted) throws Exception {
        if (granted) {
            shadowOf(RuntimeEnvironment.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        controller = Robolectric.buildActivity(GalleryActivity.class).setup();
        activity = controller.get();
        layout = activity.findViewById(R.id.layout_content_gallery);
        settle();
    }

    /**
     * Real sleeps let background loading threads finish. Idling the main looper by 300 ms of
     * virtual time then runs the results they posted. Eight rounds give the work several chances
     * to finish.
     */
    private void settle() throws Exception {
        for (int i = 0; i < 8; i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    private RecyclerView list(int i) {
        return (RecyclerView) layout.getChildAt(i);
    }

    /**
     * Each row of the outer list holds its own grid; returns the image view of the k-th photo in
     * row `row`.
     */
    private View cell(RecyclerView rows, int row, int k) {
        RecyclerView grid = rows.getChildAt(row).findViewById(R.id.rv_photos);
        return grid.getChildAt(k).findViewById(R.id.iv_recy_gallery_ad);
    }

    private boolean exists(String name) {
        return new File(CameraStorage.cameraDir + "/" + name + ".jpg").exists();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.top_title)).getText().toString();
    }

    /**
     * Draws the whole window into a bitmap and saves it under target/ for visual checks; callers
     * read pixels from the returned bitmap.
     */
    private Bitmap screenshot(String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        b.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/gallery-" + name + ".png"));
        return b;
    }

    /**
     * Adds the fragment directly into the activity's content view with its album passed under
     * "bucketinfo"; commitNow makes its view exist before settle() loads the photos.
     */
    private PhotoFragment host(GalleryUtil.BucketInfo bucket) throws Exception {
        PhotoFragment f = new PhotoFragment();
        Bundle args = new Bundle();
        args.putParcelable("bucketinfo", bucket);
        f.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        settle();
        return f;
    }

    @Test
    public void cameraAlbumByDayFourToARow() throws Exception {
        start(true);
        assertEquals("Camera", title());
        RecyclerView rows = list(0);
        // Four items: today's header, a row with c0..c4, yesterday's header, and a row with c5 and
        // the broken file.
        assertEquals(4, rows.getAdapter().getItemCount());
        assertEquals(activity.galleryUtil.formatDate(noon * 1000L), ((TextView) rows.getChildAt(0)).getText().toString());
        RecyclerView grid = rows.getChildAt(1).findViewById(R.id.rv_photos);
        assertEquals(5, grid.getChildCount());
        // Cells 0 and 3 sharing a top while cell 4 sits lower shows that the grid holds four
        // photos to a row.
        assertEquals(grid.getChildAt(0).getTop(), grid.getChildAt(3).getTop());
        assertTrue(grid.getChildAt(4).getTop() > grid.getChildAt(3).getTop());
        int[] at = new int[2];
        cell(rows, 1, 0).getLocationInWindow(at);
        // Row 1 cell 0 is c0, the newest photo, coloured rgb(200, 0, 0); the delta of 12 allows
        // for JPEG loss.
        assertEquals(200, Color.red(screenshot("camera-album").getPixel(at[0] + 10, at[1] + 10)), 12);
    }

    @Test
    public void albumListPicksAlbum() throws Exception {
        start(true);
        activity.findViewById(R.id.top_other_bucket).performClick();
        settle();
        assertEquals(View.VISIBLE, list(1).getVisibility());
        // Two albums exist: the camera album and Travel.
        assertEquals(2, list(1).getAdapter().getItemCount());
        screenshot("album-list");
        list(1).getChildAt(0).performClick();
        settle();
        assertEquals("Travel", title());
        // Travel has one photo, so its list holds one header and one row.
        assertEquals(2, list(0).getAdapter().getItemCount());
    }

    @Test
    public void tapOpensEditorOrToasts() throws Exception {
        start(true);
        // Row 3 cell 1 is the broken file, the oldest photo in the camera album, so opening it
        // fails with a toast.
        cell(list(0), 3, 1).performClick();
        settle();
        assertEquals(activity.getString(R.string.invalid_file), ShadowToast.getTextOfLatestToast());
        // Row 1 cell 2 is c2, 120 s before noon, so its path is what the editor is handed.
        cell(list(0), 1, 2).performClick();
        settle();
        Intent it = shadowOf(activity).getNextStartedActivity();
        assertEquals(MakeupActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(CameraStorage.cameraDir + "/c2.jpg", it.getStringExtra("path"));
    }

    @Test
    public void photoOffMainStorageOpensThroughContentUri() throws Exception {
        // A temp directory lies outside the storage root set in addPhotos. Its photo is dated noon
        // + 7200, which makes it the newest.
        String card = java.nio.file.Files.createTempDirectory("card").toString();
        add(card + "/DCIM/m0", Color.GREEN, noon + 7200);
        start(true);
        cell(list(0), 1, 2).performClick();
        settle();
        // A camera photo lies under the storage root, so the editor gets a plain path relative to
        // it.
        assertEquals("/external/DCIM/Camera/c2.jpg", shadowOf(activity).getNextStartedActivity().getData().getPath());
        activity.findViewById(R.id.top_other_bucket).performClick();
        settle();
        list(1).getChildAt(0).performClick();
        settle();
        cell(list(0), 1, 0).performClick();
        settle();
        // The off-storage photo is handed over as a content URI instead. Reading through that URI
        // must return exactly the file's bytes.
        Uri uri = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("content", uri.getScheme());
        byte[] read = new byte[8192];
        // A single read of 8192 bytes is enough for a 64 by 48 JPEG.
        int n = activity.getContentResolver().openInputStream(uri).read(read);
        assertArrayEquals(java.nio.file.Files.readAllBytes(new File(card + "/DCIM/m0.jpg").toPath()), Arrays.copyOf(read, n));
    }

    @Test
    public void selectThenDeleteForGood() throws Exception {
        start(true);
        View delete = layout.getChildAt(2);
        // The long press enters selection mode and also selects c0; the two clicks on c2 select it
        // and then clear it again, so only c0 and c1 end up selected.
        cell(list(0), 1, 0).performLongClick();
        settle();
        assertEquals(View.VISIBLE, delete.getVisibility());
        cell(list(0), 1, 1).performClick();
        cell(list(0), 1, 2).performClick();
        cell(list(0), 1, 2).performClick();
        screenshot("after-delete");
        delete.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.back_dialog_confirm).performClick();
        settle();
        assertFalse(exists("c0") || exists("c1"));
        assertTrue(exists("c2"));
        // Pausing and resuming reloads the album from storage. The first row then holds the three
        // photos left: c2, c3 and c4.
        controller.pause().resume();
        settle();
        assertEquals(3, ((RecyclerView) list(0).getChildAt(1).findViewById(R.id.rv_photos)).getChildCount());
    }

    @Test
    public void shareSelected() throws Exception {
        start(true);
        PhotoFragment f = host(GalleryLoader.getInstance(activity).getDefaultBucket());
        RecyclerView rows = f.getView().findViewById(R.id.list);
        // Long-pressing c3 and clicking c4 select two photos, so the share intent carries two
        // stream URIs.
        cell(rows, 1, 3).performLongClick();
        settle();
        cell(rows, 1, 4).performClick();
        f.getView().findViewById(R.id.iv_share).performClick();
        Intent it = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, it.getAction());
        assertEquals(2, it.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void backStepsOut() throws Exception {
        start(true);
        cell(list(0), 1, 0).performLongClick();
        settle();
        // Back is handled one layer at a time: first selection mode, then the album list, and only
        // then the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, layout.getChildAt(2).getVisibility());
        activity.findViewById(R.id.top_other_bucket).performClick();
        settle();
        activity.onBackPressed();
        settle();
        assertEquals(View.GONE, list(1).getVisibility());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storageRefused() throws Exception {
        start(false);
        // 10 is the request code the gallery uses for its storage request.
        assertEquals(10, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // -1 is PERMISSION_DENIED; the refusal should lead to a dialog that points to the app
        // settings.
        activity.onRequestPermissionsResult(10, storage, new int[]{-1});
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.request_setting_storage_permission),
                ((TextView) d.findViewById(R.id.alter_dialog_main_text)).getText().toString());
        d.findViewById(R.id.back_dialog_confirm).performClick();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.application).grantPermissions(storage);
        // The grant result arrives while the activity is paused; after resume it must load, and
        // then shows the camera album.
        controller.pause();
        activity.onRequestPermissionsResult(10, storage, new int[]{0});
        controller.resume();
        settle();
        assertEquals("Camera", title());
    }

    @Test
    public void fragmentShowsItsBucket() throws Exception {
        start(true);
        PhotoFragment f = host(GalleryLoader.getInstance(activity).getBuckets().get(0));
        RecyclerView rows = f.getView().findViewById(R.id.list);
        assertEquals(2, rows.getAdapter().getItemCount());
        // The first bucket is an album with one photo: one header and a one-photo row.
        assertEquals(1, ((RecyclerView) rows.getChildAt(1).findViewById(R.id.rv_photos)).getChildCount());
        screenshot("bucket-fragment");
    }

    @Test
    public void selectionRules() throws Exception {
        start(true);
        View delete = layout.getChildAt(2);
        cell(list(0), 1, 0).performLongClick();
        settle();
        // Clicking the long-pressed photo clears it again, and with nothing selected the delete
        // button is disabled.
        cell(list(0), 1, 0).performClick();
        assertFalse(delete.isEnabled());
        cell(list(0), 1, 1).performClick();
        delete.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.back_dialog_cancel).performClick();
        assertTrue(exists("c1"));
        delete.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.back_dialog_confirm).performClick();
        // The file checks come straight after confirm, with no settle(), so c1 is deleted and c0
        // kept.
        assertTrue(exists("c0") && !exists("c1"));
    }

    @Test
    public void defaultIsNewestWithoutCameraPhotos() throws Exception {
        // Only the MediaStore rows are removed; the files stay. With no camera photos listed, the
        // gallery opens the album with the newest photo.
        RuntimeEnvironment.application.getContentResolver().delete(Media.EXTERNAL_CONTENT_URI, Media.DATA + " LIKE ?", new String[]{CameraStorage.cameraDir + "%"});
        start(true);
        assertEquals("Travel", title());
    }

    @Test
    public void groupsByLocalDayWithHeaders() {
        // noon - 43200 is the first second of that local day. a is its last second, b its first,
        // and c the last second of the day before.
        long d = noon - 43200;
        List<PhotoInfo> p = Arrays.asList(new PhotoInfo("a", d + 86399), new PhotoInfo("b", d), new PhotoInfo("c", d - 1));
        List<ArrayList<PhotoInfo>> rows = GalleryUtil.insertDateHeaders(GalleryUtil.groupByDate(p));
        // Each day gets a header row holding only its first photo, followed by that day's photo
        // row.
        assertEquals(Arrays.asList(Arrays.asList(p.get(0)), p.subList(0, 2), Arrays.asList(p.get(2)), p.subList(2, 3)), rows);
        // The header for c and c's photo row hold the same single photo, so isDateHeader has to
        // tell them apart by more than their contents.
        assertTrue(GalleryUtil.isDateHeader(rows.get(2)) && !GalleryUtil.isDateHeader(rows.get(3)));
    }
}
