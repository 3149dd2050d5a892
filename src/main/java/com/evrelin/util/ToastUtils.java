/*
 * Shows at most one toast at a time: each show call cancels the toast held by the shared instance
 * before building a new one. showToast makes a plain text toast, while showWarning inflates
 * toast_layout with the text and an optional image and centers it on screen.
 */
package com.evrelin.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import evrelin.talkback.R;

public class ToastUtils {
	private Context context;
	private static ToastUtils toastUtils;
	private View warningView;
	private Toast toast;
	
	private ToastUtils(Context context){
		this.context = context;
	}
	
	/**
	 * The instance is created on first use, and only the first context passed is kept; contexts
	 * given in later calls are ignored.
	 */
	public static ToastUtils getToastUtils(Context context){
		if(toastUtils == null){
			toastUtils = new ToastUtils(context);
		}
		
		return toastUtils;
	}
	
	public void showToast(String text,int duration){
		if(toast!=null){cancel();}
		toast = Toast.makeText(context, text, duration); // 获取Toast 实例
		toast.setText(text);
		toast.setDuration(duration); // 设置显示时间
		toast.show();
	}
	
	public void showWarning(String text){
		showWarning(text, 0, Toast.LENGTH_SHORT);
	}
	
	public void showWarning(String text,int id,int duration){
		if(toast!=null){cancel();}
		toast = new Toast(context);
		
		// 设置自定义模板布局
		warningView = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
		// 设置传入的图片内容
		if(id!=0){
			ImageView toastImg = (ImageView) warningView.findViewById(R.id.toast_img);
			toastImg.setImageResource(id);			
		}
  	    // 设置传入的字符串内容
        TextView textV = (TextView) warningView.findViewById(R.id.toast_text);
        textV.setText(text);
        toast.setView(warningView);
        toast.setDuration(duration); // 设置显示时间
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show(); 		
	}
	
	/**
	 * Callers check that toast is non-null before calling this.
	 */
	private void cancel(){
		 toast.cancel();
	}
}
