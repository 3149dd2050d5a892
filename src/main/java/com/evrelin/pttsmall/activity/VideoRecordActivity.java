/*
 * Records a portrait MP4 video with the back camera and returns its path to the caller. The camera
 * is opened and previewed when the surface is created and released when it is destroyed. The
 * button toggles between startRecording and stopRecording. A one-second timer updates the elapsed
 * time and stops recording automatically at the configured maximum. On stop the file is registered
 * with the media scanner, the path goes back in the result Intent, and the activity finishes.
 */
package com.evrelin.pttsmall.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelin.core.AppConfig;
import com.evrelin.media.VideoChatConfig;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import evrelin.talkback.R;

public class VideoRecordActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener {

	private SurfaceView surfaceView;//显示视频的控件
	//用来显示视频的一个接口
	private SurfaceHolder surfaceHolder;
	private Button startButton;
	//control the animation
	private AnimationDrawable animationDrawable;
	//recording flag
	private boolean isRecording = false;
	
	private Camera camera;
	private TextView maxTimeTextView;
	private TextView timeTextView;
	private ProgressBar progressBar;
	private LinearLayout timeCountLayout;

	/**
	 * Created up front so cancelTimer in onDestroy works even when recording never started.
	 */
	private Timer timer = new Timer();
	
	private MediaRecorder mediaRecorder;
	private String outputFilePath;
	
	/**
	 * Seconds elapsed in the current recording; it feeds both the time label and the progress bar.
	 */
	private int mTimeCount = 0;
	
	/**
	 * Requested frame size; openCamera replaces it with the closest supported size, and
	 * prepareMediaRecorder records at that size.
	 */
	private int videoWidth=720;
	private int videoHeight=1280;
	
