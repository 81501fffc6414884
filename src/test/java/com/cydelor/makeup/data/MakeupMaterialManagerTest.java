/*
 * Tests the makeup material manager against the material server the host application starts. After
 * a MakeupCache is initialised, the catalogue fills in the background. Rose and peach are already
 * local items, and coral becomes a valid local item only after download. The MakeUpEngine must
 * then visibly change a photo with that pack. The download helper turns the manager's callback
 * into a string by polling while idling the main looper, so anything posted to it can run. A
 * second test makes downloads fail, first through a pack the server lacks and then through a
 * server address nothing listens on.
 */
package com.cydelor.makeup.data;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.cydelor.common.util.PermissionRequester;
import com.cydelor.engine.MakeUpEngine;
import com.cydelor.engine.MakeUpEngineTest;
import com.cydelor.makeup.cache.MakeupCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MakeupMaterialManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final MakeupMaterialManager manager = new MakeupMaterialManager(context);

    /** Downloads item, running the main looper until the callback ends; gives "ok" or the failure. */
    private String download(MakeupItem item, final List<Integer> progress) throws InterruptedException {
        // One-element array so the anonymous callback can write the outcome back; null means no
        // callback has arrived yet.
        final String[] result = new String[1];
        manager.download(null, item, new PermissionRequester.Callback() {
            public void onSuccess() { result[0] = "ok"; }
            public void onFailure(String message) { result[0] = message; }
            public void onProgress(int percent) { progress.add(percent); }
        });
        // Polls at most 500 times 20 ms, about 10 s, idling the main looper each round; if nothing
        // arrives in that time, null is returned.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result[0];
    }

    @Test
    public void catalogueArrivesAndADownloadedPackIsALocalItemThatApplies() throws Exception {
        new MakeupCache(context).init();
        // The catalogue arrives asynchronously after init, so this waits up to about 10 s for the
        // online list to become non-empty.
        for (int i = 0; i < 500 && manager.getOnlineItems().isEmpty(); i++) Thread.sleep(20);
        List<String> names = new ArrayList<String>();
        for (OnlineMakeupItem item : manager.getOnlineItems()) names.add(item.getItemName());
        assertEquals("[rose, peach, coral]", names.toString());

        List<MakeupItem> local = manager.loadLocalItems(context);
        assertTrue(local.contains(new MakeupItem(context, "makeup/rose")) && local.contains(new MakeupItem(context, "makeup/peach")));
        // Index 2 is coral, given the order asserted above.
        OnlineMakeupItem coral = manager.getOnlineItems().get(2);
        assertFalse(coral.isValid() || local.contains(coral));

        List<Integer> progress = new ArrayList<Integer>();
        assertEquals("ok", download(coral, progress));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        MakeupItem item = new MakeupItem(context, coral.getPath());
        assertTrue(item.isValid() && manager.loadLocalItems(context).contains(item));

        // The engine draws into a mutable ARGB copy, so ori stays unchanged as the reference for
        // the pixel diff.
        Bitmap ori = MakeUpEngineTest.photo(true), bmp = ori.copy(Bitmap.Config.ARGB_8888, true);
        MakeUpEngine engine = new MakeUpEngine(context);
        engine.initEngine(bmp);
        engine.detectFacePoint(1);
        engine.makeupEffect(item.getPath(), 240, 320, 0.8f, bmp);
        // A non-zero diff over the area given by outline entry 76 shows the downloaded pack
        // actually altered the photo.
        assertTrue(MakeUpEngineTest.diff(ori, bmp, engine.getOutline()[76]) > 0);
    }

    @Test
    public void aFailedDownloadReportsFailure() throws Exception {
        // The server has no pack by this name, so the download must end in failure and leave the
        // item invalid.
        OnlineMakeupItem missing = new OnlineMakeupItem(context, "missing");
        assertNotEquals("ok", download(missing, new ArrayList<Integer>()));
        assertFalse(missing.isValid());

        // Points the server setting at port 1 on loopback, where nothing listens, so the
        // connection itself fails; commit stores it before the download reads it.
        context.getSharedPreferences("config_pref", Context.MODE_PRIVATE).edit().putString(MakeupMaterialManager.SERVER_KEY, "http://127.0.0.1:1").commit();
        assertNotEquals("ok", download(new OnlineMakeupItem(context, "coral"), new ArrayList<Integer>()));
    }
}
