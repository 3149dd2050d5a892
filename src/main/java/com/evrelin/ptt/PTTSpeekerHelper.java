/*
 * Runs push-to-talk floor control for the current group. A talk-key press runs local checks, then
 * a background task sends a floor request over TCP and blocks for up to five seconds. The server's
 * answer arrives through a registered packet listener, which wakes that task. On success,
 * recording starts, a once-per-second timer counts talk time and enforces limits, and listeners
 * are told. Server packets announcing another member's start or stop, and their audio frames,
 * drive the matching receive path, which decodes audio for playback. Instance flags for who is
 * speaking, the current speaker and group ids, and a static speaking flag tie these paths
 * together.
 */
package com.evrelin.ptt;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.Toast;

import com.evrelin.core.CachedData;
import com.evrelin.core.ConfigHelper;
import com.evrelin.core.PTTRunTime;
import com.evrelin.core.entity.PTTGroup;
import com.evrelin.core.entity.PersonInfo;
import com.evrelin.core.listener.OnPTTSpeekStatusChangedListenser;
import com.evrelin.main.support.PersonCacheManager;
import com.evrelin.main.support.common.CommonUtils;
import com.evrelin.ptt.audio.AudioPlayer;
import com.evrelin.ptt.audio.AudioRecorder;
import com.evrelin.ptt.audio.GroupTalkRecorder;
import com.evrelin.ptt.audio.SpeexCodec;
import com.evrelin.ptt.listener.OnCheckAudioRecordPermissionListenser;
import com.evrelin.ptt.listener.OnPTTSpeekGroupChangedListenser;
import com.evrelin.ptt.listener.OnPTTSpeekTimeCountListenser;
import com.evrelin.ptt.listener.OnPTTSpeekerInfoChangedListenser;
import com.evrelin.tcp.listener.OnReceiveTCPDataListenser;
import com.evrelin.util.ByteConvert;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import evrelin.talkback.R;

/**
 * PTT讲话助手类。该类管理自己讲话和他人讲话流程、音频输入和输出、讲话时间计时器等功能。
 *
 */
public class PTTSpeekerHelper {
	
	/**
	 * Set once in the constructor and used for toasts, the permission dialog, the vibrator service
	 * and outgoing broadcasts.
	 */
	private Context mcontext;
	// 讲话权申请任务
	private RequestSpeekTask requestSpeekTask;
	
	
	/**
	 * The play calls use sound ids 1, 2 and 3 to mean the press, release and fail effects,
	 * matching the order initPttSoundPool loads them in.
	 */
	private SoundPool soundPool;
	private static final String UTF8EncodeName = "utf-8";
	/**
	 * Charset used to decode the speaker name that trails a start-speaking packet from byte 19
	 * onward.
	 */
	private static final String GBEncodeName = "gb2312";
	private boolean isRecord = false;
	/**
	 * 音频录制器，用于采集音频并发送给服务器
	 */
	private AudioRecorder maudioRecorder;
	// 自己正在讲话标识
	private boolean _isMySpeeking = false;
	// 他人正在讲话标识
	private boolean _isOtherSpeeking = false;
	// 上次收到amr语音的时间
	private long mLastReceiveAmrAudioTime = 0;
			
	// 讲话倒计时定时器
	private Timer speektimecounttimer = null;
	// 讲话时间计时
	private int speektimecount = 0;
		
	/**
	 * 当前通话时的群组ID
	 */
	private int mcurrspeekgroupid;
	/**
	 * 当前通话成员ID
	 */
	private int mcurrspeekuserid;
	
	/**
	 * 讲话权申请结果，0=成功，非0=其他说明失败；
	 */
	private int mRequestSpeekResult = -1;
	/**
	 * Monitor shared by requestSpeek, which waits on it, and
	 * myOnReceivedTcpRequestSpeekResultPacket, which stores mRequestSpeekResult and notifies it.
	 */
	private Object msyncrequestspeekobject = new Object();
	
