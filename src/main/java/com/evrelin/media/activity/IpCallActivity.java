/*
 * Runs one side of an IP voice call: on creation it reads the channel and party ids from the
 * intent, creates an RTC engine and joins the channel as the logged-in user. A one-second timer
 * refreshes the elapsed-time label. Release and cancel packets arrive through listeners registered
 * with PTTRunTime and become handler messages, so the dialogs and finish() run on the main thread.
 * The handler's message codes are 10 for a timer tick, 20 after the local release packet was sent,
 * 30 for a remote release on this channel and 40 for a cancel. Closing the screen reaches
 * onDestroy, which sends the release packet and tears down the engine.
 */
package com.evrelin.media.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evrelin.core.AppConfig;
import com.evrelin.core.PTTRunTime;
import com.evrelin.core.SessionState;
import com.evrelin.media.packet.CallCancelPacket;
import com.evrelin.media.packet.CallReleasePacket;
import com.evrelin.media.packet.CallRequestPacket;
import com.evrelin.tcp.callback.StringListener;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

import java.util.Timer;
import java.util.TimerTask;

import evrelin.talkback.R;

public class IpCallActivity extends Activity implements View.OnClickListener{

	/**
	 * Cancelled by onDestroy and by message codes 20, 30 and 40. A cancelled Timer cannot schedule
	 * tasks again.
	 */
	private Timer callTimer = new Timer();
	private TextView contentText;
	private TextView totalText;
	private ImageButton hangupButton;

	private String channelName;
	private String calledId;
	private String calledName;
	private String callerId;
	private RtcEngine rtcEngine;
	private boolean micMuted = false;
	/**
	 * Set in onCreate, so the label counts from when the screen opened; onUserJoined only logs and
	 * does not reset it.
	 */
	private long callStartTime;
	
