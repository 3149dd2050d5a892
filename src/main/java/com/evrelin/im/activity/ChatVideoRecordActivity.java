/*
 * Records a short portrait video with the camera and hands the result back to the calling screen.
 * Opening the surface opens and previews the camera. Pressing the record button starts a
 * MediaRecorder on that camera, and lifting it stops the recorder; a 200 ms timer also stops it
 * after about ten seconds. After a successful stop the second tab shows a thumbnail and can play
 * the clip. There the user can delete the clip and return to capture, or save a scaled JPEG
 * thumbnail and return both file paths with RESULT_OK.
 */
package com.evrelin.im.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.evrelin.core.AppConfig;
import com.evrelin.im.IMService;
import com.evrelin.util.ImageFileHelper;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;
import com.evrelin.util.view.CircleProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import evrelin.talkback.R;

public class ChatVideoRecordActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener {
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private VideoView videoView;
	private TabHost tabHost;
	private Camera camera;
	private MediaRecorder mediaRecorder;
	private MediaController mediaController;
	private CircleProgressBar progressBar;
	private TextView tipText;
	private boolean recording = false;
	private Button recordButton;
	private Button playButton;
	private Timer Timer = new Timer();
	private String videoPath;
	private ImageView thumbView;
	private Bitmap thumbnail;
	/**
	 * These defaults are replaced in onCreate from AppConfig, then again in setupCamera by the
	 * closest supported video size; setupMediaRecorder records at whatever values are current
	 * then.
	 */
	private int mCameraWidth = 1280;
	private int mCameraHeight = 720;

