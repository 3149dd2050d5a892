/*
 * Lets the user record a new video or pick one from the gallery, preview and play it, and upload
 * it to a server over a socket. The options menu starts either VideoRecordActivity (request 1002)
 * or the system video picker (request 1001). onActivityResult turns either result into a file path
 * in videoPath and shows a thumbnail. The upload item runs UploadTask, which sends a 15-byte
 * header, the raw file bytes and a JSON description in that order. It then waits for the server's
 * confirmation and reports the outcome in a dialog.
 */
package com.evrelin.pttsmall.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.evrelin.core.SessionState;
import com.evrelin.core.FileTransferHelper;
import com.evrelin.core.FileUploadSocket;
import com.evrelin.core.entity.GPSInfo;
import com.evrelin.core.entity.UploadMediaInfo;
import com.evrelin.core.PTTRunTime;
import com.evrelin.core.packet.SendResultPacket;
import com.evrelin.util.ByteConvert;
import com.evrelin.util.ImageFileHelper;
import com.evrelin.util.JSONHelper;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Date;

import evrelin.talkback.R;

public class UploadVideoActivity extends Activity implements
		OnClickListener {

	private ImageView thumbnailView;
	private Button playButton;
	/**
	 * Absolute path of the current video. It is set only in onActivityResult and stays null until
	 * a video has been picked or recorded; the play button, the upload check and UploadTask all
	 * read it.
	 */
	private String videoPath;
	private VideoView videoView=null;
	private MediaController mediaController=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_video);
		
		playButton = (Button)this.findViewById(R.id.buttonvideocaptureplay);
		playButton.setOnClickListener(this);
		// Stays hidden until showPreview runs, so play cannot be pressed before videoPath is set.
		playButton.setVisibility(Button.INVISIBLE);
		playButton.setFocusable(true);
		
		thumbnailView = (ImageView)this.findViewById(R.id.imageViewvideocaptureview);
		videoView = (VideoView) this.findViewById(R.id.videoViewvideocapture); 
		mediaController = new MediaController(this);
		// Linked both ways so the controller's on-screen controls drive this VideoView.
		videoView.setMediaController(mediaController);
		mediaController.setMediaPlayer(videoView);
	}

	public void onClick(View v) {
		try {
			if (v.getId() == R.id.buttonvideocaptureplay) {
				videoView.setVideoPath(videoPath);
				videoView.start();
				// Thumbnail and play button are hidden so they do not cover the video that is now
				// playing.
				hidePreview();
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.writeException("UploadVideoActivity.onClick Error", e);
			Toast.makeText(UploadVideoActivity.this, "Error:"+e.toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick or recording leaves videoPath and the preview unchanged.
		if(resultCode != RESULT_OK)
			return;
		
		try {
			 // 1001 is the gallery pick, which returns a content Uri, so the file path is looked
			 // up through its DATA column.
			 if(requestCode==1001){ 
	            	Uri selectedVideo = data.getData();
	            	String[] filePathColumn = {MediaStore.Video.Media.DATA};

	            	Cursor cursor = getContentResolver().query(selectedVideo, 
	            	                 filePathColumn, null, null, null);
	            	// The cursor is closed in finally even if moveToFirst or getString throws; the
	            	// outer catch then shows the error.
	            	try {
	            	cursor.moveToFirst();
	            	int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
	            	videoPath = cursor.getString(columnIndex);
	            	} finally {
		            cursor.close();
	            	}
	            	showPreview();
            }else if(requestCode==1002){ 
            	// 1002 is VideoRecordActivity, which puts the path under this exact extra key;
            	// both spellings must match.
            	videoPath = data.getStringExtra("videfileourl");
     			showPreview();
            }
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.writeException("VedioUploadActivity.选择视频出错", e);
			Toast.makeText(UploadVideoActivity.this, "选择视频出错："+e.getMessage(), Toast.LENGTH_LONG).show();   	
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		playButton.requestFocus();
	}

	private void showPreview() {
		playButton.setVisibility(Button.VISIBLE);
		thumbnailView.setVisibility(ImageView.VISIBLE);
   	 	Bitmap bitmap =ImageFileHelper.createVideoThumbnail(videoPath);
   	 	thumbnailView.setImageBitmap(bitmap);
	}

	private void hidePreview() {
		thumbnailView.setVisibility(ImageView.INVISIBLE);
		playButton.setVisibility(Button.INVISIBLE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	   menu.add("拍摄录像");
	   menu.add("选择录像");
	   menu.add("上传");
	   return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		try {
			// Items are told apart by their title text, so these strings must equal those added in
			// onCreateOptionsMenu.
			if(item.getTitle().toString().equals("拍摄录像")){
				Intent intent = new Intent(UploadVideoActivity.this,VideoRecordActivity.class);
				startActivityForResult(intent,1002);
			}else if(item.getTitle().toString().equals("选择录像")){
            	Intent mediaintent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            	startActivityForResult(mediaintent, 1001);
			}else if(item.getTitle().toString().equals("上传")){
				// Uploading is refused until a video has been chosen and its file still exists on
				// disk.
				if(TextUtils.isEmpty(videoPath)){
					Toast.makeText(UploadVideoActivity.this, "请先拍摄或选择录像！", Toast.LENGTH_LONG).show();
					return true;
				}
				File videoFile = new File(videoPath);
				if(videoFile.exists()==false){
					Toast.makeText(UploadVideoActivity.this, "录像文件不存在！", Toast.LENGTH_LONG).show();
					return true;
				}
				// A new task is created for each upload because an AsyncTask instance can run only
				// once.
				new UploadTask().execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.writeException("UploadVideoActivity.onMenuItemSelected Error:", e);
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * Runs uploadFile off the UI thread. Each (sent, total) byte pair goes to onProgressUpdate,
	 * and the returned string, "ok" or an error text, goes to onPostExecute.
	 */
	class UploadTask extends AsyncTask<Integer,Long,String>{

		private ProgressDialog progressDialog=null;
		public UploadTask() {
			super();
			progressDialog = new ProgressDialog(UploadVideoActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setTitle("正在上传录像文件...");
			progressDialog.setIcon(android.R.drawable.ic_menu_upload);
			// The dialog cannot be cancelled by the user, so it stays up until onUploadResult or
			// onCancelled dismisses it.
			progressDialog.setCancelable(false);
		}

		@Override
		protected String doInBackground(Integer... params) {
			try {
				String userAccount = SessionState.getInstance().getUserInfo().getUserAccount();
				return uploadFile(videoPath,userAccount);
			} catch (Exception e) {
				e.printStackTrace();
				// Exceptions become the result text, so onUploadResult shows them as the failure
				// reason.
				return e.toString();
			}
		}
		@Override
		protected void onCancelled() {
			super.onCancelled();
			progressDialog.dismiss();
		}

		@Override
		protected void onPostExecute(String result) {
			onUploadResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Long... values) {
			updateProgress(values);
		}
		
		//更新上传进度条
		protected void updateProgress(Long... values){
			try {
				long current = values[0];
				long max = values[1];
				
				// Percentage for the message, e.g. 512 of 2048 bytes gives (512*100)/2048 = 25%. A
				// max of 0 throws, and the catch below ignores it.
				int ratio = (int) ((current*100)/max);
				
				progressDialog.setMessage(ratio+"%");
				progressDialog.setMax((int)max);
				progressDialog.setProgress((int)current);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		protected void onUploadResult(String message){
			if(isCancelled())
				return;
			if(message==null){
				return;
			}
			// Only the exact string "ok" counts as success; any other text is shown as the reason.
			if(message.equals("ok")){
				AlertDialog.Builder builder = new AlertDialog.Builder(UploadVideoActivity.this);
				builder.setIcon(android.R.drawable.btn_star_big_on);
				builder.setTitle("系统提示");
				builder.setMessage("录像上传成功！");
				builder.setPositiveButton("确定", null);
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				
				LogHelper.write("uploadVideoFile success.File="+videoPath);
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(UploadVideoActivity.this);
				builder.setIcon(android.R.drawable.btn_star_big_on);
				builder.setTitle("系统提示");
				builder.setMessage("录像上传失败!原因："+message);
				builder.setPositiveButton("确定", null);
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				
				LogHelper.write("uploadVideoFile Fail.Reason="+message+".File="+videoPath);
			}
			progressDialog.dismiss();
		}
		
		
		/**
		 * Returns "ok" or an error message instead of throwing for send failures. The progress
		 * total counts the header, the file and the JSON, and the bar is held just under full
		 * until the server confirms.
		 */
		private String uploadFile(String filePath,String teamId) throws IOException{
			FileInputStream fis = null;
			FileUploadSocket uploadSocket = null;
			int usedFlow;
			int maxFlow;
			try {
					GPSInfo gpsInfo=null;
					String lat="0.0";
					String lng="0.0";
					// Without a GPS fix the coordinates are sent as "0.0".
					gpsInfo=PTTRunTime.getInstance().getGpsInfo();
					if(gpsInfo!=null){
						lat=gpsInfo.getLat();
						lng=gpsInfo.getLng();
					}
					
					File file = new File(filePath);
					if(file.exists()==false){
						return "视频文件不存在";
					}
					
					String fileName = file.getName();
					
					fis = new FileInputStream(file);
					// len is sent as the attached-data length and is also the file's share of the
					// progress total.
					int len = fis.available();
					
					//发送数据
					maxFlow = len+15;
					//构造文件上传数据实体

					String createTime = Util.DateFormat_yyyyMMddHHmmss.format(new Date(file.lastModified()));
					UploadMediaInfo uploadMediaInfo = new UploadMediaInfo();
					uploadMediaInfo.setUserName(SessionState.getInstance().getUserInfo().getUserAccount());
					uploadMediaInfo.setRemark("");
					uploadMediaInfo.setCreateTime(createTime);
					uploadMediaInfo.setFileName(fileName);
					uploadMediaInfo.setLat(lat);
					uploadMediaInfo.setLng(lng);
					String dataPacketStr = JSONHelper.toJSON(uploadMediaInfo).toString();
					
					byte[] userData = dataPacketStr.getBytes("utf-8");
					int userDataLen = userData.length;
					// maxFlow is now header + file + JSON. For example, a 1000-byte file with 200
					// bytes of JSON gives 15 + 1000 + 200 = 1215, which is also sent as the main
					// packet length.
					maxFlow += userDataLen;
					
					//发送文件长度
					byte[] mainDataLengthBytes = ByteConvert.ConvertIntToBytes(maxFlow);
					byte[] fileDataLengthBytes = ByteConvert.ConvertIntToBytes(len);
					
					usedFlow=0;
					publishProgress(new Long[]{(long)usedFlow,(long)maxFlow});

					 uploadSocket = new FileUploadSocket();
					if(uploadSocket.connect()!=true){
						return "连接服务器失败,请重试！";
					}
					// Header layout is packet marker, main length, command 0x0003, then file
					// length. The whole 15-byte array is written, so these fields must fill it
					// exactly.
					ByteBuffer pocketFlagBuffer = ByteBuffer.allocate(15);
					//1.封包标识
					pocketFlagBuffer.put(FileTransferHelper.packetHeader);
					//2.主包长度:4位
					pocketFlagBuffer.put(mainDataLengthBytes);
					//3.功能码:2位
					byte[] cmdBytes = new byte[]{0x00,0x03};
					pocketFlagBuffer.put(cmdBytes);
					//4.附带数据长度:4位
					pocketFlagBuffer.put(fileDataLengthBytes);
					
					uploadSocket.write(pocketFlagBuffer.array(), pocketFlagBuffer.capacity());
					usedFlow+=pocketFlagBuffer.capacity();
					publishProgress(new Long[]{(long)usedFlow,(long)maxFlow});

					byte[] buffer = new byte[1024];
					int length;
					// The file is streamed in 1024-byte chunks, with a progress update after each
					// chunk; the last chunk may be shorter.
					while ((length = fis.read(buffer)) > 0) {
						uploadSocket.write(buffer,length);	
						usedFlow+=length;
						publishProgress(new Long[]{(long)usedFlow,(long)maxFlow});
					}
					fis.close();
					
					//发送主包
					uploadSocket.write(userData,userData.length);
					usedFlow += userData.length;
					// usedFlow equals maxFlow here, so the bar shows 99%, e.g. 1215*0.99 gives
					// 1202. It reaches full only after the server confirms.
					publishProgress(new Long[]{(long)(usedFlow*0.99),(long)maxFlow});
					
					SendResultPacket sendResultPacket = uploadSocket.waitServerConfirm();
					uploadSocket.close();
					// Nulled after closing so the finally block does not close the socket a second
					// time.
					uploadSocket = null;
					// A null packet means the server sent no reply; a false result carries the
					// server's own message.
					if(sendResultPacket ==null || sendResultPacket.getResult()==false){
						String errorMsg;
						if(sendResultPacket ==null){
							errorMsg = "服务器没有回复消息";
						}
						else{
							errorMsg = sendResultPacket.getMessage();
						}
						fis.close();
						return errorMsg;
					}
					publishProgress(new Long[]{(long)maxFlow,(long)maxFlow});

					fis.close();
					return "ok";
			} catch (SocketException e) {
				e.printStackTrace();
				LogHelper.write("uploadVideoFile Error:"+e.toString());
				return "网络异常，请重试！";
			}catch (Exception e) {
				e.printStackTrace();
				LogHelper.write("uploadVideoFile Error:"+e.toString());
				return "出现异常："+e.toString();
			} finally{
				// Runs on every return path, including early returns, so the stream and any socket
				// still open are closed.
				if(fis!=null)fis.close();
				if(uploadSocket!=null){
					try {
						uploadSocket.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	
}
