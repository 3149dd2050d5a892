/*
 * Appends timestamped lines to one text file per day in a pttlog directory under Util's save base
 * path, and echoes each message to logcat. writeException and the two-argument write only build a
 * string and pass it to write(String), while getLogFileFullNameByDate rebuilds the same per-day
 * path so a day's file can be found. All public methods are static synchronized on the class, so
 * appends never interleave.
 */
package com.evrelin.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogHelper {

	private static Object lockobj;
	private static String logdirfullname="";
	/**
	 * One formatter shared by the whole class for the day part of file names. It is only used
	 * inside this class's synchronized methods, which keeps calls to it from overlapping.
	 */
	private static final SimpleDateFormat dayFormat=new SimpleDateFormat("yyyyMMdd",Locale.CHINA);
	
	static{
		lockobj=new Object();
		try{
			logdirfullname=Util.getMyFileSaveBasePath()+"/pttlog";
			File dir=new File(logdirfullname);
			if(!dir.exists()){dir.mkdirs();}
		}catch(Exception ex){ex.printStackTrace();}
	}
	
	public static synchronized void writeException(String str,Exception ex){
		String strMsg=str==null?"":str;
		if(ex!=null){
			strMsg+=":"+ex.toString();
			if(ex.getStackTrace()!=null){
				StackTraceElement[] stes=ex.getStackTrace();
				for(StackTraceElement ste:stes){
					strMsg+="\r\n"+ste.toString();
				}
			}
		}
		write(strMsg);
	}
	
	public static synchronized void write(String str,String error){
		write(str+":"+error);
	}
	
	public static synchronized void write(String str){		
		FileOutputStream fos=null;
		try{
			Log.i("evrelin",str);
			// Empty messages still reach logcat but are not written to the file.
			if(TextUtils.isEmpty(str)){return;}
			String filename=dayFormat.format(new Date(System.currentTimeMillis()))+".txt";
			String fullname=logdirfullname+"/"+filename;
			File f=new File(fullname);
			if(!f.exists()){f.createNewFile();}
			fos=new FileOutputStream(f,true);
			str=Util.DateFormat_yyyyMMddHHmmssSSS.format(new Date(System.currentTimeMillis()))+" "+str+"\r\n";
			// The line is encoded as GB2312, so the file must be read back with that charset.
			byte[] bs=str.getBytes("gb2312");
			fos.write(bs);
			fos.flush();
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			try{
				if(fos!=null){fos.close();}
			}catch(Exception e){e.printStackTrace();}
		}
	}
	
	public static synchronized String getLogFileFullNameByDate(String dateStr) throws ParseException{
		if(TextUtils.isEmpty(dateStr)){
			return logdirfullname+"/"+dayFormat.format(new Date(System.currentTimeMillis()))+".txt";
		}
		return logdirfullname+"/"+dayFormat.format(Util.DateFormat_yyyyMMddHHmmss.parse(dateStr))+".txt";
	}
		
}