	/**
	 * Counts timer ticks since recording began, at 200 ms each, so 50 ticks is about 10 seconds.
	 */
	private int timeCount = 0;
	/**
	 * Keeps startPreviewCamera from starting a second preview, and keeps stopPreviewCamera from
	 * stopping a preview that is not running.
	 */
	private boolean previewing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 窗体常亮，一直到取消这个参数设定
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); // 设置全屏
			getWindow().setFormat(PixelFormat.TRANSLUCENT);
			setContentView(R.layout.activity_chatvideo_record);

			tabHost = (TabHost) findViewById(R.id.tabHost);
			tabHost.setup();
			tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("录像").setContent(R.id.linearLayoutvediocapture));
			tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator("上传").setContent(R.id.linearLayoutvedioview));

			surfaceView = (SurfaceView) this.findViewById(R.id.surfaceViewvideocapture);
			SurfaceHolder holder = surfaceView.getHolder();
			holder.addCallback(this);
			// Camera preview on older Android versions needs a push-buffer surface; newer versions
			// ignore this setting.
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

			/* 宣告videoView */
			videoView = (VideoView) this.findViewById(R.id.videoViewvideocapture);
			mediaController = new MediaController(this);
			videoView.setMediaController(mediaController);
			mediaController.setMediaPlayer(videoView);
			recordButton = (Button) findViewById(R.id.buttonvideocapture);
			// Holding the button records and releasing it stops, so the length of a take is the
			// length of the press, capped by the capture timer.
			recordButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
						startRecording();
					} else {
						if (arg1.getAction() == MotionEvent.ACTION_UP) {
							stopRecording();
						}
					}
					// Returning false leaves the event unconsumed, so the button still gets its
					// normal touch handling.
					return false;
				}
			});
			progressBar = (CircleProgressBar) this.findViewById(R.id.progressBarvideocapturetime);
			// startCaptureTimer resets this to 50 ticks whenever recording starts.
			progressBar.setMax(10);
			progressBar.setValue(0);

			ImageButton cancelButton = (ImageButton) findViewById(R.id.imageButtonvideocapturecancel);
			ImageButton uploadButton = (ImageButton) findViewById(R.id.imageButtonvideocaptureupload);
			playButton = (Button) findViewById(R.id.buttonvideocaptureplay);
			cancelButton.setOnClickListener(this);
			uploadButton.setOnClickListener(this);
			playButton.setOnClickListener(this);

			thumbView = (ImageView) findViewById(R.id.imageViewvideocaptureview);
			// Set before the surface exists, so the first setupCamera call fits the configured
			// size to the camera's supported sizes.
			mCameraWidth = AppConfig.getVideoWidth();
			mCameraHeight = AppConfig.getVideoHeight();

			tipText = (TextView) findViewById(R.id.textView_chatvideor_tishi);
		} catch (Exception ex) {
			ex.printStackTrace();
			LogHelper.writeException("ChatVideoRecordActivity.onCreate Error", ex);
		}
	}

	@Override
	public void onClick(View v) {
		try {
			if (v.getId() == R.id.imageButtonvideocapturecancel) {// 取消
				// Showing the preview again lets its surface be recreated, and surfaceCreated then
				// reopens the camera that surfaceDestroyed released.
				surfaceView.setVisibility(View.VISIBLE);
				videoView.stopPlayback();
				videoView.suspend();

				tabHost.setCurrentTab(0);
				// Deletes the discarded clip so only uploaded takes stay on storage.
				File file = new File(videoPath);
				if (file.exists())
					file.delete();
			}

			else if (v.getId() == R.id.imageButtonvideocaptureupload) {// 上传
				String saveThumbPicPath = createThumbPath();
				if (thumbnail != null) {
					// 将位图缩放
					Bitmap bitmap = ImageFileHelper.readBitmapAutoSize(this, thumbnail, 120, 180);
					FileOutputStream outputStream = new FileOutputStream(saveThumbPicPath);
					// JPEG quality 30 favours a small file over image fidelity.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 30, outputStream);
					outputStream.flush();
					outputStream.close();
					bitmap.recycle();
					// Both bitmaps are freed here; the activity finishes right after, so the freed
					// thumbnail is never drawn again.
					thumbnail.recycle();
					Intent resultIntent = new Intent();
					resultIntent.putExtra("videothumbpicfilename", saveThumbPicPath);
					resultIntent.putExtra("videofilename", videoPath);
					setResult(RESULT_OK, resultIntent);
					ChatVideoRecordActivity.this.finish();
				} else {
					Toast.makeText(ChatVideoRecordActivity.this, "视频录制失败", Toast.LENGTH_LONG).show();
				}
			}

			else if (v.getId() == R.id.buttonvideocaptureplay) {// 播放
				// Plays the file named by videoPath, which setupMediaRecorder set for the latest
				// take.
				videoView.setVideoPath(videoPath);
				videoView.start();
				hideThumbnail();
				playButton.setVisibility(View.INVISIBLE);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LogHelper.writeException("ChatVideoRecordActivity.onClick Error", ex);
			Toast.makeText(this, "Error:" + ex.toString(), Toast.LENGTH_LONG).show();

		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d("EvrelinCamare", "---onStart");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("EvrelinCamare", "---onPause");
	}

	@Override
	protected void onDestroy() {
		try {
			// Stops the timer first so a pending tick cannot call stopRecording while the recorder
			// is being torn down.
			stopCaptureTimer();
			stopMediaRecorder();
			videoView.stopPlayback();
			super.onDestroy();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void startRecording() {
		// The UI switches to recording mode only if the recorder really started; otherwise only a
		// toast is shown.
		boolean result = startMediaRecorder();
		if (result) {
			recording = true;
			progressBar.setVisibility(ProgressBar.VISIBLE);
			recordButton.setText("停止");
			tipText.setText("松开停止摄像");
			recordButton.setBackgroundResource(R.mipmap.btn_video_record2);
			startCaptureTimer();
		} else {
			Toast.makeText(ChatVideoRecordActivity.this, "启动录像失败！", Toast.LENGTH_LONG).show();
		}
	}

	private void stopRecording() {
		// The controls are reset whether or not the stop worked. The switch to the playback tab
		// happens only when a recorder was actually stopped cleanly.
		boolean result = stopMediaRecorder();
		recording = false;
		progressBar.setVisibility(ProgressBar.INVISIBLE);
		recordButton.setText("开始");
		tipText.setText("长按摄像");
		stopCaptureTimer();
		recordButton.setBackgroundResource(R.mipmap.btn_video_record);

		// After the timer's auto-stop, the later ACTION_UP lands here with mediaRecorder already
		// null, so result is false and nothing is switched twice.
		if (result) {
			tabHost.setCurrentTab(1);
			surfaceView.setVisibility(ProgressBar.INVISIBLE);
			showThumbnail();
			playButton.setVisibility(View.VISIBLE);
		}
	}

	private boolean startMediaRecorder() {
		try {
			// Any failure in setup, prepare or start is caught below.
			setupMediaRecorder();
			mediaRecorder.prepare();
			mediaRecorder.start();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			// Releasing and nulling the recorder means a later stopMediaRecorder returns false
			// instead of stopping a half-built recorder.
			if (mediaRecorder != null) {
				mediaRecorder.release();
				mediaRecorder = null;
			}
			return false;
		}
	}

	private void setupMediaRecorder() {
		mediaRecorder = new MediaRecorder();
		// The camera must be unlocked before MediaRecorder can take it over; the preview keeps
		// running on the same surface.
		camera.unlock();
		mediaRecorder.setCamera(camera);
		// MediaRecorder needs its sources set before the output format, and the format before the
		// encoders and size, so these calls keep that order.
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mediaRecorder.setVideoSize(mCameraWidth, mCameraHeight);
		// Matches the 90° display orientation in setupCamera, so players show the file upright.
		mediaRecorder.setOrientationHint(90);
		mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
		// A new file per take; an earlier take's file is left in place.
		videoPath = createVideoFile();
		mediaRecorder.setOutputFile(videoPath);
	}

	private String createVideoFile() {
		// Returns "" when Util.isSdcardExit() is false, and no file is created.
		String saveVideoPath = "";
		if (Util.isSdcardExit()) {
			String saveBasePath = Util.getMyFileSaveBasePath() + "/imfile";
			String saveSubPath = IMService.DateFormat_yyyyMMdd.format(new Date());
			saveBasePath = saveBasePath + "/" + saveSubPath;
			File saveBaseFile = new File(saveBasePath);
			if (!saveBaseFile.exists()) {
				saveBaseFile.mkdirs();
			}
			// Files go under imfile in a per-day folder named with IMService.DateFormat_yyyyMMdd,
			// with the current milliseconds as the name.
			File videoFile = new File(saveBaseFile, System.currentTimeMillis() + ".mp4");
			try {
				if (!videoFile.exists()) {
					// A failure to create the file is only printed, and the path is still
					// returned.
					videoFile.createNewFile();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			saveVideoPath = videoFile.getPath();
		}
		return saveVideoPath;
	}

	private String createThumbPath() {
		// Uses the same per-day folder as createVideoFile, but creates no file; the
		// FileOutputStream in onClick creates it.
		String thumbPicPath = "";
		if (Util.isSdcardExit()) {
			String saveBasePath = Util.getMyFileSaveBasePath() + "/imfile";
			String saveSubPath = IMService.DateFormat_yyyyMMdd.format(new Date());
			saveBasePath = saveBasePath + "/" + saveSubPath;
			File saveBaseFile = new File(saveBasePath);
			if (!saveBaseFile.exists()) {
				saveBaseFile.mkdirs();
			}
			thumbPicPath = saveBasePath + "/" + System.currentTimeMillis() + ".jpg";
		}
		return thumbPicPath;
	}

	private boolean stopMediaRecorder() {
		try {
			// A null recorder means no recording is running, for example after a failed start or
			// after the timer already stopped it.
			if (mediaRecorder == null) {
				return false;
			}
			// stop can throw, for example on a take too short to hold data; the catch then
			// releases the recorder and returns false.
			mediaRecorder.stop();
			mediaRecorder.release();
			mediaRecorder = null;
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			LogHelper.writeException("ChatVideoRecordActivity.stopMediaRecorder Error:", ex);
			if (mediaRecorder != null) {
				mediaRecorder.release();
				mediaRecorder = null;
			}
			return false;
		}
	}
	
	private void startCaptureTimer() {
		// A cancelled Timer cannot take new tasks, so each recording gets a fresh Timer.
		if (Timer != null) {
			Timer.cancel();
		}
		progressBar.setMax(50);
		progressBar.setValue(0);
		timeCount = 0;
		Timer = new Timer();
		// First tick after 200 ms, then every 200 ms. The progress value is updated on the UI
		// thread because views may only be touched there.
		Timer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				try {
					ChatVideoRecordActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							progressBar.setValue(timeCount);
							// The bar's maximum is 50, so the stop happens on the 51st shown
							// value, about 10.2 seconds in.
							if (timeCount > 50) {
								stopCaptureTimer();
								stopRecording();
							}
						}
					});
					// The counter is incremented on the timer thread after the update is posted,
					// so the UI may show a value one tick behind.
					timeCount++;
				} catch (Exception ex) {
					ex.printStackTrace();
					LogHelper.writeException("ChatVideoRecordActivity.startCaptureTimeCount Error:", ex);
				}
			}
		}, 200, 200);
	}

	private void stopCaptureTimer() {
		// Cancelling an already cancelled Timer does nothing, so the repeated calls from the
		// auto-stop path do no harm.
		Timer.cancel();
	}

	private boolean setupCamera() {
		try {
			// Releasing any earlier camera first keeps a second open from failing while this
			// activity still holds one.
			if (camera != null) {
				camera.release();
				camera = null;
			}
			// Camera.open() with no argument opens the first back-facing camera.
			camera = Camera.open();
			android.hardware.Camera.Parameters params = camera.getParameters();

			List<Camera.Size> supportedVSizes = params.getSupportedVideoSizes();
			if (supportedVSizes != null) {
				for (int i = 0; supportedVSizes != null && i < supportedVSizes.size(); i++) {
					Camera.Size size = supportedVSizes.get(i);
					Log.e("EvrelinCamare", "---SupportedVideodSize:" + size.width + "-" + size.height);
				}
			}

			// Example: configured 1280×720 on a camera that lists 1920×1080 and 1280×720 keeps
			// 1280×720; the chosen size replaces the configured one for recording.
			Camera.Size optimalSize = getOptimalSize(supportedVSizes, mCameraWidth, mCameraHeight);
			// 设置启动默认的宽
			if (optimalSize != null) {
				mCameraWidth = optimalSize.width;
				mCameraHeight = optimalSize.height;
			}
			Log.e("EvrelinCamare", "---optimalSize:" + mCameraWidth + "-" + mCameraHeight);
			// The preview size is chosen against the recording size so both frames share an aspect
			// ratio; if no preview sizes are reported, the recording size is used as is.
			Camera.Size previewSize = getOptimalSize(params.getSupportedPreviewSizes(), mCameraWidth, mCameraHeight);
			if (previewSize != null) {
				params.setPreviewSize(previewSize.width, previewSize.height);
			} else {
				params.setPreviewSize(mCameraWidth, mCameraHeight);
			}

			camera.setParameters(params);
			// Turns the landscape sensor image upright for a portrait screen.
			camera.setDisplayOrientation(90); // 旋转90°
			camera.setPreviewDisplay(surfaceHolder);

			return true;
		} catch (Exception ex) {
			LogHelper.writeException("ChatVideoRecordActivity.setupCamera Error", ex);
			ex.printStackTrace();
			return false;
		}
	}

	// 求出最优尺寸
	private Camera.Size getOptimalSize(List<Camera.Size> sizes, int w, int h) {
		// Two passes. The first keeps sizes within 0.1 of the target aspect ratio and picks the
		// closest height. For a 1280×720 target (ratio 1.78), 640×480 (1.33) is skipped. If
		// nothing matches, the second pass ignores the ratio: among 640×480 and 800×600 it picks
		// 800×600 (height difference 120 against 240). A null or empty list yields null, and ties
		// keep the earlier entry.
		final double ASPECT_TOLERANCE = 0.1;
		double targetRatio = (double) w / h;
		if (sizes == null)
			return null;
		Camera.Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;
		int targetHeight = h;
		// 遍历
		for (Camera.Size size : sizes) {
			double ratio = (double) size.width / size.height;// 取得每个尺寸的显示比例
			// 首先在查找保持纵横比的尺寸，如果找到具有最小高程差的尺寸，则取此尺寸
			if (Math.abs(ratio - targetRatio) <= ASPECT_TOLERANCE) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		// 如果在保持纵横比的尺寸中没有找到可用的，可以忽略该标准
		if (optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				if (Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
		return optimalSize;
	}

	private boolean startPreviewCamera() {
		try {
			// Returns false when a preview is already running, so the caller's failure toast can
			// also appear on a repeated surfaceCreated.
			if (previewing) {
				return false;
			}
			if (setupCamera()) {
				camera.startPreview();
				previewing = true;
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			LogHelper.writeException("ChatVideoRecordActivity.startPreviewCamera Error", ex);
			ex.printStackTrace();
			return false;
		}
	}

	private boolean stopPreviewCamera() {
		if (!previewing) {
			return false;
		}
		camera.stopPreview();
		previewing = false;
		return true;
	}

	private boolean releasePreviewCamera() {
		try {
			if (camera == null) {
				return true;
			}
			// Clears callbacks and stops the preview before release. Nulling camera lets the next
			// surfaceCreated open it again. This method returns true even when an error was only
			// logged.
			camera.setPreviewCallback(null);
			camera.setPreviewCallbackWithBuffer(null);
			stopPreviewCamera();
			camera.release();
			camera = null;
		} catch (Exception ex) {
			ex.printStackTrace();
			LogHelper.writeException("ChatVideoRecordActivity.releasePreviewCamera Error:", ex);
		}
		return true;
	}

	private void showThumbnail() {
		thumbView.setVisibility(View.VISIBLE);
		// The thumbnail is kept in a field because the upload button later scales and saves it.
		thumbnail = ImageFileHelper.createVideoThumbnail(videoPath);
		thumbView.setImageBitmap(thumbnail);

	}

	private void hideThumbnail() {
		thumbView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void surfaceChanged(SurfaceHolder sh, int format, int width, int height) {
		surfaceHolder = sh;
		Log.d("EvrelinCamare", "---surfaceChanged");
	}

	@Override
	public void surfaceCreated(SurfaceHolder sh) {
		// The holder must be stored before startPreviewCamera, since setupCamera hands it to the
		// camera.
		surfaceHolder = sh;
		if (!startPreviewCamera()) {
			Toast.makeText(ChatVideoRecordActivity.this, "preview camera fail!", Toast.LENGTH_LONG).show();
		}
		Log.d("EvrelinCamare", "---surfaceCreated");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder sh) {
		// The camera is freed whenever the preview surface goes away, and reopened by
		// surfaceCreated when it comes back.
		releasePreviewCamera();
		Log.d("EvrelinCamare", "---surfaceDestroyed");
	}
}