	/**
	 * 用于处理异步操作的消息
	 */
	private Handler myHandler = new Handler() {
		// A Handler built with no arguments uses the looper of the thread that created this
		// object. So message 1002 from the permission callback shows its dialog on that thread,
		// whichever thread sent it.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 1002：没有录音权限
			if (msg.what == 1002) {
				// 弹出启用录音提示
				AlertDialog dialog = new AlertDialog.Builder(mcontext)
						.setTitle("录音被禁用")
						.setIcon(android.R.drawable.ic_delete)
						.setMessage("录音权限被禁止，请赋予本系统录音权限！\n设置方案：设置->安全->应用权限->录音->PTT对讲->总是允许->重启系统。")
						.setCancelable(false)
						.setNegativeButton("取消", null)
						.setPositiveButton("去设置",	new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Opens the system security settings, where the user can grant the
								// recording permission the dialog asks for.
								Intent intent = new Intent(
										Settings.ACTION_SECURITY_SETTINGS);
								mcontext.startActivity(intent);
							}
						}).show();
			}
		}
	};

	/**
	 * 构造一个PTTSpeekerHelper对象，任何PTTSpeekerHelper的使用都应该基于该对象进行初始化
	 * @param context
	 * Context对象参数，应用程序的Context类型变量
	 */
	public PTTSpeekerHelper(Context context){
		// A final field must be assigned exactly once in the constructor. Setting it before the
		// try keeps that assignment unconditional.
		enableRubboPtt = false;
		// Any exception below is logged and swallowed. Later steps then never run and the object
		// stays only partly set up, for example with a null recorder.
		try{
			mcontext = context;		
			// 初始化音效池
			initPttSoundPool();
			// 初始化语音录制器
			maudioRecorder = new AudioRecorder();
			// 指定权限检测完成后执行myOnCheckAudioRecordPermission私有功能
			maudioRecorder.setOnCheckAudioRecordPermissionListenser(new OnCheckAudioRecordPermissionListenser() {
				@Override
				public void OnCheckAudioRecordPermission(boolean usable) {
					myOnCheckAudioRecordPermission(usable);
				}
			});			
			// 初始化AudioPlayer
			AudioPlayer.getInstance().startPlaying();			
			// 指定接收服务器返回的讲话申请结果处理功能
			PTTRunTime
					.getInstance()
					.addOnReceiveTCPDataListenser(
							(byte) 7,
							new OnReceiveTCPDataListenser() {

								@Override
								public void OnReceiveTCPData(byte[] recbytes) {
									// Packet type 7 carries the floor-request answer, which wakes
									// the thread blocked in requestSpeek.
									myOnReceivedTcpRequestSpeekResultPacket(recbytes);
								
								}
							});

			// 指定接收服务器返回的他人开始讲话消息处理功能
			PTTRunTime
					.getInstance()
					.addOnReceiveTCPDataListenser(
							(byte) 9,
							new OnReceiveTCPDataListenser() {

								@Override
								public void OnReceiveTCPData(byte[] recbytes) {
									// Packet type 9 announces that another member has taken the
									// floor.
									otherStartSpeek(recbytes);
								
								}
							});

			// 指定接收服务器返回的他人停止讲话消息处理功能
			PTTRunTime
					.getInstance()
					.addOnReceiveTCPDataListenser(
							(byte) 8,
							new OnReceiveTCPDataListenser() {

								@Override
								public void OnReceiveTCPData(byte[] recbytes) {
									// Packet type 8 announces that the floor was released. The
									// same code is sent by releaseSpeek.
									otherSpeekOver(recbytes);
								
								}
							});
			// 指定接收服务器返回的语音消息处理功能
			PTTRunTime
		    .getInstance()
		    .addOnReceiveTCPDataListenser(
		    		(byte) 5,
		            new OnReceiveTCPDataListenser() {

		                @Override
		                public void OnReceiveTCPData(byte[] recbytes) {
		                	// Packet type 5 carries encoded audio frames from the current speaker.
		                	receivedOtherAudioStream(recbytes);
		                }

		            });
			// 注册润博PTT广播接收器
			registRunboPTTSpeekBroadcastReceiver();
		}catch(Exception ex){
			ex.printStackTrace();
			LogHelper.writeException("new PTTSpeekerHelper Error", ex);
		}
	}
	
	/**
	 * PTTSpeekerHelper对象销毁处理功能
	 */
	public void destroy() {
		// Releases the sound pool, timer, recorder and player that the constructor and talk
		// sessions acquired. Each step is guarded because construction may have stopped part way.
		try {
			if(soundPool!=null){
				soundPool.release();
			}
			if (speektimecounttimer != null) {
				speektimecounttimer.cancel();
			}
			if (maudioRecorder != null) {
				maudioRecorder.release();
			}
			AudioPlayer.getInstance().stopPlaying();
			// 反注册润博PTT广播接收器
			unRegistRunboPTTSpeekBroadcastReceiver();
		} catch (Exception ex) {
			ex.printStackTrace();
			LogHelper.writeException("PTTSpeekerHelper.destroy Error", ex);
		}
	}
	
	/**
	 * 自己按下讲话按钮时执行功能
	 */
	public boolean startRequestSpeek() {
		// The checks run in order and the first failing one decides the message. Example: network
		// up, logged in, group id 5, not speaking, online count 1 and group type 2 leaves canspeek
		// true, so the request still goes out.
		boolean result = true;
		String msg = "";
		boolean canspeek = true;
		try {
			if (!Util.isNetworkConnected(mcontext)) {
				canspeek = false;
				msg = "网络不可用，请启动网络后再试！";
			} else if (!CachedData.getInstance().getIsLogined()) {
				canspeek = false;
				msg = "与服务器断开连接，无法发言！";
			} else if (CachedData.getInstance().getLoginUserInfo().getCurrentGroup() == null
					|| CachedData.getInstance().getLoginUserInfo().getCurrentGroup().getID() <= 0) {
				canspeek = false;
				msg = "当前没有监听群组，无法发言！";
			} else if (_isMySpeeking) {
				canspeek = false;
				msg = (_isMySpeeking ? "自己" : (_isOtherSpeeking ? "其他人" : "无人"))
						+ "讲话中不能再申请讲话！";
			} else if(PersonCacheManager.getInstance().getOnlineCount()<=1) {
				msg = "当前没有在线组员，无法发言！";			
				PTTGroup group = CachedData.getInstance().getLoginUserInfo().getCurrentGroup();
				// 没有其他在线组员时，仅类型为2的群组允许讲话。
				canspeek = group!=null&&group.getType()==2;
			}
			if (!canspeek) {
				Toast.makeText(mcontext, msg, Toast.LENGTH_LONG).show();
				playFailSound();
				LogHelper.write("自己按下讲话失败，原因："+msg);
				result = false;
			}else{
				// When another member is talking, the flags and speaker ids are left alone so
				// their session is not overwritten, yet the request is still sent. Otherwise
				// _isMySpeeking is set at once, so a second press is rejected and a release before
				// the reply reaches stopMySpeek.
				if (!_isOtherSpeeking) {
					// 记录当前通话成员编号。
					_isMySpeeking = true;					
					setCurrSpeekUserID(CachedData.getInstance().getLoginUserInfo().getUserID(), 
							CachedData.getInstance().getLoginUserInfo().getCurrentGroup().getID());
				}
				// An AsyncTask instance can execute only once, so each press creates a new task.
				requestSpeekTask = new RequestSpeekTask();
				requestSpeekTask.execute();
			} 
		} catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(mcontext, "自己按下讲话出错："+ex.toString(), Toast.LENGTH_LONG).show();
			LogHelper.write("自己按下讲话出错："+ex.toString());
			result = false;
		}
		// True means the request was sent, not that the floor was granted; the grant is decided
		// later in onPostExecute.
		return result;
	}
	
	
	/**
	 * 开始执行讲话处理
	 */
	private void doSpeek(){
		// Reached only from onPostExecute after a result of 0, so it runs on the UI thread once
		// the server has granted the floor.
		try{
			setPttIsSpeeking(true);
			// 开始录音
			maudioRecorder.startRecording();	
			_isMySpeeking = true;			
			// A granted floor supersedes any session of another member that was still marked
			// active.
			_isOtherSpeeking = false;
			
			LogHelper.write("我开始讲话！");
			
			performOnPTTSpeekerInfoChangedListenser("【我】正在讲话");
			// 播放按下讲话键的声音效果。
			playPttPressSound();
			vibrate();
			// 开始讲话计时
			startSpeekTimeCount();
			// 通知讲话开始
			performOnPTTSpeekStatusChangedListenser(true, true);
			// 开始录制讲话内容
			GroupTalkRecorder.getInstance().startRecordTalk(
					CachedData.getInstance().getLoginUserInfo().getCurrentGroup().getID(),
					CachedData.getInstance().getLoginUserInfo().getUserID(), "",
					CachedData.getInstance().getLoginUserInfo().getPersonName(), true);
		}catch(Exception ex){
			ex.printStackTrace();
			LogHelper.write("doSpeek Error:"+ex.toString());
		}
	}
	
	/**
	 * 立即停止自己讲话处理
	 */
	public void stopMySpeek(){
		// The guard makes repeated calls harmless. The key release, the talk-time limit in the
		// timer and otherStartSpeek can all call this.
		if(!_isMySpeeking){
			LogHelper.write("when stopMySpeek, _isMySpeeking is false.");
			return;
		}
		try{
			// 松开后当前讲话成员编号置为0。
			_isMySpeeking = false;
			setCurrSpeekUserID(0,0);
			LogHelper.write("我结束讲话！");
			if(maudioRecorder!=null){
				maudioRecorder.stopRecording();
			}						
			// 停止录制发言内容
			GroupTalkRecorder.getInstance().stopRecordTalk();
			// 申请讲话任务正在执行，则取消。
			if (requestSpeekTask != null&&(requestSpeekTask.getStatus() == AsyncTask.Status.RUNNING||
					requestSpeekTask.getStatus() == AsyncTask.Status.PENDING)) {
				requestSpeekTask.cancel(true);
			}
			// If another member's session is active, their status line, timer and static speaking
			// flag are left untouched.
			if(!_isOtherSpeeking){
				setPttIsSpeeking(false);
				playPttReleaseSound();
				vibrate();
				// 显示发言结束消息。
				performOnPTTSpeekerInfoChangedListenser("话权空闲");
				// 松开讲话键，通知讲话结束。
				performOnPTTSpeekStatusChangedListenser(true, false);
				// 停止讲话计时计数。
				stopSpeekTimeCount();
			}
		}catch(Exception ex){
			ex.printStackTrace();
			LogHelper.write("stopMySpeek Error:"+ex.toString());
		}
	}
	
	/**
	 * 其他成员开始讲话处理功能
	 * @param recbytes
	 */
	private void otherStartSpeek(byte[] recbytes){
		// Layout read below: bytes 11 to 14 hold the group id, bytes 15 to 18 the user id, and the
		// rest the name. For example, a 25-byte packet carries a 6-byte name. Local talk is
		// stopped first, so its idle notifications fire just before this member's start
		// notifications replace them.
		try{
			// 立即停止自己讲话，把讲话权让给后来者。
			stopMySpeek();
			int groupid = ByteConvert.ConverByteToInt(Arrays.copyOfRange(
					recbytes,
					11, 15));
			int userid = ByteConvert.ConverByteToInt(Arrays.copyOfRange(
					recbytes,
					15, 19));
			String userName = new String(Arrays.copyOfRange(
					recbytes, 19,
					recbytes.length), GBEncodeName);
			
			// 刷新通话时间标尺
			setLastReceiveAmrAudioTime(System.currentTimeMillis());
			LogHelper.write("收到其他用户开始讲话消息通知。userid="+userid);
			// 如果在平台上能找到人员名称，则显示人员名称，否则显示内置的userName。
			PersonInfo person = PersonCacheManager.getInstance().getPerson(userid);
			// A name from the person cache is preferred over the one carried in the packet.
			if(person!=null&&person.getName()!=null){
				userName = person.getName();
			}
			setPttIsSpeeking(true);
			_isOtherSpeeking = true;
			setCurrSpeekUserID(userid,groupid);
			playPttPressSound();
			
			vibrate();
			
			performOnPTTSpeekStatusChangedListenser(false, true);
			
			performOnPTTSpeekerInfoChangedListenser("【"+userName+"】正在讲话");
			// 开始讲话计时
			startSpeekTimeCount();
			// 开始录制讲话内容
			GroupTalkRecorder.getInstance().startRecordTalk(groupid,userid,"",userName,false);			
			LogHelper.write("其他人员讲话开始。userid="+userid);
			pushDownRunboPtt();
		}catch(Exception ex){
			ex.printStackTrace();
			LogHelper.write("收到其他用户开始讲话消息通知。Error:"+ex.toString());
		}
	}
	
	/**
	 * 其他人讲话结束处理功能
	 * @param recbytes
	 */
	private void otherSpeekOver(byte[] recbytes){
		try{
			// Uses the same offsets as otherStartSpeek; no name is read from this packet.
			int groupid = ByteConvert.ConverByteToInt(Arrays.copyOfRange(
					recbytes,
					11, 15));
			int userid = ByteConvert.ConverByteToInt(Arrays.copyOfRange(
					recbytes,
					15, 19));
			
			LogHelper.write("收到释放话权消息通知。userid="+userid);
			// 停止其他用户讲话
			otherUserStopSpeek(userid, groupid);			
		}catch(Exception ex){
			ex.printStackTrace();
			LogHelper.write("收到释放话权消息通知。Error:"+ex.toString());
		}
	}
	
	/**
	 * 停止其他用户讲话处理
	 */
	private void otherUserStopSpeek(int userid,int groupid){
		if(userid!=getCurrSpeekUserID()&&groupid!=getCurrSpeekGroupID()){
			LogHelper.write("停止其他人讲话失败，userid不一致。"
					+ "groupid="+groupid+",userid="+userid
					+",CurrSpeekUserID="+getCurrSpeekUserID()+",CurrSpeekGroupID="+getCurrSpeekGroupID());
			return;
		}
		// The teardown order mirrors the start in otherStartSpeek: flags and ids first, then
		// notifications, sound, timer and talk recording.
		setPttIsSpeeking(false);
		_isOtherSpeeking = false;
		// 他人讲话结束，当前讲话成员编号置为0。
		setCurrSpeekUserID(0,0);
		// 通知讲话结束。
		performOnPTTSpeekStatusChangedListenser(false, false);
		// 显示发言结束消息。
		performOnPTTSpeekerInfoChangedListenser("话权空闲");
		playPttReleaseSound();
		vibrate();
		// 停止讲话计时计数。
		stopSpeekTimeCount();
		// 停止录制讲话内容
		GroupTalkRecorder.getInstance().stopRecordTalk();
		LogHelper.write("其他人员讲话停止。userid="+userid);
		pushUpRunboPtt();
	}
	
	/**
	 * 收到其他成员的语音数据，解码并播放。
	 */
	private void receivedOtherAudioStream(byte[] recbytes){
		try {
			// The first 15 bytes hold the header and the sender's id at bytes 11 to 14, so a
			// packet that short has no audio. A 55-byte packet yields 40 encoded bytes.
			if(recbytes.length<=15){
				return;
			}
			// 获取讲话成员ID
			int userid = ByteConvert.ConverByteToInt(Arrays.copyOfRange(
					recbytes,
					11, 15));
			// Frames from anyone but the current speaker are dropped. With no session the current
			// id is 0.
			if(userid!=getCurrSpeekUserID()){
				return;
			}
			// 刷新通话时间标尺
			setLastReceiveAmrAudioTime(System.currentTimeMillis());			
			byte[] mybytes = Arrays.copyOfRange(recbytes,
                    15,
                    recbytes.length);
            // One frame-sized buffer is decoded per packet. Only a decode result of 0 queues the
            // full buffer for playback and passes the still-encoded bytes to the talk recorder.
            short[] dest = new short[SpeexCodec.getFrameSize()];
            
			int output = SpeexCodec.decode(mybytes,mybytes.length,dest);
			if(output == 0){
				AudioPlayer.getInstance().addData(dest, dest.length);
				GroupTalkRecorder.getInstance().pushAudioData(mybytes, mybytes.length);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LogHelper.writeException("receivedOtherAudioStream Error", ex);
		}
	}
	
	/**
	 * 设置最后接收语音时间，以便在接收超时时判断。
	 * @param mLastReceiveAmrAudioTime 最后接收语音时间
	 */
	private void setLastReceiveAmrAudioTime(long mLastReceiveAmrAudioTime) {
		this.mLastReceiveAmrAudioTime = mLastReceiveAmrAudioTime;
	}
	
	/**
	 * 判断接收amr语音数据包是否超时，返回值true为接收超时，否则不超时。
	 * @return 是否接收语音超时
	 */
	private boolean isReceiveAmrAudioTimeOut(){
		// The configured timeout is in seconds. Example: last frame at 10000 ms and a 3-second
		// timeout, so this turns true once the clock passes 13000 ms.
		return this.mLastReceiveAmrAudioTime + PTTConfigHelper.getReceiveAmrTimeOut()*1000 < System.currentTimeMillis();		
	}
	
	/**
	 * 获取当前通话时的群组ID
	 * @return 当前通话时的群组ID
	 */
	private int getCurrSpeekGroupID(){
		return this.mcurrspeekgroupid;
	}
	
	/**
	 * 获取当前讲话中的用户成员编号。
	 * @return 当前讲话中的用户成员编号
	 */
	private int getCurrSpeekUserID() {
		return this.mcurrspeekuserid;
	}
	
	
	/**
	 * 设置当前讲话中的用户成员编号
	 * @param userid 讲话中用户的成员编号
	 */
	private void setCurrSpeekUserID(int userid,int groupid) {
		// Every call, including a reset to 0 and 0, notifies the group listener on a new thread.
		mcurrspeekuserid = userid;
		mcurrspeekgroupid = groupid;
		
		performOnPTTSpeekGroupChangedListenser(mcurrspeekgroupid);
	}
	/**
	 * Static, so every instance shares it and other code can read it without holding an instance.
	 */
	private static boolean mPttIsSpeeking = false;
	/**
	 * 获取是否有人正在讲话。
	 */
	public static boolean getPttIsSpeeking(){
		return mPttIsSpeeking;
	}
	/**
	 * 设置是否有人正在讲话
	 * @param pttIsSpeeking 是否有人正在讲话
	 */
	public static void setPttIsSpeeking(boolean pttIsSpeeking){
		mPttIsSpeeking = pttIsSpeeking;
	}
	
	/**
	 * 开始讲话计时
	 */
	private void startSpeekTimeCount(){
		// Cancelling first keeps a single counter running. The timer thread fires at once and then
		// every 1000 ms; each tick reports the count and then increments it.
		if(speektimecounttimer!=null){
			speektimecounttimer.cancel();
		}
		speektimecount = 0;
		speektimecounttimer = new Timer();
		speektimecounttimer.scheduleAtFixedRate(new TimerTask() {		
			@Override
			public void run() {
				try{
					// 通知讲话计时。
					performOnPTTSpeekTimeCountListenser(speektimecount++, false);
					// 他人讲话中，接收语音超时或讲话计时超限则停止他人讲话。
					if(_isOtherSpeeking) {
						if(isReceiveAmrAudioTimeOut()){
							LogHelper.write("接收amr语音超时而停止用户讲话。UserID="+getCurrSpeekUserID());
							otherUserStopSpeek(getCurrSpeekUserID(),getCurrSpeekUserID());							
						}else if(speektimecount >= PTTConfigHelper.getPttSpeekTimeOut()){// 计数超限
							LogHelper.write("其他用户讲话倒计时超时。UserID="+getCurrSpeekUserID());
							otherUserStopSpeek(getCurrSpeekUserID(),getCurrSpeekUserID());
						}
					}else if(_isMySpeeking&&speektimecount >= PTTConfigHelper.getPttSpeekTimeOut()){// 计数超限，停止自己讲话。
						LogHelper.write("自己讲话倒计时超时。UserID="+getCurrSpeekUserID());
						// stopMySpeek ends by cancelling this same timer from inside its own task,
						// which Timer allows; the current run completes and no further ticks
						// follow.
						stopMySpeek();
					}
				}catch(Exception ex){
					ex.printStackTrace();
					LogHelper.write("SpeekControlHelper.speektimecounttimer.run Error:"+ex.toString());
				}
			}
		}, 0, 1000);
	}
	
	/**
	 * 停止讲话计时。
	 */
	private void stopSpeekTimeCount(){
		// 通知讲话停止。
		performOnPTTSpeekTimeCountListenser(speektimecount, true);
		// 停止计数定时器。
		if(speektimecounttimer!=null){
			// The final count is reported with isover true before the timer is cancelled. The
			// count is reset only by the next start.
			speektimecounttimer.cancel();
		}
	}
	
	/**
	 * 设备产生震动
	 */
	private void vibrate(){
		Vibrator vibrator = null;
		try {
			vibrator = (Vibrator) mcontext
					.getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null) {
				// A 100 ms pulse accompanies each press, release and failure effect.
				vibrator.vibrate(100);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			LogHelper.write("SpeekControlHelper.vibrate Error:" + ex.toString());
		}
	}
	
	/**
	 * 初始化PTT按键音效池
	 */
	private void initPttSoundPool(){
		try{
			// 已经初始化了。
			if(soundPool!=null){
				// Returning here stops a second call from loading the three effects again into the
				// same pool.
				return;
			}
			// 初始化音效池
			soundPool = new SoundPool(3,
					ConfigHelper.getPTTAudioStreamType(), 5);
			// 按下讲话键的声音效果。
			soundPool.load(mcontext, R.raw.ptt_press, 1);
			// 松开讲话键的声音效果。
			soundPool.load(mcontext, R.raw.ptt_release2, 1);
			// 申请讲话失败声音效果。
			soundPool.load(mcontext, R.raw.ptt_fail, 1);
		}catch(Exception ex){
			ex.printStackTrace();
			LogHelper.write("SpeekControlHelper.initPttSoundPool Error:"+ex.toString());
		}
	}
	
	/**
	 * 播放按讲话键声音效果
	 */
	private void  playPttPressSound(){
		try{
			// In silent mode the press effect is skipped entirely; the other two effects check the
			// same mode.
			if(CommonUtils.isSilentModel()){
				return;
			}
			if(soundPool!=null){
				soundPool.play(1, 1, 1, 0, 0, 1);// 按下讲话键的声音效果。
				LogHelper.write("playPttPressSound!");
			}
		}catch(Exception ex){			
			ex.printStackTrace();
			LogHelper.write("SpeekControlHelper.playPttPressSound Error:"+ex.toString());
		}
	}
	
	/**
	 * 播放松开讲话键声音效果
	 */
	private void  playPttReleaseSound(){
		try{
			if(CommonUtils.isSilentModel()){
				return;
			}
			if(soundPool!=null){
				soundPool.play(2, 1, 1, 0, 0, 1);// 松开讲话键的声音效果。
				LogHelper.write("playPttReleaseSound!");
			}
		}catch(Exception ex){			
			ex.printStackTrace();
			LogHelper.write("SpeekControlHelper.playPttReleaseSound Error:"+ex.toString());
		}
	}
	
	/**
	 * 播放申请讲话失败声音效果
	 */
	private void  playFailSound(){
		try{
			if(CommonUtils.isSilentModel()){
				return;
			}
			if(soundPool!=null){
				soundPool.play(3, 1, 1, 0, 0, 1);// 申请讲话失败的声音效果。
				LogHelper.write("playFailSound!");
			}
		}catch(Exception ex){
			ex.printStackTrace();
			LogHelper.write("SpeekControlHelper.playFailSound Error:"+ex.toString());
		}
	}
	
	/**
	 * 申请讲话权处理功能。返回参数为0标识获取讲话权成功。
	 * @return 返回申请讲话权结果
	 */
	protected int requestSpeek(){		
		// The result is reset to -1 first, so a wait that ends with no reply returns -1, the
		// no-network result. The lock is held from send to wait, so the reply handler cannot
		// notify before this thread waits and the wake-up cannot be lost.
		try {
			synchronized (msyncrequestspeekobject) {
				// 释放原来的申请结果。
				mRequestSpeekResult = -1;
				// 申请对应群组讲话权的数据包内容
				byte[] ext = ByteConvert.ConvertIntToBytes(CachedData
						.getInstance().getLoginUserInfo().getCurrentGroup()
						.getID());
				// 发送申请讲话权请求，在接收返回数据的时候判定结果。如果5秒内没有返回命令，则判定为网络不好，申请讲话失败。
				PTTRunTime
						.getInstance()
						.sendDataByTCP(
								new byte[]{0, 7},
								ext);
				
				// 等待5秒，看是否有返回值
				msyncrequestspeekobject.wait(5000);
			}
		} catch (InterruptedException ex) {
			// Interruption comes from cancel(true) in stopMySpeek while this thread is still
			// waiting.
			ex.printStackTrace();
			mRequestSpeekResult = -1;
		} catch (Exception ex) {
			ex.printStackTrace();
			LogHelper.writeException("PTTSpeekerHelper.requestSpeek Error:", ex);
			mRequestSpeekResult = -1;
		}
		// The result is read after the lock is released; it is the value stored by the reply
		// handler, or -1.
		return mRequestSpeekResult;
	}

	
	/**
	 * 讲话申请任务
	 * 
	 */
	class RequestSpeekTask extends AsyncTask<Integer, Integer, Integer> {
		/**
		 * Runs requestSpeek on a background thread so the five-second wait never blocks the UI
		 * thread.
		 */
		@Override
		protected Integer doInBackground(Integer... params) {
			try{
				LogHelper.write("开始申请话权");
				return requestSpeek();
			}catch(Exception ex){
				ex.printStackTrace();
				LogHelper.write("SpeekControlHelper.RequestSpeekTask.doInBackground Error:"+ex.toString());
			}
			return -1;			
		}

		@Override
		protected void onCancelled() {
			try{
				LogHelper.write("话权申请被取消1.");
				// 申请任务终止后，通知服务器释放话权。
				releaseSpeek();
			}catch(Exception ex){
				ex.printStackTrace();
				LogHelper.write("SpeekControlHelper.RequestSpeekTask.onCancelled Error:"+ex.toString());
			}
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Integer result) {
			try{
				// A cancelled task still tells the server to release the floor, in case the
				// request had already been granted.
				if (isCancelled()) {
					LogHelper.write("话权申请被取消2!");
					// 申请任务终止后，通知服务器释放话权。
					releaseSpeek();
					return;
				}
				LogHelper.write("话权申请结果：" + result);
				// Codes 1, 2 and 3 come from the server and -1 means no reply arrived. Any other
				// nonzero code fails with an empty message.
				if (result != 0) {// 申请结果不为0，没有话权
					String msg = "";
					if (result == -1) {
						msg = "网络不通，申请话权失败！";
					} else if (result == 1) {
						msg = "话权忙！";						
					} else if (result == 2) {
						msg = "没有人员在线！";
					} else if (result == 3) {
						msg = "您没有讲话权限！";
					}
					// While another member talks, the status line shows their name, so the failure
					// appears as a toast instead of replacing it.
					if(!_isOtherSpeeking){
						performOnPTTSpeekerInfoChangedListenser(msg);
						playFailSound();
						vibrate();
					}else{
						Toast.makeText(mcontext, msg, Toast.LENGTH_LONG).show();
					}
				} else {// 申请结果为0，有话权
					
					doSpeek();
				}
			}catch(Exception ex){
				ex.printStackTrace();
				LogHelper.write("SpeekControlHelper.RequestSpeekTask.onPostExecute Error:"+ex.toString());
			}
		}

		@Override
		protected void onPreExecute() {
			// The "requesting" text is skipped while another member's name is on the status line.
			if (!_isOtherSpeeking) {
				performOnPTTSpeekerInfoChangedListenser("正在申请话权...");
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}
	}
	/**
	 * 收到服务器返回的讲话申请返回包应该执行的处理。
	 * @param recbytes
	 */
	private void myOnReceivedTcpRequestSpeekResultPacket(final byte[] recbytes){
		try {
			// Byte 11 holds the result code. Java bytes are signed, so codes above 127 arrive as
			// negatives.
			byte result = recbytes[11];
			synchronized (msyncrequestspeekobject) {
				mRequestSpeekResult = result;
				
				// 通知等待申请结果的线程。
				msyncrequestspeekobject.notifyAll();
			}
			LogHelper.write("收到话权申请回应包:" + result);
		} catch (Exception ex) {
			ex.printStackTrace();
			LogHelper.writeException(
					"myOnReceivedTcpRequestSpeekResultPacket Error:", ex);
		}
	}
	
	/**
	  * 释放话权（讲话申请）
	  */
    public static void releaseSpeek() {
        // Does nothing without a current group. The send runs on a new thread, off the caller's
        // thread, which for onCancelled and onPostExecute is the UI thread.
        try {        	
            if (CachedData.getInstance().getLoginUserInfo()
            		.getCurrentGroup() == null) {
                return;
            }
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                    	// 申请释放对应群组讲话权的数据包内容
    					byte[] ext = ByteConvert.ConvertIntToBytes(CachedData
    							.getInstance().getLoginUserInfo().getCurrentGroup()
    							.getID());
    					PTTRunTime
    							.getInstance()
    							.sendDataByTCP(
    									new byte[]{0, 8},
    									ext);
                    } catch (Exception ex) {
                    	ex.printStackTrace();
                		LogHelper.writeException("PTTSpeekerHelper.releaseSpeek.run Error:", ex);
                    }
                }
            }).start();
        } catch (Exception ex) {
        	ex.printStackTrace();
    		LogHelper.writeException("PTTSpeekerHelper.releaseSpeek Error:", ex);
        }
    }
    
	/**
	 * 将采集到的音频数据加上用户编号后发送给服务器。
	 * @param audioData 捕获到的音频数据
	 * @param readcount 音频数据长度
	 */
	public static void sendPTTAudioData(byte[] audioData,int readcount) {
		// The body is the 4-byte user id followed by readcount audio bytes, so 38 bytes of audio
		// give a 42-byte body. This matches what receivedOtherAudioStream reads after the 11-byte
		// prefix.
		try {
			// 组装需要发送的语音数据
			ByteBuffer bb = ByteBuffer.allocate(readcount+4);
			// 拼装用户编号字节数组
			bb.put(ByteConvert.ConvertIntToBytes(
					CachedData.getInstance().getLoginUserInfo().getUserID()));
			// 拼装语音数据
			bb.put(audioData, 0, readcount);

			// 发送语音数据
			PTTRunTime.getInstance().sendDataByTCP(
					new byte[]{0, 5},
					bb.array());
			
			// 重置缓冲区。
			bb.clear();
		} catch (Exception ex) {
			ex.printStackTrace();
			LogHelper.write("PTTSpeekerHelper.sendPTTAudioData Error:" + ex.toString());
		}
	}
	
	/**
	 * 私有检测录音权限完成后回调处理函数
	 * @param usable
	 *            检测结果，true为有权限，false为没有权限
	 */
	private void myOnCheckAudioRecordPermission(boolean usable) {
		// Only a missing permission is acted on; the handler shows the dialog on its own thread.
		if (!usable) {			
			myHandler
					.sendEmptyMessage(1002);
		}
	}
	
	/**
	 * "PTT讲话者信息改变"监听器
	 */
	private OnPTTSpeekerInfoChangedListenser monPTTSpeekerInfoChangedListenser;
	/**
	 * "PTT讲话状态改变"监听器
	 */
	private OnPTTSpeekStatusChangedListenser monPTTSpeekStatusChangedListenser;
	/**
	 * "PTT讲话计时改变"监听器
	 */
	private OnPTTSpeekTimeCountListenser monPTTSpeekTimeCountListenser;
	/**
	 * "PTT讲话监听的群组改变"监听器
	 */
	private OnPTTSpeekGroupChangedListenser monPTTSpeekGroupChangedListenser;
	
	/**
	 * PTT讲话者信息改变时触发OnPTTSpeekerInfoChangedListenser事件
	 * @param pttspeekerinfo
	 *            讲话者信息
	 */
	private void performOnPTTSpeekerInfoChangedListenser(String pttspeekerinfo) {
		// Reading the field into a local keeps a listener replaced by a setter from changing
		// between the null check and the call.
		OnPTTSpeekerInfoChangedListenser listenser = monPTTSpeekerInfoChangedListenser;
		if (listenser != null) {
			listenser.OnPTTSpeekerInfoChanged(pttspeekerinfo);
		}
	}
	
	/**
	 * PTT讲话状态改变时触发OnPTTSpeekStatusChangedListenser事件
	 * @param ismyspeek
	 *            是否为自己讲话
	 * @param ispttspeekstatus
	 *            是否正在讲话
	 */
	private void performOnPTTSpeekStatusChangedListenser(boolean ismyspeek,boolean ispttspeekstatus) {
		// Whether or not a local listener is set, the state is always forwarded to PTTRunTime.
		OnPTTSpeekStatusChangedListenser listenser = monPTTSpeekStatusChangedListenser;
		if (listenser != null) {
			listenser.OnPTTSpeekStatusChanged(ismyspeek,ispttspeekstatus);
		}
		// 同时把讲话状态传递给PTTRunTime，由PTTRunTime流转给其他监听者。
		PTTRunTime.getInstance().performOnPTTSpeekStatusChangedListenser(ismyspeek,ispttspeekstatus);
	}
	/**
	 * PTT讲话计时改变时触发OnPTTSpeekTimeCountListenser事件
	 * @param count
	 *            讲话计时
	 * @param isover
	 *            是否讲话结束
	 */
	private void performOnPTTSpeekTimeCountListenser(int count,boolean isover) {
		OnPTTSpeekTimeCountListenser listenser = monPTTSpeekTimeCountListenser;
		if (listenser != null) {
			listenser.OnPTTSpeekTimeCount(count,isover);
		}
	}
	
	/**
	 * 监听的话权群组改变时触发OnPTTSpeekGroupChangedListenser事件
	 * @param groupid
	 *            讲话中的群组编号
	 */
	private void performOnPTTSpeekGroupChangedListenser(int groupid) {
		// 在新线程中通知群组改变。
		MyOnPTTSpeekGroupChangedListenserRunnable mrunnable = new MyOnPTTSpeekGroupChangedListenserRunnable(groupid);
		// Each change gets its own thread, so listeners run off the caller's thread and rapid
		// changes may arrive out of order.
		Thread t = new Thread(mrunnable);
		t.start();
	}
	
	/**
	 *  监听的话权群组改变监听线程
	 */
	class MyOnPTTSpeekGroupChangedListenserRunnable implements Runnable {
		private int mgroupid;
		public MyOnPTTSpeekGroupChangedListenserRunnable(int groupid){
			mgroupid = groupid;
		}
		@Override
		public void run() {
			// The listener field is read when the thread runs, not when the runnable is created.
			if (monPTTSpeekGroupChangedListenser != null) {
				monPTTSpeekGroupChangedListenser.OnPTTSpeekGroupChanged(mgroupid);
			}
		}
		
	}
	
	/**
	 * 设置PTT讲话者信息改变监听器。 所有PTT讲话者改变都会触发此事件，使用本事件时，建议仅开启一个线程来处理，如果有多个监听器，每个监听器自己启动后台线程进行处理。
	 * 
	 * @param listenser
	 *            * 指定需要响应PTT讲话者改变事件的监听器
	 */
	public void setOnPTTSpeekerInfoChangedListenser(
			OnPTTSpeekerInfoChangedListenser listenser) {
		monPTTSpeekerInfoChangedListenser = listenser;

	}
	
	/**
	 * 设置PTT讲话状态改变监听器。 所有PTT讲话状态改变都会触发此事件，使用本事件时，建议仅开启一个线程来处理，如果有多个监听器，每个监听器自己启动后台线程进行处理。
	 * 
	 * @param listenser
	 *            * 指定需要响应PTT讲话状态改变事件的监听器
	 */
	public void setOnPTTSpeekStatusChangedListenser(
			OnPTTSpeekStatusChangedListenser listenser) {
		monPTTSpeekStatusChangedListenser = listenser;
	}
	
	/**
	 * 设置PTT讲话计时改变监听器。 所有PTT讲话计时改变都会触发此事件，使用本事件时，建议仅开启一个线程来处理，如果有多个监听器，每个监听器自己启动后台线程进行处理。
	 * 
	 * @param listenser
	 *            * 指定需要响应PTT讲话计时改变事件的监听器
	 */
	public void setOnPTTSpeekTimeCountListenser(
			OnPTTSpeekTimeCountListenser listenser) {
		monPTTSpeekTimeCountListenser = listenser;
	}
	
	/**
	 * 设置PTT当前监听的群组改变监听器。 所有PTT当前监听的群组改变都会触发此事件，使用本事件时，建议仅开启一个线程来处理，如果有多个监听器，每个监听器自己启动后台线程进行处理。
	 * 
	 * @param listenser
	 *            * 指定需要响应PTT当前监听的群组改变事件的监听器
	 */
	public void setOnPTTSpeekGroupChangedListenser(
			OnPTTSpeekGroupChangedListenser listenser) {
		monPTTSpeekGroupChangedListenser = listenser;
	}
	//////////////////润博自定义PTTSQ监听与处理源代码///////////////////////start
	//////////////////润博自定义PTTSQ监听与处理源代码///////////////////////start
	private final boolean enableRubboPtt;
	private RunboPTTSpeekBroadcastReceiver runboPTTSpeekBroadcastReceiver;
    /**
     * The two talk-key actions start and stop local talk. The SOS key-down action broadcasts an
     * SOS message, and an incoming message equal to that SOS text is answered with the received
     * text.
     */
    class RunboPTTSpeekBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.runbo.ptt.sq.start")) {
                // 按下pttsq，启动讲话
            	startRequestSpeek();
            } else if (intent.getAction().equals("com.runbo.ptt.sq.end")) {
                // 松开sq,结束讲话
            	stopMySpeek();
            } else if (intent.getAction().equals("com.runbo.sos.key.down")) {
                sendSOSMessage("Evrelin_MSG_SOS");
            } else if (intent.getAction().equals("com.runbo.sos.key.up")) {
            } else if (intent.getAction().equals("com.tintele.intercom.message.send")) {
            	String msgstr = intent.getStringExtra("msg");
            	if("Evrelin_MSG_SOS".equals(msgstr)){
            		sendSOSMessage("Evrelin_MSG_SOS_RECEIVED");
            	}else if("Evrelin_MSG_SOS_RECEIVED".equals(msgstr)){
            		
            	}
            }
        }
    }
	private void unRegistRunboPTTSpeekBroadcastReceiver(){
		// Unregisters only when a receiver object is held in the field.
		if (this.runboPTTSpeekBroadcastReceiver != null) {
				mcontext.unregisterReceiver(this.runboPTTSpeekBroadcastReceiver);
		}
	}
	
	/**
	 * The message text goes out in the "msg" extra, with the "show" extra set to false.
	 */
	private void sendSOSMessage(String msg){
		Intent intent = new Intent("com.tintele.ltd.sos.msg");
		intent.putExtra("msg",msg);
		intent.putExtra("show",false);
		mcontext.sendBroadcast(intent);
	}
	
	// 当前不注册润博PTT广播接收器。
	private void registRunboPTTSpeekBroadcastReceiver(){
	}
	
	public void pushDownRunboPtt(){
	}
	
	public void pushUpRunboPtt(){
	}
	//////////////////润博自定义PTTSQ监听与处理源代码///////////////////////end
	//////////////////润博自定义PTTSQ监听与处理源代码///////////////////////end
}
