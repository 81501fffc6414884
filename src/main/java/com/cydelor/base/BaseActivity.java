/*
 * Common base for the app's activities. onCreate records the display size and application context
 * into the shared AppConfig and creates an ActivityHandler. Work can then be posted to the
 * activity by message code and is carried out in dispatchMessage on the main thread. Starting
 * another activity rewrites file URIs on newer Android versions and plays slide transitions, and
 * finish plays the reverse slide.
 */
package com.cydelor.base;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.cydelor.AppConfig;
import com.cydelor.common.tracking.ActivityTracker;
import com.cydelor.common.util.DebugUtil;
import com.cydelor.common.util.ToastUtil;
import com.cydelor.common.util.ViewUtil;
import com.cydelor.engine.R;

import java.io.File;
import java.lang.ref.WeakReference;

public class BaseActivity extends FragmentActivity {
    protected AppConfig appConfig = AppConfig.getInstance();

	public ActivityHandler handler = null;
	public static class ActivityHandler extends Handler {

		/**
		 * Weak, so messages still queued after the activity is gone neither keep it in memory nor
		 * act on it; they are dropped.
		 */
		private WeakReference<BaseActivity> activityRef = null;

		public ActivityHandler(BaseActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			BaseActivity activity = activityRef.get();
			if (activity != null) {
				activity.dispatchMessage(msg);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ActivityTracker.onCreate(this);

		Display display = getWindowManager().getDefaultDisplay();
		Point screenPoint = new Point();
        display.getSize(screenPoint);
        appConfig.screenWidth = screenPoint.x;
        appConfig.screenHeight = screenPoint.y;
        // The application context rather than the activity, so the long-lived singleton does not
        // hold on to a destroyed activity.
        appConfig.context = getApplicationContext();
		handler = new ActivityHandler(this);
	}

	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();
	}

	protected void dispatchMessage(Message msg) {
		switch (msg.what) {
			// start the activity given in obj with request code arg1
			case 4097:
				// Goes through the override below, so the same URI rewriting and transition apply.
				startActivityForResult((Intent) msg.obj, msg.arg1);
				break;
			// finish this activity
			case 4098:
				finish();
				break;
			// stop keeping the screen on
			case 4099:
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;
			// show a toast with text resource arg1 for duration arg2
			case 4100:
				DebugUtil.assertTrue(msg.arg1 != 0);
				if (msg.arg2 == 0) {
					msg.arg2 = Toast.LENGTH_SHORT;
				}
				ToastUtil.showResToastFor(appConfig.context, msg.arg2, msg.arg1);
				break;
			// run the Runnable in obj
			case 4101:
				ViewUtil.checkTrue(msg.obj instanceof Runnable);
				((Runnable) msg.obj).run();
				break;
			// run the Runnable in obj shortly after showing a progress dialog
			case 4102:
				ViewUtil.checkTrue(msg.obj instanceof Runnable);
				// The dialog is shown first. Posting the task with a 50 ms delay hands control
				// back to the looper, so the dialog can be drawn before the task occupies the main
				// thread. The dialog is dismissed right after the task returns.
				final Dialog dialog = new Dialog(this, R.style.Theme_dialog);
				dialog.setContentView(R.layout.camera_panel_progress);
				dialog.show();
				final Runnable task = (Runnable) msg.obj;
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						task.run();
						dialog.dismiss();
					}
				}, 50L);
				break;
			default:
				DebugUtil.log("BaseActivity", "invalaid message %d", msg.what);
                // Unknown codes are logged and trip the debug assertion.
                DebugUtil.assertTrue(false);
				break;
		}
	}

	@Override
	protected void onResume() {
		ActivityTracker.onResume(this);
		super.onResume();
	}

	protected void clearKeepScreenOn() {
		// Drops any queued 4099 message before clearing the flag directly, so nothing is left
		// pending.
		handler.removeMessages(4099);
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

    @Override
    public void finish() {
        super.finish();
		// Called after super.finish so the back-slide animation replaces the default exit
		// transition.
		overridePendingTransition(com.cydelor.makeup.R.anim.slide_in_back, com.cydelor.makeup.R.anim.slide_out_back);
    }

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// file:// URIs cannot be shared on API 24+, so route them through the FileProvider
		if (android.os.Build.VERSION.SDK_INT >= 24) {
			Uri uri = intent.getData();
			if (uri != null) {
				String scheme = uri.getScheme();
				if (scheme.equals("file")) {
					File file = new File(uri.getPath());
					// Turns the file path into a content URI under this authority; getUriForFile
					// throws if the file lies outside the paths the provider is configured to
					// share.
					uri = FileProvider.getUriForFile(getApplicationContext(), "com.cydelor.makeup.provider", file);
					intent.setData(uri);
					// Lets the receiving app read the content URI.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
			}
			// A stream passed in EXTRA_STREAM is converted the same way, independently of the data
			// URI.
			Uri uriStream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			if (uriStream != null) {
				String scheme = uriStream.getScheme();
				if (scheme.equals("file")) {
					File file = new File(uriStream.getPath());
					uriStream = FileProvider.getUriForFile(getApplicationContext(), "com.cydelor.makeup.provider", file);
					intent.putExtra(Intent.EXTRA_STREAM, uriStream);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
			}
		}
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(com.cydelor.makeup.R.anim.slide_in, com.cydelor.makeup.R.anim.slide_out);
	}

}
