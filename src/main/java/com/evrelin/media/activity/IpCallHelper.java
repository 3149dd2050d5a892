package com.evrelin.media.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelin.core.PTTRunTime;
import com.evrelin.core.SessionState;
import com.evrelin.core.entity.PersonInfo;
import com.evrelin.main.support.ActivityRegistry;
import com.evrelin.main.support.device2.DeviceChecks;
import com.evrelin.media.MediaService;
import com.evrelin.media.RealTimeVideoUploadHelper;
import com.evrelin.media.VideoChatConfig;
import com.evrelin.media.VideoChatLoginTask;
import com.evrelin.media.listener.CompleteListener;
import com.evrelin.media.packet.CallCancelPacket;
import com.evrelin.media.packet.CallReleasePacket;
import com.evrelin.media.packet.CallRequestPacket;
import com.evrelin.media.packet.CallResponsePacket;
import com.evrelin.media.packet.RUVResultPacket;
import com.evrelin.media.packet.RequestStopUploadVideoPacket;
import com.evrelin.media.packet.RequestSwitchCameraPacket;
import com.evrelin.media.packet.RequestUploadVideoPacket;
import com.evrelin.media.packet.VCRResultPacket;
import com.evrelin.media.packet.VideoChatRequestPacket;
import com.evrelin.tcp.callback.StringListener;
import com.evrelin.tcp.packet.Packet;
import com.evrelin.util.FloatingFunc;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import evrelin.talkback.R;