	/**
	 * Keeps startPreview from opening the camera twice, and lets stopPreview skip a camera that is
	 * not previewing.
	 */
	private boolean previewing=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_video_record_small);
			
			//初始化surfaceView
			surfaceView = (SurfaceView) findViewById(R.id.surfaceView_videorecord);
			//实现一个SurfaceHolder的接口，这个接口是为了显示surfaceView而专门提供的一个接口
			//里面定义了很多方法，比如说surfaceCreate，surfaceChanged等等方法
			SurfaceHolder holder = surfaceView.getHolder();
			// The camera is only opened from surfaceCreated, so nothing is previewed until this
			// callback fires.
			holder.addCallback(this);
			//下面设置Surface不需要维护自己的缓冲区
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

			
			startButton = (Button) findViewById(R.id.button_videorecord_start);
			startButton.setBackgroundResource(R.drawable.vediocapturebtnanim);
			animationDrawable = (AnimationDrawable) startButton.getBackground();
			startButton.setOnClickListener(this);
			
			maxTimeTextView = (TextView)this.findViewById(R.id.textViewvideocapturemaxtime);
			// The label, the progress bar's maximum and the auto-stop check in the timer all use
			// the same number of seconds.
			maxTimeTextView.setText(VideoChatConfig.getMaxRecordTime()+"秒");
			
			timeTextView = (TextView)this.findViewById(R.id.textViewvideocapturetime);
			timeCountLayout = (LinearLayout)this.findViewById(R.id.linearlayoutvideocapturecounttime);
			progressBar = (ProgressBar)this.findViewById(R.id.progressBarvideocapturetime);
			progressBar.setMax(VideoChatConfig.getMaxRecordTime());
			
			timeCountLayout.setVisibility(LinearLayout.INVISIBLE);
			
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.writeException("VideoRecordActivity.onCreate Error",e);
		}
	}
	
	public void onClick(View v) {
		try {
			if (v.getId() == R.id.button_videorecord_start) {
				if(isRecording==true)
					stopRecording();
				else
					startRecording();
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.writeException("ChatVideoRecordActivity.onClick Error", e);
			Toast.makeText(this, "Error:"+e.toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if(startButton!=null)
			startButton.requestFocus();
	}

	@Override
	protected void onDestroy() {
		cancelTimer();
		super.onDestroy();
	}

	private void startRecording(){
		if(startMediaRecorder()==true){
			// The recording state and UI only change when the recorder actually started.
			isRecording=true;
			startAnimation();
			startButton.setText("停止");
			timeCountLayout.setVisibility(LinearLayout.VISIBLE);
			startCaptureTimer();
		}
		else{
			Toast.makeText(this, "启动录像失败！", Toast.LENGTH_LONG).show();
		}
	}
	
	private void stopRecording(){
		stopMediaRecorder();
		isRecording=false;
		stopAnimation();
		startButton.setText("开始");
		timeCountLayout.setVisibility(LinearLayout.INVISIBLE);
		cancelTimer();
		
		Intent intent = new Intent();
		intent.putExtra("videfileourl", outputFilePath);
		// stopMediaRecorder nulls outputFilePath when stop fails, so the caller then gets
		// RESULT_CANCELED.
		this.setResult(outputFilePath==null?RESULT_CANCELED:RESULT_OK, intent);
		this.finish();
	}
	
	private boolean startMediaRecorder(){
		try {
			prepareMediaRecorder();
			mediaRecorder.prepare();
			mediaRecorder.start();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.writeException("VideoRecordActivity.startMediaRecorder Error",e);
			// Releasing the recorder and locking the camera again hands the camera back to this
			// activity after a failed start.
			if(mediaRecorder!=null){
				mediaRecorder.release();
				mediaRecorder=null;
			}
			if(camera!=null)
				camera.lock();
			return false;
		}
	}
	
	private void prepareMediaRecorder()
	{
		mediaRecorder = new MediaRecorder();
		
		// The camera must be unlocked before MediaRecorder can use it. The calls that follow keep
		// MediaRecorder's required order: sources, then output format, then encoders and sizes,
		// then output file, all before prepare.
		camera.unlock();
		mediaRecorder.setCamera(camera);
		
		//设置视频图像的录入源  
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		//设置音频录入源  
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		//设置录入媒体的输出格式  
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		
		mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		//设置音频的编码格式  
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		// 设置视频录制的分辨率。
		mediaRecorder.setVideoSize(videoWidth,videoHeight);
		mediaRecorder.setOrientationHint(90);//视频旋转90度
		
		mediaRecorder.setVideoFrameRate(15);
		mediaRecorder.setVideoEncodingBitRate(AppConfig.getVideoBitRate());   
		
		// surfaceHolder is set by the surface callbacks, so recording can only start once the
		// surface exists.
		mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface()); 
		
		// Every recording gets a fresh file name, so an earlier recording is never overwritten.
		outputFilePath = newOutputPath();
		// 设置视频文件输出的路径
		mediaRecorder.setOutputFile(outputFilePath);
	}
	
	private void setFlashLight(boolean openFlag){
		try {
			if(camera==null)
				return;
			Camera.Parameters camParameter = camera.getParameters();
			// TORCH keeps the flash lit continuously; OFF turns it off.
			camParameter.setFlashMode(openFlag?Camera.Parameters.FLASH_MODE_TORCH:Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(camParameter);
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.writeException("openLight Error:", e);
		}
	}
	
	private String newOutputPath(){
		String outPath="";
		// Returns an empty path when no SD card is present; missing parent folders are created
		// too. Files are named "<current millis>.mp4".
		if(Util.isSdcardExit()){
			String filePath = Util.getMyFileSaveBasePath() + "/pttvideo"; 
			File folder = new File(filePath);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			outPath = filePath+"/"+System.currentTimeMillis()+".mp4";
		}
		return outPath;
	}
	private void stopMediaRecorder() {
		try {
			if(mediaRecorder==null)
				return;
			try {
				// MediaRecorder.stop throws a RuntimeException when no valid data was recorded,
				// for example on a very quick stop. The partial file is deleted and the path
				// nulled, and finally still releases the recorder. The outer catch only logs the
				// rethrown exception.
				mediaRecorder.stop();
			} catch (RuntimeException e) {
				new File(outputFilePath).delete();
				outputFilePath=null;
				throw e;
			} finally {
				// 一定要释放资源
				mediaRecorder.release();
				mediaRecorder=null;
			}
			File file = new File(outputFilePath);
			if(file.exists()){
				// Asks the media scanner to index the file so it shows up in the gallery picker.
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri uri = Uri.fromFile(file);
				mediaScanIntent.setData(uri);
				sendBroadcast(mediaScanIntent);
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.write("VideoUploadActivity.stopMediaRecorder Error:" + e);
		}
	}

	public void startAnimation() {
		// Stopping first makes the animation restart from its first frame.
		animationDrawable.stop();
		animationDrawable.start();
	}

	public void stopAnimation() {
		animationDrawable.stop();
		// Frame 0 is the idle look of the button background.
		animationDrawable.selectDrawable(0);
	}
	
	
	private void startCaptureTimer(){
		// A cancelled Timer cannot be scheduled again, so a new one replaces it.
		if(timer!=null)
			timer.cancel();
		timeTextView.setText("00:00");
		progressBar.setProgress(0);
		
		mTimeCount=0;
		timer=new Timer();
		// The first tick runs at 0 ms, so the count shows 1 at once. With a 30-second maximum, the
		// stop happens on tick 30, about 29 seconds in.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				try {
					mTimeCount++;
					// Runs on the Timer thread, so views are only touched through runOnUiThread.
					runOnUiThread(new Runnable(){
						public void run() {
							timeTextView.setText(Util.formatTimeSpan(mTimeCount));
							progressBar.setProgress(mTimeCount);
						}
					});
					
					if(mTimeCount>=VideoChatConfig.getMaxRecordTime()){
						// The timer is cancelled before the stop is posted, so no further ticks
						// run.
						cancelTimer();
						runOnUiThread(new Runnable(){
							public void run() {
								stopRecording();
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					LogHelper.write("VedioUploadActivity.startCaptureTimeCount Error:" + e);
				}
			}}, 0, 1000);
	}

	private void cancelTimer(){
		timer.cancel();
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {
		// Keeps the latest holder for setPreviewDisplay in prepareMediaRecorder.
		this.surfaceHolder = surfaceHolder;
		Log.d("EvrelinCamare", "---surfaceChanged");
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		try {
			this.surfaceHolder = surfaceHolder;
			boolean mark = startPreview();
			if(mark==false){
				Toast.makeText(this, "preview camera fail!", Toast.LENGTH_LONG).show();
			}
			Log.d("EvrelinCamare", "---surfaceCreated");
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.write("VedioUploadActivity.surfaceCreated Error:" + e);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		// The recorder is stopped before the camera is released because it is still using that
		// camera.
		stopMediaRecorder();
		releaseCamera();
		Log.d("EvrelinCamare", "---surfaceDestroyed");
	}
	
	private boolean openCamera(){
		try {
			// Any camera still held is released first, because Camera.open fails while the camera
			// is in use.
			if(camera!=null){
				camera.release();
				camera=null;
			}
			camera = Camera.open();
			Camera.Parameters camParameter = camera.getParameters();
			
			// Falls back to preview sizes when the camera reports no separate video sizes.
			List<Camera.Size> videoSizes = camParameter.getSupportedVideoSizes();
			if(videoSizes==null)
				videoSizes = camParameter.getSupportedPreviewSizes();
			Camera.Size optimalSize = chooseOptimalSize(videoSizes,videoWidth, videoHeight);
			if(optimalSize!=null){
				videoWidth=optimalSize.width;
				videoHeight = optimalSize.height;
			}
			Log.e("EvrelinCamare", "---optimalSize:"+videoWidth+"-"+videoHeight);

			// The preview uses the same size that will be recorded.
			camParameter.setPreviewSize(videoWidth, videoHeight);
			camera.setParameters(camParameter);
			
			// Rotates the preview for portrait display, matching the 90-degree hint on the
			// recorder.
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(surfaceHolder);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	private Camera.Size chooseOptimalSize(List<Camera.Size> choices, int width, int height) {
        // For 720x1280 the target ratio is 720/1280 = 0.5625.
        double aspectRatio = width / (double) height;
        if (choices == null)
            return null;
        double minHeight = Double.MAX_VALUE;
        double minRatio = Double.MAX_VALUE;
        Camera.Size optimalSize = null;
        for (Camera.Size option : choices) {
            // First pass keeps sizes whose width/height ratio is within 0.1 of the target, and
            // among those picks the height closest to the target height.
            if (Math.abs(option.width / (double) option.height - aspectRatio) <= 0.1// 找到比例差距小的
                    && Math.abs(option.height - height) < minRatio) {// 找到高度差距小的
                minRatio = Math.abs(option.height - height);
                optimalSize = option;
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            // Fallback ignores the ratio. For example, with only 1280x720 (ratio 1.78) and
            // 1920x1080, a 1280 target height picks 1920x1080, since 200 is less than 560.
            for (Camera.Size option : choices) {
                if (Math.abs(option.height - height) < minHeight) {
                    optimalSize = option;
                    minHeight = Math.abs(option.height - height);
                }
            }
        }

        return optimalSize;
    }


	private boolean startPreview(){
		try {
			if(previewing==true)
				return false;
			boolean mark = openCamera();
			if(mark==false){
				return false;
			}
			camera.startPreview();
			previewing=true;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.writeException("ChatVideoRecordActivity.startPreviewCamera Error",e);
			return false;
		}
	}
	
	private boolean stopPreview(){
		if(previewing==false)
			return false;
		camera.stopPreview();
		previewing=false;
		return true;
	}
	
	private boolean releaseCamera(){
		try {
			if(camera==null)
				return true;
			// Callbacks are cleared before stopping and releasing so none fire on a released
			// camera.
			camera.setPreviewCallback(null);
			camera.setPreviewCallbackWithBuffer(null);
			stopPreview();	
			camera.release();
			camera=null;
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.writeException("releasePreviewCamera Error:", e);
		}
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("开灯");
		 return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		try {
		   // The menu title itself holds the light state and is swapped after each toggle.
		   if(item.getTitle().toString().equals("开灯")){
			   setFlashLight(true);
			   item.setTitle("关灯");
		   }else if(item.getTitle().toString().equals("关灯")){
			   setFlashLight(false);
			   item.setTitle("开灯");
		   }
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.writeException("UploadVideoActivity.onMenuItemSelected Error:", e);
		}
		return super.onMenuItemSelected(featureId, item);
	}

}
