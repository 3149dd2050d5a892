/*
 * Shows toasts with a custom layout through one lazily created shared instance, and posts every
 * show and cancel to a main-thread Handler so any thread can call it. The static makeText and
 * cancel methods route to that instance. The instance keeps the last shown toast in mToast. Unless
 * append is set, a new toast cancels the previous one first, so toasts replace each other instead
 * of queuing.
 */
package com.evrelin.main.support.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import evrelin.talkback.R;

public class MyToast {


	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static MyToast mInstance = null;


	public static MyToast getInstance(){
		if(mInstance == null){
			mInstance = new MyToast();
		}
		return mInstance;
	}

	private Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * The most recent toast; it is only read and written inside runnables on the main thread,
	 * which is how cancel reaches it.
	 */
	private Toast mToast = null;

	/**
	 * @param context
	 * @param toastContent  Toast的显示内容
	 * @param duration Toast.LENGTH_LONG 或者 Toast.LENGTH_SHORT
	 * @param append 是否补充
	 * @param customGravity 是否定制Gravity
     */
	private void realMakeText(final Context context, final String toastContent,
							  final int duration,final boolean append, final boolean customGravity){
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				// The toast is built and inflated with the application context, not the caller's
				// context.
				Context ctx = context.getApplicationContext();
				Toast toast = new Toast(ctx);
				LayoutInflater inflater = LayoutInflater.from(ctx);
				View view = inflater.inflate(R.layout.layout_my_toast, null);
				TextView textViewMyToastContent = (TextView) view.findViewById(R.id.textViewMyToastContent);
				textViewMyToastContent.setText(toastContent);
				toast.setView(view);
				toast.setDuration(duration);
				if (customGravity) {
					// A customGravity toast is pinned to the top with no offset; otherwise the
					// system default position applies.
					toast.setGravity(Gravity.TOP, 0, 0);
				}
				// With append false, the previous toast is dismissed before this one shows.
				// makeText always passes false.
				if(mToast != null && !append){
					mToast.cancel();
				}
				mToast = toast;
				toast.show();
			}

		});

	}

	/**
	 * @param context
	 * @param text
	 * @param duration Toast.LENGTH_LONG 或者 Toast.LENGTH_SHORT
	 */
	public static void makeText(Context context, String text, int duration) {
		getInstance().realMakeText(context, text, duration, false, false);
	}

	private void cancelToast(){
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				if (mToast != null) {
					mToast.cancel();
				}
			}

		});

	}

	public static void cancel() {
		getInstance().cancelToast();
	}
}
