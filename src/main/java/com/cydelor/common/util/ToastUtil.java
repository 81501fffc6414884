/*
 * Shows toasts through one cached Toast, so a new message replaces the text of the current one
 * instead of queueing another; every helper ends in showFormattedToast.
 */
package com.cydelor.common.util;

import android.content.Context;
import android.widget.Toast;

import java.util.WeakHashMap;

public class ToastUtil {
	
	private static WeakHashMap<String, Toast> toastCache = new WeakHashMap<String, Toast>();

	public static void showToast(Context context, String msg) {
		showFormattedToast(context, 0, "%s", msg);
	}
	
	public static void showResToast(Context context, int resId) {
		showToast(context, context.getString(resId));
	}
	
	public static void showResToastFor(Context context, int duration, int resId) {
		showFormattedToast(context, duration, "%s", context.getString(resId));
	}
	
	public static void showFormattedToast(Context context, int duration, String format, Object... args) {
		Toast toast = toastCache.get("");
		String text = String.format(format, args);
		// The first call fixes the context and duration, and later calls only change the text.
		if (toast == null) {
			toast = Toast.makeText(context, format, duration);
			toastCache.put("", toast);
		}
		toast.setText(text);
		toast.show();
	}
}
