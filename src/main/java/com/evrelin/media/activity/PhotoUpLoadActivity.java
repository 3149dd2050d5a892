/*
 * Lets the user get one photo from the system camera, from TakePhotoUsbCameraActivity or from the
 * gallery, attach an optional voice or text remark and a picture type, and queue it for upload.
 * onActivityResult loads the chosen file into photoPath and photoBitmap and sets hasPhoto, which
 * the upload button requires. Pressing upload shows the photo in a short dialog. A background
 * thread then waits one second and, on the UI thread, swaps that dialog for a progress dialog and
 * calls saveUploadPhoto, which stores a PictureItem and hands it to MediaUploadService. Two
 * listeners are registered with that service in onCreate and removed in onDestroy; they feed the
 * progress dialog and the pending-count badge, posting their UI changes through runOnUiThread.
 */
package com.evrelin.media.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelin.core.AppConfig;
import com.evrelin.core.PTTRunTime;
import com.evrelin.core.SessionState;
import com.evrelin.core.entity.GPSInfo;
import com.evrelin.core.entity.UploadPicType;
import com.evrelin.main.activity.MainActivity;
import com.evrelin.main.support.ActivityRegistry;
import com.evrelin.main.support.device2.ImageWatermark;
import com.evrelin.main.support.device2.TimestampFormatter;
import com.evrelin.media.MediaDBManager;
import com.evrelin.media.item.MediaItem;
import com.evrelin.media.item.PictureItem;
import com.evrelin.media.listener.FrameListener;
import com.evrelin.media.listener.SizeListener;
import com.evrelin.util.ImageFileHelper;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import evrelin.talkback.R;

public class PhotoUpLoadActivity extends Activity implements OnClickListener,OnTouchListener{
	private ImageButton btnTakePhoto,btnGetPictures,btnDoUpload,btnPhotoRemarkAudio,btnPhotoRemarkText,btnPhotoRemarkPlay;
	private Button btnPhotoRemarkSpeek;
	private EditText editRemark;
	private ImageView imageViewUploadPhoto,imageViewSpeekAnim;
	private LinearLayout layoutSpeekAnim;
	private TabHost tabHost;

	/**
	 * Path of the current photo. After a camera capture it is replaced by the watermarked file's
	 * path, and onSaveInstanceState keeps it across recreation.
	 */
	private String photoPath;
	private Bitmap photoBitmap;
	/**
	 * Set only by a successful onActivityResult and cleared when a camera capture is cancelled;
	 * the upload click stops with a toast while it is false.
	 */
	private boolean hasPhoto=false;

	/**
	 * Holds only the newest recording, since each press of the talk button creates a new file. It
	 * is reset to null whenever a new photo is loaded, so an earlier remark is never attached to
	 * the next photo.
	 */
	private String audioPath;//留言录音文件存储路径。
	private MediaRecorder recorder;
	private boolean isRecording=false;
	private AnimationDrawable speekAnim;
	private AnimationDrawable playAnim;
	private AnimationDrawable uploadAnim;
	private ProgressDialog progressDialog;
	private MediaPlayer mediaPlayer;
	/**
	 * Cleared by the player's completion and error listeners, and blocks a second playback while
	 * true.
	 */
	private boolean isPlaying=false;
	/**
	 * Read from Util right after the system camera is launched, and passed back to
	 * Util.deleteLastTakePhoto once that capture returns.
	 */
	private int lastPhotoId=0;

