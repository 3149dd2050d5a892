package com.evrelin.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Shows one view in a window above other apps, which needs the overlay permission, and removes it
 * again. There is at most one floating view; showing another replaces it.
 */
public class FloatingFunc {
	private static View floatView;

	/**
	 * Full screen, or else a third of the activity window's size in its top left corner.
	 */
	public static void show(Activity activity, Window window, View view, boolean fullScreen) {
		close(activity);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
				: WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		lp.format = PixelFormat.RGBA_8888;
		lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		lp.gravity = Gravity.LEFT | Gravity.TOP;
		lp.width = fullScreen ? WindowManager.LayoutParams.MATCH_PARENT : window.getDecorView().getWidth() / 3;
		lp.height = fullScreen ? WindowManager.LayoutParams.MATCH_PARENT : window.getDecorView().getHeight() / 3;
		getWindowManager(activity).addView(view, lp);
		floatView = view;
	}

	public static void close(Activity activity) {
		if (floatView == null)
			return;
		try {
			getWindowManager(activity).removeView(floatView);
		} catch (Exception e) {
			LogHelper.writeException("FloatingFunc.close Error", e);
		}
		floatView = null;
	}

	private static WindowManager getWindowManager(Activity activity) {
		return (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
	}
}
