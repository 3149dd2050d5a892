/*
 * Shows a popup with a person's name, account and optional duty, above a grid of action buttons
 * picked from AppConfig switches and one feature flag. Each button is an ActionItem, an icon over
 * a label, whose click runs doAction. The call, SMS, contact, voice-call and IM actions only
 * launch an intent or a helper. The temp-group, video-chat and video-monitor actions register TCP
 * listeners in their constructors, send requests, show a non-cancelable wait dialog and react to
 * server replies, with a 25-second timeout posted to the shared main-looper handler for the first
 * two. dismiss() runs release on every action, which closes any open wait dialog and removes those
 * listeners.
 */
package com.evrelin.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelin.core.AppConfig;
import com.evrelin.core.FeatureFlags;
import com.evrelin.core.PTTRunTime;
import com.evrelin.core.SessionState;
import com.evrelin.core.entity.PTTGroup;
import com.evrelin.core.entity.PersonInfo;
import com.evrelin.im.activity.IMChatActivity;
import com.evrelin.main.support.ActivityRegistry;
import com.evrelin.main.support.device2.DeviceChecks;
import com.evrelin.main.support.media.rtc.callback.ResultCallback;
import com.evrelin.main.support.media.rtc.manager.VideoManager;
import com.evrelin.main.util.AppDataStore;
import com.evrelin.media.VideoChatConfig;
import com.evrelin.media.VideoChatLoginTask;
import com.evrelin.media.activity.IpCallHelper;
import com.evrelin.media.packet.RUVResultPacket;
import com.evrelin.media.packet.RequestUploadVideoPacket;
import com.evrelin.media.packet.VCRResultPacket;
import com.evrelin.media.packet.VideoChatCancelPacket;
import com.evrelin.media.packet.VideoChatRequestPacket;
import com.evrelin.media.packet.video.RequestVideoResponsePacket;
import com.evrelin.ptt.PTTGroupService;
import com.evrelin.ptt.packet.NTGConformP;
import com.evrelin.tcp.callback.StringListener;
import com.evrelin.util.LoadingAnimDialog;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import java.util.ArrayList;
import java.util.List;

import evrelin.talkback.R;

/***
 * 普通个人用户信息弹出框。
 */
public class PersonInfoDialog extends Dialog{
	/**
	 * Converts dp to pixels by delegating to AppDataStore; static so every inner action class can
	 * size its padding and button with it.
	 */
	public static int dip2px(Context context, float dpValue) {
		return AppDataStore.dip2px(context, dpValue);
	}
	/**
	 * Wait dialog that timeoutHandler checks and dismisses; the temp-group and video-chat wait
	 * dialogs write it when shown, so the most recently shown one wins, while the video-monitor
	 * wait dialog never sets it.
	 */
	private Dialog currentDialog = null; 
	private Activity activity;
	private PersonInfo person;
	
	/**
	 * Filled once by initView; dismiss() walks it to release each action and timeoutHandler walks
	 * it to find video-chat actions on timeout.
	 */
	private  List<ActionItem> actions;
	/**
	 * Inner (non-static) so subclasses can reach the enclosing dialog's timeoutHandler and
	 * currentDialog; subclasses supply doAction and, if they hold listeners or dialogs, override
	 * release.
	 */
	abstract class ActionItem extends LinearLayout{
		private TextView labelView;
		private ImageButton button;
		private String label = "";
		private int iconRes = 0;
		protected Activity activity;
		protected PersonInfo person;

