/*
 * Runs a screen that records video through the NsSdkMain recorder, shows the elapsed time, and
 * then either queues the finished files for upload or returns one file path to the calling
 * activity, depending on the WorkType extra. onCreate wires the buttons and moves MediaService's
 * shared local preview view into this layout. onStart starts the SDK preview and resumes recording
 * when MediaService reports one already running. startRecording and stopRecording toggle
 * recordflag and the UI, while videoPaths carries the recorded or picked paths into the thumbnail,
 * playback, upload queue and result intent. MediaService's timer reaches the UI through
 * ProgressHandler, and MediaUploadService's pending-video count drives the upload badge.
 */
package com.evrelin.media.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.graphics.YuvImage;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.ns.nssdk.NsSdkMain;
import com.evrelin.core.AppConfig;
import com.evrelin.core.SessionState;
import com.evrelin.main.activity.MainActivity;
import com.evrelin.main.support.ActivityRegistry;
import com.evrelin.main.support.device.DeviceLightManager;
import com.evrelin.main.support.device2.DeviceChecks;
import com.evrelin.media.MediaDBManager;
import com.evrelin.media.MediaService;
import com.evrelin.media.VideoChatConfig;
import com.evrelin.media.item.VideoItem;
import com.evrelin.media.listener.IndexListener;
import com.evrelin.media.listener.SizeListener;
import com.evrelin.util.ImageFileHelper;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import evrelin.talkback.R;

/**
 * Implements SurfaceHolder.Callback only to log surface events. Every button wired in onCreate
 * lands in the single onClick below, which dispatches on view id.
 */
public class VedioUploadActivity extends Activity implements SurfaceHolder.Callback ,View.OnClickListener {
	private int workType;				//0--录像并上传 1--录像后返回给调用方
	private TabHost vedioview;
	private VideoView vediocaptureview;
	private MediaController mediaController; // 视频播放控制条
	private ProgressHandler mHandler;
	private ImageButton chooseVideoButton; //选择视频
	private Button controlbuttoncapture;
	private Button buttonviewcapture;
	private TextView captrecurrenttimeView;
	private TextView uploadingCountView;
	private ImageView vediocaptureviewimagewindows;
	private AnimationDrawable vediocaptureadn;
	private AnimationDrawable uploadingIcoAdn;
	private ImageButton uploadHistoryButton; //上传历史记录
	private FrameLayout uploadHistoryLayout;
	/**
	 * True from a successful startRecording until stopRecording. The record toggle, the back
	 * button, the back key and the hardware keys all read it to choose between stopping and
	 * starting.
	 */
	private boolean recordflag = false;
	private SurfaceHolder mSurfaceHolder;
	private Camera mCamera;
	/**
	 * One-shot request from the AutoStartRecord extra. onStart clears it before starting, so a
	 * later onStart does not start a new recording because of it.
	 */
	private boolean autoStartRecord = false;
	/**
	 * Paths waiting to be used. Index 0 feeds the thumbnail, playback and the result intent. The
	 * last entry is the file media-scanned when recording ends. saveVideoInfo empties the list as
	 * it queues uploads.
	 */
	private List<String> videoPaths = new ArrayList<String>();
	/**
	 * Requested preview size. onCreate replaces it with AppConfig's video size, and openCamera
	 * overwrites it with the closest size the camera supports.
	 */
	private int previewWidth=1280;
	private int previewHeight=720;
	/**
	 * Latest pending-video count from MediaUploadService. waitUploadListener writes it and the UI
	 * thread reads it.
	 */
	private int uploadingCount=0;

	/**
	 * Copied from SessionState.isReady in onCreate and fixed for the life of this activity. It
	 * selects the mode argument passed to NsSdkMain for both preview and recording.
	 */
	private boolean hardwareFlag=false;
	private boolean pendingStart=false;

	/**
	 * MediaService's timer calls this with elapsed seconds, possibly off the UI thread. Posting
	 * message 2000 hands the value to ProgressHandler, which updates the time label on the thread
	 * that created it.
	 */
	IndexListener timeCountListener=new IndexListener() {
		@Override
		public void onIndexChanged(int seconds) {
			VedioUploadActivity.this.sendProgressMessage(2000,String.valueOf(seconds));
		}
	};

	/**
	 * Drives the Camera path from a TextureView's lifecycle: it opens and starts the preview once
	 * the texture exists and stops it when the texture goes away.
	 */
	TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
			// startPreviewCamera returns false both when the camera cannot be opened and when
			// startPreview throws, so both cases show this same toast.
			if (!startPreviewCamera()) {
				Toast.makeText(VedioUploadActivity.this, "打开摄像头失败!", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
			LogHelper.write("onSurfaceTextureSizeChanged");
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			try {
				if (mCamera != null)
					mCamera.stopPreview();
			} catch (Exception e) {
				e.printStackTrace();
				LogHelper.writeException("VedioUploadActivity.onSurfaceTextureDestroyed Error", e);
			}
			// Returning false tells TextureView not to release the SurfaceTexture itself after
			// this callback.
			return false;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		}
	};

