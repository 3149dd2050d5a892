/*
 * Screen that lets the user take a photo with the camera or pick one from the gallery, preview it,
 * and upload it with a remark. Menu titles drive the flow: camera capture uses request code 1 and
 * gallery pick uses request code 2. onActivityResult then sets photoPath, loads the preview and
 * sets hasPhoto; camera shots also get the current GPS fix written into their EXIF. Upload runs
 * UploadTask, which re-encodes the image off the main thread. It then streams a framed binary
 * message over a FileUploadSocket and waits for the server's confirmation, driving a progress
 * dialog along the way.
 */
package com.evrelin.pttsmall.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.evrelin.core.AppConfig;
import com.evrelin.core.FileTransferHelper;
import com.evrelin.core.FileUploadSocket;
import com.evrelin.core.PTTRunTime;
import com.evrelin.core.SessionState;
import com.evrelin.core.entity.GPSInfo;
import com.evrelin.core.entity.UploadMediaInfo;
import com.evrelin.core.packet.SendResultPacket;
import com.evrelin.util.ByteConvert;
import com.evrelin.util.ImageFileHelper;
import com.evrelin.util.JSONHelper;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.SocketException;
import java.nio.ByteBuffer;

import evrelin.talkback.R;

public class UploadPicActivity extends Activity {
	/**
	 * File path of the current photo, set in onActivityResult and read by the upload task and its
	 * log lines.
	 */
	private String photoPath;
	/**
	 * File the camera is told to write to; it is saved in the instance state so the result can
	 * still be found if the activity is recreated while the camera is in front.
	 */
	private String cameraPath;
	private ImageView photoView;
	private EditText remarkEdit;
	/**
	 * Optional extra file streamed after the image when non-empty; each newly taken or picked
	 * photo resets it to null.
	 */
	private String attachmentPath;
    private Bitmap photoBitmap;
    /**
     * Gates the upload menu item so UploadTask never starts while photoPath is unset.
     */
    private boolean hasPhoto = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_upload_pic_small);
		
	    photoView = (ImageView)findViewById(R.id.imageView_uppic_pic);
	    
	    remarkEdit = (EditText)findViewById(R.id.editText_uppic_remark);
	    
	    // Restores the pending camera target written by onSaveInstanceState.
	    if (savedInstanceState != null) {
	    	cameraPath = savedInstanceState.getString("cameraPath");
	    }
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("cameraPath", cameraPath);
	}
	
	/**
	 * Used on the upload error paths; a null socket is skipped, and a failing close is only
	 * printed so the upload's own error message is still returned.
	 */
	private static void closeSocket(FileUploadSocket socket) {
		if (socket == null) {
			return;
		}
		try {
			socket.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			if (resultCode == RESULT_OK) {
				// cameraPath was set just before the camera was launched, and the camera wrote the
				// full image there through EXTRA_OUTPUT.
				if (requestCode == 1) {// 拍照 返回
					photoPath = cameraPath;
					try {
						// Asks the media scanner to index the new file so it shows up in the
						// gallery; a failure here is ignored because the preview below does not
						// depend on it.
						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE); 
						File f = new File(photoPath);
						Uri contentUri = Uri.fromFile(f);
						mediaScanIntent.setData(contentUri);
						sendBroadcast(mediaScanIntent);
					} catch (Exception ex) {
							ex.printStackTrace();
					}

					photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			        // Decodes the photo scaled to the configured picture size, so a
			        // full-resolution image is not held just for the preview.
			        photoBitmap = ImageFileHelper.readBitmapAutoSize(this, photoPath, AppConfig.getPicWidth(), AppConfig.getPicHeight());
			        photoView.setImageBitmap(photoBitmap);  
			        hasPhoto = true;
			        attachmentPath = null;  //清除附件。
			        
			        // Only camera shots get the live GPS fix; a gallery photo keeps its own EXIF,
			        // which readPhotoLatLong prefers at upload time.
			        writeGpsExif(photoPath);
			        		
			        LogHelper.write("调用摄像头拍照成功。");
				} else if (requestCode == 2) { // 选择照片
					// Resolves the gallery content URI to a file path through the MediaStore DATA
					// column, because the preview, EXIF reading and upload all open the file by
					// path.
					Uri uri = data.getData();
					String[] fileUrl = { MediaStore.Images.Media.DATA };
					Cursor c = getContentResolver().query(uri, fileUrl, null, null, null);
					try {
					c.moveToFirst();
					int columnIndex = c.getColumnIndex(fileUrl[0]);
					photoPath = c.getString(columnIndex);
					} finally {
					c.close();
					}
					
					photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			        photoBitmap = ImageFileHelper.readBitmapAutoSize(this, photoPath, AppConfig.getPicWidth(), AppConfig.getPicHeight());
			        photoView.setImageBitmap(photoBitmap);
			        hasPhoto = true;
			        attachmentPath=null;  //清除附件。
				}
			}
			else{
				// A cancelled gallery pick is ignored silently; only a cancelled camera shot is
				// logged.
				if (requestCode == 1) {
					LogHelper.write("取消摄像头拍照。");
				}
			}
		} catch (Exception ex) {
			// Any failure while reading the result, such as an empty cursor or an undecodable
			// file, ends here and is shown to the user as a toast.
			ex.printStackTrace();
			LogHelper.writeException("获取照片出错", ex);
			Toast.makeText(this, "获取照片出错:" + ex.toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	//设置照片GPS 。
	private void writeGpsExif(String filepath)
	{ 
		try {
			
			// The fix's lat and lng are parsed with Double.valueOf; a non-numeric value throws and
			// is logged below, so no EXIF is written.
			GPSInfo gps = PTTRunTime.getInstance().getGpsInfo();
			if (gps != null){
				double lat = Double.valueOf(gps.getLat());
				double lng = Double.valueOf(gps.getLng());
				
				// EXIF stores absolute values with a separate reference letter; for example, lng
				// -122.5 becomes "122/1,30/1,0/1000" with ref W.
				String deg1 = toExifDms(Math.abs(lng));
				String deg2 = toExifDms(Math.abs(lat));
				
		        ExifInterface exif = new ExifInterface(filepath);
		        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE,deg1);
		        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF,lng < 0 ? "W" : "E");
		        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE,deg2);
		        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF,lat < 0 ? "S" : "N");
		        // Writes the changed tags back into the JPEG file in place.
		        exif.saveAttributes();
			}
		
		} catch (Exception ex) {
			ex.printStackTrace();
			LogHelper.writeException("setPhotoGPS Error:",ex);
		}
	}	

	// 十进制度数转为EXIF的"度/1,分/1,秒/1000"有理数格式，readPhotoLatLong按此格式读取
	private static String toExifDms(double value) {
		// Worked example: 31.2304 gives d=31, then 0.2304*60=13.824 so m=13, then 0.824*60*1000
		// rounds to 49440, giving "31/1,13/1,49440/1000".
		int d = (int) value;
		value = (value - d) * 60;
		int m = (int) value;
		return d + "/1," + m + "/1," + Math.round((value - m) * 60 * 1000) + "/1000";
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// onMenuItemSelected matches these exact title strings, so a title changed here must be
		// changed there too.
		menu.add("拍照");
		menu.add("选择照片");
		menu.add("上传");
		return true;
	}		
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		try {
			if (item.getTitle().toString().equals("拍照")) {
				// Set before launching the camera because onActivityResult reads cameraPath when
				// the result comes back.
				cameraPath = "";
				Intent cameraintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// Photos go into a ptttakephoto folder under the app's base save path, created on
				// first use.
				String pic_path = Util.getMyFileSaveBasePath()+ "/ptttakephoto/";
				/* 创建目录 */
				File dic = new File(pic_path);
				if (!dic.exists()) {
					dic.mkdirs();
				}
				// 以系统当前时间命名文件
				cameraPath = pic_path + System.currentTimeMillis() + ".jpg";
				// EXTRA_OUTPUT makes the camera write the full image to cameraPath, which
				// onActivityResult then reads back by path.
				cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(cameraPath)));
				startActivityForResult(cameraintent, 1);
				
				LogHelper.write("调用摄像头开始拍照。");
				
			} else if (item.getTitle().toString().equals("选择照片")) {
				Intent intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				// Request code 2 routes the result to the gallery branch of onActivityResult.
				startActivityForResult(intent, 2);
				
				LogHelper.write("开始从图片库选择拍照。");
				
			} else if (item.getTitle().toString().equals("上传")) {
				//调用服务器接口上传图片。
				if (!hasPhoto) {
					Toast.makeText(this, "请先拍摄或选择照片！", Toast.LENGTH_LONG).show();
					return true;
				}
				
				// A fresh task is created for each upload because an AsyncTask instance can be
				// executed only once.
				new UploadTask().execute();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LogHelper.writeException("UploadPicActivity.onMenuItemSelected Error:",ex);
		}

		// The base handler still runs after an item is handled here.
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * Takes no input values; progress is published as (bytes sent, total bytes), and the result
	 * string is "ok" on success or otherwise the message shown to the user.
	 */
	class UploadTask extends AsyncTask<Integer, Long , String> {
		/**
		 * The dialog is not cancelable, so the user cannot dismiss it while the upload is running.
		 */
		public UploadTask(){
	        //进度条对话框
			progressDialog = new ProgressDialog(UploadPicActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle("正在上传图片...");
			progressDialog.setIcon(android.R.drawable.stat_sys_upload);
			progressDialog.setCancelable(false);
		}
		
	   private ProgressDialog progressDialog;
	   /*
	    * 后台线程执行上传，通过publishProgress更新进度
	    */
	   @Override
	   protected String doInBackground(Integer... params) {
	    // uploadPhoto already turns its own failures into message strings; this catch turns
	    // anything else into the exception text so onPostExecute still gets a result.
	    String result = null;
	    try {
	  	       result= uploadPhoto();
			
		} catch (Exception e) {
			e.printStackTrace();
			result=e.toString();
		}
	    return result;
	   }
	   /*
	    * 任务被取消时在主线程中执行
	    */
	   @Override
	   protected void onCancelled() {
	    super.onCancelled();
	    progressDialog.dismiss();
	   }
	   /*
	    * 后台任务执行完毕后在主线程中显示结果
	    */
	   @Override
	   protected void onPostExecute(String result) {
	    showResult(result);
	   }
	   @Override
	   protected void onProgressUpdate(Long... values) {
	    updateProgress(values);
	   }
	   /*
	    * 启动后台任务前显示进度条对话框
	    */
	   @Override
	   protected void onPreExecute() {
	    progressDialog.show();

	   }
	   /*
	    * 显示上传结果并关闭进度条对话框
	    */
	   protected void showResult(String result) {
	    if (isCancelled()||result==null)
	     return;
		   if (result.equals("ok")) {
          new AlertDialog.Builder(UploadPicActivity.this)
          .setIcon(android.R.drawable.btn_star_big_on)
          .setTitle("系统提示")
          .setMessage("图片上传成功！")
          .setPositiveButton("确定", null).create().show();
				LogHelper.write("uploadPhotoFile success."+"File="+photoPath);
	   }else {
        new AlertDialog.Builder(UploadPicActivity.this)
	     .setIcon(android.R.drawable.btn_star_big_on)
	     .setTitle("系统提示").setMessage("图片上传失败!原因：" + result)
		      .setPositiveButton("确定", null).create().show();
			LogHelper.write("uploadPhotoFile Fail."+"Reason=" + result+".File="+photoPath);
	   }
	     progressDialog.dismiss();
	    
	   }
	   /*
	    * values[0]为已发送长度，values[1]为总长度
	    */
	   protected void updateProgress(Long... values){
		   long progress = values[0];
		   long max=values[1];
		   int mprogress=(int) (100 *progress / max);
		   
	    progressDialog.setMessage(""+mprogress+"%");
	    progressDialog.setMax((int)max);
	    progressDialog.setProgress((int) progress);
	   }
	   /**
	    * Coordinates are taken from the photo's EXIF first, then from the live GPS fix, and fall
	    * back to "0.0" for both.
	    */
	   private  String uploadPhoto() {
			FileUploadSocket uploadSocket = null;
			try {
				double[] latlong= new double[2];
				String latstr;
				String lngstr;
				if (!readPhotoLatLong(photoPath,latlong)) {
					//尝试使用系统的定位。
					GPSInfo gps = PTTRunTime.getInstance().getGpsInfo();
					if (gps != null) {
						latstr = String.valueOf(gps.getLat());
						lngstr = String.valueOf(gps.getLng());
					}
					else{
						latstr = "0.0";
						lngstr = "0.0";
					}
				}
				else {
					latstr = String.valueOf(latlong[0]); 
					lngstr = String.valueOf(latlong[1]);
				}
				
				
				String createDate = ImageFileHelper.getPhotoTakeTime(photoPath);
				
				File picFile = new File(photoPath);
				// Returns a user-facing message instead of throwing when the file has vanished
				// since it was picked.
				if (!picFile.exists()) {
					return "图片不存在";
				}
				String fileName = picFile.getName();
				
		        // The image is re-decoded at the configured size and recompressed at the
		        // configured quality, so the upload size depends on those settings rather than on
		        // the original file.
		        Bitmap picBitmap = ImageFileHelper.readBitmapAutoSize(UploadPicActivity.this, photoPath, AppConfig.getPicWidth(), AppConfig.getPicHeight());
		        //创建一个新的输出流
		        ByteArrayOutputStream outstream = new ByteArrayOutputStream();
		        //将bitmap 压缩为jpeg格式
		        picBitmap.compress(Bitmap.CompressFormat.JPEG, AppConfig.getPicCompressRate(), outstream);  
		        // Only the encoded bytes are needed after compress, so the bitmap's memory is
		        // released immediately.
		        picBitmap.recycle();
		        int picLength=outstream.size();
		        InputStream totalInputStream = new ByteArrayInputStream(outstream.toByteArray());
		        outstream.close();
		        
		        FileInputStream attachInputStream = null;
		        int attachLength = 0;
		        if (!TextUtils.isEmpty(attachmentPath)) { //是否有附件。
		        	attachInputStream = new FileInputStream(attachmentPath);
		        	// available() on the opened file is taken as the attachment's full length for
		        	// the header and the total.
		        	attachLength = attachInputStream.available();
		        }
		        
		        
		        UploadMediaInfo m = new UploadMediaInfo();
				m.setUserName(SessionState.getInstance().getUserInfo().getUserAccount());
				m.setRemark(remarkEdit.getText().toString().trim());
				m.setCreateTime(createDate);
				m.setFileName(fileName);
				m.setLat(latstr);
				m.setLng(lngstr);
				
				//把文件信息转换为Json字符串，再转换为byte[]
				byte[] infoBytes = JSONHelper.toJSON(m).toString().getBytes("utf-8");
		        
				//总数据长度：15+4+附件长度+文件信息长度+图片长度。
				int totalLen =15+4+attachLength+infoBytes.length+picLength;
				
				
		        byte[] totalLenbt=ByteConvert.ConvertIntToBytes(totalLen);
		        byte[] picLenbt=ByteConvert.ConvertIntToBytes(picLength);
		        byte[] mattachLen = ByteConvert.ConvertIntToBytes(attachLength);
		        publishProgress((long)0,(long)totalLen);
		        //创建FileUploadSocket对象
				uploadSocket = new FileUploadSocket();
				if (uploadSocket.connect()) {
					int sum=0;
		        	//头标志
		            ByteBuffer hbuf = ByteBuffer.allocate(15);
		            hbuf.put(FileTransferHelper.packetHeader);
		            hbuf.put(totalLenbt);
		            hbuf.put(new byte[]{0, 2});
		            hbuf.put(picLenbt);
		            uploadSocket.write(hbuf.array(), hbuf.capacity());
		            sum=sum+hbuf.capacity();
		            publishProgress((long)sum,(long)totalLen);
		            //流内容。
		            byte[] temp=new byte[1024];
		        	int len;
		        	// Copies the JPEG in 1 KB chunks and publishes progress after each chunk.
		        	while ((len = totalInputStream.read(temp))>0) {
		        		uploadSocket.write(temp, len);
		        		sum=sum+len;
		        		publishProgress((long)sum,(long)totalLen);
		        	}
		        	totalInputStream.close();
		        	//附件长度
		        	uploadSocket.write(mattachLen, mattachLen.length);
		        	sum=sum+mattachLen.length;
		        	if (attachInputStream != null) {
		            	while ((len = attachInputStream.read(temp))>0) {
		            		uploadSocket.write(temp, len);
		            		sum=sum+len;
		            		publishProgress((long)sum,(long)totalLen);
		            	}
		            	attachInputStream.close();
		        	}
		        	
		        	//上传文件信息内容
		        	uploadSocket.write(infoBytes, infoBytes.length);
		        	sum=sum+infoBytes.length;
		        	//判断服务器的确认。
		        	int prop=(int) (sum* 0.99);
		        	publishProgress((long)prop,(long)totalLen);
		        	
		        	// Blocks until the server answers; a null result is reported as no reply.
		        	SendResultPacket result = uploadSocket.waitServerConfirm();
		        	uploadSocket.close();
					if (result != null && result.getResult()) {
						publishProgress((long)totalLen,(long)totalLen);
						return "ok";
					} else {
						return result == null ? "服务器没有回复消息" : result.getMessage();
					}
		        }
			
				else {
					return "连接服务器失败,请重试！";
				}
			} 
			catch(SocketException ex) {
				ex.printStackTrace();
				LogHelper.write("uploadPhotoFile Error:" + ex.toString());
				closeSocket(uploadSocket);
				return "网络异常，请重试！";
			}
			catch (Exception ex) {
				ex.printStackTrace();
				LogHelper.write("uploadPhotoFile Error:" + ex.toString());
				closeSocket(uploadSocket);
				return "出现异常："+ex.toString();
			}
		}
	   
	    /**
	     * Returns true only when all four GPS tags are present, filling latlong[0] with latitude
	     * and latlong[1] with longitude; any parse failure is logged and gives false.
	     */
	    public boolean readPhotoLatLong(String filepath, double[] latlong) {
	    	try {
		        ExifInterface exif = new ExifInterface(filepath);
		        String strLatitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
		        String strLatitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
		        String strLongitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
		        String strLongitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
		        if (strLatitude != null && strLatitudeRef != null
		        	&& strLongitude != null && strLongitudeRef != null) {
		        	latlong[0] = this.parseDms(strLatitude, strLatitudeRef);
		        	latlong[1] = this.parseDms(strLongitude, strLongitudeRef);
		        	return true;
		        }
	    	}
	    	catch(Exception ex)
	    	{
	    		ex.printStackTrace();
	    		LogHelper.write("getPhotoLatLong Error:"+ ex.toString());
	    	}
	        return false;
	    }
	    
	    // 将"度/1,分/1,秒/1"格式的EXIF坐标转换为十进制度数
	    private double parseDms(String sValue, String sRef) {
	    	try {
	            String [] DMS = sValue.split(",");
	            
	            String[] stringD = DMS[0].split("/");
	            double d = Double.parseDouble(stringD[0].trim()) / Double.parseDouble(stringD[1].trim());
	    
	            String[] stringM = DMS[1].split("/");
	            double m = Double.parseDouble(stringM[0].trim()) / Double.parseDouble(stringM[1].trim());
	            
	            String[] stringS = DMS[2].split("/");
	            double s = Double.parseDouble(stringS[0].trim()) / Double.parseDouble(stringS[1].trim());
	            
	            double result = d + m / 60 + s / 3600;
		        if (sRef.equals("S") || sRef.equals("W")) {
		        	return -result;
		        }
		        else {
	            	return result;
	            }
	    	}
	    	catch (NumberFormatException ex) {
	    		// Malformed numbers and too few parts both surface as IllegalArgumentException,
	    		// which readPhotoLatLong's general catch turns into false.
	    		throw new IllegalArgumentException();
	    	}
	    	catch (ArrayIndexOutOfBoundsException ex) {
	    		throw new IllegalArgumentException();
	    	}
		}
	}  
}
