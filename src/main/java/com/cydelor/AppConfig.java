/*
 * Process-wide settings holder: a single instance, created on first request, keeps the screen
 * size, the application context and the locale country and language, and wraps a private
 * SharedPreferences file named "config_pref". BaseActivity.onCreate fills in the screen size and
 * context. Every preference accessor except isFirstLaunch reaches the preferences through that
 * context the first time, then reuses the cached object. Each reader supplies its own default, so
 * unsaved keys read as true, 0.0f, 1 or the watermark rule below.
 */
package com.cydelor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;

import com.cydelor.engine.MakeUpEngine;
import com.cydelor.util.AppUtil;

import java.util.Locale;

public class AppConfig {
    private static AppConfig instance = null;
	/**
	 * Display size in pixels as read by BaseActivity.onCreate; 0 until an activity has been
	 * created.
	 */
	public int screenWidth = 0;
	public int screenHeight = 0;
	public boolean optionEnabled = false, featureEnabled = false;
	public boolean flashSupported = false, fromLauncher = false;
	// Saving in the editor opens the share screen.
	public boolean useShareActivity = true;
	/**
	 * Application context stored by BaseActivity.onCreate; the preference methods dereference it
	 * whenever preferences is still null, so they need it set first.
	 */
	public Context context = null;
	private String cachedText = null;
	private int cachedIndex = -1;
	public String country = null;
	public Bitmap faceMarkBitmap = null;
	private MakeUpEngine makeUpEngine = null;
	/**
	 * Fetched once from context, then shared by every accessor.
	 */
	private SharedPreferences preferences = null;
	/**
	 * Language here and country in the constructor are read from the default locale once, when the
	 * instance is built, so a later locale change while the process runs is not picked up.
	 */
	public final String language = Locale.getDefault().getLanguage();
	
	private AppConfig() {
		country = Locale.getDefault().getCountry();
	}
	
	public static AppConfig getInstance() {
		if (instance == null) {
			instance = new AppConfig();
		}
		return instance;
	}
	
	public boolean isTurkey() {
		// A null country answers false instead of throwing.
		return (country == null) ? false : country.equals("TR");
	}
	
	public boolean isRestricted() {
		return false;
	}
	
	public boolean isSdcardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * True until "isFirstLaunchInMain" is stored as 0. CameraActivity asks in a field initializer,
	 * before BaseActivity has set context: then it answers true, as its only use is to store that
	 * 0, which leaves a stored 0 as it was.
	 */
	public boolean isFirstLaunch() {
		if (context == null)
			return true;
		if(preferences==null)
			preferences = context.getSharedPreferences("config_pref", Context.MODE_PRIVATE);
		return preferences.getInt("isFirstLaunchInMain", 1) != 0;
	}
	
	/**
	 * Writes use apply(), which updates the in-memory values at once and saves to disk in the
	 * background.
	 */
	public void saveInt(String key, int value) {
		if(preferences==null)
			preferences = context.getSharedPreferences("config_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		editor.apply();
	}
	
	public void saveString(String key, String value) {
		if(preferences==null)
			preferences = context.getSharedPreferences("config_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.apply();
	}
	
	public void saveBoolean(String key, boolean value) {
		if(preferences==null)
			preferences = context.getSharedPreferences("config_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.apply();
	}
	
	public boolean getBoolean(String key) {
		if(preferences==null)
			preferences = context.getSharedPreferences("config_pref", Context.MODE_PRIVATE);
		// A key that was never stored reads as true.
		return preferences.getBoolean(key, true);
	}
	
	public boolean shouldShowFacePointGuide() {
		if(preferences==null)
			preferences = context.getSharedPreferences("config_pref", Context.MODE_PRIVATE);
		return preferences.getBoolean("face_point_guide", true);
	}
	
	public float getCameraRotateDegree(int id) {
		if(preferences==null)
			preferences = context.getSharedPreferences("config_pref", Context.MODE_PRIVATE);
		// One entry per camera id, e.g. id 1 reads "camera_rotate_degree_1"; nothing saved means 0
		// degrees.
		return preferences.getFloat("camera_rotate_degree_" + id, 0.0f);
	}
	
	public void setMakeupItemPath(String path){
		if(preferences == null)
			preferences = context.getSharedPreferences("config_pref",Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("makeup_item_index_pre", path);
		editor.apply();
	}
	
	public String getMakeupItemPath(){
		if(preferences == null)
			preferences = context.getSharedPreferences("config_pref", Context.MODE_PRIVATE);
		return preferences.getString("makeup_item_index_pre", "");
	}
	
	public boolean shouldSetWatermark() {
		if(preferences==null)
			preferences = context.getSharedPreferences("config_pref", Context.MODE_PRIVATE);
		// the watermark defaults to on unless the app utility says otherwise
		boolean shouldSet = !AppUtil.isWatermarkFree(context) ? true : false;
		// A saved "set_watermark" value overrides that default; e.g. with nothing saved and
		// AppUtil reporting watermark-free, this returns false.
		return preferences.getBoolean("set_watermark", shouldSet);
	}
	
	public int getWatermarkIndex() {
		if(preferences==null)
			preferences = context.getSharedPreferences("config_pref", Context.MODE_PRIVATE);
		// Index 1 when nothing has been saved.
		return preferences.getInt("watermark_index", 1);
	}
	
	public void setWatermarkIndex(int index) {
		if(preferences == null)
			preferences = context.getSharedPreferences("config_pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("watermark_index", index);
		editor.apply();
	}
	
	public boolean isFirstWatermarkLoad() {
		if(preferences == null)
			preferences = context.getSharedPreferences("config_pref", Context.MODE_PRIVATE);
		// True on the first call only: the false written below is seen by the next call at once,
		// since apply() updates memory before disk.
		boolean isFirst = preferences.getBoolean("load_watermark", true);
		if(isFirst) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("load_watermark", false);
			editor.apply();
		}
		return  isFirst;
	}
}