	// 底部选择图片类型
	private Spinner picTypeSpinner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        try {
			super.onCreate(savedInstanceState);
			ActivityRegistry.getInstance().putActivity(this.getClass().getSimpleName(), this);
			LogHelper.write("VedioUploadActivity.onCreate");
			// Keep-screen-on is requested only when the configuration does not allow the screen to
			// turn off automatically.
			if (!VideoChatConfig.isAutoOffScreen()) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			hardwareFlag= SessionState.getInstance().isReady();
			// Paired with setDataLoaded(false) in onDestroy, so the session state follows whether
			// this screen is alive.
			SessionState.getInstance().setDataLoaded(true);
			getWindow().setFormat(PixelFormat.TRANSLUCENT);
			setContentView(R.layout.activity_vedio_upload);
			
			// Both extras are read once. A missing WorkType falls back to 0 and a missing
			// AutoStartRecord to false.
			workType=getIntent().getIntExtra("WorkType", 0);
			autoStartRecord=getIntent().getBooleanExtra("AutoStartRecord", false);
			
			
			// Tab 0 holds the capture controls and tab 1 the playback view. Other code switches
			// between them by index, so the order of these addTab calls matters.
			vedioview=(TabHost) findViewById(R.id.tabHost);
			vedioview.setup();
			vedioview.addTab(vedioview.newTabSpec("tab1").setIndicator("录像").setContent(R.id.linearLayoutvediocapture));
			vedioview.addTab(vedioview.newTabSpec("tab2").setIndicator("上传").setContent(R.id.linearLayoutvedioview));
			
			ImageButton butvediouploadback=(ImageButton)findViewById(R.id.imageButtonvediouploadback);
	        butvediouploadback.setOnClickListener(this);      
	        ImageButton butupload=(ImageButton)findViewById(R.id.imageButtonvedioupload);
	        butupload.setOnClickListener(this);
	        
	        chooseVideoButton=(ImageButton)findViewById(R.id.imageButtonchoosevideo);
	        chooseVideoButton.setOnClickListener(this);

	        //截屏
	        ImageButton screenshotButton=(ImageButton)findViewById(R.id.imageButton_screenshot);
	        screenshotButton.setOnClickListener(this);
	        screenshotButton.setVisibility(View.GONE);
	        
	        // The SurfaceView is hidden because the live preview comes from MediaService's
	        // localView, which is inserted into frameLayoutvideomain further down.
	        SurfaceView viewwindowscapture = (SurfaceView) findViewById(R.id.surfaceViewvideocapture);
	        viewwindowscapture.setVisibility(View.GONE);
	        vediocaptureview = (VideoView) findViewById(R.id.videoViewvideocapture);
			 // The controller and the VideoView are linked both ways, so the control bar can drive
			 // playback of the recorded file.
			 mediaController = new MediaController(this);
			vediocaptureview.setMediaController(mediaController); // 为视频播放 添加 控制条
			mediaController.setMediaPlayer(vediocaptureview);;
	        mHandler=new ProgressHandler();

	        controlbuttoncapture=(Button)findViewById(R.id.buttonvideocapture);// 录像/停止

	        // The background is set before getBackground is cast, because the cast to
	        // AnimationDrawable holds only for the animation resource. startCaptureAnimation and
	        // stopCaptureAnimation reuse this instance.
	        controlbuttoncapture.setBackgroundResource(R.drawable.vediocapturebtnanim);
			vediocaptureadn = (AnimationDrawable) controlbuttoncapture.getBackground();
			
			controlbuttoncapture.setOnClickListener(this);
			captrecurrenttimeView=(TextView)findViewById(R.id.textViewvideocapturetime);
			ImageButton butdiscapture =(ImageButton)findViewById(R.id.imageButtonvideocapturecancel);//    取消
			ImageButton butuploadcapture=(ImageButton)findViewById(R.id.imageButtonvideocaptureupload);// 上传
			buttonviewcapture=(Button)findViewById(R.id.buttonvideocaptureplay);//播放
			
			butdiscapture.setOnClickListener(this);
			butuploadcapture.setOnClickListener(this);
			buttonviewcapture.setOnClickListener(this);

			vediocaptureviewimagewindows = (ImageView) findViewById(R.id.imageViewvideocaptureview);

			// These targets are later snapped to a supported size by openCamera.
			previewWidth = AppConfig.getVideoWidth();
			previewHeight = AppConfig.getVideoHeight();

			// In return-to-caller mode the upload button shows an OK image, and its click handler
			// sends the path back instead of queuing it.
			if(workType==1){	//录像后直接返回文件
				butuploadcapture.setImageResource(R.mipmap.btn_ok);
			}

			uploadHistoryLayout = (FrameLayout) findViewById(R.id.framelayout_videocapture_uploadhistory);
			uploadingCountView=(TextView)findViewById(R.id.textView_videocapture_uploadingcount);
			// Hidden until waitUploadListener reports at least one pending video.
			uploadingCountView.setVisibility(View.INVISIBLE);

			uploadHistoryButton = (ImageButton) findViewById(R.id.imageButton_videocapture_uploadhistory);
			uploadHistoryButton.setOnClickListener(this);
			
			// Every change of the checkbox is forwarded to MediaService's light control; no local
			// copy of the state is kept.
			CheckBox cbLightOpen=(CheckBox)findViewById(R.id.checkBox_video_lightopen);
			cbLightOpen.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean checked) {
					toggleLight(checked);
				}
			});


			// 底部选择图片类型
			View linearLayoutPicTypes = findViewById(R.id.linearlayout_pictypes);
			picTypeSpinner = (Spinner) findViewById(R.id.spinner_pictypes);
			linearLayoutPicTypes.setVisibility(View.GONE);
			picTypeSpinner.setVisibility(View.GONE);

			try{
				// Starts from the file list MediaService reports as recorded rather than from an
				// empty list.
				videoPaths= MediaService.getInstance().getRecordedFiles();
				// Registered here and removed in onDestroy. notifyWaitListeners pushes the current
				// count at once, so the badge is correct before any upload changes.
				MediaUploadService.getInstance().addOnWaitUploadMediasChangedListener(waitUploadListener);
				MediaUploadService.getInstance().notifyWaitListeners();

				FrameLayout frameLayoutMain= (FrameLayout)findViewById(R.id.frameLayoutvideomain);
				// A view can have only one parent, so the shared preview view is first detached
				// from the layout that held it, which also clears that layout's other children.
				if (MediaService.getInstance().localView.getParent() != null) {
					((ViewGroup) MediaService.getInstance().localView.getParent()).removeAllViews();
				}
				// Index 0 puts the preview behind the other children, because a FrameLayout draws
				// later children on top.
				frameLayoutMain.addView(MediaService.getInstance().localView, 0, new ViewGroup.LayoutParams(
                        android.view.ViewGroup.LayoutParams.FILL_PARENT,
                        android.view.ViewGroup.LayoutParams.FILL_PARENT));
                MediaService.getInstance().setLocalVideoWindow(MediaService.getInstance().localView);
				MediaService.getInstance().setOnTimeCountListener(timeCountListener);
			}catch(Exception e1){
                LogHelper.write(e1.toString());
			}
		}catch(Exception e){
			e.printStackTrace();
			LogHelper.writeException("VedioUploadActivity.onCreate Error", e);
            showToast(e.toString());
		}
			

	}

	@Override
	public void onClick(View v) {
		try{
			if (v.getId()==R.id.imageButtonvediouploadback) {
				// Leaving through this button is refused while recording; the user must stop
				// first.
				if(recordflag){
					Toast.makeText(this, "录像中，请先停止录像。", Toast.LENGTH_SHORT).show();
				}else
					finish();
			} else if (v.getId()==R.id.buttonvideocapture) {
				// One button both starts and stops; recordflag decides which this click does.
				if (recordflag)
				{
					stopRecording();
				}else{
					startRecording();
				}
			} else if (v.getId()==R.id.imageButtonvideocapturecancel) {
				vediocaptureview.stopPlayback();
				vediocaptureview.suspend();
				vedioview.setCurrentTab(0);
			} else if (v.getId()==R.id.imageButtonvideocaptureupload) {
				// In upload mode the thumbnail dialog must be shown before saveVideoInfo, because
				// the dialog reads videoPaths.get(0) and saveVideoInfo empties the list.
				if(workType==0){
					vediocaptureview.pause();
					if (videoPaths.size() <= 0) {// 没有点拍摄开始
						Util.showToastMessage(this, "请先拍摄或选择录像！");
						return;
					}
					vediocaptureview.stopPlayback();
					vediocaptureview.suspend();

					vedioview.setCurrentTab(0);
					showThumbnailDialog();
					saveVideoInfo(false);
				}else{
					vediocaptureview.pause();
					if (videoPaths.size() <= 0) {// 没有点拍摄开始
						Util.showToastMessage(this, "请先拍摄录像！");
						return;
					}
					// In return mode only the first path is handed back, under the videofilename
					// extra, and the activity finishes with RESULT_OK.
					Intent intent = new Intent();
					/* 把路径传回Activity */
					intent.putExtra("videofilename", videoPaths.get(0));
					setResult(RESULT_OK, intent);
					this.finish();
				}
			}else if (v.getId()==R.id.buttonvideocaptureplay) {
				// Plays the first stored path, and hides the thumbnail and the play button so the
				// video area is clear.
				vediocaptureview.setVideoPath(videoPaths.get(0));
				vediocaptureview.start();
				hideThumbnail();
				buttonviewcapture.setVisibility(View.INVISIBLE);

			}else if (v.getId()==R.id.imageButtonchoosevideo) {
				// Request code 1001 is matched in onActivityResult to handle the picked video.
				Intent intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, 1001);
			}else if (v.getId()==R.id.imageButton_videocapture_uploadhistory) {
				startActivity(new Intent(this, MediaUploadingActivity.class));
			}else if (v.getId()==R.id.imageButton_screenshot) {
				// A one-shot callback receives only the next preview frame, so each tap saves one
				// picture. Without an open camera a toast is shown instead.
				if(mCamera!=null){
					mCamera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
						@Override
						public void onPreviewFrame(byte[] data, Camera camera) {
							Util.playPaiZhaoSound();
							saveSnapshotFromPreview(data, camera);
						}
					});
				}else{
					Util.showToastMessage(this, "摄像头没有启动，无法截图。");
				}
			}	
		}catch(Exception e){
			e.printStackTrace();
			LogHelper.writeException("VedioUploadActivity.onClick Error", e);
            Toast.makeText(this, "Error:"+e.toString(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds a dialog around a thumbnail of the first path and shows it centred with an exit
	 * animation. The finally block starts a thread that dismisses it after about one second; if
	 * creation failed, the null dialog is skipped by DismissDialogRunnable.
	 */
	private void showThumbnailDialog(){
		Dialog dialog = null;
		try{
			Bitmap thubnail= ImageFileHelper.createVideoThumbnail(videoPaths.get(0));
			ImageView imageView=new ImageView(this);
			imageView.setImageBitmap(thubnail);
			dialog = new AlertDialog.Builder(this)
					.setView(imageView)
					.create();

			Window dialogWindow = dialog.getWindow();
			dialogWindow.setGravity(Gravity.CENTER);
			dialogWindow.setWindowAnimations(R.style.dialogout2bottomrightanimstyle);
			dialog.show();
		}catch(Exception e){
			e.printStackTrace();
			LogHelper.writeException("showUploadPicScaleAnim Error", e);
		}finally{
			new Thread(new DelayedDismissRunnable(dialog)).start();
		}
	}

	/**
	 * Each path gets a database row first and then an upload queue entry. Each path is removed
	 * from the list once it is queued. If one item throws, the loop stops and the paths not yet
	 * queued are kept. The argument is not read.
	 */
	private void saveVideoInfo(boolean uploadSuper){
		try{
			// An empty list returns at once with nothing written.
			if(videoPaths.size()<=0)
				return;

			while(!videoPaths.isEmpty()){
				String videoPath=videoPaths.get(0);
				VideoItem videoItem = new VideoItem();
				videoItem.setFilePath(videoPath);
				videoItem.setUploadTime(Util.getDateTime());
				// The row is inserted before the task is queued, so a task is queued only after
				// its insert call returned without throwing.
				MediaDBManager.insertUploadVideoInfo(videoItem);
				MediaUploadService.getInstance().addUploadTask(videoItem);
				videoPaths.remove(0);
			}
			videoPaths.clear();

		}catch (Exception e){
			LogHelper.writeException("saveVideoInfo2AutoUploadQueue Error", e);
			e.printStackTrace();
		}

	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Only a result from the video picker started with request code 1001 and confirmed with
	    // RESULT_OK is handled; other results pass through untouched.
	    if(resultCode == RESULT_OK&&requestCode==1001){
			try{
				Uri uri = data.getData();
				// The DATA column of the returned content URI gives the file path that the rest of
				// this class passes to the player, the thumbnail helper and the upload queue.
				String[] proj = {MediaStore.Images.Media.DATA};//使用内容提供者
				Cursor cursor=getContentResolver().query(uri, proj, null, null, null);
				try{
					cursor.moveToFirst();
					int column_index=cursor.getColumnIndex(proj[0]);
					String pickedPath=cursor.getString(column_index);
					if(workType==1)		// 返回给调用方的是选中的录像
						videoPaths.clear();
					videoPaths.add(pickedPath);
				}finally{
					// The cursor is closed in finally, so a failure while reading the row still
					// releases it.
					cursor.close();
				}

				// A picked file is queued at once, together with anything already in videoPaths.
				// In work type 1 it is kept for the OK button to hand back.
				if(workType==0){
					showThumbnailDialog();
					saveVideoInfo(false);
				}

			}catch(Exception e){
				e.printStackTrace();
				LogHelper.writeException("VedioUploadActivity.选择视频出错", e);
				Toast.makeText(this, "选择视频出错："+e.getMessage(), Toast.LENGTH_LONG).show();;
			}
	    }
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// The SDK preview is started on every onStart, with the mode chosen by hardwareFlag.
		NsSdkMain.video_start_preview(hardwareFlag?10:0);	//打开预览

		// Recording starts either on the one-shot AutoStartRecord request or when MediaService
		// says a recording is already running. Reopening the screen during background recording
		// therefore brings back the recording controls, and in that case startRecordingSession
		// does not create a new file.
		if (autoStartRecord||MediaService.getInstance().getUploadRunning()) {// 直接开始录像
			autoStartRecord = false;
			startRecording();
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d("EvrelinCamare", "---onPause");
	}

	@Override
	protected void onDestroy() {
		// Teardown runs inside one try, so an exception at any step skips the later steps but
		// still reaches super.onDestroy and the registry removal.
		try{
			FrameLayout frameLayoutMain = (FrameLayout) findViewById(R.id.frameLayoutvideomain);
			// Removing the views detaches MediaService's shared preview view so another screen can
			// add it.
			frameLayoutMain.removeAllViews();
			MediaService.getInstance().setOnTimeCountListener(null);
			SessionState.getInstance().setDataLoaded(false);
			if(MediaUploadService.getInstance()!=null)
				MediaUploadService.getInstance().removeOnWaitUploadMediasChangedListener(waitUploadListener);
			releaseCamera();
			if (vediocaptureview != null)
				vediocaptureview.stopPlayback();
			stopMediaRecorder();

			NsSdkMain.video_stop_preview();
            // Only return-to-caller mode stops the SDK recording here. In upload mode a recording
            // left running, as after choosing background recording on back, goes on after this
            // activity is gone.
            if(workType!=0){
                NsSdkMain.stop_recorded();
            }
        }catch(Exception e){
			e.printStackTrace();
			LogHelper.writeException("VedioUploadActivity.onDestroy Error", e);
		}
		super.onDestroy();
		ActivityRegistry.getInstance().removeActivity(this.getClass().getSimpleName());
		
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d("EvrelinCamare", "---surfaceChanged");
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d("EvrelinCamare", "---surfaceCreated");

	}
    
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		try{
			Log.d("EvrelinCamare", "---surfaceDestroyed");
		}catch(Exception e){
			e.printStackTrace();
			LogHelper.writeException("VedioUploadActivity.surfaceDestroyed Error", e);
		}
		
	}
	
    /**
     * Exceptions from the light control are logged, so a failure there does not escape the
     * checkbox callback.
     */
    private void toggleLight(boolean open){
        try{
			MediaService.getInstance().enableLight(open);
        }catch(Exception e){
			e.printStackTrace();
			LogHelper.writeException("openLight Error:", e);
        }
    }

	/**
	 * Starts a new SDK recording only when MediaService has none running: it replaces videoPaths
	 * with a fresh path from nextRecordFilePath, starts the recorder on it and stamps the start
	 * time. When one is already running it only sets the LED. It returns false only if an
	 * exception is thrown.
	 */
	private boolean startRecordingSession(){
		try{
			if(!MediaService.getInstance().getUploadRunning()){
				videoPaths.clear();
				String recordFilePath= MediaService.getInstance().nextRecordFilePath();
				videoPaths.add(recordFilePath);
				NsSdkMain.start_recorded(true,hardwareFlag?10:0,recordFilePath);
				MediaService.getInstance().recordStartTime=System.currentTimeMillis();
			}
			// The red LED is switched on only for devices DeviceChecks reports as isB5Device, and
			// switched off again in finishRecordingFile.
			if (DeviceChecks.isB5Device()) {
				DeviceLightManager.getInstance().setRedLed(true);
			}
			return true;
		}catch (Exception e){
			e.printStackTrace();
			LogHelper.writeException("",e);
			return false;
		}
	}

	/**
	 * Stops the SDK recorder and clears MediaService's running flag, so the next startRecording
	 * begins a new session. It then asks the media scanner to index the last path, if that file
	 * exists, so videoPaths must hold at least one entry.
	 */
	private void finishRecordingFile(){
		if (DeviceChecks.isB5Device()) {
			DeviceLightManager.getInstance().setRedLed(false);
		}
		NsSdkMain.stop_recorded();
		MediaService.getInstance().setUploadRunning(false);
		// The last entry is the file just written, because startRecordingSession adds it after
		// clearing the list.
		File file = new File(videoPaths.get(videoPaths.size()-1));
		if (file.exists()) {
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent.setData(Uri.fromFile(file));
			sendBroadcast(intent);
		}
	}


	/**
	 * Created on the UI thread in onCreate, so its default Looper is the main one and
	 * handleMessage may touch views. Message 2000 carries elapsed seconds as a decimal string
	 * under the data key; 2001 stops recording.
	 */
	class ProgressHandler extends Handler{
        public ProgressHandler(){
            
        }

	    @Override
	    public void handleMessage(Message msg) {
	        super.handleMessage(msg);
	        //更新录像时间
	        Bundle bundle=msg.getData();
	        int arg1=msg.what;
	        switch(arg1){
			case 2000:	// 录像计时
				// Seconds arrive as text from sendProgressMessage; for example "75" is parsed to
				// 75 before formatting.
				int timeCount=Integer.parseInt(bundle.getString("data",""));
				captrecurrenttimeView.setText(Util.formatTimeSpan(timeCount));
				break;
			case 2001:	// 停止录像
				stopRecording();
				break;
	        }
	    }
	}

	private void showToast(String msg){
		Toast.makeText(this,msg,Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Does nothing without a MediaRecorder. Otherwise it stops, resets and releases in that order,
	 * drops the reference so a second call returns early, and media-scans the first path.
	 */
	private void stopMediaRecorder() {
		try{
			if (mediaRecorder == null)
				return;
			mediaRecorder.stop(); // stop the recording
			mediaRecorder.reset(); // set state to be idle
			mediaRecorder.release();
			mediaRecorder = null;
			File file = new File(videoPaths.get(0));
			if (file.exists()) {
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				intent.setData(Uri.fromFile(file));
				sendBroadcast(intent);
			}
		}catch (Exception e){
			e.printStackTrace();
			LogHelper.write("VideoUploadActivity.stopMediaRecorder Error:"+ e);
		}
	}

	/**
	 * Can be called from any thread: the message is queued on mHandler and handled on that
	 * handler's thread. Calls made before onCreate creates the handler are dropped.
	 */
	public void sendProgressMessage(int whats,String dataJson){
	    if(mHandler==null){
	        return;
	    }
		Message msg=new Message();
		msg.what=whats;
		Bundle data=new Bundle();
		data.putString("data",dataJson);
		msg.setData(data);
		mHandler.sendMessage(msg);
		}

	/**
	 * The animated background is installed once and cached. Stopping before starting restarts the
	 * animation from its first frame, even if it was already running.
	 */
	private void startUploadAnimation(){
		if(uploadingIcoAdn==null){
			uploadHistoryButton.setBackgroundResource(R.drawable.anim_btnuploading);
			uploadingIcoAdn = (AnimationDrawable) uploadHistoryButton.getBackground();
		}
		uploadingIcoAdn.stop();
		uploadingIcoAdn.start();
	}
	
	/**
	 * Leaves the badge icon on frame 1 when nothing is pending; it does nothing if the animation
	 * was never created.
	 */
	private void stopUploadAnimation(){
		if(uploadingIcoAdn!=null){
			uploadingIcoAdn.stop();
			uploadingIcoAdn.selectDrawable(1);
		}

	}

	public void startCaptureAnimation() {
		vediocaptureadn.stop();
		vediocaptureadn.start();
	}

	/**
	 * Resets the record button's animation to frame 0.
	 */
	public void stopCaptureAnimation() {
		vediocaptureadn.stop();
		vediocaptureadn.selectDrawable(0);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		return super.onKeyUp(keyCode, event);
	}
	
	/**
	 * The first group of key codes goes through performClick, so it gets onClick's exception
	 * handling; the second group toggles recording directly. Both consume the event, and all other
	 * keys get the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode==66||keyCode==131||keyCode==277) {
			controlbuttoncapture.performClick();
			return true;
		} else if (keyCode==27||keyCode==21||keyCode==20) {
			if(recordflag){
				stopRecording();
			}else{
				startRecording();
			}
			return true;

		}
		return super.onKeyDown(keyCode, event);
		
	}

	/**
	 * Shows a thumbnail of the first path in the overlay ImageView; hideThumbnail makes the
	 * overlay invisible again when playback starts.
	 */
	private void showThumbnail(){
        vediocaptureviewimagewindows.setVisibility(View.VISIBLE);
        Bitmap thubnail= ImageFileHelper.createVideoThumbnail(videoPaths.get(0));
        vediocaptureviewimagewindows.setImageBitmap(thubnail);
	}
	
	private void hideThumbnail(){
      vediocaptureviewimagewindows.setVisibility(View.INVISIBLE);
	}

	/**
	 * With no recording running, the session counters and videoPaths are reset so the new file
	 * starts a fresh sequence; with one running they are kept so the screen rejoins it. On success
	 * the UI switches to recording mode, and the start sound plays only for a new recording, just
	 * before MediaService is marked running.
	 */
	private void startRecording(){
		if (!MediaService.getInstance().getUploadRunning()){	// 未启动自动分片录像
			MediaService.getInstance().fileSeq = 0;
			MediaService.getInstance().fileSessionId = "";
			videoPaths.clear();
		}
		if(startRecordingSession()){
			recordflag = true;
			startCaptureAnimation();
			controlbuttoncapture.setText("停止");
			MediaService.getInstance().startTimeCount();
			// Picking a file and opening the history are hidden while recording; stopRecording
			// restores them.
			chooseVideoButton.setVisibility(View.GONE);
			uploadHistoryLayout.setVisibility(View.INVISIBLE);
			if (!MediaService.getInstance().getUploadRunning()) {
				Util.playVideoRecordStartSound();
				MediaService.getInstance().setUploadRunning(true);
			}
		}else{
			Toast.makeText(this, "启动录像失败！", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stops the timer and the SDK file before updating the UI, then branches on workType. Mode 1
	 * switches to tab 1 with the thumbnail and play button for review. Mode 0 queues the files at
	 * once or after asking, depending on VideoChatConfig.
	 */
	private void stopRecording(){
		MediaService.getInstance().stopTimeCount();
		finishRecordingFile();
		recordflag=false;
		stopCaptureAnimation();
		captrecurrenttimeView.setText("00:00");
		controlbuttoncapture.setText("开始");
		uploadHistoryLayout.setVisibility(View.VISIBLE);
		chooseVideoButton.setVisibility(View.VISIBLE);
		Util.playVideoRecordStopSound();
		if(workType==1){
			vedioview.setCurrentTab(1);
			showThumbnail();
			buttonviewcapture.setVisibility(View.VISIBLE);
			chooseVideoButton.setVisibility(View.VISIBLE);
		}else{
			if(!VideoChatConfig.isUploadNeedAsk()){
				showThumbnailDialog();
				saveVideoInfo(false);
			}else{
				Util.showMessageDialog(this,"是否要上传本次录像文件？","上传",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						showThumbnailDialog();
						saveVideoInfo(false);
					}
				},"不上传", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// Declining drops the paths, so the file stays on disk but is not queued
						// from this screen.
						videoPaths.clear();
					}
				},false);

			}
		}
	}



	/**
	 * Opens the default camera once and keeps it in mCamera; a later call returns true at once. If
	 * open yields null, a dialog offers the security settings and false is returned. Otherwise it
	 * picks the sizes, prefers continuous-video focus and then auto focus, and sets the recording
	 * hint and a 90-degree display rotation.
	 */
	private boolean openCamera() {
		try {
			if (mCamera != null)
				return true;
			mCamera = Camera.open();
			if (mCamera == null) {
				LogHelper.write("Camera.open() is null.可能没有调用摄像头权限。");
				View view = View.inflate(this,
						R.layout.securitysetingflag, null);
				new AlertDialog.Builder(this)
						.setTitle("摄像头被禁用")
						// 设置标题
						.setIcon(android.R.drawable.ic_delete)
						.setView(view)
						// 设置内容
						.setCancelable(false)
						// 无法点击外部关闭Dialog
						.setNegativeButton("取消", null)
						.setPositiveButton("去设置",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
														int which) {
										Intent intent = new Intent(
												"android.settings.SECURITY_SETTINGS");
										startActivity(intent);
									}
								}).show();

				return false;
			}else{
				Camera.Parameters parameters = mCamera.getParameters();
				List<Size> allPreviewSizes = parameters.getSupportedPreviewSizes();
				List<Camera.Size> allPictureSizes = parameters.getSupportedPictureSizes();
				// The picture size is chosen against the requested size before the preview choice
				// replaces previewWidth and previewHeight.
				Size pictureSize =choosePictureSize(allPictureSizes,previewWidth,previewHeight);

				Size optimalSize = chooseOptimalPreviewSize(allPreviewSizes,previewWidth,previewHeight);
				if (optimalSize != null) {
					// From here the fields hold the chosen supported size, which setPreviewSize
					// below applies.
					previewWidth = optimalSize.width;
					previewHeight = optimalSize.height;
				}
				Log.e("EvrelinCamare","---optimalSize:"+previewWidth+"-"+previewHeight);
				LogHelper.write("录像分辨率：Width="+previewWidth+",Height="+previewHeight);
				List<String> focusModes = parameters.getSupportedFocusModes();
				if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);// 自动对焦
				} else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);// 自动对焦
				}
				parameters.setRecordingHint(true);
				parameters.setPreviewSize(previewWidth, previewHeight);
				parameters.setPictureSize(pictureSize.width,pictureSize.height);
				mCamera.setParameters(parameters);
				mCamera.setDisplayOrientation(90);
				mCamera.setPreviewDisplay(mSurfaceHolder);
				return true;
			}
		} catch (Exception e) {
			LogHelper.writeException("VedioUploadActivity.startPreviewCamera Error", e);
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Among sizes whose width/height ratio is within 0.1 of the target ratio, picks the one with
	 * the closest height. If none qualifies, the closest height wins whatever its ratio. For a
	 * 1280x720 target (about 1.78), 640x480 (1.33) is skipped, and 1280x720 beats 1920x1080 with a
	 * height difference of 0 against 360. Ties keep the earlier size, and a null list gives null.
	 */
	private Size chooseOptimalPreviewSize(List<Size> sizes, int width, int height) {
		double aspectTolerance = 0.1;
		double targetRatio = (double) width / height;
		if (sizes == null)
			return null;
		Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;
		int targetHeight = height;
		for (Size size : sizes) {
			double ratio = (double) size.width / size.height;
			if (Math.abs(ratio - targetRatio) > aspectTolerance)
				continue;
			if (Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}
		// Fallback example: with only 640x480 and 800x600 for a 720 target, differences are 240
		// and 120, so 800x600 is returned.
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Size size : sizes) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		return optimalSize;
	}

	/**
	 * Opens the camera if needed, then starts its preview and sets previewing so stopPreviewCamera
	 * knows a stop is due.
	 */
	private boolean startPreviewCamera() {
		try {
			if (openCamera()) {
				mCamera.startPreview();
				previewing=true;
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			LogHelper.writeException("VedioUploadActivity.startPreviewCamera Error", e);
			e.printStackTrace();
			return false;
		}

	}
	private boolean previewing=false;
	/**
	 * Stops only when previewing is set, so repeated calls, or calls before any preview, return
	 * false without touching the camera.
	 */
	private boolean stopPreviewCamera() {
		if(!previewing)
			return false;
		mCamera.stopPreview();
		previewing=false;
		return true;

	}
	
	private MediaRecorder mediaRecorder;

	/**
	 * Detaches the preview callbacks, stops the preview, releases the camera and clears mCamera so
	 * openCamera can open it again. Exceptions are logged, and true is returned in every case.
	 */
	private boolean releaseCamera() {
		try {
			if (mCamera == null)
				return true;
			mCamera.setPreviewCallback(null);
			mCamera.setPreviewCallbackWithBuffer(null);
			stopPreviewCamera();
			mCamera.release();
			mCamera = null;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.writeException("releasePreviewCamera Error:", e);
		}
		return true;
	}

	/**
	 * Returns the size with the smallest sum of width and height differences from the target. For
	 * 1280x720, 1280x960 scores 240 and 1920x1080 scores 1000, so 1280x960 is chosen. An empty
	 * list makes Collections.min throw, which openCamera's catch turns into a false result.
	 */
	private static Camera.Size choosePictureSize(List<Camera.Size> sizes, final int width, final int height) {
		return Collections.min(sizes, new Comparator<Camera.Size>() {
			private int distanceFromTarget(Camera.Size s) {
				return Math.abs(width - s.width) + Math.abs(height - s.height);
			}
			public int compareSizes(Camera.Size s1, Camera.Size s2) {
				return distanceFromTarget(s1) - distanceFromTarget(s2);
			}
			@Override
			public int compare(Camera.Size lhs, Camera.Size rhs) {
				return this.compareSizes(lhs, rhs);
			}
		});
	}

	/**
	 * Called by MediaUploadService when pending counts change, possibly off the UI thread; only
	 * the video count is used. The count goes into a field that the Runnable reads when it runs on
	 * the UI thread, so it shows the latest value written by then.
	 */
	private SizeListener waitUploadListener = new SizeListener() {
		@Override
		public void onSizeChanged(int photoCount, int videoCount) {
			uploadingCount=videoCount;
			runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    uploadingCountView.setText(String.valueOf(uploadingCount));
                    uploadingCountView.setVisibility(uploadingCount > 0 ? View.VISIBLE : View.INVISIBLE);
                    if (uploadingCount > 0)
                        startUploadAnimation();
                    else
                        stopUploadAnimation();
                }
            });
		}
	};

    /*
     拍照回调
     */

	private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			// Hands the JPEG bytes from a taken picture to savePictureFromCallback.
			savePictureFromCallback(data,camera);
		}
	};

	/**
	 * 从拍照的pictureCallback中获取图片
	 * @param data
	 */
	private void savePictureFromCallback(byte[] data,Camera camera) {
		// The JPEG is decoded, rotated 90 degrees to match the display orientation set in
		// openCamera, and rewritten at quality 100 under a millisecond-timestamp name in the
		// record directory.
		try{
			String picPath = MediaService.getInstance().createRecordDirectory() + "/" + System.currentTimeMillis() + ".jpg";
			FileOutputStream outStream = new FileOutputStream(picPath);
			Bitmap bitmap= BitmapFactory.decodeByteArray(data, 0, data.length);
			//记得定期回收Bitmap对象
			Bitmap rotatedBitmap =ImageFileHelper.rotateBitmap(bitmap,90);
			rotatedBitmap.compress(Bitmap.CompressFormat.JPEG,100,outStream);
			bitmap.recycle();
			rotatedBitmap.recycle();
			outStream.close();
			Toast.makeText(this, "截图成功。", Toast.LENGTH_SHORT).show();
			//插入Meidia库中
			try{
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				intent.setData(Uri.fromFile(new File(picPath)));
				sendBroadcast(intent);
			}catch (Exception ee){
				ee.printStackTrace();
			}
		}catch(Exception e){
			e.printStackTrace();
			LogHelper.writeException("takePictureCallback ERROR:", e);
			Toast.makeText(this, "截图失败。", Toast.LENGTH_SHORT).show();
		}finally{
			// The camera stops its preview after taking a picture, so the preview is restarted
			// here whether saving worked or not.
			if (mCamera != null)
				mCamera.startPreview();	//拍照后重新预览
		}
	}

	private void saveSnapshotFromPreview(byte[] data,Camera camera) {
		try{
			Log.e("","myonPreviewFrame:"+data.length);
			// Frame bytes are read as NV21 at the camera's current preview size, compressed to a
			// JPEG in memory, decoded to a Bitmap, rotated 90 degrees and written out in the same
			// way as a taken picture.
			Camera.Size size = camera.getParameters().getPreviewSize(); //获取预览大小
			final int w = size.width;  //宽度
			final int h = size.height;
			final YuvImage image = new YuvImage(data, ImageFormat.NV21, w, h, null);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			image.compressToJpeg(new Rect(0, 0, w, h), 100, os);
			byte[] tmp = os.toByteArray();

			String picPath = MediaService.getInstance().createRecordDirectory() + "/" + System.currentTimeMillis() + ".jpg";
			FileOutputStream outStream = new FileOutputStream(picPath);
			Bitmap bitmap2= BitmapFactory.decodeByteArray(tmp, 0, tmp.length);
			//记得定期回收Bitmap对象
			Bitmap rotatedBitmap =ImageFileHelper.rotateBitmap(bitmap2,90);
			rotatedBitmap.compress(Bitmap.CompressFormat.JPEG,100,outStream);
			bitmap2.recycle();
			rotatedBitmap.recycle();
			outStream.close();
			Toast.makeText(this, "截图成功。", Toast.LENGTH_SHORT).show();
			//插入Meidia库中
			try{
				// The media scanner broadcast lets gallery apps see the new file. A failure here
				// is only printed, because the file is already saved.
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				intent.setData(Uri.fromFile(new File(picPath)));
				sendBroadcast(intent);
			}catch (Exception ee){
				ee.printStackTrace();
			}
		}catch(Exception e){
			e.printStackTrace();
			LogHelper.writeException("takePictureCallback ERROR:", e);
			Toast.makeText(this, "截图失败。", Toast.LENGTH_SHORT).show();
		}
	}


    /**
     * Waits about one second on its own thread so the UI thread is not blocked, then posts the
     * dismissal back to the UI thread, where dialogs must be handled.
     */
    private class DelayedDismissRunnable implements Runnable {

        private Dialog dialog;

        public DelayedDismissRunnable(Dialog dialog){
            this.dialog=dialog;
        }

        @Override
        public void run() {
            try{
                Thread.sleep(1000);
                runOnUiThread(new DismissDialogRunnable(dialog));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Dismisses on the UI thread. A null dialog, passed when showThumbnailDialog failed before
     * creating one, is skipped.
     */
    private class DismissDialogRunnable implements Runnable {
        private Dialog dialog;
        public DismissDialogRunnable(Dialog dialog){
            this.dialog=dialog;
        }

        @Override
        public void run() {
            try {
                if(dialog!=null)
                    dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * While recording, mode 1 only warns. Mode 0 offers background recording, which finishes the
	 * activity and detaches the preview view without stopping the SDK recording. When not
	 * recording, back opens MainActivity and finishes this screen.
	 */
	@Override
	public void onBackPressed() {
		if(recordflag){
			if(workType!=0)
				Toast.makeText(this, "录像中，请先停止录像。", Toast.LENGTH_SHORT).show();
			else
				Util.showMessageDialog(this,"是否切换到后台录像？","后台录像",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					finish();
					FrameLayout frameLayoutMain=(FrameLayout) findViewById(R.id.frameLayoutvideomain);
					frameLayoutMain.removeAllViews();
					}
				},"取消",null,true);
		}else {
			Intent intent=new Intent(VedioUploadActivity.this,MainActivity.class);
			startActivity(intent);
			finish();
		}
	}
}
