/*
 * Checks that CameraStorage writes the JPEG bytes unchanged to disk and adds a MediaStore row with
 * title, type and EXIF orientation. It also checks that the content Uri reads back the same bytes,
 * that a failed write returns null without adding a row, and that PermissionRequester.deletePhotos
 * removes both the file and its row.
 */
package com.cydelor.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CameraStorageTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** A JPEG whose EXIF says "rotate 90", as the camera writes it when held sideways. */
    private byte[] jpeg() throws Exception {
        File tmp = File.createTempFile("shot", ".jpg");
        FileOutputStream out = new FileOutputStream(tmp);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // Bitmap.compress writes no orientation, so the tag is added afterwards by rewriting the
        // temp file's EXIF.
        ExifInterface exif = new ExifInterface(tmp.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        return Files.readAllBytes(tmp.toPath());
    }

    /**
     * The assertions read the columns by position: 0 title, 1 mime type, 2 orientation, 3 file
     * path.
     */
    private Cursor rows() {
        return resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"title", "mime_type",
                "orientation", "_data"}, null, null, null);
    }

    @Test
    public void savesFileAndMediaStoreRow() throws Exception {
        byte[] data = jpeg();
        CameraStorage.ensureCameraDir();
        String path = CameraStorage.cameraDir + "/IMG_1.jpg";
        Uri uri = CameraStorage.saveImage(resolver, path, 1000L, null, data, 40, 30);

        assertArrayEquals(data, Files.readAllBytes(new File(path).toPath()));
        Cursor c = rows();
        c.moveToFirst();
        // The title is the file name without its .jpg extension.
        assertEquals("IMG_1", c.getString(0));
        assertEquals("image/jpeg", c.getString(1));
        // The row's orientation is taken from the EXIF rotate-90 tag, not from the passed width
        // and height.
        assertEquals(90, c.getInt(2));
        c.close();
        // Reading through the returned content Uri yields exactly the bytes that were saved.
        InputStream in = resolver.openInputStream(uri);
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) read.write(buf, 0, n);
        in.close();
        assertArrayEquals(data, read.toByteArray());
    }

    @Test
    public void failedWriteAddsNoRowAndRequestRemovesPhotos() throws Exception {
        byte[] data = jpeg();
        // Saving into a directory that does not exist returns null. The later count of 1 shows it
        // left no row.
        assertNull(CameraStorage.saveImage(resolver, "/no/such/dir/x.jpg", 1L, null, data, 40, 30));
        CameraStorage.ensureCameraDir();
        String keep = CameraStorage.cameraDir + "/keep.jpg", gone = CameraStorage.cameraDir + "/gone.jpg";
        CameraStorage.saveImage(resolver, keep, 1L, null, data, 40, 30);
        Uri uri = CameraStorage.saveImage(resolver, gone, 2L, null, data, 40, 30);
        // A 40x30 picture bounded to 10x10 keeps its ratio and comes back 10 wide, with the 7.5
        // height ending as 8.
        Bitmap small = BitmapUtil.decodeUri(uri, RuntimeEnvironment.getApplication(), 10, 10);
        assertEquals(10, small.getWidth());
        assertEquals(8, small.getHeight());

        PermissionRequester.deletePhotos(Robolectric.buildActivity(Activity.class).get(), new String[]{gone});
        assertFalse(new File(gone).exists());
        Cursor c = rows();
        // Only the kept photo's row remains, so the delete removed the row as well as the file.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(keep, c.getString(3));
        c.close();
    }
}