public class IpCallHelper{
	private static IpCallHelper instance;
	private RealTimeVideoUploadHelper videoUploadHelper;
	private Activity activity;
	private Dialog currentDialog=null;
	private String channelName="";
	public static IpCallHelper getInstance(){
		return instance;
	}
	public IpCallHelper(Activity activity){
		try
		{
			// A new login builds a new helper: the previous one stops handling packets, or both would
			// answer each request and the second would find the line busy.
			if(instance!=null){
				for(java.util.Map.Entry<String,StringListener> e:instance.tcpHandlers.entrySet()){
					PTTRunTime.getInstance().removeTcpHandler(e.getKey(),e.getValue());
				}
			}
			// getInstance() returns the most recently constructed helper, or null before the first
			// construction.
			instance=this;
			// The no-argument Handler binds to this thread's Looper, so construct on the UI
			// thread. TCP callbacks only post messages, and the dialogs are then built in
			// handleMessage on that thread.
			this.handler=new MessageHandler();
			this.activity=activity;			
			//注册IP呼叫相关协议处理方法			
			addTcpHandler(CallRequestPacket.class.getSimpleName(), new StringListener(){
				@Override
				public void onMessage(String message) {
					handleCallRequest(new CallRequestPacket(message));
				}				
			});
			addTcpHandler(CallResponsePacket.class.getSimpleName(), responseListener);
			addTcpHandler(CallReleasePacket.class.getSimpleName(), new StringListener(){
				@Override
				public void onMessage(String message) {
					LogHelper.write("收到CallReleasePacket："+message);
					handleCallRelease(new CallReleasePacket(message));
				}				
			});
			addTcpHandler(CallCancelPacket.class.getSimpleName(), new StringListener(){
				@Override
				public void onMessage(String message) {
					LogHelper.write("收到CallCancelPacket："+message);
					handleCallCancel(new CallCancelPacket(message));
				}				
			});
			// Requests from other users to chat with, watch or steer this device's camera.
			addTcpHandler(VideoChatRequestPacket.class.getSimpleName(), new StringListener(){
				@Override
				public void onMessage(String message) {
					postMessage(MESSAGE_VIDEOCHAT_REQUEST,message);
				}
			});
			addTcpHandler(RequestUploadVideoPacket.class.getSimpleName(), new StringListener(){
				@Override
				public void onMessage(String message) {
					postMessage(MESSAGE_UPLOADVIDEO_REQUEST,message);
				}
			});
			addTcpHandler(RequestStopUploadVideoPacket.class.getSimpleName(), new StringListener(){
				@Override
				public void onMessage(String message) {
					// The watcher stopping is handled like the release of a camera upload.
					CallReleasePacket release=new CallReleasePacket();
					release.setCallerId(new RequestStopUploadVideoPacket(message).getRequestUser());
					release.setCallType(CallRequestPacket.TYPE_STREAM);
					handleCallRelease(release);
				}
			});
			addTcpHandler(RequestSwitchCameraPacket.class.getSimpleName(), new StringListener(){
				@Override
				public void onMessage(String message) {
					notifyCallState(MESSAGE_SWITCH_CAMERA);
				}
			});
			MediaService.getInstance().registerPacketHandlers(activity);
		}catch(Exception e){
			e.printStackTrace();
			LogHelper.writeException("IPCallHelper.New Error:",e);
		}
	}
	private final java.util.Map<String,StringListener> tcpHandlers=new java.util.HashMap<String,StringListener>();
	private void addTcpHandler(String name,StringListener listener){
		tcpHandlers.put(name,listener);
		PTTRunTime.getInstance().addTcpHandler(name,listener);
	}
	public void setVideoChatting(boolean b){
		VideoChatConfig.setVideoChatting(b);
	}
	//收到呼叫请求包调用方法
	private void handleCallRequest(CallRequestPacket callrequestpacket) {
		try{
	        // Release and cancel packets are matched against the caller id stored here.
	        pendingRequest=callrequestpacket;
			LogHelper.write(new StringBuilder().append("收到")
			.append("[")
			.append((pendingRequest.getCallerId()==null?"":pendingRequest.getCallerId()))
			.append("]")
			.append("的IP通话请求包")
			.append(".CallType=").append(pendingRequest.getCallType())
			.append(",getIsVideoChating=").append(VideoChatConfig.isVideoChatting())
			.toString());
			//如果当前已正在呼叫或正在对讲
			if(VideoChatConfig.isVideoChatting()){
				CallResponsePacket responsePacket=new CallResponsePacket();
				responsePacket.setCallerId(callrequestpacket.getCallerId());
				responsePacket.setCalledId(callrequestpacket.getCalledId());
				responsePacket.setAnswerType(3);
				responsePacket.setCallType(callrequestpacket.getCallType());
				responsePacket.setChannelName(callrequestpacket.getChannelName());
				PTTRunTime.getInstance().sendPacket(responsePacket);
				return;
			}
			// The flag is set before posting, so a second request arriving before the dialog
			// appears gets the busy reply.
			VideoChatConfig.setVideoChatting(true);
			// The packet travels to the handler thread as JSON in the Bundle and is parsed again
			// there.
			postMessage(MESSAGE_CALLREQUEST_RECEIVED,pendingRequest.toJson());
		}catch(Exception e)
		{
			e.printStackTrace();
			LogHelper.write("IPCallHelper.myOnReceiveCallRequestPacket Error:"+e.toString());
		}
	}
	//收到呼叫响应包调用方法
	private StringListener responseListener=new StringListener(){
		@Override
		public void onMessage(String message) {
			// While a video push screen is registered it handles responses itself. Skipping here
			// stops both from reacting to the same packet.
			if(ActivityRegistry.getInstance().getActivity("VideoPushPortrait")!=null||
			ActivityRegistry.getInstance().getActivity("VideoPushLand")!=null){
				LogHelper.write("IPCallHelper","CallResponsePacket handled by video push");
				return;
			}
			postMessage(MESSAGE_CALLRESPONSEPACKET_RECEIVED,message);
		}		
	};
	private void handleCallResponse(CallResponsePacket callresponsepacket){
		// Only responses for the channel this side last built or accepted are acted on. Any other
		// channel is ignored.
		if(!callresponsepacket.getChannelName().equals(channelName)){
			return;
		}
		// Answer type 0 means accepted. Call type 1 opens IpCallActivity, 2 starts the local
		// camera upload, and 3 opens VideoChatActivity2.
		if (callresponsepacket.getAnswerType()==0){
			notifyCallState(MESSAGE_CALL_ACCEPTED);
			if(callresponsepacket.getCallType()==CallRequestPacket.TYPE_IPCALL){
				Intent intent = new Intent(this.activity, IpCallActivity.class);
				intent.putExtra("channelname", this.channelName);
				intent.putExtra("caller", SessionState.getInstance().getUserInfo().getUserAccount());
				intent.putExtra("called", peerInfo.getUserAccount());
				intent.putExtra("calledname",peerInfo.getName());
				this.activity.startActivity(intent);
			}else if(callresponsepacket.getCallType()==CallRequestPacket.TYPE_STREAM)
			{
				//摄像响应包
				//在本地生成视频上传请求包
				CallRequestPacket uploadRequestPacket=new CallRequestPacket();
				uploadRequestPacket.setCalledId(callresponsepacket.getCallerId());
				uploadRequestPacket.setCalledName(callresponsepacket.getCallerName());
				uploadRequestPacket.setCallerName(callresponsepacket.getCalledName());
				uploadRequestPacket.setCallerId(callresponsepacket.getCalledId());
				uploadRequestPacket.setChannelName(callresponsepacket.getChannelName());
				uploadRequestPacket.setCallType(callresponsepacket.getCallType());
				// Kept so the command centre's release of this upload is matched in handleCallRelease.
				pendingRequest=uploadRequestPacket;
				// Once the session is ready the full-screen upload activity is used. Otherwise the
				// upload runs in a floating view.
				if(SessionState.getInstance().isReady()){
					Intent intent = new Intent(activity, LiveCameraUploadActivity.class);
					intent.putExtra("CallRequestPacket",uploadRequestPacket.toJson());
					activity.startActivity(intent);
				}else{
					showCameraFloatView(uploadRequestPacket);
				}
			}else if (callresponsepacket.getCallType()==CallRequestPacket.TYPE_VIDEO_CHAT){
				Intent intent = new Intent(this.activity, VideoChatActivity2.class);
				intent.putExtra("otherUserAccount", peerInfo.getUserAccount());
				intent.putExtra("otherUserName", peerInfo.getName());
				// parseInt throws on a non-numeric id. That exception ends in the catch of
				// handleMessage, which is the only caller.
				intent.putExtra("otherUserID", Integer.parseInt( callresponsepacket.getCalledId()));
				intent.putExtra("ChannelName", callresponsepacket.getChannelName());
				intent.putExtra("VideoType", 1);
				this.activity.startActivity(intent);
			}
		}else{
			// Any non-zero answer frees the busy flag. Types 2 and 20 keep the default text, and
			// an unlisted type gives an empty text, so no dialog is shown.
			VideoChatConfig.setVideoChatting(false);
			String msg="对方不在线！";
			if(callresponsepacket.getAnswerType()==1)
			{
				msg="呼叫被拒绝！";
			}else if(callresponsepacket.getAnswerType()==2)
			{
				//保留默认提示
			}else if(callresponsepacket.getAnswerType()==3)
			{
				msg="对方当前忙！";
			}else if(callresponsepacket.getAnswerType()==4)
			{
				msg="超时！";
			}else if(callresponsepacket.getAnswerType()==20)
			{
				//保留默认提示
			}else
			{
				msg="";
			}
			postMessage(MESSAGE_CALL_FAILED,msg);
		}
	}
	private void showMessageDialog(String message){
		AlertDialog dialog = new AlertDialog.Builder(activity)
		.setTitle("提示")
		.setMessage(message)
		.setPositiveButton("确定", null)
		.create();	
		showDialog(dialog);
	}
	//收到 释放包
	private void handleCallRelease(CallReleasePacket callReleasePacket){
        	if(pendingRequest==null||!pendingRequest.getCallerId().equals(callReleasePacket.getCallerId())){
        		return;
        	}
        	VideoChatConfig.setVideoChatting(false);
        	// A release with call type 2 ends a camera upload, which takes its own path to stop
        	// capture and close the floating view.
        	if(callReleasePacket.getCallType()==CallRequestPacket.TYPE_STREAM)
        	{
        		notifyCallState(MESSAGE_CALLUPLOAD_RELEASE);
        	}else{
        		notifyCallState(MESSAGE_CALLRELEASE_RECEIVED);
        	}    
	}
	private void handleCallCancel(CallCancelPacket callCancelPacket){
        	if(pendingRequest==null||!pendingRequest.getCallerId().equals(callCancelPacket.getCallerId())){
        		return;
        	}
        	VideoChatConfig.setVideoChatting(false);
        	notifyCallState(MESSAGE_CALLCANCEL_RECEIVED);
	}
	//呼叫指挥中心方法
	private PersonInfo peerInfo;
	public void callCommandCenter(){
		VideoChatConfig.setVideoChatting(true);
		peerInfo=new PersonInfo();
		// The command center is addressed with the fixed id 10000 and account "10000".
		peerInfo.setID(10000);
		peerInfo.setUserAccount("10000");
		peerInfo.setName("指挥中心");
		// Calls to the command center use call type 2, the camera request.
		CallRequestPacket callrequestpacket=buildAndSendCallRequest(peerInfo,CallRequestPacket.TYPE_STREAM);
		showCallWaitDialog(callrequestpacket);
	}
	public void callCommandCenterById(int id,String account){
		VideoChatConfig.setVideoChatting(true);
		peerInfo=new PersonInfo();
		peerInfo.setID(id);
		peerInfo.setUserAccount(account);
		peerInfo.setName("指挥中心");
		CallRequestPacket callrequestpacket=buildAndSendCallRequest(peerInfo,CallRequestPacket.TYPE_STREAM);
	    showCallWaitDialog(callrequestpacket);
	}
	/**
	 * 给个人发起呼叫
	 * @param id
	 * @param account
	 */
	public void callPersonById(int id,String account){
		VideoChatConfig.setVideoChatting(true);
		peerInfo=new PersonInfo();
		peerInfo.setID(id);
		peerInfo.setUserAccount(account);
		peerInfo.setName("指挥中心");
		CallRequestPacket callrequestpacket=buildAndSendCallRequest(peerInfo,CallRequestPacket.TYPE_IPCALL);
		showCallWaitDialog(callrequestpacket);
	}
	public void callPerson(PersonInfo personinfo){
		VideoChatConfig.setVideoChatting(true);
		this.peerInfo=personinfo;
		CallRequestPacket packet=buildAndSendCallRequest(this.peerInfo,CallRequestPacket.TYPE_IPCALL);
	    showCallWaitDialog(packet);
	}	
	private CallRequestPacket buildAndSendCallRequest(PersonInfo personInfo,int calltype){
		try{
			CallRequestPacket packet=new CallRequestPacket();
			packet.setCallerId(SessionState.getInstance().getUserInfo().getUserAccount());
			packet.setCallerName(SessionState.getInstance().getUserInfo().getPersonName());
			packet.setCalledId(personInfo.getUserAccount());
			packet.setCalledName(personInfo.getName());
			packet.setCallType(calltype);
			// The channel name is "<own user id>-<peer id>"; for example, user 7 calling the
			// command center gives "7-10000". Responses are matched on it.
			channelName=SessionState.getInstance().getUserInfo().getUserID()+"-"+personInfo.getID();
			packet.setChannelName(channelName);
			// The send runs on its own thread so the caller, usually the UI thread, does not wait
			// on it.
			PacketSendRunnable runnable=new PacketSendRunnable(packet);
			Thread thread=new Thread(runnable);
			thread.start();
			return packet;
		}catch(Exception e){
			LogHelper.writeException("IPCallHelper.sendCallRequest Error:"+e.toString(),e);
			e.printStackTrace();
		}
		return null;
	}
	//后台线程发送包
	class PacketSendRunnable implements Runnable{
		private Packet packet;
		public PacketSendRunnable(Packet packet){
			this.packet=packet;
		}
		@Override
		public void run(){
			try{
				PTTRunTime.getInstance().sendPacket(packet);
			}catch(Exception e){
				e.printStackTrace();
				LogHelper.writeException("SendCallResponsePacketRunnable.run Error:",e);
			}
		}
	}
	//呼叫等待
	private AlertDialog callWaitDialog;
	private AnimationDrawable waitAnimation;
	/**
	 * The wait dialog cannot be closed by back or outside touch. It ends only by Cancel, the 25 s
	 * timeout, or a cancel, release or failure message.
	 */
	private void showCallWaitDialog(CallRequestPacket packet){
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_callwait,null);
		//等待动画
		ImageView imageView=(ImageView)layout.findViewById(R.id.imageViewdialog_phonecallout_anim);
        imageView.setBackgroundResource(R.drawable.phonecallout_anim);
        waitAnimation=(AnimationDrawable)imageView.getBackground();
        ((TextView)layout.findViewById(R.id.textViewdialog_callwait_callname)).setText("正在呼叫["+packet.getCalledName()+"]...");
		callWaitDialog = new android.app.AlertDialog.Builder(this.activity)
		    .setTitle("呼叫提示")
		    .setView(layout)
		    .setCancelable(false)		    
		    .setNegativeButton("取消",new DialogInterface.OnClickListener(){
		    	@Override
		       	public void onClick(DialogInterface dialog, int which){
		    		try{
		    			callWaitDialog.dismiss();
		    			VideoChatConfig.setVideoChatting(false);
		       			try{
		       				// The request packet comes from the button tag, which is set only
		       				// after the dialog is shown.
		       				CallRequestPacket callrequestpacket = (CallRequestPacket)((AlertDialog)dialog).getButton(which).getTag();
		       				
		       				//发送呼叫取消包
		       				CallCancelPacket packet=new CallCancelPacket();
		       				packet.setCallerId(SessionState.getInstance().getUserInfo().getUserAccount());
		       				packet.setCalledId(callrequestpacket.getCalledId());
		       				packet.setCallType(callrequestpacket.getCallType());
		       				// This uses the channelName field, not the packet's channel. A newer
		       				// call started meanwhile would change the field.
		       				packet.setChannelName(channelName);
		       				PacketSendRunnable runnable = new PacketSendRunnable(packet);
		       	    			Thread thread = new Thread(runnable);
		       	    			thread.start();
		       			}catch(Exception e){
		       				LogHelper.writeException("CallCancelRunnable Error:"+e.toString(),e);
		       				e.printStackTrace();
		       			}

		    		}catch(Exception e){
		    			e.printStackTrace();
		    			LogHelper.write("MainActivity.showCallWaitDialog.NegativeButton.Click Error:"+e.toString());
		    		}
		    	}
		   })
		   .setOnDismissListener(new DialogInterface.OnDismissListener(){
			   @Override
				public void onDismiss(DialogInterface dialog) {
				// Clearing the field lets later dismiss checks skip this dialog. The animation
				// stops and the pending timeout is removed however the dialog closed.
				callWaitDialog=null;
				if(waitAnimation!=null){
					waitAnimation.stop();
				}
				if(handler.hasMessages(MessageHandler.MESSAGE_LISTENERWAITTIMEOUT)){
		    		handler.removeMessages(MessageHandler.MESSAGE_LISTENERWAITTIMEOUT);
		    	}
		   
			}
		   })
			.create();
		//超时
		this.showDialog(callWaitDialog);
		// AlertDialog buttons exist only after show(), so tagging and styling must follow
		// showDialog.
		callWaitDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTag(packet);
		callWaitDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(20);
		// The animation is started after the dialog is on screen.
		waitAnimation.start();
	}
	
	private void showDialog(Dialog dialog){
		// Only one timeout is pending at a time. Showing a new dialog cancels the old one's
		// timeout and restarts it for this dialog.
		if(handler.hasMessages(MessageHandler.MESSAGE_LISTENERWAITTIMEOUT))
		{
			handler.removeMessages(MessageHandler.MESSAGE_LISTENERWAITTIMEOUT);
		}
			Window window = dialog.getWindow();
			window.setGravity(Gravity.CENTER);	
			window.setWindowAnimations(R.style.dialoganimscalecenter);
			// Outside T80 devices the dialog is raised to an overlay window so it can appear over
			// other apps. This needs the overlay (system alert window) permission.
			if(!DeviceChecks.isT80Device()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
				} else {
					window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				}
			}
			dialog.show();

		// currentDialog is the dialog the timeout message dismisses.
		currentDialog=dialog;
	    // After 25000 ms (25 s), a dialog still showing is dismissed and the busy flag is cleared.
	    this.handler.sendEmptyMessageDelayed(MessageHandler.MESSAGE_LISTENERWAITTIMEOUT,25000);
	}
	//来电
	private AlertDialog incomingCallDialog=null;
	// Ringing and vibration stop on every way an incoming dialog closes: reject, accept,
	// timeout or remote cancel.
	private final DialogInterface.OnDismissListener incomingCallDismissListener=new DialogInterface.OnDismissListener(){
		@Override
		public void onDismiss(DialogInterface dialog) {
			incomingCallDialog=null;
			Util.stopPhoneIncomingSound();
			Util.vibrateCancel(activity);
		}
	};
	public void showIncomingCallDialog(CallRequestPacket packet){
		try{
			incomingCallDialog  = new android.app.AlertDialog.Builder(this.activity)
		    .setTitle("电话呼入")
		    .setIcon(android.R.drawable.sym_call_incoming)
		    .setCancelable(false)
		    .setMessage("["+packet.getCallerName()+"]向您发起了电话呼叫，您是否要接听？")
		    .setNegativeButton("拒绝",new DialogInterface.OnClickListener(){
		    	@Override
		       	public void onClick(DialogInterface dialog, int which){
		    		try{
		    			VideoChatConfig.setVideoChatting(false);
		    			// Both buttons carry the same request packet, so either tag can be read.
		    			CallRequestPacket callrequestpacket = (CallRequestPacket)((AlertDialog)dialog).getButton(which).getTag();
		    			dialog.dismiss();
		    			//发送拒绝接受包
		    			CallResponsePacket responsepacket=new CallResponsePacket();
		    			responsepacket.setCallerId(callrequestpacket.getCallerId());
		    			responsepacket.setCalledId(callrequestpacket.getCalledId());			
		    			responsepacket.setAnswerType(1);
		    			responsepacket.setCallType(callrequestpacket.getCallType());
		    			responsepacket.setChannelName(callrequestpacket.getChannelName());
		       			Thread thread=new Thread(new PacketSendRunnable(responsepacket));
    					thread.start();
		    		}catch(Exception e){
		    			e.printStackTrace();
		    			LogHelper.writeException("拒绝电话呼叫时Error：",e);
		    		}
	           }
	      })
	      .setPositiveButton("接受",new DialogInterface.OnClickListener(){
		       	@Override
		       	public void onClick(DialogInterface dialog, int which){
		    		try
		    		{
		    			VideoChatConfig.setVideoChatting(true);
		    			CallRequestPacket callrequestpacket = (CallRequestPacket)((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEGATIVE).getTag();
		    			dialog.dismiss();
		    			//发送接受包
		    			CallResponsePacket responsepacket=new CallResponsePacket();
		    			responsepacket.setCallerId(callrequestpacket.getCallerId());
		    			responsepacket.setCalledId(callrequestpacket.getCalledId());			
		    			responsepacket.setAnswerType(0);
		    			responsepacket.setCallType(callrequestpacket.getCallType());
		    			responsepacket.setChannelName(callrequestpacket.getChannelName());		    			
				    	// Adopting the caller's channel makes later responses on this call pass
				    	// the channel check.
				    	channelName=callrequestpacket.getChannelName();
		        		PacketSendRunnable runnable=new PacketSendRunnable(responsepacket);
    					Thread thread=new Thread(runnable);
    					thread.start();
    					Intent intent = new Intent(activity, IpCallActivity.class);
    					intent.putExtra("channelname", callrequestpacket.getChannelName());
    					intent.putExtra("caller", callrequestpacket.getCallerId());
    					intent.putExtra("called", callrequestpacket.getCalledId());
    					intent.putExtra("calledname",callrequestpacket.getCalledName());
    					activity.startActivity(intent);		    						
		    		}catch(Exception e)
		    		{
		    			e.printStackTrace();
		    			LogHelper.writeException("接受电话呼叫时Error：",e);
		    		}
		    	}
	        })
	        .setOnDismissListener(incomingCallDismissListener)
	        .create();	
			showDialog(incomingCallDialog);
			incomingCallDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTag(packet);
			incomingCallDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
			incomingCallDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(20);
			incomingCallDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTag(packet);
			incomingCallDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(20);
			Util.playPhoneIncomingSound();
			Util.vibrateLoop(activity);

		}catch(Exception e){
			LogHelper.writeException("showNewIpCallDialog Error:", e);
			e.printStackTrace();
		}
	}
	/**
	 * 收到调用摄像头请求 提示
	 */
	private AlertDialog cameraRequestDialog=null;
	public void showCameraRequestDialog(CallRequestPacket packet){
		try{
			cameraRequestDialog  = new android.app.AlertDialog.Builder(this.activity)
		    .setTitle("系统提醒")
		    .setIcon(android.R.drawable.sym_call_incoming)
		    .setCancelable(false)
		    .setMessage("["+packet.getCallerName()+"]要求调用你的摄像头，是否同意？")
		    .setNegativeButton("拒绝",new DialogInterface.OnClickListener(){
		    	@Override
		       	public void onClick(DialogInterface dialog, int which){
		    		try{
		    			VideoChatConfig.setVideoChatting(false);
		    			CallRequestPacket callrequestpacket = (CallRequestPacket)((AlertDialog)dialog).getButton(which).getTag();
		    			
		    			//拒绝接受包
		    			dialog.dismiss();
		    			CallResponsePacket responsepacket=new CallResponsePacket();
		    			responsepacket.setCallerId(callrequestpacket.getCallerId());
		    			responsepacket.setCalledId(callrequestpacket.getCalledId());			
		    			responsepacket.setAnswerType(1);
		    			responsepacket.setCallType(callrequestpacket.getCallType());
		    			responsepacket.setChannelName(callrequestpacket.getChannelName());
		    			Thread thread=new Thread(new PacketSendRunnable(responsepacket));
    					thread.start();
    					// A reject forgets the request. An accept keeps it so a later release from
    					// the same caller is still matched.
    					pendingRequest=null;
		    		}catch(Exception e){
		    			e.printStackTrace();
		    			LogHelper.writeException("拒绝调用摄像头时Error：",e);
		    		}
	           }
	      })
	      .setPositiveButton("接受",new DialogInterface.OnClickListener(){
		       	@Override
		       	public void onClick(DialogInterface dialog, int which){
		    		try
		    		{
		    			CallRequestPacket callrequestpacket = (CallRequestPacket)((AlertDialog)dialog).getButton(AlertDialog.BUTTON_NEGATIVE).getTag();
		    			dialog.dismiss();
		    			// The flag is set back to true, since the request handler already set it
		    			// and a timeout may have cleared it.
		    			VideoChatConfig.setVideoChatting(true);
		    			//发送接受包
		    			CallResponsePacket responsepacket=new CallResponsePacket();
		    			responsepacket.setCallerId(callrequestpacket.getCallerId());
		    			responsepacket.setCalledId(callrequestpacket.getCalledId());			
		    			responsepacket.setAnswerType(0);
		    			responsepacket.setCallType(callrequestpacket.getCallType());
		    			responsepacket.setChannelName(callrequestpacket.getChannelName());		    			
				    	channelName=callrequestpacket.getChannelName();
		        		PacketSendRunnable runnable=new PacketSendRunnable(responsepacket);
    					Thread thread=new Thread(runnable);
    					thread.start();
    					if(SessionState.getInstance().isReady()){
    						Intent intent = new Intent(activity, LiveCameraUploadActivity.class);
    						intent.putExtra("CallRequestPacket",callrequestpacket.toJson());
    						activity.startActivity(intent);
    					}else{
    						showCameraFloatView(callrequestpacket);
    					}
		    		}catch(Exception e)
		    		{
		    			e.printStackTrace();
		    			LogHelper.writeException("接受调用摄像头时Error：",e);
		    		}
		    	}
	        })
	        .setOnDismissListener(new DialogInterface.OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface dialog) {
					cameraRequestDialog=null;
					Util.stopPhoneIncomingSound();
					Util.vibrateCancel(activity);
				}
	       	})
	        .create();	
			this.showDialog(cameraRequestDialog);
			cameraRequestDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTag(packet);
			cameraRequestDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
			cameraRequestDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(20);
			cameraRequestDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTag(packet);
			cameraRequestDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(20);

			Util.playPhoneIncomingSound();
			Util.vibrateLoop(activity);

		}catch(Exception e)
		{
			LogHelper.writeException("showNewIpCallDialog Error:"+e.toString(), e);
			e.printStackTrace();
		}
	}

	/**
	 * 收到视频通话请求：接受后回复结果并打开视频通话
	 */
	private void showVideoChatRequestDialog(final VideoChatRequestPacket packet){
		incomingCallDialog = new AlertDialog.Builder(this.activity)
		.setTitle("视频通话")
		.setIcon(android.R.drawable.sym_call_incoming)
		.setCancelable(false)
		.setMessage("["+packet.getFromUserName()+"]邀请您视频通话，您是否接受？")
		.setNegativeButton("拒绝",new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				VideoChatConfig.setVideoChatting(false);
				sendVideoChatResult(packet,1);
			}
		})
		.setPositiveButton("接受",new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				// As the callee the task answers with result 0 before opening the chat.
				new VideoChatLoginTask(activity,false,packet.getFromUserAccount(),packet.getFromUserName(),packet.getFromUserID(),packet).execute();
			}
		})
		.setOnDismissListener(incomingCallDismissListener)
		.create();
		showDialog(incomingCallDialog);
		Util.playPhoneIncomingSound();
		Util.vibrateLoop(activity);
	}
	private void sendVideoChatResult(VideoChatRequestPacket packet,int result){
		VCRResultPacket resultPacket=new VCRResultPacket();
		resultPacket.setResult(result);
		resultPacket.setFromUserAccount(SessionState.getInstance().getUserInfo().getUserAccount());
		resultPacket.setToUserAccount(packet.getFromUserAccount());
		new Thread(new PacketSendRunnable(resultPacket)).start();
	}
	/**
	 * A user asks to watch this device's camera: answered with result 0, or 4 when busy, then the
	 * camera is published to the request's channel like an accepted camera request.
	 */
	private void handleUploadVideoRequest(RequestUploadVideoPacket packet){
		boolean busy=VideoChatConfig.isVideoChatting();
		RUVResultPacket resultPacket=new RUVResultPacket();
		resultPacket.setFromUser(SessionState.getInstance().getUserInfo().getUserAccount());
		resultPacket.setToUser(packet.getRequestUser());
		resultPacket.setChannelName(packet.getChannelName());
		resultPacket.setResultCode(busy?4:0);
		new Thread(new PacketSendRunnable(resultPacket)).start();
		if(busy){
			return;
		}
		VideoChatConfig.setVideoChatting(true);
		CallRequestPacket uploadRequest=new CallRequestPacket();
		uploadRequest.setCallerId(packet.getRequestUser());
		uploadRequest.setChannelName(packet.getChannelName());
		uploadRequest.setCallType(CallRequestPacket.TYPE_STREAM);
		pendingRequest=uploadRequest;
		if(SessionState.getInstance().isReady()){
			Intent intent = new Intent(activity, LiveCameraUploadActivity.class);
			intent.putExtra("CallRequestPacket",uploadRequest.toJson());
			activity.startActivity(intent);
		}else{
			showCameraFloatView(uploadRequest);
		}
	}

	private CallRequestPacket pendingRequest;
	//浮动摄像显示
	private void showCameraFloatView(CallRequestPacket callrequestpacket){
	    try{
	    	// The floating view is a full-screen frame holding the video surface container, an
	    	// 80x80 light toggle at bottom right, and an 80x80 close button at bottom center.
	    	ViewGroup.LayoutParams lp=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
				
	    	FrameLayout wholeframelayout=new FrameLayout(activity);
			wholeframelayout.setLayoutParams(lp);
			
			FrameLayout surfacefamelayout=new FrameLayout(activity);
			surfacefamelayout.setLayoutParams(lp);
			wholeframelayout.addView(surfacefamelayout);

			CheckBox checkBox = new CheckBox(activity);
			checkBox.setBackgroundResource(R.drawable.selector_checkbox_light);
			FrameLayout.LayoutParams buttonLP = new FrameLayout.LayoutParams(80, 80);
			buttonLP.rightMargin = 10;
			buttonLP.bottomMargin = 10;
			checkBox.setButtonDrawable(null);
			buttonLP.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			checkBox.setLayoutParams(buttonLP);
			wholeframelayout.addView(checkBox);
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
					// The light can only be toggled while an upload is running.
					if(videoUploadHelper!=null){
						videoUploadHelper.turnOnLight(b);
						Toast.makeText(activity, "turnOnLight", Toast.LENGTH_LONG).show();
					}
				}
			});
			ImageButton btnclose= new ImageButton(activity);
			btnclose.setImageResource(R.drawable.video_upload_btn_cancel_normal);
			btnclose.setBackgroundResource(R.drawable.settingbackbtnselector);
			FrameLayout.LayoutParams buttonCloseLP=new FrameLayout.LayoutParams(80,80);
			btnclose.setPadding(0,0,0,10);
			buttonCloseLP.gravity=Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			btnclose.setLayoutParams(buttonCloseLP);
			btnclose.setScaleType(ImageView.ScaleType.FIT_CENTER);
			wholeframelayout.addView(btnclose);
			btnclose.setTag(callrequestpacket);
			btnclose.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The close button only acts while an upload helper exists. It stops capture,
					// drops the helper, removes the view and then tells the requester.
					if(videoUploadHelper!=null){
						LogHelper.write("Start Close CameraFloatView.");
						videoUploadHelper.stopVideoCapture();
						LogHelper.write("mvideoUploadHelper.destroy end.");
						videoUploadHelper=null;
						closeCameraFloatView();
						CallRequestPacket callrequestpacket=(CallRequestPacket)v.getTag();
						sendCallStopPacket(callrequestpacket);
					}
				}
			});
			// Tapping anywhere on the view shows or hides the close button, which is reached
			// through the frame's tag.
			wholeframelayout.setTag(btnclose);
			wholeframelayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					View btnclose=(View)v.getTag();
					btnclose.setVisibility(btnclose.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
	
					LogHelper.write("btnclose:"+btnclose.getVisibility());
				}
			});
			FloatingFunc.show(activity,activity.getWindow(),wholeframelayout,true);
			// Upload starts after the view is attached, rendering into the inner surface frame.
			this.startReportVideo(surfacefamelayout,callrequestpacket);
		}catch(Exception e)
		{
			e.printStackTrace();
			LogHelper.write("MainActivityHandler.showCameraFloatView Error:"+e);
		}
    }
	//发送视频回传释放包
		private void sendCallStopPacket(CallRequestPacket packet){
			try
			{
				CallReleasePacket CallReleasePacket=new CallReleasePacket();
				CallReleasePacket.setCallerId(SessionState.getInstance().getUserInfo().getUserAccount());
				// The release goes back to the request's caller, the side that asked for the
				// camera, with call type 2.
				CallReleasePacket.setCalledId(packet.getCallerId());
				CallReleasePacket.setCallType(CallRequestPacket.TYPE_STREAM);
				CallReleasePacket.setChannelName(packet.getChannelName());
	    		Runnable runnable = new PacketSendRunnable(CallReleasePacket);
	    		Thread thread = new Thread(runnable);
				thread.start();
				
			}catch(Exception e)
			{
				e.printStackTrace();
				LogHelper.write("IPCallHelper.sendVideoCallCenterStopPacket Error:"+e.toString());
			}
		}
		//关闭浮动视频界面
		private void closeCameraFloatView(){
			try{
				// runOnUiThread runs at once when already on the UI thread, otherwise it posts to
				// it.
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						LogHelper.write("closeCameraFloatView start.");
						FloatingFunc.close(activity);
						LogHelper.write("closeCameraFloatView end.");
					}
				});
			}catch(Exception e){
				e.printStackTrace();
				LogHelper.write("MainActivityHandler.closeCameraFloatView Error:"+e);
			}
		}	
		//开始回传视频
		private void startReportVideo(FrameLayout framelayout,CallRequestPacket callrequestpacket){
			try
			{
				this.videoUploadHelper=new RealTimeVideoUploadHelper(this.activity,callrequestpacket.getCallerId(),0,callrequestpacket.getChannelName(),framelayout,false);
				// An upload that completes on its own is handled like a remote upload release.
				videoUploadHelper.setListener(new CompleteListener() {
					@Override
					public void onComplete() {
						notifyCallState(MESSAGE_CALLUPLOAD_RELEASE);
					}
				});
			}catch(Exception e)
			{
				e.printStackTrace();
				LogHelper.write("IPCallHelper.startReportVideo Error:"+e);
			}
		}
	private static final int MESSAGE_CALLREQUEST_RECEIVED=10;
	private static final int MESSAGE_CALLRESPONSEPACKET_RECEIVED=11;
	private static final int MESSAGE_CALL_ACCEPTED=14;
	private static final int MESSAGE_CALL_FAILED=14;
	private static final int MESSAGE_CALLCANCEL_RECEIVED=12;
	private static final int MESSAGE_CALLRELEASE_RECEIVED=13;
	private static final int MESSAGE_CALLUPLOAD_RELEASE=15;
	private static final int MESSAGE_VIDEOCHAT_REQUEST=16;
	private static final int MESSAGE_UPLOADVIDEO_REQUEST=17;
	private static final int MESSAGE_SWITCH_CAMERA=18;
	private MessageHandler handler;
	/**
	 * Every message carries a string under this key; it is empty for plain state notifications.
	 */
	private final String dataKey = "data";
	private void notifyCallState(int state){
		postMessage(state, "");
	}
	private void postMessage(int what,String str){
		Message message = new Message();
		message.what = what;
		Bundle bundle = new Bundle();
		bundle.putString(dataKey, str);
		message.setData(bundle);
		handler.sendMessage(message);
	}
	private class MessageHandler extends Handler{
		static final int MESSAGE_LISTENERWAITTIMEOUT=100;
		@Override
		public void handleMessage(Message msg) {
			try
			{
				super.handleMessage(msg);
				Bundle b=msg.getData();
				switch(msg.what){
				case MESSAGE_LISTENERWAITTIMEOUT:
					// The timeout only acts if the tracked dialog is still showing.
					if(currentDialog!=null&&currentDialog.isShowing()){
						VideoChatConfig.setVideoChatting(false);
						currentDialog.dismiss();
					}
					break;
				case MESSAGE_CALLREQUEST_RECEIVED:
					// Only call types 1 and 2 get a dialog; other types show nothing.
					CallRequestPacket p = new CallRequestPacket(b.getString(dataKey, ""));
					if(p.getCallType()==CallRequestPacket.TYPE_IPCALL){
						showIncomingCallDialog(p);
					}else if(p.getCallType()==CallRequestPacket.TYPE_STREAM){
						showCameraRequestDialog(p);
					}
					break;
				case MESSAGE_CALLRESPONSEPACKET_RECEIVED:
					String text = b.getString(dataKey, "");
					handleCallResponse(new CallResponsePacket(text));
					break;
				case MESSAGE_CALLCANCEL_RECEIVED:
					// A remote cancel closes whichever call dialogs are open, then tells the user.
					if(incomingCallDialog!=null){
						incomingCallDialog.dismiss();
					}
					if(callWaitDialog!=null){
						callWaitDialog.dismiss();
					}
					if(cameraRequestDialog!=null){
						cameraRequestDialog.dismiss();
					}
					showMessageDialog("对方取消呼叫！");
					pendingRequest=null;
					break;
				case MESSAGE_CALLRELEASE_RECEIVED:
					if(callWaitDialog!=null){
						callWaitDialog.dismiss();
					}
					pendingRequest=null;
				case MESSAGE_CALL_FAILED:
					String error=b.getString(dataKey, "");
					if(callWaitDialog!=null){
						callWaitDialog.dismiss();
					}
					if(cameraRequestDialog!=null){
						cameraRequestDialog.dismiss();
					}
					if(!TextUtils.isEmpty(error)){
						showMessageDialog(error);
					}
					break;
				case MESSAGE_CALLUPLOAD_RELEASE:
					if(callWaitDialog!=null){
						callWaitDialog.dismiss();
					}
					// A non-null helper means the floating-view upload is active, so capture stops
					// and the view closes before the notice.
					if(videoUploadHelper!=null){
						videoUploadHelper.stopVideoCapture();
						videoUploadHelper=null;
						closeCameraFloatView();
						new AlertDialog.Builder(activity)
						.setTitle("系统提示")
						.setMessage("对方挂断视频回传！")
						.setNegativeButton("确定", null)
						.create()
						.show();
						pendingRequest=null;
					}
					if(currentDialog!=null&&currentDialog.isShowing()){
						VideoChatConfig.setVideoChatting(false);
						currentDialog.dismiss();
					}
					break;
				case MESSAGE_VIDEOCHAT_REQUEST:
					VideoChatRequestPacket chatRequest=new VideoChatRequestPacket(b.getString(dataKey, ""));
					if(VideoChatConfig.isVideoChatting()){
						sendVideoChatResult(chatRequest,3);
					}else{
						VideoChatConfig.setVideoChatting(true);
						showVideoChatRequestDialog(chatRequest);
					}
					break;
				case MESSAGE_UPLOADVIDEO_REQUEST:
					handleUploadVideoRequest(new RequestUploadVideoPacket(b.getString(dataKey, "")));
					break;
				case MESSAGE_SWITCH_CAMERA:
					if(videoUploadHelper!=null){
						videoUploadHelper.switchCamera();
					}
					break;
				default:
					break;			
			}
			}catch(Exception e){
				e.printStackTrace();
				LogHelper.writeException("IPCallHelper.handleMessage Error:",e);
			}
		}
	}
}
