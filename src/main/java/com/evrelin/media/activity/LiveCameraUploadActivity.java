/*
 * Streams the device camera to a requester. The intent carries a serialized CallRequestPacket, and
 * its caller id and channel name set up a RealTimeVideoUploadHelper that renders into the video
 * container. The uploader field marks whether a stream is active. The close button, the helper's
 * completion callback and onDestroy each check it, stop capture and null it, so capture stops
 * once. Local stops send a stream-type release packet to the requester; a remote hang-up shows a
 * dialog instead and finishes when it is dismissed.
 */
package com.evrelin.media.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.evrelin.core.PTTRunTime;
import com.evrelin.core.SessionState;
import com.evrelin.media.RealTimeVideoUploadHelper;
import com.evrelin.media.listener.CompleteListener;
import com.evrelin.media.packet.CallReleasePacket;
import com.evrelin.media.packet.CallRequestPacket;
import com.evrelin.util.LogHelper;

import evrelin.talkback.R;

public class LiveCameraUploadActivity extends Activity {
	
	private RealTimeVideoUploadHelper uploader;
	private LinearLayout videoContainer;
	private CallRequestPacket callRequest;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Keep-screen-on, fullscreen and landscape are applied before the layout is inflated.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		setContentView(R.layout.activity_live_camera_upload);
		
		videoContainer = (LinearLayout)findViewById(R.id.linearlayoutvideocontainer);
		// The extra holds the request in string form, and the packet's constructor parses it.
		callRequest = new CallRequestPacket(getIntent().getStringExtra("CallRequestPacket"));
		// If construction fails, uploader stays null and every button below becomes a no-op.
		startUploader();
		ImageButton btnClose = (ImageButton)findViewById(R.id.imageButtonclose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// uploader is nulled after stopping, so the close button, the remote hang-up
				// path and onDestroy stop capture at most once. After a remote hang-up this button does nothing,
				// and the dialog finishes the screen.
				if(uploader != null){
                    uploader.stopVideoCapture();
                    uploader = null;
		    		sendCallStop();
                    finish();
				}
			}
		});

		// Has no effect once the stream has stopped.
		ImageButton btnSwitch = (ImageButton)findViewById(R.id.imageButton_camerachange);
		btnSwitch.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				if(uploader != null){
					uploader.switchCamera();
				}
			}
		});

		CheckBox checkBoxLight = (CheckBox)findViewById(R.id.checkBox_lightopen);
		checkBoxLight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(uploader != null){
					uploader.turnOnLight(isChecked);
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// Leaving by back stops capture and releases the requester as the close button does.
		if(uploader != null){
			uploader.stopVideoCapture();
			uploader = null;
			sendCallStop();
		}
		// Cleanup runs before super.onDestroy.
		super.onDestroy();
	}

	private void startUploader(){
		try {
			// The helper sends to the requester's caller id on the channel named in the request.
			uploader = new RealTimeVideoUploadHelper(this, callRequest.getCallerId(), 0, callRequest.getChannelName(), videoContainer, false);
			uploader.setListener(new CompleteListener() {
				@Override
				public void onComplete() {
					// Hops to the UI thread so that the uploader check and clear happen on the
					// same thread as the other stop paths.
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							if(uploader != null){
                                uploader.stopVideoCapture();
                                uploader = null;
                                AlertDialog.Builder ab = new AlertDialog.Builder(LiveCameraUploadActivity.this);
                                // No release packet is sent on this path because the requester
                                // ended the stream. Finishing on dismiss covers the button and any
                                // other way the dialog closes.
                                ab.setTitle("系统提示").setMessage("对方挂断视频回传！").setNegativeButton("确定", null)
                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                finish();
                                            }
                                        }).create().show();
                            }
						}
					});
				}
			});
		}
		catch(Exception e){
			e.printStackTrace();
			LogHelper.writeException("", e);
		}
	}

	/**
	 * The outer try covers only thread creation; failures inside the thread are logged there.
	 */
	private void sendCallStop(){
        try {
            new Thread(new Runnable() {
				@Override
				public void run() {
					try
					{
                        CallReleasePacket ccpacket = new CallReleasePacket();
                        // Caller is the local account and called is the original requester, the
                        // reverse of the request's roles.
                        ccpacket.setCallerId(SessionState.getInstance().getUserInfo().getUserAccount());
                        ccpacket.setCalledId(callRequest.getCallerId());
                        ccpacket.setCallType(CallRequestPacket.TYPE_STREAM);
                        ccpacket.setChannelName(callRequest.getChannelName());
						PTTRunTime.getInstance().sendPacket(ccpacket);
					} catch (Exception ex) {
						LogHelper.writeException("", ex);
					}
				}
			}).start();
		} catch (Exception ex) {
			ex.printStackTrace();
			LogHelper.writeException("sendVideoCallCenterStopPacket Error:", ex);
		}
	}

}