		public ActionItem(Activity activity,PersonInfo person,String label,int iconRes)
		{
			super(activity);
			this.activity = activity;
			this.person = person;
			
			//设置layout			
			setOrientation(LinearLayout.VERTICAL);
			setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			// 5dp side padding and 20dp top padding separate neighbouring buttons inside the grid;
			// bottom padding is zero.
			this.setPadding(dip2px(this.activity,5), dip2px(this.activity,20), dip2px(this.activity,5), 0);
			this.setGravity(Gravity.CENTER);
			
			//生成按钮，并且加入layout
			button = new ImageButton(activity);
			// Fixed 60x60dp button, so icons of other sizes are scaled to this square.
			button.setLayoutParams(new LayoutParams(dip2px(this.activity,60),dip2px(this.activity,60)));
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Any exception thrown by a subclass's doAction is caught and logged here, so
					// a failing action cannot crash the click dispatch.
					try
					{
						doAction();
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
						LogHelper.writeException("ToPersonAction.doAction Error",ex);
					}
				}
			});
			this.addView(button);

			//生成标签，并且加入layout
			labelView = new TextView(activity);
			labelView.setTextColor(Color.WHITE);
			labelView.setPadding(0, dip2px(this.activity,5), 0, 0);
			labelView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			this.addView(labelView);
			
			//设定图标和标签值。
			setLabel(label);
			setIconRes(iconRes);
		}
		/***
		 * 设置标签值
		 * @param label
		 */
		public void setLabel(String label)
		{
			this.label = label;
			if(labelView !=null)
			{
				labelView.setText(label);
			}
		}
		/***
		 * 设置动作项图标
		 * @param iconRes
		 */
		public void setIconRes(int iconRes)
		{
			this.iconRes = iconRes;
			
			if(button != null)
			{
				// The icon is applied as the button's background resource rather than its image,
				// so it fills the whole 60dp button.
				button.setBackgroundResource(this.iconRes);
			}
		}
		/***
		 * 动作
		 */
		public abstract void doAction();
		
		/***
		 * 显示错误信息对话框
		 * @param message
		 */
		protected void showErrorDialog(String message) {
			// Posted to the UI thread so reply handlers such as onVcrResult and onRuvResult can
			// call it from whatever thread delivers the message.
			activity.runOnUiThread(new ErrorDialogRunnable(message));
		}
		/***
		 *在UI线程中显示错误信息
		 */
		class ErrorDialogRunnable implements Runnable
		{
			private String message;
			public ErrorDialogRunnable(String message)
			{
				this.message = message;
			}
			@Override
			public void run() {
				Util.showFailDialog(ActionItem.this.activity, message,true);
			}
			
		}
		/**
		 * Default does nothing; actions that register TCP handlers override it and call super
		 * first.
		 */
		public void release(){};
	}
	
	public PersonInfoDialog(Activity activity,PersonInfo person) {
		super(activity,R.style.CustomDialog);
		this.activity = activity;
		this.person = person;
		// Building the content in the constructor means the view and every action, including their
		// TCP handler registrations, exist before show() is ever called.
		initView();
	}
	@SuppressWarnings("deprecation")
	private void initView()
	{
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		//必须指定rootView为null
		final View rootView = inflater.inflate(R.layout.dialog_personinfo2,null);
		TextView textViewName = (TextView)rootView.findViewById(R.id.textViewuserinfo_name);
		TextView textViewPhone = (TextView)rootView.findViewById(R.id.textViewuserinfo_phone);
		TextView textViewDuty=(TextView) rootView.findViewById(R.id.textView_duty);
		ImageView imageView5=(ImageView) rootView.findViewById(R.id.imageView5);
		if(DeviceChecks.isSpecialDevice())
		{
			imageView5.setVisibility(View.GONE);
		}
		GridLayout gridLayout = (GridLayout)rootView.findViewById(R.id.gridLayout_actions);
		textViewName.setText(person.getName());
		textViewPhone.setText(person.getUserAccount());
		// The duty line is hidden when it is empty or the literal text "null"; both are treated as
		// absent.
		if(!TextUtils.isEmpty(person.getDuty())&&!"null".equals(person.getDuty())){
			textViewDuty.setText(person.getDuty());
		}else
		{
			textViewDuty.setVisibility(View.GONE);
		}
		//移除现有的actionItem;
		gridLayout.removeAllViews();
		actions = buildActions(person);
		
		//加载action
		for(ActionItem item : actions)
		{
			gridLayout.addView(item);
		}

		setContentView(rootView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
	}
	/**
	 * 按照根据配置信息生成
	 * @param person
	 * @return
	 */
	private List<ActionItem> buildActions(PersonInfo person)
	{
		// Order of the checks below fixes the button order in the grid; each action is added only
		// when its AppConfig value is above 0 (or the monitor flag is on). Example: if only the
		// dial and IM settings are positive, the grid shows two buttons, call then IM.
		// Constructing the temp-group, video-chat and monitor actions already registers their TCP
		// handlers even if they are never clicked.
		List<ActionItem> result = new ArrayList<ActionItem>();
		//拨打电话
		if(AppConfig.getMainBtnDailSet()>0){
			result.add(new CallAction(activity,person));
		}
		//发送短信
		if(AppConfig.getMainBtnSmsSet()>0){
			result.add(new SmsAction(activity,person));
		}
		//加入通讯录
		if(AppConfig.getMainBtnAddressSet()>0){
			result.add(new AddContactAction(activity,person));
		}
		//临时群组
		if(AppConfig.getMainBtnLinShiQunZuSet()>0){
			result.add(new PttCallAction(activity,person));
		}
		if(AppConfig.getMainBtnCallCommandCenterSet()>0){
			result.add(new VoiceCallAction(activity,person));
		}
		if(AppConfig.getMainBtnVideoChatSet()>0)
		{
			result.add(new VideoChatAction(activity,person));
		}
		if (FeatureFlags.isPersonCameraMonitorEnabled()) {
			result.add(new VideoMonitorAction(activity, person));
		}
		//即时消息
		if(AppConfig.getMainBtnWeixinSet()>0){
			result.add(new ImChatAction(activity,person));
		}
		return result;
	}
	@Override
	public void dismiss() {
		// The dialog closes first, then each action is released; a failing release is caught per
		// item so the remaining actions are still released and their handlers removed.
		super.dismiss();
		
		if(actions !=null)
		{
			for(ActionItem item :actions)
			{
				if(item!=null)
				{
					try
					{
						item.release();
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
						LogHelper.writeException("PersonInfoDialog", ex);
					}
				}
			}
		}
		
	}
	/*****************以下都是动作实现*****************************************/
	/***
	 * 拨打电话
	 *
	 */
	class CallAction extends ActionItem{

		public CallAction(Activity activity, PersonInfo person) {
			super(activity, person, "拨打电话", R.drawable.dailbtnselector);
		}
		@Override
		public void doAction() {
			try
			{
				// ACTION_CALL places the call directly to the user account as a tel: number; if no
				// app handles it or the call is refused, startActivity throws and the catch shows
				// a toast instead.
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:" + person.getUserAccount())); 
				activity.startActivity(intent);
			}
			catch(Exception ex)
			{
				LogHelper.write("PersonInfoDialog", ex.toString());
				Toast.makeText(activity,"手机上没有拨号应用", Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	/***
	 * 发送短信
	 *
	 */
	class SmsAction extends ActionItem{

		public SmsAction(Activity activity, PersonInfo person) {
			super(activity, person, "发送短信", R.drawable.smsbtnselector);
		}

		@Override
		public void doAction() {
			try{
				Intent intent=new Intent();
				// ACTION_SENDTO with an smsto: URI opens a message composer addressed to the user
				// account.
				intent.setAction(Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("smsto:"+person.getUserAccount()));
				activity.startActivity(intent);
			}
			catch(Exception ex){
				LogHelper.write("PersonInfoDialog", ex.toString());
				Toast.makeText(activity,"手机上没有短信应用", Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	/***
	 * 加入通讯录
	 *
	 */
	class AddContactAction extends ActionItem{

		public AddContactAction(Activity activity, PersonInfo person) {
			super(activity, person, "加入通讯录", R.drawable.addphoneaddressbtnselector);
		}

		@Override
		public void doAction() {
			try
			{
				// Each setType call replaces the previous type, so only the RawContacts content
				// type set last is sent with the insert intent.
				Intent intent = new Intent(Intent.ACTION_INSERT);
				intent.setType("vnd.android.cursor.dir/person");
				intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
				intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

				//设置姓名  
				intent.putExtra(ContactsContract.Intents.Insert.NAME, person.getName());
				//设置类型  
				intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
				//设置电话  
				intent.putExtra(ContactsContract.Intents.Insert.PHONE, person.getUserAccount());
				activity.startActivity(intent);
			}
			catch(Exception ex)
			{
				LogHelper.write("PersonInfoDialog", ex.toString());
				Toast.makeText(activity,"手机上没有通讯录应用", Toast.LENGTH_SHORT).show();
			}
		}
		
	}

	/***
	 * 创建或者呼叫临时组
	 * 
	 */
	class PttCallAction extends ActionItem{
		/**
		 * Wait dialog and animation for the pending temp-group call; tempGroup holds the name and
		 * type set in createTempGroup and the server-assigned ID set in onPostExecute.
		 */
		private AlertDialog waitDialog;
		private AnimationDrawable waitAnimation;
		private PTTGroup tempGroup;

		public PttCallAction(Activity activity, PersonInfo person) {
			super(activity, person, "对讲呼叫", R.drawable.selector_pttcall);
			
			try
			{
				// Registered under the packet's simple class name; release removes it with the
				// same key and the same listener instance.
				PTTRunTime.getInstance().addTcpHandler(NTGConformP.class.getSimpleName(), this.ntgListener);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				LogHelper.writeException("",ex);
			}
		}

		@Override
		public void doAction() {
			createTempGroup();
		}
		/**
		 * Field initializers run before the constructor body that follows super(), so this
		 * listener is already non-null when the constructor registers it.
		 */
		private StringListener ntgListener = new StringListener(){
			@Override
			public void onMessage(String message) {
				onNtgConform(message);
			}};
		class CreateTempGroupTask extends AsyncTask<Integer,Integer,Integer>{
			private  String groupName;
			private String members;
			private Context context;
			private LoadingAnimDialog loadingDialog;

			public CreateTempGroupTask(Context context,String groupName,String members)
			{
				this.context = context;
				this.groupName=groupName;
				this.members = members;
	
				// Created in the constructor, on the thread that builds the task, with the group
				// name shown in its text.
				this.loadingDialog = new LoadingAnimDialog(this.context,"正在创建群组[" + groupName + "]...",null);
			}
	
			@Override
			protected Integer doInBackground(Integer... params) {
				// Stays -1 when createTempGroup throws, which onPostExecute treats as a failure.
				Integer result = -1;
				try
				{
					// The group is created under the org ID of the current user's current group.
					result = PTTGroupService.createTempGroup(groupName, members, false,SessionState.getInstance().getUserInfo().getCurrentGroup().getOrgID());
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				return result;
			}
			@Override
			protected void onPreExecute() {
				loadingDialog.show();
			}
	
			@Override
			protected void onProgressUpdate(Integer... progresses) {
				
			}
			protected void onCancelled() {
				super.onCancelled();
				if(loadingDialog!=null)
				{
					loadingDialog.dismiss();
				}
			};
			@Override
			protected void onPostExecute(Integer groupID) 
			{
				if(loadingDialog!=null)
				{
					loadingDialog.dismiss();
				}
				
				// Any ID of 0 or less is a failure; -3 gets the offline message and every other
				// value the generic retry message, e.g. 0 or -1 both show the retry text.
				if(groupID<=0)
				{
					String message = "创建群组失败，请重试！";
					if(groupID == -3)
					{
						message = "创建群组失败，对方不在线！";
					}
					AlertDialog eDialog = new AlertDialog.Builder(context)
				    .setTitle("系统提示")
				    .setMessage(message)
				    .setNegativeButton("知道了", null)
				    .create();
					eDialog.show();

				}
				else
				{
					// A positive ID is the new group: it is stored in tempGroup and the wait
					// dialog then stays up until onNtgConform, cancel or the timeout closes it.
					Log.e("evrelin", "CreateTempGroupID: "+groupID);
					//保存临时群组的id
					tempGroup.setID(groupID);
					//显示呼叫等待对话框
					showCallWaitDialog();
				}
			}
		}
		
		private void createTempGroup()
		{
			try
			{
				// Members are "personID,myUserID" and the name is "personName,myName", e.g. 34 and
				// 12 give members "34,12".
				String groupUsersList = person.getID() + "," + SessionState.getInstance().getUserInfo().getUserID();
				String groupName = person.getName() + "," + SessionState.getInstance().getUserInfo().getPersonName();
				
				// The joined name is cut to 40 characters before the 3-character "(临)" prefix is
				// added, so the final name is at most 43 characters.
				if(groupName.length() > 40)
				{
					groupName = groupName.substring(0, 40);
				}
				groupName = "(临)" + groupName;
				//创建临时组
				tempGroup = new PTTGroup();
				tempGroup.setName(groupName);
				tempGroup.setType(2);
				CreateTempGroupTask task = new CreateTempGroupTask(activity, groupName, groupUsersList);
				task.execute();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				LogHelper.writeException("doCreateTempGroup Error:",ex);
			}
		}
		
		/**
		 * 显示呼叫等待对话框
		 */
		private void showCallWaitDialog()
		{
			
			LayoutInflater inflater = activity.getLayoutInflater();
			final View rootView = inflater.inflate(R.layout.dialog_callwait, null);
			
			//获取等待动画对象
			ImageView imageView = (ImageView)rootView.findViewById(R.id.imageViewdialog_phonecallout_anim);
			imageView.setBackgroundResource(R.drawable.phonecallout_anim);
			waitAnimation = (AnimationDrawable) imageView.getBackground();
			
			//显示临时呼叫的名字
			TextView textViewCallName = (TextView)rootView.findViewById(R.id.textViewdialog_callwait_callname);
			if(person!=null && !TextUtils.isEmpty(person.getName()))
			{
				textViewCallName.setText("正在呼叫[" + person.getName() + "]");
			}
			else
			{
				textViewCallName.setVisibility(View.GONE);
			}
			
			//显示等待对话框，并且开始动画。
			AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("临时群组").setView(rootView)
					.setCancelable(false)
					.setNegativeButton("取消", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dlg, int which) {
							try
							{
								// The group deletion runs on a new thread, off the UI thread; the
								// wait dialog closes when the button is pressed without waiting
								// for it.
								new Thread(new Runnable(){
									@Override
									public void run() {
										//取消呼叫
										try
										{
											PTTGroupService.deleteGroup(tempGroup.getID());
										}
										catch(Exception ex)
										{
											ex.printStackTrace();
											LogHelper.write("取消临时呼叫时Error:" + ex.toString());
										}
									}
								}).start();
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
								LogHelper.write("GroupPersonActivity.showCallWaitDialog.NegativeButton.Click Error:" + ex.toString());
							}
						}});
			// Runs however the dialog closes (cancel, confirmation, timeout or release): it stops
			// the animation and removes any pending timeout message so it cannot fire later.
			builder.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					if(waitAnimation !=null)
					{
						waitAnimation.stop();
					}
					if(timeoutHandler.hasMessages(MSGWHAT_DIALOG_TIMEOUT))
					{
						timeoutHandler.removeMessages(MSGWHAT_DIALOG_TIMEOUT);
					}
				}
			});
					
			waitDialog = builder.create();
			
			waitDialog.show();
			// getButton only returns the button once the dialog is shown, so these calls must come
			// after show().
			waitDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(20);
			waitDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTag(person);
			// The animation is started only after the dialog is showing.
			waitAnimation.start();
			
			//超时
			PersonInfoDialog.this.currentDialog = this.waitDialog;
			// 25 * 1000 = 25000 ms; if currentDialog is still showing when timeoutHandler receives
			// the message, it is dismissed.
			PersonInfoDialog.this.timeoutHandler.sendEmptyMessageDelayed(MSGWHAT_DIALOG_TIMEOUT, 25 * 1000);
		}

		
		private void onNtgConform(String msgJson)
		{
			try
			{
				// On a positive confirmation the wait dialog closes and the new group's ID, name
				// and org ID are returned to the hosting activity as RESULT_OK, after which that
				// activity finishes; a negative result leaves the wait dialog open.
				NTGConformP packet = new NTGConformP(msgJson);
				if(packet.getResult())
				{
					if(waitDialog!=null)
					{
						//关闭等待对话框
						waitDialog.dismiss();
					}
					
					//将临时群组信息返回给调用方Activity
					Intent intent = new Intent();
					intent.putExtra("groupid", tempGroup.getID());
					intent.putExtra("groupname", tempGroup.getName());
					intent.putExtra("orgid", SessionState.getInstance().getUserInfo().getCurrentGroup().getOrgID());
					
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				LogHelper.write("PTTCallAction.OnReceiveNewTempGroupConformPacket Error:" + ex.toString());
			}
			

		}
		@Override
		public void release()
		{
			super.release();
			
			// Closes a still-open wait dialog, which through its dismiss listener also removes the
			// pending timeout, then unregisters the confirmation listener.
			if(waitDialog !=null && waitDialog.isShowing())
			{
				waitDialog.dismiss();
			}
			PTTRunTime.getInstance().removeTcpHandler(NTGConformP.class.getSimpleName(), this.ntgListener);
		}
	}
	/***
	 * 视频对讲
	 *
	 */
	class VideoChatAction extends ActionItem{
		private AlertDialog waitDialog;
		private AnimationDrawable waitAnimation;
		private VideoChatRequestPacket requestPacket;
		/**
		 * Receives VCRResultPacket replies, registered in the constructor and removed in release.
		 */
		private StringListener vcrListener = new StringListener(){
			@Override
			public void onMessage(String message) {
				onVcrResult(message);
			}};

		public VideoChatAction(Activity activity, PersonInfo person) {
			super(activity, person, "视频通话", R.drawable.btn_videochat_selector);
			try
			{
				PTTRunTime.getInstance().addTcpHandler(VCRResultPacket.class.getSimpleName(), this.vcrListener);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				LogHelper.writeException("",ex);
			}
		}

		@Override
		public void doAction() {
			//打开视频待对话框
			showCallWaitDialog();
			
			// onVcrResult compares each reply's sender with this account and the chatting flag
			// below, so both must be set before the request goes out.
			VideoChatConfig.setCurrentVideoChatUserAccount(person.getUserAccount());
			
			VideoChatConfig.setVideoChatting(true);
			// Sent last, so that its answer finds the dialog, the account and the flag set.
			new Thread(new SendVideoChatRequestRunnable(true,person)).start();
		}
		private class SendVideoChatRequestRunnable implements Runnable
		{
			private PersonInfo person = null;
			/**
			 * true sends a VideoChatRequestPacket, false sends a VideoChatCancelPacket for the
			 * same person.
			 */
			private boolean isStart = true;//true:开始申请视频；false：取消视频等待
			public SendVideoChatRequestRunnable(boolean isStart,PersonInfo person)
			{
				this.person = person;
				this.isStart = isStart;
			}
			@Override
			public void run() {
				try
				{
					if(isStart)
					{
						//向服务器发送请求
						requestPacket = new VideoChatRequestPacket();
						requestPacket.setFromUserAccount(SessionState.getInstance().getUserInfo().getUserAccount());
						requestPacket.setFromUserName(SessionState.getInstance().getUserInfo().getPersonName());
						requestPacket.setFromUserID(SessionState.getInstance().getUserInfo().getUserID());
						requestPacket.setChannelName(SessionState.getInstance().getUserInfo().getUserID() + "-" + person.getID());
						requestPacket.setToUserAccount(person.getUserAccount());
						
						PTTRunTime.getInstance().sendPacket(requestPacket);
					}
					else
					{
						//向服务器发送取消请求
						VideoChatCancelPacket cancelPacket = new VideoChatCancelPacket();
						cancelPacket.setToUserAccount(person.getUserAccount());
						cancelPacket.setFromUserAccount(SessionState.getInstance().getUserInfo().getUserAccount());
						cancelPacket.setFromUserID(SessionState.getInstance().getUserInfo().getUserID());
						
						PTTRunTime.getInstance().sendPacket(cancelPacket);
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					LogHelper.writeException("SendVideoChatRequestRunnable Error:" ,ex);
				}
			}
			
		}
		/**
		 * 显示呼叫等待对话框
		 */
		private void showCallWaitDialog()
		{
			
			LayoutInflater inflater = activity.getLayoutInflater();
			final View rootView = inflater.inflate(R.layout.dialog_callwait, null);
			
			//获取等待动画对象
			ImageView imageView = (ImageView)rootView.findViewById(R.id.imageViewdialog_phonecallout_anim);
			imageView.setBackgroundResource(R.drawable.phonecallout_anim);
			waitAnimation = (AnimationDrawable) imageView.getBackground();
			
			//显示呼叫对象的名字
			TextView textViewCallName = (TextView)rootView.findViewById(R.id.textViewdialog_callwait_callname);
			if(person!=null && !TextUtils.isEmpty(person.getName()))
			{
				textViewCallName.setText("正在呼叫[" + person.getName() + "]");
			}
			else
			{
				textViewCallName.setVisibility(View.GONE);
			}
			
			//显示等待对话框，并且开始动画。
			AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("视频通话").setView(rootView)
					.setCancelable(false)
					.setNegativeButton("取消", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dlg, int which) {
							try
							{
								// The person is read back from the tag set on the negative button
								// after show(), and a cancel packet is sent for them.
								PersonInfo targetPerson = (PersonInfo)((AlertDialog)dlg).getButton(which).getTag();
								new Thread(new SendVideoChatRequestRunnable(false,targetPerson)).start();
								
								// Clearing the flag makes onVcrResult ignore any reply that
								// arrives after the cancel.
								VideoChatConfig.setVideoChatting(false);
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
								LogHelper.write("showCallWaitDialog.NegativeButton.Click Error:" + ex.toString());
							}
						}});
			builder.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					if(waitAnimation !=null)
					{
						waitAnimation.stop();
					}
					if(timeoutHandler.hasMessages(MSGWHAT_DIALOG_TIMEOUT))
					{
						timeoutHandler.removeMessages(MSGWHAT_DIALOG_TIMEOUT);
					}
				}
			});
					
			waitDialog = builder.create();
			
			waitDialog.show();
			waitDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(20);
			waitDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTag(person);
			waitAnimation.start();
			
			//超时
			PersonInfoDialog.this.currentDialog = this.waitDialog;
			PersonInfoDialog.this.timeoutHandler.sendEmptyMessageDelayed(MSGWHAT_DIALOG_TIMEOUT, 25 * 1000);
		}
		/**
		 * Called by timeoutHandler before it dismisses currentDialog; it only acts when that
		 * dialog is this action's own wait dialog, then sends a cancel and clears the chatting
		 * flag.
		 */
		private void onWaitTimeout(Dialog dialog)
		{
			if(dialog == waitDialog)
			{
				new Thread(new SendVideoChatRequestRunnable(false,person)).start();
				VideoChatConfig.setVideoChatting(false);
			}
		}
		private void onVcrResult(String msgJson)
		{
			try
			{
				VCRResultPacket packet = new VCRResultPacket(msgJson);
				//判断packet是否为当前呼叫请求的返回值
				if(!TextUtils.isEmpty(VideoChatConfig.getCurrentVideoChatUserAccount()) 
						&& !(VideoChatConfig.getCurrentVideoChatUserAccount().equals(packet.getFromUserAccount())))
				{
					//不是当前呼叫的返回值，不作处理。
					return;
				}
				// Replies that arrive after a cancel or timeout are dropped because the flag is
				// already false.
				if(!VideoChatConfig.isVideoChatting())
				{
					return;
				}
				
				// Result 0 means accepted: the wait dialog closes and VideoChatLoginTask starts
				// with the sender's account, the person's name and ID, and the original request
				// packet.
				if(packet.getResult() == 0)
				{
					String targetUserName = "";
					if(person != null)
					{
						targetUserName = person.getName();
					}
					//关闭等待对话框
					waitDialog.dismiss();
					
					VideoChatLoginTask authTask = new VideoChatLoginTask(activity,true,packet.getFromUserAccount(),targetUserName,person.getID(),this.requestPacket);
					authTask.execute();
				}
				else
				{
					String targetUserName = "";
					if(person != null)
					{
						targetUserName = person.getName();
					}
					String errorMessage = "";
					//关闭等待对话框
					waitDialog.dismiss();
					
					// 1 means refused, 2 offline and 3 busy; any other non-zero code leaves the
					// message empty, and the error dialog is shown with that empty text.
					if(packet.getResult() == 1)
					{
						errorMessage = "[" + targetUserName + "]拒绝了您的视频通话！";
					}
					else if(packet.getResult() == 2)
					{
						errorMessage = "[" + targetUserName + "]不在线！";
					}
					else if(packet.getResult() == 3)
					{
						errorMessage = "[" + targetUserName + "]当前忙！";
					}
					
					showErrorDialog(errorMessage);

					VideoChatConfig.setVideoChatting(false);
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				LogHelper.write("VideoChatAction.OnReceiveVCRResultPacket Error:" + ex.toString());
			}
			
		}
		@Override
		public void release()
		{
			super.release();
			
			if(waitDialog !=null && waitDialog.isShowing())
			{
				waitDialog.dismiss();
			}
			PTTRunTime.getInstance().removeTcpHandler(VCRResultPacket.class.getSimpleName(), this.vcrListener);
		}
	}
	/**
	 * Single message code shared by both wait dialogs that post timeouts and by timeoutHandler.
	 */
	private static final int MSGWHAT_DIALOG_TIMEOUT = 100;
	/***
	 * 视频监控
	 *
	 */
	class VideoMonitorAction extends ActionItem{
		/**
		 * The monitor wait dialog neither sets currentDialog nor posts a timeout, so it stays open
		 * until a reply, the cancel button or release closes it.
		 */
		private AlertDialog waitDialog;
		private AnimationDrawable waitAnimation;
		private RequestUploadVideoPacket uploadPacket;
		
		/**
		 * Two reply paths: RequestVideoResponsePacket for push-to-command-center mode and
		 * RUVResultPacket for the upload-packet mode.
		 */
		StringListener videoResponseListener = new StringListener(){
			@Override
			public void onMessage(String message) {
				onVideoResponse(message);
			}};
		private StringListener ruvListener = new StringListener(){
				@Override
				public void onMessage(String message) {
					onRuvResult(message);
				}};
		public VideoMonitorAction(Activity activity, PersonInfo person) {
			super(activity, person, "视频监控", R.drawable.selector_videomonitor);
			
			try
			{
				PTTRunTime.getInstance().addTcpHandler(RUVResultPacket.class.getSimpleName(), this.ruvListener);
				PTTRunTime.getInstance().addTcpHandler(RequestVideoResponsePacket.class.getSimpleName(),this.videoResponseListener);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				LogHelper.writeException("",ex);
			}
		}

		@Override
		public void doAction() {
			//打开视频待对话框
			showCallWaitDialog(person);
			// The wait dialog is shown before the request thread starts, so the dialog already
			// exists when a reply is handled.
			Thread sendThread = new Thread(new SendUploadRequestRunnable(true,person));
			sendThread.start();
			
			LogHelper.write("开始调用[" + person.getUserAccount() + "]的视频监控。");
		}
		private class SendUploadRequestRunnable implements Runnable
		{
			private PersonInfo person = null;
			private boolean isStart = true;//true:开始申请视频
			public SendUploadRequestRunnable(boolean isStart,PersonInfo person)
			{
				this.person = person;
				this.isStart = isStart;
			}
			@Override
			public void run() {
				try
				{
					if(isStart)
					{
						// Push mode asks VideoManager for the video, with empty callbacks, and the
						// answer arrives through onVideoResponse; otherwise an upload request
						// packet is sent and the answer arrives through onRuvResult.
						if (AppConfig.isPushVideoToCommandCenter()) {
							VideoManager.getInstance().requestMonitorVideo(person, new ResultCallback() {
								
								@Override
								public void onSuccess(String msg) {
									
								}
								
								@Override
								public void onFailure(String error) {
									
								}
							});
						}else {
							//向服务器发送请求
							uploadPacket = new RequestUploadVideoPacket();
							uploadPacket.setRequestUser(SessionState.getInstance().getUserInfo().getUserAccount());
							uploadPacket.setRequestUserID(SessionState.getInstance().getUserInfo().getUserID());
							// The packet is kept in uploadPacket so a successful RUV reply can
							// hand it to VideoChatLoginTask; the channel name uses the same
							// "myUserID-personID" form.
							uploadPacket.setChannelName(SessionState.getInstance().getUserInfo().getUserID() + "-" + person.getID());
							uploadPacket.setToUser(person.getUserAccount());
							
							PTTRunTime.getInstance().sendPacket(uploadPacket);	
						}
						
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					LogHelper.write("SendUploadVideoRequestRunnable Error:" + ex.toString());
				}
			}
			
		}
		/**
		 * 显示视频请求等待对话框
		 * @param person
		 */
		private void showCallWaitDialog(PersonInfo person)
		{
			
			LayoutInflater inflater = activity.getLayoutInflater();
			final View rootView = inflater.inflate(R.layout.dialog_callwait, null);
			
			//获取等待动画对象
			ImageView imageView = (ImageView)rootView.findViewById(R.id.imageViewdialog_phonecallout_anim);
			imageView.setBackgroundResource(R.drawable.phonecallout_anim);
			waitAnimation = (AnimationDrawable) imageView.getBackground();
			
			//显示被调用者的名字
			TextView textViewCallName = (TextView)rootView.findViewById(R.id.textViewdialog_callwait_callname);
			if(person!=null && !TextUtils.isEmpty(person.getName()))
			{
				textViewCallName.setText("正在调用[" + person.getName() + "]的视频");
			}
			else
			{
				textViewCallName.setVisibility(View.GONE);
			}
			
			//显示等待对话框，并且开始动画。
			AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("视频监控").setView(rootView)
					.setCancelable(false)
					.setNegativeButton("取消", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dlg, int which) {
							try
							{
								// The person comes from the button tag; in push mode monitoring is
								// stopped through VideoManager by that person's account.
								PersonInfo targetPerson = (PersonInfo)((AlertDialog)dlg).getButton(which).getTag();
								if (AppConfig.isPushVideoToCommandCenter()) {
							    	   VideoManager.getInstance().stopMonitorVideo(targetPerson.getUserAccount());
							    }else {
									Thread sendThread = new Thread(new SendUploadRequestRunnable(false,targetPerson));
									sendThread.start();
							    }
								
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
								LogHelper.write("showCallWaitDialog.NegativeButton.Click Error:" + ex.toString());
							}
						}});
			// Only stops the animation, because this wait dialog has no timeout message to remove.
			builder.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface arg0) {
					if(waitAnimation !=null)
					{
						waitAnimation.stop();
					}
				}
			});
					
			waitDialog = builder.create();
			
			waitDialog.show();
			waitDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(20);
			waitDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTag(person);
			waitAnimation.start();
		}
		private void onRuvResult(String msgJson)
		{
			try
			{
				Log.e("videotest", "OnReceiveRUVResultPacket：" + msgJson);
				LogHelper.write("OnReceiveRUVResultPacket：" + msgJson);
				
				RUVResultPacket packet = new RUVResultPacket(msgJson);
				// Code 0 closes the wait dialog and starts VideoChatLoginTask with the reply's
				// sender and uploadPacket; the other codes close it and show an error.
				if(packet.getResultCode()==0)
				{
					String targetUserName = "";
					if(person != null)
					{
						targetUserName = person.getName();
					}
					
					//关闭等待对话框
					waitDialog.dismiss();

					VideoChatLoginTask authTask = new VideoChatLoginTask(activity,true,packet.getFromUser(),targetUserName,person.getID(),uploadPacket);
					authTask.execute();
				}
				else
				{
					String targetUserName = "";
					if(person != null)
					{
						targetUserName = person.getName();
					}
					String errorMessage = "";
					//关闭等待对话框
					waitDialog.dismiss();
					
					// 1 means empty parameters, 2 or 3 offline, 4 busy, 5 camera in use and -1 a
					// system error; any other code leaves the message empty.
					if(packet.getResultCode() == 1)
					{
						errorMessage = "请求参数为空！";
					}
					else if(packet.getResultCode() == 2 || 
							packet.getResultCode() == 3)
					{
						errorMessage = "[" + targetUserName + "]不在线！";
					}
					else if(packet.getResultCode() == 4)
					{
						errorMessage = "[" + targetUserName + "]当前忙！";
					}
					else if(packet.getResultCode() == 5)
					{
						errorMessage = "[" + targetUserName + "]的摄像头正在使用中！";
					}
					else if(packet.getResultCode() == -1)
					{
						errorMessage = "系统出现异常！";
					}
					
					showErrorDialog(errorMessage);

					// The shared VideoChatConfig chatting flag is cleared after any failed monitor
					// request.
					VideoChatConfig.setVideoChatting(false);
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				LogHelper.write("GroupPersonActivity.OnReceiveRUVResultPacket Error:" + ex.toString());
			}
		}
		
		/***
		 * Darwin媒体服务器侦听处理
		 * 
		 * @param message
		 */
		private void onVideoResponse(String message) {
			try
			{
				LogHelper.write("收到RequestVideoResponsePacket:" + message + ".getIsVideoChating=" + VideoChatConfig.isVideoChatting());
				
				final RequestVideoResponsePacket response = new RequestVideoResponsePacket(message);
				final int action = response.getAction();
				// Replies are handled only in push mode, and on the UI thread because they dismiss
				// the dialog and start an activity; only action 0 is handled.
				if (AppConfig.isPushVideoToCommandCenter()) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							
							if(action == 0)
							{
								String videoURL = response.getDarwinServerPushVideoURL();
								LogHelper.write("收到的RequestVideoResponsePacket, 监控URL： " + videoURL);
								// Opens VideoMonitorActivity only when the registry has none;
								// otherwise the reply is just logged and the wait dialog stays
								// open.
								if(ActivityRegistry.getInstance().getActivity("VideoMonitorActivity")==null)
								{
									//关闭等待对话框
									if(waitDialog!=null && waitDialog.isShowing())
									{
										waitDialog.dismiss();
									}
									
									// The monitor screen gets the push URL, the sender's account
									// and the response's message text as the target user name.
									Intent intent = new Intent(activity,VideoMonitorActivity.class);
									intent.putExtra("url", videoURL);
									intent.putExtra("account", response.getFromUser());
									intent.putExtra("targetUserName", response.getMessage());
									activity.startActivity(intent);
								}
								else
								{
									LogHelper.write("已在监控中");
								}
							}
						}
					});
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
				LogHelper.writeException("MediaService.myonReceiveRequestVideoResponsePacket Error",ex);
			}
		}
		
		@Override
		public void release()
		{
			super.release();
			
			if(waitDialog !=null && waitDialog.isShowing())
			{
				waitDialog.dismiss();
			}
			// Both listeners are removed with the same keys and instances they were registered
			// with.
			PTTRunTime.getInstance().removeTcpHandler(RUVResultPacket.class.getSimpleName(), this.ruvListener);
			PTTRunTime.getInstance().removeTcpHandler(RequestVideoResponsePacket.class.getSimpleName(),	this.videoResponseListener);
		}
	}
	/***
	 * 语音通话
	 *
	 */
	class VoiceCallAction extends ActionItem{

		public VoiceCallAction(Activity activity, PersonInfo person) {
			super(activity, person, "语音通话", R.drawable.ipcallbtnselector);
		}

		@Override
		public void doAction() {
			//拨打IP电话
			IpCallHelper helper = IpCallHelper.getInstance();
			// The voice call is left entirely to the IpCallHelper singleton, which receives the
			// whole PersonInfo.
			helper.callPerson(person);
		}
	}
	/**
	 * Bound to the main looper, so the timeout runs on the UI thread wherever it was posted from.
	 * It ignores other message codes and does nothing when currentDialog is already closed;
	 * otherwise each video-chat action gets onWaitTimeout, which only acts if the dialog is its
	 * own, and the dialog is then dismissed.
	 */
	private Handler timeoutHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if(msg.what == MSGWHAT_DIALOG_TIMEOUT)
			{
				if(PersonInfoDialog.this.currentDialog!=null && PersonInfoDialog.this.currentDialog.isShowing())
				{
					for(ActionItem item : actions)
					{
						if(item instanceof VideoChatAction)
						{
							((VideoChatAction)item).onWaitTimeout(PersonInfoDialog.this.currentDialog);
						}
					}
					PersonInfoDialog.this.currentDialog.dismiss();
				}
			}
		}
	};
	/***
	 * IM即时消息
	 */
	class ImChatAction extends ActionItem{

		public ImChatAction(Activity activity, PersonInfo person) {
			super(activity, person, "即时消息", R.drawable.selector_btn_im);
		}

		@Override
		public void doAction() {
			// Opens the IM screen for this person with type extras destype and imtype both set to
			// 1, started from the dialog's own context.
			Intent intent = new Intent(activity,IMChatActivity.class);
			intent.putExtra("id", person.getID());
			intent.putExtra("destype", 1);
			intent.putExtra("imtype", 1);
			intent.putExtra("name", person.getName());
			getContext().startActivity(intent);
		}
	}
}