	/**
	 * Runs on the timer thread. It hops to the UI thread and then sends code 10, so updateTotal
	 * runs on the main thread.
	 */
	TimerTask timerTask = new TimerTask() {
		
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = 10;
					uiHandler.sendMessage(msg);
				}
			});
		}
	};
	
	/**
	 * Created during construction on the main thread, so it is bound to the main looper. Every UI
	 * change the background callbacks request is routed through here.
	 */
	Handler uiHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10:
				try {
					updateTotal();
				} catch (Exception e) {
					Log.i("evrelin", e.getMessage());
				}
				break;
			// Posted by sendCallRelease only after sendPacket returned without throwing.
			case 20:
				if (callTimer != null) {
					callTimer.cancel();
				}
				finish();
				break;
			// The timer keeps ticking while the dialog is open; it stops and the screen closes
			// only when the user confirms.
			case 30:
				AlertDialog.Builder ab = new AlertDialog.Builder(IpCallActivity.this);
				ab.setTitle("提示");
				ab.setMessage("对方挂机，通话结束！");
				ab.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callTimer != null) {
							callTimer.cancel();
						}
						finish();
					}
				});
				ab.show();
				break;
			case 40:
				AlertDialog.Builder ab2 = new AlertDialog.Builder(IpCallActivity.this);
				ab2.setTitle("提示");
				ab2.setMessage("通话被取消！");
				ab2.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callTimer != null) {
							callTimer.cancel();
						}
						finish();
					}
				});
				ab2.show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Every callback only logs under one tag. Joins, rejoins and remote users going offline change
	 * neither the UI nor the call state.
	 */
	private final IRtcEngineEventHandler rtcEventHandler = new IRtcEngineEventHandler() {
		@Override
		public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
		}

		@Override
		public void onUserJoined(int uid, int elapsed) {
			Log.e("newvideochat2", "onUserJoined:uid=" + uid + ",elapsed=" + elapsed);
		}

		@Override
		public void onError(int err) {
			Log.e("newvideochat2", "onError:err=" + err);
		}

		@Override
		public void onWarning(int warn) {
			Log.e("newvideochat2", "onWarning:warn=" + warn);
		}

		@Override
		public void onRejoinChannelSuccess(String channel, int uid, int elapsed) {
			Log.e("newvideochat2", "onRejoinChannelSuccess:uid=" + uid + ",channel=" + channel + ",elapsed=" + elapsed);
		}

		@Override
		public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
			Log.e("newvideochat2", "onJoinChannelSuccess:uid=" + uid + ",channel=" + channel + ",elapsed=" + elapsed);
		}

		@Override
		public void onUserMuteVideo(int uid, boolean muted) {
			Log.e("newvideochat2", "onUserMuteVideo:uid=" + uid + ",muted=" + muted);
		}

		@Override
		public void onUserOffline(int uid, int reason) {
			Log.e("newvideochat2", "onUserOffline:uid=" + uid + ",reason=" + reason);
		}

	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try
		{
			setContentView(R.layout.activity_ipcall);
			
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			callStartTime = System.currentTimeMillis();
			// Any extra may be null. A null channel name makes joinChannel use the default
			// channel, and onCallReleasePacket will then never match a packet whose channel name
			// is non-null.
			channelName = getIntent().getStringExtra("channelname");
			callerId = getIntent().getStringExtra("caller");
			calledId = getIntent().getStringExtra("called");
			calledName = getIntent().getStringExtra("calledname");
			
			contentText = (TextView)findViewById(R.id.tvContent);
			totalText = (TextView)findViewById(R.id.tvTotal);

			hangupButton = (ImageButton)findViewById(R.id.imageButton_ipcall_hangup);
			hangupButton.setOnClickListener(this);
			
			// joinChannel turns the speakerphone off at the start; this listener only applies
			// later toggles, and does nothing while the engine is null.
			final CheckBox checkBox = (CheckBox)findViewById(R.id.checkBox_ipcall_mianti);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					if(rtcEngine != null){
						rtcEngine.setEnableSpeakerphone(arg1);
					}
				}
			});
			
			contentText.setText(calledName);
			// Must run before joinChannel, which dereferences rtcEngine. If any step in this block
			// throws, it is logged and the screen is closed.
			createRtcEngine();
			joinChannel();
			// The first tick comes after one second, then one every second.
			callTimer.schedule(this.timerTask, 1000, 1000);

            // Handlers are keyed by the packet class's simple name. They are registered last, so
            // if an earlier step throws they are never added, although onDestroy still removes
            // them.
            PTTRunTime.getInstance().addTcpHandler(CallReleasePacket.class.getSimpleName(), releaseListener);
            PTTRunTime.getInstance().addTcpHandler(CallCancelPacket.class.getSimpleName(), cancelListener);
		} catch (Exception e) {
			LogHelper.write(e.toString());
			e.printStackTrace();
			finish();
		}
	}

	/**
	 * Parses the raw message into a packet. The handlers only post to uiHandler, so they can be
	 * called from any thread.
	 */
	private StringListener releaseListener = new StringListener() {
		@Override
		public void onMessage(String message) {

			onCallReleasePacket(new CallReleasePacket(message));
		}
	};

	private StringListener cancelListener = new StringListener() {
		@Override
		public void onMessage(String message) {

			onCallCancelPacket(new CallCancelPacket(message));
		}
	};
	
	@Override
	public void onBackPressed() {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle("系统提示").setMessage("您确定要结束通话吗？").setNegativeButton("取消",null)
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).create().show();
	}
	
	@Override
	protected void onDestroy() {
		try
		{
			super.onDestroy();
			// Order: cancel the timer, clear the chat flag, queue the release packet, unregister
			// handlers, then leave and destroy the engine. If any call throws, the later steps are
			// skipped and the error is logged.
			callTimer.cancel();
			IpCallHelper.getInstance().setVideoChatting(false);
			// Sent on every destroy, including after the other side released or cancelled the
			// call.
			sendCallRelease();
			PTTRunTime.getInstance().removeTcpHandler(CallReleasePacket.class.getSimpleName(),releaseListener);
			PTTRunTime.getInstance().removeTcpHandler(CallCancelPacket.class.getSimpleName(),cancelListener);
			leaveChannel();
			// Static teardown of the engine instance; the field is then cleared so the speaker
			// toggle becomes a no-op.
			RtcEngine.destroy();
	        rtcEngine = null;
		}
		catch (Exception ex){
			ex.printStackTrace();
			LogHelper.writeException("IpCallActivity.onDestroy Error:", ex);
		}
	}
	/**
	 * Requires createRtcEngine to have succeeded earlier.
	 */
	private void leaveChannel() {
		rtcEngine.leaveChannel();
    }

	/**
	 * Joins with a null token and the local user id as uid. Success is reported to
	 * onJoinChannelSuccess, which only logs.
	 */
	private void joinChannel() {
        // An empty channel name falls back to the default channel
        rtcEngine.joinChannel(null, TextUtils.isEmpty(channelName) ? "TideenPTTChannel1" : channelName, "Extra Optional Data",
                SessionState.getInstance().getUserInfo().getUserID());
        rtcEngine.setEnableSpeakerphone(false);
    }

    private void createRtcEngine() {
        // Uses the base context and the app id from AppConfig; events go to rtcEventHandler.
        rtcEngine = RtcEngine.create(getBaseContext(), AppConfig.getAgoraAppId(), rtcEventHandler);
    }

	/**
	 * Elapsed milliseconds are cut to whole seconds before formatting. For example, 65,300 ms
	 * gives 65.
	 */
	private void updateTotal() {
		totalText.setText("通话中("+ Util.formatTimeSpan((System.currentTimeMillis() - callStartTime) / 1000) +")");
	}


	@Override
	public void onClick(View arg0) {
		// Only the hang-up button is wired to this listener; any other id is ignored.
		if(arg0.getId() == R.id.imageButton_ipcall_hangup){
			finish();
		}
	}

	/**
	 * Sends the packet from a new thread, off the main thread. Code 20 then closes the screen; if
	 * sendPacket throws, code 20 is never posted.
	 */
	public void sendCallRelease(){
		new Thread(new Runnable() {  
			@Override  
			public void run() {  
				try
				{
                    CallReleasePacket ccpacket = new CallReleasePacket();
                    ccpacket.setCallerId(callerId);
                    ccpacket.setCalledId(calledId);
                    ccpacket.setCallType(CallRequestPacket.TYPE_IPCALL);
                    ccpacket.setChannelName(channelName);
					PTTRunTime.getInstance().sendPacket(ccpacket);
					Log.i("evrelin","callrelease");

					Message msg = new Message();
					msg.what = 20;
					uiHandler.sendMessage(msg);
				} catch (Exception ex) {
					ex.printStackTrace();
					LogHelper.writeException("", ex);
				}
			}  
		}).start();
	}
	/**
	 * A release for any other channel is ignored, which also covers packets for other calls
	 * sharing the same handler key.
	 */
	public void onCallReleasePacket(final CallReleasePacket packet) {
		try
		{
			Log.i("evrelin","IpCallActivity recevie packet:CallReleasePacket");
            if(!packet.getChannelName().equals(channelName))return;

            Message msg = new Message();
            msg.what = 30;
            uiHandler.sendMessage(msg);
		} catch (Exception ex) {
			ex.printStackTrace();
			LogHelper.writeException("IPCallActivity.OnCallReleaseHandler", ex);
		}
	}
	/**
	 * Unlike the release handler, no channel comparison is made; any cancel packet shows the
	 * dialog.
	 */
	public void onCallCancelPacket(final CallCancelPacket packet) {
		Message msg = new Message();
		msg.what = 40;
		uiHandler.sendMessage(msg);
	}

}
