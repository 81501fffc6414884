/*
 * Checks that AppConfig keeps its settings in the "config_pref" shared preferences. It covers the
 * defaults AppConfig reports, and that values written through it or straight into the preferences
 * are read back.
 */
package com.cydelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    @Test
    public void settingsLiveInSharedPreferences() {
        // Clears the singleton so this test gets a fresh AppConfig with no context set.
        ReflectionHelpers.setStaticField(AppConfig.class, "instance", null);
        AppConfig config = AppConfig.getInstance();
        // CameraActivity asks before any activity has set the context.
        assertTrue(config.isFirstLaunch());
        config.context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = config.context.getSharedPreferences("config_pref", Context.MODE_PRIVATE);

        // The test expects these defaults: watermark index 1 and rotation 0.
        assertTrue(config.isFirstLaunch());
        assertTrue(config.getBoolean("key_makeup_help_view"));
        assertTrue(config.shouldSetWatermark());
        assertEquals(1, config.getWatermarkIndex());
        assertEquals(0f, config.getCameraRotateDegree(1), 0f);
        assertTrue(config.isFirstWatermarkLoad());
        // isFirstWatermarkLoad returns true once, then false on the next call.
        assertFalse(config.isFirstWatermarkLoad());

        // Writing 0 under this key is what makes isFirstLaunch turn false.
        config.saveInt("isFirstLaunchInMain", 0);
        config.saveString("path", "/a.jpg");
        config.saveBoolean("key_makeup_help_view", false);
        config.setWatermarkIndex(3);
        config.setMakeupItemPath("packs/coral");
        prefs.edit().putBoolean("set_watermark", false).putFloat("camera_rotate_degree_1", 90f).apply();

        assertFalse(config.isFirstLaunch());
        assertEquals("/a.jpg", prefs.getString("path", null));
        assertFalse(config.getBoolean("key_makeup_help_view"));
        assertEquals(3, config.getWatermarkIndex());
        assertEquals("packs/coral", config.getMakeupItemPath());
        assertFalse(config.shouldSetWatermark());
        // Rotation is stored per camera id under "camera_rotate_degree_" plus the id, so camera 0
        // keeps its default of 0.
        assertEquals(90f, config.getCameraRotateDegree(1), 0f);
        assertEquals(0f, config.getCameraRotateDegree(0), 0f);
    }
}
