/*
 * Checks a web service for a newer version of the app, prompts the user, downloads the new APK and
 * hands it to the system package installer. start() runs one check right away and registers a
 * receiver plus a repeating hourly alarm that broadcasts to it, so each alarm starts a new check.
 * CheckNewVersonTask stores the server's reply in newVersoninfo, and showNewVersonWarning and
 * DownLoadNewAPKTask then read it, so a download needs a finished check first. start() also
 * fetches a user logo picture on its own thread, and a second task can fetch and offer a separate
 * monitor APK when that package is not installed.
 */
package com.evrelin.main.service;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.evrelin.core.ConfigHelper;
import com.evrelin.main.entity.PTTVersonInfo;
import com.evrelin.main.util.WebServiceRunTime;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VersonUpgradeHelper {
	
	private static final String TAG = "VersionUpgradeHelper";
	
	private Context mcontext;
	
	/**
	 * Written by CheckNewVersonTask on its background thread after every query, including a null
	 * reply. It is then read on the main thread by the upgrade prompt and by the APK download.
	 */
	private PTTVersonInfo newVersoninfo;

	/**
	 * Both APK downloads save into this one folder under Util.getMyFileSaveBasePath(), so two URLs
	 * ending in the same file name resolve to the same local file.
	 */
	private static final String apkfoldername = "pttapkfile";
	
	//每小时检查一次新版本
	private static final String AlarmBroadcastCheckNewVersonAction = "evrelin.talkback.AlarmBroadcastCheckNewVersonReceiver";
	/**
	 * Null until start() runs; stop() unregisters it only when it is non-null, so calling stop()
	 * without start() does nothing.
	 */
	private AlarmBroadcastReceiver alarmReceiver;
	private AlarmManager am;
	/**
	 * The same PendingIntent object is later passed to AlarmManager.cancel() in stop(), which is
	 * how the repeating alarm is matched and removed.
	 */
	private PendingIntent pichecknewverson;	
	
	public VersonUpgradeHelper(Context context)
	{
		this.mcontext = context;
	}
	
	/**
	 * The receiver is registered before the alarm is set, so the first broadcast already has a
	 * listener. If any step throws, the later steps are skipped and the exception is only logged.
	 * For example, a failed registration means no alarm, no immediate check and no logo download.
	 */
	public void start()
	{
		try
		{
			RegistBroadcastReceiver();
			RegistAlarmManger();
			
			//启动查找新版本的线程
			new CheckNewVersonTask().execute();
			
			// The logo download does blocking network and file I/O, so it runs on a plain thread
			// outside the AsyncTask used for version checks.
			Thread downuserlogopicTheread = new Thread(new Runnable(){
				public void run()
				{
					startDownloadUserLogoPic();
				}
			});
			downuserlogopicTheread.start();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			LogHelper.writeException("VersonUpgradeHelper.start Error", e);
		}
	}
	
	/**
	 * Calling this a second time makes unregisterReceiver throw, because the receiver is already
	 * unregistered; the catch below only logs that.
	 */
	public void stop()
	{
		try
		{
			UnRegistBroadcastReceiver();
			UnRegistAlarmManger();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			LogHelper.writeException("VersonUpgradeHelper.destroy Error", e);
		}
	}
	
	/**
	 * Starts the monitor APK download only when checkApkExist reports that the package is not
	 * found.
	 */
	private void checkPttMonitorApkExists()
	{
		try
		{
			if(checkApkExist(mcontext))
			{
				return;
			}
			else
			{
				//下载PttMonitor安装包
				new DownLoadPttMonitorAPKTask().execute();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * A missing package makes getApplicationInfo throw NameNotFoundException, which the empty
	 * catch turns into false. GET_UNINSTALLED_PACKAGES also counts packages that were removed but
	 * kept their data.
	 */
	public static boolean checkApkExist(Context context)
	{
		boolean bret = false;
		
		try
		{
			ApplicationInfo ainfo = context.getPackageManager().getApplicationInfo("com.evrelin.pttmonitor", PackageManager.GET_UNINSTALLED_PACKAGES);
			if(ainfo !=null)
			{
				bret = true;
			}
		}
		catch(Exception e)
		{
		}
		
		return bret;
	}
	
	/**
	 * Each alarm broadcast builds a new CheckNewVersonTask, because an AsyncTask instance can be
	 * executed only once.
	 */
	class AlarmBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			try
			{
				// 每一次系统的闹钟时，执行的操作
				new CheckNewVersonTask().execute();
			}
			catch(Exception eee)
			{
				eee.printStackTrace();
			}
		}
	}
	
	private void RegistBroadcastReceiver()
	{
		alarmReceiver = new AlarmBroadcastReceiver();
		IntentFilter localIntentFilter = new IntentFilter();
		localIntentFilter.addAction(AlarmBroadcastCheckNewVersonAction);
		mcontext.registerReceiver(alarmReceiver, localIntentFilter);
	}
	
	private void UnRegistBroadcastReceiver()
	{
		if (alarmReceiver != null)
		{
			mcontext.unregisterReceiver(alarmReceiver);
		}
	}
	
	private void RegistAlarmManger()
	{
		try
		{
			am = (AlarmManager) mcontext.getSystemService(Context.ALARM_SERVICE);
			if (am != null)
			{
				Intent i = new Intent(AlarmBroadcastCheckNewVersonAction);
				pichecknewverson = PendingIntent.getBroadcast(mcontext, 0, i, 0);
				// The first trigger is one interval after now, so it does not repeat the check
				// that start() has just launched. RTC_WAKEUP fires even while the device is
				// asleep.
				am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3600000,3600000, pichecknewverson);//每隔1小时执行1次
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void UnRegistAlarmManger()
	{
		if (am != null)
		{
			am.cancel(pichecknewverson);
		}
	}
	

	/**
	 * 确认是否升级提示
	 */
	public void showNewVersonWarning()
	{	    
		// The dialog cannot be dismissed with the back key, so the user must press one of its
		// buttons.
		AlertDialog.Builder builder = new AlertDialog.Builder(mcontext)
		.setIcon(android.R.drawable.btn_star_big_on)
		.setTitle("系统升级提示")
		.setCancelable(false)
		.setMessage("系统有新版本[V"+newVersoninfo.getVersonCode()+"]，是否需要升级？")
		.setPositiveButton("去升级", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which)
				{
				  new DownLoadNewAPKTask().execute();
				}
			});
		
		// The "later" button is added only for a non-forced version. Without it, the only way out
		// of the dialog is to start the download.
		if(newVersoninfo!=null)
		{
			if(!newVersoninfo.getIsForce())
			{
				builder.setNegativeButton("以后再说", null);
			}
		}
		
	    builder.create().show();
	}
	
	/**
	 * 下载新版本安装包的任务
	 */
	class DownLoadNewAPKTask extends AsyncTask<Integer, Long, String> 
	{
		/**
		 * Created in the constructor, shown in onPreExecute, and dismissed in onPostExecute or
		 * onCancelled.
		 */
		private ProgressDialog progressDialog;
		private String newapkfile = "";
		
		public DownLoadNewAPKTask()
		{
			this.progressDialog = new ProgressDialog(mcontext);
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.progressDialog.setTitle("正在下载新版本...");
            this.progressDialog.setIcon(android.R.drawable.stat_sys_download);
            this.progressDialog.setCancelable(false);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			this.progressDialog.dismiss();
		}

		/**
		 * Returns the local APK path, or an empty string when the download failed. On failure it
		 * waits 3 seconds before returning, so the failure dialog appears after that delay.
		 */
		protected String doInBackground(Integer... params) 
		{
			try
			{
				String bret = downloadApkFileByHttp();
				if(TextUtils.isEmpty(bret))
				{
					Thread.sleep(3000);
				}
				LogHelper.write("New Verson File down success!");
				return bret;
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				LogHelper.writeException("downloadApkFileByHttp.doInBackground Error", e);
				return e.toString();
			}
		}
		
		
		/**
		 * progress[0] is the number of bytes held so far, counting any resumed part, and
		 * progress[1] is the expected total. Both are cast to int for the dialog's max and
		 * progress.
		 */
		protected void onProgressUpdate(Long... progress) 
		{
			//下载进度更新
			long tempsize = progress[0];
			long tempalllen = progress[1];
			long percent = (long)((100 * tempsize) / tempalllen);
            this.progressDialog.setMax((int)tempalllen);
            this.progressDialog.setProgress((int)tempsize);
		}

		/**
		 * A non-empty path leads to a confirm dialog that launches the installer. An empty path
		 * leads to a dialog whose retry button starts a new task, which resumes from the ".temp"
		 * file left behind.
		 */
		protected void onPostExecute(String result) 
		{
			if (isCancelled()) 
			{
				return;
			}
			
			this.newapkfile = result;
			
			
			if(this.newapkfile!=null&&this.newapkfile.length()>0)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(mcontext);
			    builder.setIcon(android.R.drawable.btn_star_big_on);
			    builder.setTitle("系统提示");
			    builder.setCancelable(false);
			    builder.setMessage("下载成功，将进行安装新版本！");
			    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int which) 
			    	{
			    		try
			    		{
				    		ConfigHelper.setAppInstallEnable(true);
				    		
							//把新版本安装文件传递给安装包程序！
				    		Intent intent = new Intent(Intent.ACTION_VIEW);
				    		intent.setDataAndType(Uri.fromFile(new File(newapkfile)), "application/vnd.android.package-archive");
				    		mcontext.startActivity(intent);
				    		LogHelper.write("Start install New Verson File!");
			    		}
			    		catch(Exception e)
			    		{
			    			LogHelper.write(TAG, e.toString());
			    		}
			         }
			    });
			    builder.create().show();
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(mcontext);
			    builder.setIcon(android.R.drawable.btn_star_big_off);
			    builder.setTitle("系统提示");
			    builder.setCancelable(false);
			    builder.setMessage("下载失败，请重试！\n请尽量选择网络信号比较好的地方进行升级。");
			    builder.setNegativeButton("取消", null);
			    builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int which) 
			    	{
			    		//重新下载新版本安装包
			    		new DownLoadNewAPKTask().execute();
			         }
			    });
			    builder.create().show();
			}

			this.progressDialog.dismiss();
		}

		protected void onPreExecute() 
		{
			this.progressDialog.show();
		}
		
		//通过HTTP下载文件，支持断点续传
		private String downloadApkFileByHttp()
		{
			// The local name comes from the URL's last path segment. A finished file with that
			// name is returned without any network access. Otherwise the bytes go into
			// "<name>.temp", whose current length becomes the resume offset, and the file is
			// renamed once the stream ends.
			String bretfile = "";
			InputStream inStream = null;	//声明输入流
			OutputStream outStream = null;	//声明输出流
			HttpURLConnection httpConnection = null;	//HttpURLConnection 网络连接对象
			long beforeLen = 0;
			
			try
			{
				String newapkurl = newVersoninfo.getURL();
				
				File tmpfile = new File(newapkurl);	//实例化一个文件类并获得文件名通过文件名创建文件对象
				String tmpfilename = tmpfile.getName();
				
				//文件保存路径  
				String savePath = Util.getMyFileSaveBasePath()+ "/" + apkfoldername;
				
				File savePathfile = new File(savePath);//实例化一个文件类并创建该目录,如果不存在
				if (!savePathfile.exists()) 
				{
					savePathfile.mkdirs();
				}
				
				savePath += "/" + tmpfilename;//将路径及文件名拼接在一起。
				File myfile = new File(savePath);
				
				if (myfile.exists())//判断文件是否存在
				{
					bretfile = savePath;
				}
				else
				{
					// The ".temp" suffix is 5 characters long; the substring calls after the loop
					// strip exactly those characters to get the final name back.
					savePath+=".temp";

					myfile = new File(savePath);	//实例化文件类

					if (myfile.exists())//判断文件是否存在
					{
						beforeLen = myfile.length();
					}
					else
					{
						myfile.createNewFile();
					}
					
					URL url = new URL(newapkurl);	//实例化url对象
					httpConnection = (HttpURLConnection)url.openConnection();//通过url对象获得连接
					
					httpConnection.setConnectTimeout(10000);
					httpConnection.setReadTimeout(15000);
					
					httpConnection.setDefaultUseCaches(false);
					httpConnection.setUseCaches(false);

					httpConnection.setRequestProperty("User-Agent", "NetFox");
					// With no partial file the offset is 0, and "bytes=0-" asks for the whole
					// body.
					httpConnection.setRequestProperty("RANGE", "bytes=" + beforeLen + "-");

					inStream = httpConnection.getInputStream();//通过连接获得inputstream 数据流
					
					// A server that ignores the range answers with a full body instead of 206, so
					// the offset drops to 0 and the partial file is overwritten rather than
					// appended.
					if (beforeLen > 0 && httpConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
					{
						beforeLen = 0;
					}
					
					long nowlen = beforeLen;
					// For a 206 reply the content length counts only the remaining bytes. For
					// example, a 400000-byte .temp file plus 600000 remaining gives a total of
					// 1000000. An unknown length (-1) yields beforeLen - 1.
					long len = beforeLen + httpConnection.getContentLength();
					
					//发出更新命令
					publishProgress(nowlen, len);

					// Copies when the total is positive or the length is unknown. If neither
					// holds, nothing is written and the existing .temp file is still renamed
					// below.
					if(len>0 || httpConnection.getContentLength() < 0)
					{
						// Appends only when resuming from a 206 reply; otherwise the file is
						// written from the start.
						outStream = new FileOutputStream(myfile,beforeLen > 0);//实例化输出流
						byte byt[] = new byte[1024*10];
						int m = 0;
						while ((m = inStream.read(byt)) != -1)
						{
							outStream.write(byt, 0, m);
							outStream.flush();
							nowlen += m;
							//发出更新命令
							publishProgress(nowlen, len);
						}
					}
					
					File lastfile = new File(savePath.substring(0, savePath.length()-5));
					myfile.renameTo(lastfile);
					
					bretfile = savePath.substring(0, savePath.length()-5);
				}
			}
			catch (Exception e)
			{
				// The .temp file is not deleted here, so a later attempt resumes from the bytes
				// already saved.
				e.printStackTrace();
				LogHelper.write("downloadApkFileByHttp Error:"+e.toString());
				bretfile = "";
			}
			finally
			{
				try
				{
					if(outStream!=null)
					{
						outStream.close();	//关闭流
					}
					
					if(inStream!=null)
					{
						inStream.close();	//关闭流
					}
					
					if(httpConnection!=null)
					{
						httpConnection.disconnect();//关闭连接
					}
				}
				catch (Exception eee)
				{
					eee.printStackTrace();
				}
			}

			return bretfile;
		}
	}
	
	/**
	 * 启动查找新版本的线程
	 */
	class CheckNewVersonTask extends AsyncTask<Integer, Integer, Boolean> 
	{
		public CheckNewVersonTask()
		{

		}

		/**
		 * Skips the query when the local version code is zero or less. Otherwise it sends the
		 * code, name, type and a "brand_model" string. An update is needed only when the server's
		 * code is strictly greater: local 3.1 with server 3.2 gives true, and server 3.1 gives
		 * false.
		 */
		protected Boolean doInBackground(Integer... params) 
		{
			try
			{
				boolean bNeedUpdate = false;
				LogHelper.write("start check NewVerson For Upgrade。MyVerson=" + ConfigHelper.GetVersonName());
				
				float mylocalversoncode = ConfigHelper.GetVersonCode();
				if(mylocalversoncode<=0)
				{
					return bNeedUpdate;
				}
				else
				{
					String mymobiledevicetype = Util.getDeviceBrand() + "_" + Util.getSystemModel();
					String mylocalversonname = ConfigHelper.GetVersonName();
					PTTVersonInfo newverson = WebServiceRunTime.DoGetLastVerson(mylocalversoncode, mylocalversonname, ConfigHelper.GetVersonType(), mymobiledevicetype);
					newVersoninfo = newverson;
					if (newverson == null)
					{
						bNeedUpdate=false;
						LogHelper.write("Get No NewVerson!");
					}
					else
					{
						if (!(newverson.getVersonCode() <= mylocalversoncode))
						{
							bNeedUpdate = true;
							LogHelper.write("Get NewVerson For Upgrade："+"NewVerson="+newVersoninfo.getVersonCode());
						}
						else
						{
							bNeedUpdate=false;
							LogHelper.write("Get No NewVerson!");
						}
					}
				}

				return bNeedUpdate;
			}
			catch (Exception e) 
			{	
				e.printStackTrace();
				LogHelper.write("CheckNewVersonTask.doInBackground Error:"+e.toString());
				return false;
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

		}
		
		protected void onProgressUpdate(Integer... progress) 
		{
		}

		/**
		 * Runs on the main thread, where the prompt dialog can be shown.
		 */
		protected void onPostExecute(Boolean result) 
		{
			if (isCancelled()) 
			{
				return;
			}
			
			if(result)
			{
				showNewVersonWarning();
			}
		}

		protected void onPreExecute() 
		{
		}
	}
	
	/**
	 * Downloads the monitor APK with no progress dialog, and offers installation only after the
	 * download succeeds.
	 */
	class DownLoadPttMonitorAPKTask extends AsyncTask<Integer, Integer, String> 
	{
		private String newapkfile = "";
		
		public DownLoadPttMonitorAPKTask()
		{
			
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		/**
		 * Any failure becomes an empty string, which makes onPostExecute return without showing
		 * anything.
		 */
		protected String doInBackground(Integer... params) 
		{
			try
			{
				String bret = downloadPttMonitorApkFileByHttp();
				return bret;
			}
			catch (Exception e) 
			{
				e.printStackTrace();
				return "";
			}
		}
		
		
		protected void onProgressUpdate(Integer... progress) 
		{
		}

		protected void onPostExecute(String result) 
		{
			if (isCancelled()) 
			{
				return;
			}
			
			this.newapkfile = result;
			
			if(TextUtils.isEmpty(this.newapkfile))
			{
				return;
			}
			
			if(this.newapkfile!=null&&this.newapkfile.length()>0)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(mcontext);
			    builder.setIcon(android.R.drawable.btn_star_big_on);
			    builder.setTitle("系统提示");
			    builder.setCancelable(false);
			    builder.setMessage("系统有新升级包将进行安装！");
			    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			    	public void onClick(DialogInterface dialog, int which) 
			    	{
			    		ConfigHelper.setAppInstallEnable(true);
			    		
						//把新版本安装文件传递给安装包程序！
			    		Intent intent = new Intent(Intent.ACTION_VIEW);
			    		intent.setDataAndType(Uri.fromFile(new File(newapkfile)), "application/vnd.android.package-archive");
			    		mcontext.startActivity(intent);
			         }
			    });
			    builder.create().show();
			}
		}

		protected void onPreExecute() 
		{

		}
		
		//通过HTTP下载文件
		private String downloadPttMonitorApkFileByHttp()
		{
			InputStream inStream = null;	//声明输入流
			OutputStream outStream = null;	//声明输出流
			HttpURLConnection httpConnection = null;	//HttpURLConnection 网络连接对象
			try
			{
				String bretfile = "";
				
				String newapkurl = ConfigHelper.getPttMonitorApkDownloadUrl();
				if(TextUtils.isEmpty(newapkurl))
				{
					return "";
				}
				
				File tmpfile = new File(newapkurl);	//实例化一个文件类并获得文件名通过文件名创建文件对象
				String tmpfilename = tmpfile.getName();
				
				//文件保存路径  
				String savePath = Util.getMyFileSaveBasePath()+ "/" + apkfoldername;
				
				File savePathfile = new File(savePath);//实例化一个文件类并创建该目录,如果不存在
				if (!savePathfile.exists()) 
				{
					savePathfile.mkdirs();
				}
				
				savePath += "/" + tmpfilename;//将路径及文件名拼接在一起。
				File myfile = new File(savePath);
				
				if (myfile.exists())//判断文件是否存在
				{
					bretfile = savePath;
				}
				else
				{
					URL url = new URL(newapkurl);	//实例化url对象
					httpConnection = (HttpURLConnection)url.openConnection();//通过url对象获得连接
					
					httpConnection.setConnectTimeout(10000);
					httpConnection.setReadTimeout(30000);

					inStream = httpConnection.getInputStream();//通过连接获得inputstream 数据流
					
					File tempfile = new File(savePath + ".temp");
					
					outStream = new FileOutputStream(tempfile);//实例化输出流
					byte byt[] = new byte[1024];
					int m = 0;
					while ((m = inStream.read(byt)) != -1)
					{
						outStream.write(byt, 0, m);
					}
					
					outStream.flush();
					outStream.close();
					inStream.close();
					httpConnection.disconnect();
					tempfile.renameTo(myfile);
					
					bretfile = savePath;
				}

				return bretfile;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				LogHelper.writeException("downloadPttMonitorApkFileByHttp Error", e);
			}
			finally
			{
				try
				{
					if(outStream!=null)
					{
						outStream.close();	//关闭流
					}
					
					if(inStream!=null)
					{
						inStream.close();	//关闭流
					}
					
					if(httpConnection!=null)
					{
						httpConnection.disconnect();//关闭连接
					}
				}
				catch (Exception eee)
				{
					eee.printStackTrace();
				}
			}
			
			// Reached only after an exception was caught, so callers treat the empty string as
			// failure.
			return "";
		}
	}
	
	/**
	 * An empty configured URL clears the saved logo path. A file already present is reused and its
	 * path saved. Otherwise the picture is downloaded into ".temp" and renamed, and the path is
	 * saved only after the copy completes, so a failed download leaves the earlier saved path
	 * unchanged.
	 */
	private void startDownloadUserLogoPic()
	{
		InputStream inStream = null;	//声明输入流
		OutputStream outStream = null;	//声明输出流
		HttpURLConnection httpConnection = null;	//HttpURLConnection 网络连接对象

		try
		{
			String newapkurl = ConfigHelper.getUserLogoUrl();
			
			if(TextUtils.isEmpty(newapkurl))
			{
				ConfigHelper.saveUserLogoPicFileUrl("");
				return;
			}
			
			File tmpfile = new File(newapkurl);	//实例化一个文件类并获得文件名通过文件名创建文件对象
			String tmpfilename = tmpfile.getName();
			
			//文件保存路径  
			String savePath = Util.getMyFileSaveBasePath()+ "/logopic";
			
			File savePathfile = new File(savePath);//实例化一个文件类并创建该目录,如果不存在
			if (!savePathfile.exists()) 
			{
				savePathfile.mkdirs();
			}
			
			savePath += "/" + tmpfilename;//将路径及文件名拼接在一起。
			File myfile = new File(savePath);
			
			if (myfile.exists())//判断文件是否存在
			{
				ConfigHelper.saveUserLogoPicFileUrl(savePath);
			}
			else
			{
				URL url = new URL(newapkurl);	//实例化url对象
				httpConnection = (HttpURLConnection)url.openConnection();//通过url对象获得连接
				
				httpConnection.setConnectTimeout(10000);
				httpConnection.setReadTimeout(30000);

				inStream = httpConnection.getInputStream();//通过连接获得inputstream 数据流
				
				File tempfile = new File(savePath + ".temp");
				
				outStream = new FileOutputStream(tempfile);//实例化输出流
				byte byt[] = new byte[1024 * 5];
				int m = 0;
				while ((m = inStream.read(byt)) != -1)
				{
					outStream.write(byt, 0, m);
				}
				
				outStream.flush();
				outStream.close();
				inStream.close();
				httpConnection.disconnect();
				tempfile.renameTo(myfile);
				
				ConfigHelper.saveUserLogoPicFileUrl(savePath);
				LogHelper.write("download logo file success."+savePath);
			}			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			LogHelper.writeException("startDownloadUserLogoPic Error", e);
		}
		finally
		{
			try
			{
				if(outStream!=null)
				{
					outStream.close();	//关闭流
				}
				
				if(inStream!=null)
				{
					inStream.close();	//关闭流
				}
				
				if(httpConnection!=null)
				{
					httpConnection.disconnect();//关闭连接
				}
			}
			catch (Exception eee)
			{
				eee.printStackTrace();
			}
		}
	}
}
