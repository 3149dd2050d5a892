/*
 * Answers questions about the running device and offers small helpers. Most checks compare
 * Build.MODEL, read once into a static field, with fixed model names, exactly, ignoring case, or
 * by substring; several feature checks just delegate to those model tests. Other helpers format
 * timestamps relative to now, test numeric strings, read the status bar height by reflection,
 * decode resource bitmaps in a low-memory config, and query the camera count and Bluetooth headset
 * state.
 */
package com.evrelin.main.support.device2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class DeviceChecks {
	/**
	 * Read once at class load; every model check shares this value.
	 */
	private static final String deviceModel = Build.MODEL;
	
	public static boolean isSpecialDevice() {
		// True when any of the five model groups matches.
		return (
				isB5Device() || 
				isA3Device() ||
				isCtyonDevice() ||
				isT32Device() ||
				isYsfDevice()
				);
	}
	
	public static boolean isDatangDevice() {
		return isT32Device();
	}
	
	public static boolean isYsfDevice() {
		return isYsfModel();
	}
	
	public static boolean isUnsupported() {
		return false;
	}
	
	public static boolean isB5Device() {
		return deviceModel.equalsIgnoreCase("B5");
	}
	
	public static boolean isA3Device() {
		return deviceModel.equalsIgnoreCase("A3");
	}
	
	public static boolean isCtyonDevice() {
		// contains is case-sensitive while the equals checks ignore case, so "k801" matches, and
		// so does any model with "A3" inside, such as "XA30".
		return deviceModel.equalsIgnoreCase("K801") || deviceModel.equalsIgnoreCase("Ctyon-A3") || deviceModel.contains("A3");
	}
	
	public static boolean isS1Device() {
		// Any model containing "S1", such as "S10", matches too.
		return deviceModel.equalsIgnoreCase("SHUGUO S1") || deviceModel.contains("S1");
	}
	
	public static boolean isV2002Device() {
		return deviceModel.equalsIgnoreCase("V2002A") || deviceModel.contains("V2002");
	}
	
	public static boolean isVivo() {
		return Build.MANUFACTURER.equalsIgnoreCase("vivo");
	}
	
	public static boolean isG01aDevice() {
		// Exact, case-sensitive match, unlike most checks here.
		return deviceModel.equals("G01A");
	}
	
	public static boolean isT32Device() {
		// Matches any model containing "T32" or "D11", or exactly "X10"; the vibrate-only and
		// key-sound checks reuse this test.
		return deviceModel.equalsIgnoreCase("DATANG T32") || deviceModel.contains("T32")
                ||deviceModel.contains("D11") ||deviceModel.equals("X10");
	}
	
	/** Silent models vibrate instead of playing the PTT and warning sounds. */
	public static boolean isVibrateOnlyDevice() {
		return isT32Device();
	}

	public static boolean isKeySoundDisabled() {
		return isT32Device();
	}
	
	public static boolean isV2002Compatible() {
		return isV2002Device();
	}
	
	public static boolean isT80Device() {
		return deviceModel.contains("T80");
	}
	
	public static boolean isYsfModel() {
		return deviceModel.equals("YSF");
	}
	
    /** 
    * 是否是数字 
    */  
    public static boolean isNumeric(String mmsi){ 
        if(mmsi==null){ 
            return false;  
        }
        // An optional leading sign, then digits; since * allows zero digits, "", "-" and "+" also
        // return true.
        Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");  
        return pattern.matcher(mmsi).matches();         
    }    
    
    /**
     * 时间日期格式化
     */
    public static String formatTime(long longTime) {
        // Picks the pattern by how far the time lies from now: the same calendar day gives
        // "HH:mm:ss", up to 24 hours back or up to 365 days back gives the month-day form, and
        // anything older gives the year form. For example, 23:00 yesterday seen at 08:00 today is
        // 9 hours back, so it gets the month-day form. A future time on another day has a negative
        // difference and also gets the month-day form.
        Calendar nowTime = Calendar.getInstance();
        Calendar longTimeCal = Calendar.getInstance();
        longTimeCal.clear();
        longTimeCal.setTimeInMillis(longTime);
        String pattern = "HH:mm:ss";
        if(isSameDay(longTimeCal, nowTime)){        //和当前时间的天相同
            pattern = "HH:mm:ss";
        }else if(isWithinOneDay(longTimeCal, nowTime)){
            pattern = "MM月dd日 HH:mm:ss";
        }else if(isWithinOneYear(longTimeCal, nowTime)){
            pattern = "MM月dd日 HH:mm:ss";
        }else{
            pattern = "yyyy/MM/dd HH:mm";
        }
        Date date = new Date(longTime);
        // A new formatter is built on each call.
        SimpleDateFormat mFormat = new SimpleDateFormat(pattern, Locale.PRC);
        return mFormat.format(date);
    }

    /**
     * 判断两个calendar实例化对象是不是同一天
     */
    public static boolean isSameDay(Calendar calendarA, Calendar calendarB){
        boolean isSameDay = false;
        // Null on either side gives false; compares the year, month and day-of-month fields in
        // each Calendar's own time zone.
        if(calendarA!= null && calendarB!= null)
            isSameDay = (calendarA.get(Calendar.YEAR) == calendarB.get(Calendar.YEAR)
                    && (calendarA.get(Calendar.MONTH) == calendarB.get(Calendar.MONTH))
                    && (calendarA.get(Calendar.DATE) == calendarB.get(Calendar.DATE)));
        return isSameDay;
    }
    /**
     * 判断calendarB与calendarA的时间差是否在一天以内
     */
    public static boolean isWithinOneDay(Calendar calendarA, Calendar calendarB){
        boolean isSameDay = false;
        // The difference is B minus A in milliseconds; 86,400,000 or less counts, as does any
        // negative value when A is after B.
        if(calendarA!= null && calendarB!= null)
            isSameDay = ((calendarB.getTimeInMillis() - calendarA.getTimeInMillis()
                    ) <= 24 * 60 * 60 * 1000L);
        return isSameDay;
    }
    /**
     * 判断calendarB与calendarA的时间差是否在一年以内
     */
    public static boolean isWithinOneYear(Calendar calendarA, Calendar calendarB){
        boolean isSameDay = false;
        // 365 days is 31,536,000,000 ms, which exceeds the int range; the leading 365L makes the
        // whole product long.
        if(calendarA!= null && calendarB!= null)
            isSameDay = (calendarB.getTimeInMillis() - calendarA.getTimeInMillis()
                    ) <= 365L * 24 * 60 * 60 * 1000;
        return isSameDay;
    }
    /**
     * 获取状态栏高度
     */
    public static int getStatusBarHeight(Context context) {
        int statusBarHeight = -1;
        try {
            // Reads the status_bar_height field of the platform's internal dimen class by
            // reflection to get a resource id, then converts it to pixels; any failure leaves -1.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object o = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(o).toString());
            statusBarHeight = context.getResources().getDimensionPixelSize(x);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return statusBarHeight;
    }
    /** 
     * 以最省内存的方式读取本地资源的图片
     * @param resId 资源的id
     */  
     public static Bitmap decodeBitmap(Context context,int resId){  
            BitmapFactory.Options opt = new BitmapFactory.Options();  
            // RGB_565 takes 2 bytes per pixel instead of 4, so a 100x100 image needs 20,000 bytes
            // rather than 40,000.
            opt.inPreferredConfig = Bitmap.Config.RGB_565;   
            opt.inPurgeable = true;  
            opt.inInputShareable = true;  
             //获取资源图片  
            InputStream is = context.getResources().openRawResource(resId);  
            Bitmap bitmap;
            try {
                // decodeStream returns null if the resource can't be decoded; the stream is closed
                // in finally either way.
                bitmap = BitmapFactory.decodeStream(is,null,opt);
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return bitmap;  
     }
     
    /**
     * 此设备是否只有一个相机
     */
    public static boolean hasSingleCamera() {
        int cameraCount = Camera.getNumberOfCameras();
        // True only for exactly one camera; zero or two cameras return false.
        return cameraCount == 1;
    }
    
    public static boolean isBluetoothHeadsetConnected() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();
        // No adapter means the device has no Bluetooth, which is reported as not connected.
        if (mBluetoothAdapter == null) {
            return false;
        }
        // STATE_CONNECTED is a static constant reached through the instance; any other state, such
        // as connecting, returns false.
        return mBluetoothAdapter.STATE_CONNECTED == mBluetoothAdapter
                .getProfileConnectionState(BluetoothHeadset.HEADSET);
    }
}