	private Spinner spinnerPicTypes;
	/**
	 * Photo count from the latest waitUploadListener event; it is written in onSizeChanged and
	 * read by the Runnable that method posts.
	 */
	private int uploadingCount;
	/**
	 * The item most recently queued by this screen. progressListener updates the dialog only for
	 * events whose item id matches this one.
	 */
	private PictureItem uploadPhotoInfo;
	/**
	 * Upload progress in KB of the latest event, written by the progress listener.
	 */
	private int progressKB,totalKB;
	private MediaItem uploadMediaInfo;
	/**
	 * Gives one folder per day under ptttakephoto, so captures are grouped by date.
	 */
	private final SimpleDateFormat dateFormat=new SimpleDateFormat("yyyyMMdd");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the path handed to the camera if the activity was recreated while the camera
		// was in front; onActivityResult for request 1 reads it.
		if(savedInstanceState!=null)
			photoPath=savedInstanceState.getString("photoPath");
		ActivityRegistry.getInstance().putActivity("PhotoUpLoadActivity", this);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	//保持常亮不黑屏。
		setContentView(R.layout.activity_photo_up_load);
		((ImageButton)findViewById(R.id.imageButtonback)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.imageButtonuploadhistory)).setOnClickListener(this);
		btnTakePhoto=(ImageButton)findViewById(R.id.buttontakephont);
		btnTakePhoto.setOnClickListener(this);
		btnGetPictures=(ImageButton)findViewById(R.id.buttongetpictures);
		btnGetPictures.setOnClickListener(this);
		btnDoUpload=(ImageButton)findViewById(R.id.imageButtondoupload);
		btnDoUpload.setOnClickListener(this);
		btnPhotoRemarkAudio=(ImageButton)findViewById(R.id.imageButtonphotoremarkaudio);
		btnPhotoRemarkAudio.setOnClickListener(this);
		btnPhotoRemarkText=(ImageButton)findViewById(R.id.imageButtonphotoremarktext);
		btnPhotoRemarkText.setOnClickListener(this);
		btnPhotoRemarkPlay=(ImageButton)findViewById(R.id.imageButtonphotoremarkplay);
		btnPhotoRemarkPlay.setOnClickListener(this);
		// playAnim is the play button's own background, so starting it animates the button itself.
		btnPhotoRemarkPlay.setBackgroundResource(R.drawable.playaudiorecordanim);
		playAnim=(AnimationDrawable)btnPhotoRemarkPlay.getBackground();
		((TextView)findViewById(R.id.textView_photouploadingcount)).setVisibility(View.INVISIBLE);
		btnPhotoRemarkSpeek=(Button)findViewById(R.id.imageButtonphotoremarkspeek);
		btnPhotoRemarkSpeek.setOnClickListener(this);
		btnPhotoRemarkSpeek.setOnTouchListener(this);
		editRemark=(EditText)findViewById(R.id.editTextphontcontent);
		imageViewUploadPhoto=(ImageView)findViewById(R.id.imageViewuploadphoto);
		imageViewSpeekAnim=(ImageView)findViewById(R.id.imageViewspeekanim);
		imageViewSpeekAnim.setBackgroundResource(R.drawable.audiorecordanim);
		speekAnim=(AnimationDrawable)imageViewSpeekAnim.getBackground();
		layoutSpeekAnim=(LinearLayout)findViewById(R.id.linearlayoutliuyanspeekanim);
		layoutSpeekAnim.setVisibility(View.INVISIBLE);	
		tabHost=(TabHost)findViewById(R.id.tabHostphotoremark);
		// setup() must run before addTab when the TabHost is looked up by id rather than hosted by
		// a TabActivity.
		tabHost.setup();
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("语音").setContent(R.id.linearLayoutphotoremarkaudio));
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator("文字").setContent(R.id.linearLayoutphotoremarktext));
		final View lLayoutPicTypes = findViewById(R.id.linearlayout_pictypes);
		spinnerPicTypes = (Spinner) findViewById(R.id.spinner_pictypes);
		// The picture-type row appears only when the session supplies at least one type; otherwise
		// both views are GONE. The upload check and saveUploadPhoto then skip the type, because
		// both test the spinner's visibility.
		if(SessionState.getInstance().getUploadPicTypes()!=null && SessionState.getInstance().getUploadPicTypes().size()>0)
		{
			List<UploadPicType> items = new ArrayList<UploadPicType>();
			// Placeholder at index 0 with id 0. The upload click treats a selected id of 0 as no
			// choice, so the user must pick a real type.
			items.add(new UploadPicType(0, "请选择图片类型"));
			items.addAll(SessionState.getInstance().getUploadPicTypes());
			ArrayAdapter<UploadPicType> adapter = new ArrayAdapter<UploadPicType>(PhotoUpLoadActivity.this, android.R.layout.simple_spinner_item, items);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerPicTypes.setAdapter(adapter);
		}
		else
		{
			lLayoutPicTypes.setVisibility(View.GONE);
			spinnerPicTypes.setVisibility(View.GONE);
		}
		// Registration errors are only logged, so the screen still opens; the same listeners are
		// removed in onDestroy.
		try{
			MediaUploadService.getInstance().addOnWaitUploadMediasChangedListener(waitUploadListener);//添加上传数量变化监听。
			MediaUploadService.getInstance().notifyWaitListeners();
			MediaUploadService.getInstance().addOnUploadMediaInfoProgressListener(this.progressListener);
		}catch(Exception e){
			LogHelper.write(e.toString());
		}
	}
	/**
	 * Push-to-talk for the voice remark: pressing starts a recording and releasing ends it. CANCEL
	 * is handled like UP, so a gesture taken over by a parent view still ends the recording.
	 * Returning false leaves the button's normal press and click handling in place.
	 */
	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		try{
			if(arg0.getId()==R.id.imageButtonphotoremarkspeek){
				if(arg1.getAction()==MotionEvent.ACTION_DOWN){
					// The label and the animation change only when the recorder actually started.
					if(this.startRecording()){
						btnPhotoRemarkSpeek.setText("松开结束留言");
						this.showSpeekAnim();
					}
				}else if(arg1.getAction()==MotionEvent.ACTION_UP || arg1.getAction()==MotionEvent.ACTION_CANCEL){
					btnPhotoRemarkSpeek.setText("按下讲话留言");
					this.stopRecording();
					this.hideSpeekAnim();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Dispatches every button on the screen by view id. Any exception from a branch, such as a
	 * failing prepare() during playback, is logged and the screen stays open.
	 */
	@Override
	public void onClick(View v){
		try{
			if(v.getId()==R.id.buttontakephont){
				// When the session is not ready, the system camera writes to a file path chosen
				// here (request 1). Otherwise TakePhotoUsbCameraActivity is started (request 3)
				// and returns its own path.
				if(!SessionState.getInstance().isReady()){
					photoPath = "";
					Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					String path = Util.getMyFileSaveBasePath()+"/ptttakephoto/";
					path+=this.dateFormat.format(new Date(System.currentTimeMillis()))+"/";
					File file=new File(path);
					if(!file.exists()){
						file.mkdirs();
					}
					// Example: a capture started at millisecond time T goes to
					// <base>/ptttakephoto/<yyyyMMdd>/T.jpg. EXTRA_OUTPUT makes the camera app
					// write the full-size image there instead of returning a thumbnail.
					photoPath=path+System.currentTimeMillis()+".jpg";
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
					startActivityForResult(intent, 1);
					lastPhotoId=Util.getLastPhotoID(this);
					LogHelper.write("PhotoUpLoadActivity调用摄像头开始拍照。");
				}
				else{
					startActivityForResult(new Intent(this,TakePhotoUsbCameraActivity.class), 3);
				}
			}else if(v.getId()==R.id.buttongetpictures){
				// Request 2: the gallery returns a content Uri, which onActivityResult resolves to
				// a file path.
				startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 2);
				LogHelper.write("PhotoUpLoadActivity开始从图片库选择拍照。");
			}else if(v.getId()==R.id.imageButtonback){
				this.finish();
			}else if(v.getId()==R.id.imageButtonuploadhistory){
				startActivity(new Intent(this,MediaUploadingActivity.class));
			}else if(v.getId()==R.id.imageButtondoupload){
				// Upload preconditions, checked in order: a photo, then a real picture type when
				// the spinner is shown, then a network connection. Each failure returns without
				// queuing anything.
				if(!hasPhoto){
					Toast.makeText(this, "请先拍摄或选择照片！", Toast.LENGTH_LONG).show();
					return;
				} else {
					if(spinnerPicTypes.getVisibility() == View.VISIBLE)
					{
						UploadPicType pt = (UploadPicType) spinnerPicTypes.getSelectedItem();
						if (pt == null || pt.getId() == 0) {
							Toast.makeText(this, "请选择图片类型！", Toast.LENGTH_LONG).show();
							return;
						}
					}
				}
				if(!Util.isNetworkConnected(this)){
					new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_delete)
					.setTitle("系统提示")
					.setMessage("当前网络不可用，无法上传图片，请网络恢复后再试!")
					.setNegativeButton("确定", null)
					.create()
					.show();
					return;
				}else{
					// Nothing is queued here; showPicScaleAnim starts the delayed chain that ends
					// in saveUploadPhoto.
					this.showPicScaleAnim();
				}
			}else if(v.getId()==R.id.imageButtonphotoremarkaudio){
				tabHost.setCurrentTab(0);
			}else if(v.getId()==R.id.imageButtonphotoremarktext){
				tabHost.setCurrentTab(1);
			}else if(v.getId()==R.id.imageButtonphotoremarkplay){
				if(isPlaying){
					Toast.makeText(this, "正在播放中！", Toast.LENGTH_SHORT).show();
					return;
				}
				// Before playing, three checks must pass: nothing is playing, a remark was
				// recorded for this photo, and its file still exists.
				if(audioPath==null||audioPath.trim().length()<=0){
					Toast.makeText(this, "请先进行留言录音！", Toast.LENGTH_SHORT).show();
					return;
				}
				if(!new File(audioPath).exists()){
					Toast.makeText(this, "留言录音文件不存在！", Toast.LENGTH_SHORT).show();
					return;
				}
				// The player is created once and reused, and both listeners reset isPlaying and
				// return the animation to its first frame. Because onError returns false,
				// MediaPlayer also calls onCompletion after an error.
				if(mediaPlayer==null){
					mediaPlayer=new MediaPlayer();
					mediaPlayer.setAudioStreamType(AppConfig.getPttAudioStreamType());
					mediaPlayer.setOnErrorListener(new OnErrorListener(){
						@Override
						public boolean onError(MediaPlayer mp, int what, int extra) {
							isPlaying=false;
							playAnim.stop();
							playAnim.selectDrawable(0);
							return false;
						}
					});
					mediaPlayer.setOnCompletionListener(new OnCompletionListener(){
						@Override
						public void onCompletion(MediaPlayer mp) {
							isPlaying=false;
							playAnim.stop();
							playAnim.selectDrawable(0);
						}});
				}
				// reset() returns a player left in the completed or error state to idle, the only
				// state in which setDataSource is allowed. prepare() is synchronous, so a failure
				// lands in the catch below.
				mediaPlayer.reset();
				mediaPlayer.setDataSource(audioPath);
				mediaPlayer.prepare();
				mediaPlayer.start();
				isPlaying=true;
				// AnimationDrawable.start does nothing while the animation is already running, so
				// it is stopped first to restart from frame one.
				playAnim.stop();
				playAnim.start();
			}
		}
		catch(Exception e){
			e.printStackTrace();
			LogHelper.writeException("PhotoUploadActivity.onClick Error", e);
		}
	}
	/**
	 * Shows the photo in a dialog with a custom window animation, then starts a thread that closes
	 * it after about a second and continues through ProgressDialogTask. If anything here throws,
	 * the error is only logged and the photo is not queued.
	 */
	private void showPicScaleAnim() {
		try{
			ImageView imageView=new ImageView(this);
			imageView.setImageBitmap(photoBitmap);
			AlertDialog dialog=new AlertDialog.Builder(this).setView(imageView).create();
			Window window=dialog.getWindow();
			window.setGravity(Gravity.CENTER);	
			window.setWindowAnimations(R.style.dialogout2uprightanimstyle);
			dialog.show();
			new Thread(new DelayedDismissTask(dialog)).start();
		}catch(Exception e){
			e.printStackTrace();
			LogHelper.writeException("showUploadPicScaleAnim Error", e);
		}
	}
	/**
	 * Field mapping: filePath is the photo path, audioFilePath the remark audio path (null if none
	 * was recorded for this photo), caption the text remark and uploadTime the current time. The row is
	 * stored before being handed to the upload manager.
	 */
	private void saveUploadPhoto() {		//保存所有相关上传的图片信息
		try{
			LogHelper.write("TEST", "saveuploadpic2queue path: "+photoPath);
			// uploadPhotoInfo is assigned before addUploadTask, so progressListener can match
			// events for this item as soon as the service reports them.
			uploadPhotoInfo=new PictureItem();
			uploadPhotoInfo.setFilePath(photoPath);
			uploadPhotoInfo.setCaption(editRemark.getText().toString().trim());
			LogHelper.write("TEST", "remark "+editRemark.getText().toString().trim());
			uploadPhotoInfo.setAudioFilePath(audioPath);
			uploadPhotoInfo.setUploadTime(Util.getDateTime());
			// The type is stored only when the spinner is visible, the same condition onClick
			// checks.
			if(spinnerPicTypes.getVisibility() == View.VISIBLE)
			{
				uploadPhotoInfo.setPicType((UploadPicType) spinnerPicTypes.getSelectedItem());
			}
			
			MediaDBManager.insertUploadPhotoInfo(uploadPhotoInfo);
			MediaUploadService.getInstance().addUploadTask(uploadPhotoInfo);
		}catch(Exception e){
			e.printStackTrace();
			LogHelper.writeException("saveuploadpic2queen Error", e);
		}
	}
	/**
	 * Builds a new non-cancelable progress dialog on each upload. progressListener later replaces
	 * its max and progress with kilobytes, which the number format shows as progress K/max K. The
	 * single button only dismisses the dialog and does not touch the queued task.
	 */
	private void showUploadProgressDialog() {		
		progressDialog=new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle("正在上传图片...");
		progressDialog.setIcon(android.R.drawable.stat_sys_upload);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("排队中。。。");
		progressDialog.setMax(100);
		progressDialog.setProgress(0);
		progressDialog.setProgressNumberFormat("%1dK/%2dK");
		progressDialog.setButton(AlertDialog.BUTTON_NEGATIVE,"在后台上传", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		} );
		Window window = progressDialog.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setWindowAnimations(R.style.uploadprogressDialogshowstyle);
		progressDialog.show();
		// getButton returns null until the dialog has been shown, so the text size is set after
		// show().
		progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setTextSize(20);
	}
	/**
	 * Listeners are removed first, so the service stops posting to this finished screen. The
	 * player is stopped and released only if playback was ever used.
	 */
	@Override
	protected void onDestroy() {
		MediaUploadService.getInstance().removeOnWaitUploadMediasChangedListener(waitUploadListener);//删除上传数量变化监听。
		MediaUploadService.getInstance().removeOnUploadMediaInfoProgressListener(progressListener);
		if(mediaPlayer!=null){
			mediaPlayer.stop();
			mediaPlayer.release();
		}
		Log.e("Destroy", "PhotoUpLoadActivity Destroy");
		super.onDestroy();
		ActivityRegistry.getInstance().removeActivity("PhotoUpLoadActivity");
	}
	/**
	 * Installs the animated background on the history button the first time a waiting upload is
	 * reported; stop() then start() restarts it from the first frame.
	 */
	private void startUploadingAnim(){
		if(uploadAnim==null){
			final ImageButton button=(ImageButton)findViewById(R.id.imageButtonuploadhistory);
			button.setBackgroundResource(R.drawable.anim_btnuploading);
			uploadAnim=(AnimationDrawable)button.getBackground();
		}
		uploadAnim.stop();	
		uploadAnim.start();
	}
	/**
	 * Does nothing if the animation was never created; otherwise it freezes on frame index 1.
	 */
	private void stopUploadingAnim(){
		if(uploadAnim!=null){
			uploadAnim.stop();	
			uploadAnim.selectDrawable(1);
		}
	}
	/**
	 * Returns true only when the recorder started. A recorder and a new .amr file are built only
	 * when none exists, and stopRecording always clears the recorder. Each press therefore records
	 * to its own file, and audioPath ends up pointing at the latest one.
	 */
	private boolean startRecording(){
		if(Util.isSdcardExit()){
			if(!isRecording){
				if(recorder==null){
					audioPath=this.createAudioFilePath();
					this.prepareRecorder(audioPath);
				}
				try {
					recorder.prepare();
					recorder.start();
					isRecording=true;
					return true;
				} catch (IOException e) {
					e.printStackTrace();
					recorder.release();
					recorder=null;
				}
				return false;
			}else{
				Toast.makeText(this, "正在录音中，请稍后再试！", Toast.LENGTH_LONG).show();
			}
		}else{
			Toast.makeText(this, "没有扩展SD卡，无法启动录音！", Toast.LENGTH_LONG).show();
		}
		return false;
	}
	/**
	 * Sets up microphone input as AMR narrow-band at 4864 bit/s. MediaRecorder needs the source,
	 * then the output format, then the encoder, before setOutputFile and prepare. Any file already
	 * at the path is deleted first.
	 */
	private void prepareRecorder(String audioFilePath){
		recorder=new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setAudioEncodingBitRate(4864);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB); 
		File audioFile=new File(audioFilePath);
		if(audioFile.exists())
			audioFile.delete();
		recorder.setOutputFile(audioFilePath);
	}
	/**
	 * Returns <base>/pttremarkaudio/<millis>.amr, creating the folder if needed, or an empty
	 * string when Util reports no SD card. startRecording checks the card before calling this.
	 */
	private String createAudioFilePath() {
		String path="";
		if(Util.isSdcardExit()){
			path=Util.getMyFileSaveBasePath()+"/pttremarkaudio";
			File file=new File(path);
			if(!file.exists())
				file.mkdirs();		
			path+="/"+System.currentTimeMillis()+".amr";
		}
		return path;
	}
	private void showSpeekAnim(){
		layoutSpeekAnim.setVisibility(View.VISIBLE);
		speekAnim.stop();
		speekAnim.start();
	}
	private void hideSpeekAnim(){
		layoutSpeekAnim.setVisibility(View.INVISIBLE);
		speekAnim.stop();
	}
	/**
	 * Can be called without an active recording. stop() runs only on an existing recorder, and any
	 * exception from it is swallowed; MediaRecorder throws one, for example, when stopped right
	 * after starting. The finally block always releases the recorder and clears isRecording.
	 */
	private void stopRecording(){
		try{
			if(recorder!=null){
				recorder.stop();
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(recorder!=null){
				recorder.release();
				recorder=null;
			}
			isRecording=false;
		}
	}
	/**
	 * Keeps photoPath across recreation, which can happen while the camera app is in front.
	 * Without it, onActivityResult request 1 would have no path to scan and watermark.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("photoPath", photoPath);
	}
	/**
	 * Loads the photo returned by one of three requests: 1 system camera, 2 gallery pick, 3
	 * TakePhotoUsbCameraActivity. Each successful branch scales the file to the configured picture
	 * size for preview, sets hasPhoto and clears audioPath. Only a cancelled camera capture clears
	 * the current photo; cancelling the other two keeps it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try{
			if(resultCode==RESULT_OK){
				if(requestCode==1){
					try{
						// The media scan broadcast makes the new file visible to the gallery.
						// Failures are ignored, so the photo still loads.
						Intent intent=new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);	
						Uri localUri = Uri.fromFile(new File(this.photoPath));
						intent.setData(localUri);
						sendBroadcast(intent);
					}catch(Exception e){
						e.printStackTrace();
					}

					imageViewUploadPhoto.setScaleType(ScaleType.FIT_CENTER);
					
					String userName = SessionState.getInstance().getUserInfo().getPersonName();
					String cameraTime = TimestampFormatter.now();
					GPSInfo cameraGPS = PTTRunTime.getInstance().getGpsInfo();
					// The watermark text is the user name plus the current time. The detail line
					// holds the GPS address, when one is known, followed by longitude then
					// latitude, and stays empty without a fix.
					String strWatermark = userName+" "+cameraTime;
					String strDetail = "";
					if(cameraGPS != null)
					{						
						String address = cameraGPS.getAddress();
						if(address != null)
						{
							strDetail += address+" ";
						}
						strDetail += "经纬信息:"+cameraGPS.getLng()+","+cameraGPS.getLat();
					} else {
						LogHelper.write("设置图片GPS信息时，获取到的GPS为空。");
					}
					
					File ret = ImageWatermark.addWatermark(photoPath, strWatermark, strDetail, true);
				    // addWatermark returns the file to use from here on. photoPath is replaced so
				    // that the EXIF write, the cleanup and the upload all use that file.
				    photoPath = ret.getPath();
				    
				    photoBitmap = ImageFileHelper.readBitmapAutoSize(this, photoPath, AppConfig.getPicWidth(), AppConfig.getPicHeight());

					imageViewUploadPhoto.setImageBitmap(photoBitmap);
					this.hasPhoto=true;
					audioPath=null;
					// EXIF GPS tags are written after watermarking, so they land in the file that
					// gets uploaded.
					this.setPhotoGps(photoPath);
					//获取拍摄照片后删除之前可能的照片
					Util.deleteLastTakePhoto(this, lastPhotoId,photoPath);
					LogHelper.write("调用摄像头拍照成功。");
				}else if(requestCode==2){
					// The DATA column of the returned Uri gives the file path. Gallery picks get
					// neither a watermark nor EXIF GPS.
					Uri originalUri = data.getData();
					String[] proj = {Images.Media.DATA};
					Cursor cursor = this.getContentResolver().query(originalUri, proj, null, null, null);
					try{
						cursor.moveToFirst();
						photoPath=cursor.getString(cursor.getColumnIndex(proj[0]));
					}finally{
						if(cursor!=null){
							cursor.close();
						}
					}
					
					LogHelper.write("PhotoUploadActivity", "select photo path = "+photoPath);
					
					imageViewUploadPhoto.setScaleType(ScaleType.FIT_CENTER);
					photoBitmap = ImageFileHelper.readBitmapAutoSize(this, photoPath, AppConfig.getPicWidth(), AppConfig.getPicHeight());
					imageViewUploadPhoto.setImageBitmap(photoBitmap);
					this.hasPhoto=true;
					audioPath=null;
				}else if(requestCode==3){
					// TakePhotoUsbCameraActivity returns its file path in the PhotoUri extra. This
					// branch scans the file and writes GPS tags but adds no watermark.
					photoPath = data.getStringExtra("PhotoUri");		
						
					 try{
							Intent intent=new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);	
							Uri localUri = Uri.fromFile(new File(this.photoPath));
							intent.setData(localUri);
							sendBroadcast(intent);
						}catch(Exception e){
							e.printStackTrace();
						}
						imageViewUploadPhoto.setScaleType(ScaleType.FIT_CENTER);
						photoBitmap = ImageFileHelper.readBitmapAutoSize(this, photoPath, AppConfig.getPicWidth(), AppConfig.getPicHeight());
						imageViewUploadPhoto.setImageBitmap(photoBitmap);
						this.hasPhoto=true;
						audioPath=null;
						this.setPhotoGps(photoPath);
				}
			}else{
				if(requestCode==1){
					LogHelper.write("取消摄像头拍照。");
					imageViewUploadPhoto.setImageBitmap(null);
					this.hasPhoto=false;
					photoPath=null;
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
			LogHelper.writeException("获取照片出错", e);
			Toast.makeText(this, "获取照片出错:"+e.toString(), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Writes the current GPS fix into the photo's EXIF tags. Absolute values go into the
	 * coordinate tags and the sign becomes the reference letter; for example, latitude -39.9125 is
	 * stored as 39/1,54/1,450000/10000 with ref S. Nothing is written without a fix, and any error
	 * is only logged.
	 */
	private void setPhotoGps(String photoPath2) {
		try{
			
			GPSInfo gps = PTTRunTime.getInstance().getGpsInfo();
			if(gps != null)
			{
				double latitude = Double.valueOf(gps.getLat());
				double longitude = Double.valueOf(gps.getLng());
				String strLongitude = convertGpsCoordinate(longitude);
				String strLatitude = convertGpsCoordinate(latitude);
	
				   ExifInterface exif;
				   exif = new ExifInterface(photoPath2);
				   exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, strLongitude);
				   exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF,longitude<0?"W":"E");
				   exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, strLatitude);
				   exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude<0?"S":"N");
				   exif.saveAttributes();
				   exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
			}
			else
			{
				LogHelper.write("设置图片GPS信息时，获取到的GPS为空。");
			}
		}catch (Exception e) {
			e.printStackTrace();
			LogHelper.writeException("setPhotoGPS Error:", e);
		}
	
	}
	/**
	 * 将经纬度转换为EXIF所需的“度/1,分/1,秒*10000/10000”格式。
	 */
	private String convertGpsCoordinate(double gpsInfo)
	{
		// Example: 39.9125 converts to 39:54:45, giving 39/1,54/1,450000/10000, and seconds are
		// truncated rather than rounded to four decimals. Math.abs drops the sign, so callers set
		// the N/S or E/W reference themselves. On any failure the empty result is returned.
		String result ="";
		try{
			String[] values = Location.convert(Math.abs(gpsInfo), Location.FORMAT_SECONDS).split(":");
			if(values != null && values.length>=3)
			{
				result = values[0]+"/1";
				result +=","+values[1]+"/1";
				double dSeconds = Double.parseDouble(values[2]);
				int iSeconds = (int) (dSeconds*10000);
				result +=","+iSeconds+"/10000";
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			LogHelper.writeException("gpsInfoConvert Error:", e);
		}
		return result;
	}
	
	/**
	 * Called for every progress event the service reports, for any item. Kilobyte values are
	 * computed here and captured as finals for the UI Runnable. The dialog is touched only while
	 * it is showing and the event's item id equals uploadPhotoInfo's; for example, 1536000 of
	 * 3072000 bytes becomes 1500 of 3000 KB.
	 */
	private FrameListener progressListener = new FrameListener() {
		@Override
		public void onFrameReceived(final MediaItem mediaItem, long current,
				long total) {
			try{
				uploadMediaInfo = mediaItem;
				progressKB = (int)current/1024;
				totalKB = (int)total/1024;
				final int itemProgressKB = (int)current/1024;
				final int itemTotalKB = (int)total/1024;
				if(mediaItem != null && progressDialog != null && progressDialog.isShowing() && uploadPhotoInfo!=null && uploadPhotoInfo.getItemId() == mediaItem.getItemId())
				{
					runOnUiThread(new Runnable(){
						@Override
						public void run(){
							progressDialog.setMax(itemTotalKB);
							progressDialog.setProgress(itemProgressKB);
							// The uploadStatus field carries the upload state here: 0 queued, 1
							// uploading, 2 done, 3 retrying (uploadCount is the zero-based attempt),
							// 5 failed (failReason holds the reason).
							if(mediaItem.getUploadStatus()==0)
							{
								progressDialog.setMessage("排队中。。。");
							}
							else if(mediaItem.getUploadStatus()==1)
							{
								progressDialog.setMessage("上传中。。。");
							}
							else if(mediaItem.getUploadStatus()==2)
							{
								// On success, and also on failure below, the button text changes
								// to 确定; the button still only dismisses the dialog.
								progressDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText("确定");
								progressDialog.setTitle("图片上传成功！");
								progressDialog.setMessage("上传成功！");
							} else if(mediaItem.getUploadStatus() == 3) {
								progressDialog.setMessage("开始第" + (mediaItem.getUploadCount()+1) + "次重试！");
							} else if(mediaItem.getUploadStatus() == 5) {
								progressDialog.setMessage("图片上传失败!原因：" + mediaItem.getFailReason());
								progressDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setText("确定");
							} 
						}
					});
				}
			}catch(Exception e){
				e.printStackTrace();
				LogHelper.writeException("myonUploadMediaInfoProgressListener Error", e);
			}
			
		}
	};
	/**
	 * 上传数量变化监听。
	 */
	private SizeListener waitUploadListener = new SizeListener(){
		// The count is copied to a field before posting. For example, photoCount 2 shows "2" and
		// starts the history button animation, while 0 hides the badge and stops the animation.
		@Override
		public void onSizeChanged(int photoCount, int videoCount) {
			uploadingCount = photoCount;
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					TextView txtViewCount = (TextView) findViewById(R.id.textView_photouploadingcount);
					txtViewCount.setText(String.valueOf(uploadingCount));
					txtViewCount.setVisibility(uploadingCount>0?View.VISIBLE:View.INVISIBLE);
					if(uploadingCount>0){
						startUploadingAnim();
					}else{
						stopUploadingAnim();
					}
				}});
		}};
	/**
	 * The system back key opens MainActivity and finishes this screen, whereas the on-screen back
	 * button only finishes it.
	 */
	@Override
	public void onBackPressed() {
		Intent intent=new Intent(this,MainActivity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Runs on a plain thread, so the one-second pause does not block the UI. The dismissal and
	 * everything after it are posted back to the UI thread, where dialogs must be handled.
	 */
	private class DelayedDismissTask implements Runnable
	{
		private Dialog dialog=null;
		public DelayedDismissTask(Dialog dialog){
			this.dialog=dialog;
		}
		@Override
		public void run() {
			try{
				Thread.sleep(1000);
				runOnUiThread(new ProgressDialogTask(dialog));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * Closes the preview dialog, opens the progress dialog, then queues the photo in finally, so
	 * saveUploadPhoto runs even if showing the dialog throws. The progress dialog opens first, so
	 * it is already showing when events for the new item arrive.
	 */
	private class ProgressDialogTask implements Runnable
	{
		private Dialog dialog=null;
		public ProgressDialogTask(Dialog dialog){
			this.dialog=dialog;
		}
		@Override
		public void run(){
			try{
					if(dialog != null)
					{
						dialog.dismiss();
					}
					showUploadProgressDialog();
					
			}catch(Exception e){
				e.printStackTrace();
			} finally {
				saveUploadPhoto();
			}
		}
	}
}
