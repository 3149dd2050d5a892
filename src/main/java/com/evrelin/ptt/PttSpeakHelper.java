/*
 * Drives push-to-talk floor control for the current group. A press in requestSpeak starts a
 * background task that sends a floor request and blocks on a shared lock until the server's reply
 * handler stores the result or 5 seconds pass; a grant then starts recording, status text, sounds
 * and a one-second counter. Packet handlers registered in the constructor track other users
 * starting and stopping, and feed their decoded audio to the player and the talk recorder. The
 * flags isSelfSpeaking and isOtherSpeaking and the current speaker ids are shared by the UI
 * thread, the counter's Timer thread and the packet handlers. The counter ends a turn when its
 * limit or the audio timeout is reached.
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
import android.widget.Toast;

import com.evrelin.core.AppConfig;
import com.evrelin.core.PTTRunTime;
import com.evrelin.core.SessionState;
import com.evrelin.core.callback.FlagListener;
import com.evrelin.core.entity.PTTGroup;
import com.evrelin.core.entity.PersonInfo;
import com.evrelin.main.support.PersonRegistry;
import com.evrelin.main.support.device2.DeviceChecks;
import com.evrelin.ptt.listener.BooleanCallback;
import com.evrelin.ptt.listener.IntBooleanCallback;
import com.evrelin.ptt.listener.IntCallback;
import com.evrelin.ptt.listener.StringCallback;
import com.evrelin.ptt.audio.AudioPlayer;
import com.evrelin.ptt.audio.AudioRecorder;
import com.evrelin.ptt.audio.GroupTalkRecorder;
import com.evrelin.ptt.audio.SpeexCodec;
import com.evrelin.tcp.callback.BytesListener;
import com.evrelin.util.ByteConvert;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import evrelin.talkback.R;

/**
 * Construct one per context; destroy releases the sound pool, recorder, timer and player that the
 * constructor and later turns acquire.
 */
public class PttSpeakHelper {
    private Context context;
    private AudioRecorder recorder;
    private RequestSpeakTask requestTask;
    private final boolean isLocked = false;
    /**
     * Outcome of the latest floor request, guarded by lock: -1 until a server reply arrives (also
     * used for timeout and errors), otherwise the byte read from the reply packet.
     */
    private int requestResult = -1;
    /**
     * Monitor shared by requestSpeakPermission, which waits on it, and handleSpeakResult, which
     * stores the reply and wakes the waiter.
     */
    private Object lock = new Object();
    private PttActionReceiver receiver;
    // 音频播放
    private SoundPool soundPool;

    private boolean hasPendingRequest = false;

    // 自己是否正在发言
    private boolean isSelfSpeaking = false;
    // 其他人是否正在发言
    private boolean isOtherSpeaking = false;
    // 最后其他人活动时间
    private long lastActivityTime = 0;
    // 计时器
    private Timer counterTimer = null;
    // 计时器计数
    private int tickCount = 0;
    // 是否正在发言
    private static boolean isSpeaking = false;

    // 发言人员信息
    private int speakerUserId;
    /**
     * Both are 0 while nobody holds the floor; every change goes through setSpeaker, which also
     * reports the group id to the grant listener.
     */
    private int speakerGroupId;

    /**
     * Optional UI callbacks; each notify method checks for null, so any of them may be left unset.
     */
    private StringCallback statusListener;
    private FlagListener stateCallback;
    private IntBooleanCallback timeListener;
    private IntCallback grantListener;

    /**
     * Runs one floor request off the UI thread: doInBackground blocks in requestSpeakPermission,
     * and the UI-thread callbacks turn the result into a turn, an error message or a release.
     */
    class RequestSpeakTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {
            try {
                LogHelper.write("开始申请话权");
                // Blocks for up to 5 seconds; a thrown exception is reported as -1, the same code
                // as a timeout.
                return requestSpeakPermission();
            } catch (Exception er) {
                er.printStackTrace();
                LogHelper.write("SpeekControlHelper.RequestSpeekTask.doInBackground Error:" + er.toString());
                return -1;
            }
        }

        @Override
        protected void onPreExecute() {
            // While someone else is talking, their name stays in the status text instead of the
            // progress message.
            if (!isOtherSpeaking) showStatusText("正在申请话权...");
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Integer result) {
            try {
                // A cancelled request still sends a release, so the server does not keep a floor
                // granted after the key was let go.
                if (isCancelled()) {
                    LogHelper.write("话权申请被取消2!");
                    releaseSpeak();
                    return;
                }

                LogHelper.write("话权申请结果：" + result);
                // Result codes: 0 grants the floor, -1 is timeout or error, 1 busy, 2 nobody
                // online, 3 no permission; any other value shows an empty message.
                if (result == 0) {
                    startSpeaking();
                } else {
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
                    // A failure during another user's turn only shows a toast, so the status line,
                    // sounds and vibration keep reflecting that turn.
                    if (!isOtherSpeaking) {
                        showStatusText(msg);
                        playFailSound();
                        vibrate();
                    } else {
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception er) {
                er.printStackTrace();
                LogHelper.write("SpeekControlHelper.RequestSpeekTask.onPostExecute Error:" + er.toString());
            }
        }

        @Override
        protected void onCancelled() {
            // cancel(true) from stopSpeaking leads here instead of to onPostExecute, so the floor
            // is released even if the server already granted it.
            try {
                LogHelper.write("话权申请被取消1.");
                releaseSpeak();
            } catch (Exception er) {
                er.printStackTrace();
                LogHelper.write("SpeekControlHelper.RequestSpeekTask.onCancelled Error:" + er.toString());
            }
            super.onCancelled();
        }
    }

    /**
     * Starts the shared player and talk recorder at once and binds one packet handler per type
     * byte; exceptions are only logged, so a helper built partway can remain in use.
     */
    public PttSpeakHelper(Context ctx) {
        try {
            context = ctx;
            // 初始化音频播放
            initSoundPool();

            // 初始化录音工具
            recorder = new AudioRecorder();
            // 设置录音权限变化监听
            recorder.setListener(new BooleanCallback() {
                @Override
                public void onResult(boolean result) {
                    onRecordPermissionChanged(result);
                }
            });

            // 初始化播放器
            AudioPlayer.getInstance().startPlaying();
            // 启动群通话录音（对讲记录）
            GroupTalkRecorder.getInstance().start();

            // 设置监听
            PTTRunTime.getInstance().setPacketHandler((byte) 7, new BytesListener() {
                @Override
                public void onBytes(byte[] bytes) {
                    handleSpeakResult(bytes);
                }
            });
            PTTRunTime.getInstance().setPacketHandler((byte) 9, new BytesListener() {
                @Override
                public void onBytes(byte[] bytes) {
                    handleOtherStartSpeak(bytes);
                }
            });
            PTTRunTime.getInstance().setPacketHandler((byte) 8, new BytesListener() {
                @Override
                public void onBytes(byte[] bytes) {
                    handleOtherStopSpeak(bytes);
                }
            });
            PTTRunTime.getInstance().setPacketHandler((byte) 5, new BytesListener() {
                @Override
                public void onBytes(byte[] bytes) {
                    handleAudioPacket(bytes);
                }
            });

            registerListeners();
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("new PTTSpeekerHelper Error", e);
        }
    }

    /**
     * The null checks let this run after a constructor that failed partway; the player is stopped
     * and the receiver unregistered as well.
     */
    public void destroy() {
        try {
            if (soundPool != null) soundPool.release();
            if (recorder != null) recorder.release();
            if (counterTimer != null) counterTimer.cancel();
            AudioPlayer.getInstance().stopPlaying();
            unregisterSosReceiver();
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("PTTSpeekerHelper.destroy Error", e);
        }
    }

    /**
     * Returns true only when a request task was started. Checks run in order, so the first failing
     * one picks the toast text, and every failure also plays the fail sound and returns false.
     */
    public boolean requestSpeak() {
        try {
            int flag = 0;
            String msg = "";

            if (!Util.isNetworkConnected(context)) {
                msg = "网络不可用，请启动网络后再试！";
            } else if (!SessionState.getInstance().isRunning()) {
                msg = "与服务器断开连接，无法发言！";
            } else if (SessionState.getInstance().getUserInfo().getCurrentGroup() == null ||
                    SessionState.getInstance().getUserInfo().getCurrentGroup().getID() < 1) {
                msg = "当前没有监听群组，无法发言！";
            } else if (isSelfSpeaking) {
                msg = (isSelfSpeaking ? "自己" : isOtherSpeaking ? "其他人" : "无人") + "讲话中不能再申请讲话！";
            } else {
                // The value from getCurrentId is treated as a count of people online including
                // oneself, so 1 or less means no other member.
                int userCount = PersonRegistry.getInstance().getCurrentId();
                if (userCount <= 1) {
                    String msgNetError = "当前没有在线组员，无法发言！";

                    // 类型为2的群组在没有在线组员时也可以发言
                    PTTGroup currentGroup = SessionState.getInstance().getUserInfo().getCurrentGroup();
                    // With 1 or fewer online, a type 2 group still proceeds and any other group
                    // type fails.
                    if (currentGroup != null && currentGroup.getType() == 2) {
                        flag = 1;
                        msg = null;
                    } else {
                        msg = msgNetError;
                    }
                } else {
                    flag = 1;
                    msg = null;
                }
            }

            if (flag == 0) {
                Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                playFailSound();
                LogHelper.write("自己按下讲话失败，原因：" + msg);
                return false;
            }

            // If someone else holds the floor, the request is still sent, but the self flag and
            // speaker stay unchanged. A grant later calls startSpeaking, which sets both and clears
            // isOtherSpeaking.
            if (!isOtherSpeaking) {
                isSelfSpeaking = true;
                // 设置发言人信息
                setSpeaker(SessionState.getInstance().getUserInfo().getUserID(),
                        SessionState.getInstance().getUserInfo().getCurrentGroup().getID());
            }

            // 在后台线程申请讲话
            requestTask = new RequestSpeakTask();
            requestTask.execute();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "自己按下讲话出错：" + e.toString(), Toast.LENGTH_LONG).show();
            LogHelper.write("自己按下讲话出错：" + e.toString());
        }
        return false;
    }

    /**
     * 开始讲话
     */
    private void startSpeaking() {
        // Runs on the UI thread after a grant. The flags and speaker are set again here because a
        // request sent during another user's turn left them unchanged, and clearing
        // isOtherSpeaking moves the counter to its self branch.
        try {
            setSpeaking(true);
            recorder.start();
            isSelfSpeaking = true;
            isOtherSpeaking = false;
            setSpeaker(SessionState.getInstance().getUserInfo().getUserID(),
                    SessionState.getInstance().getUserInfo().getCurrentGroup().getID());
            LogHelper.write("我开始讲话！");
            showStatusText("【我】正在讲话");
            playPressSound();
            vibrate();
            // Restarts the count from 0, so a grant that arrives during another user's turn
            // discards their elapsed time.
            startCounter();
            notifySpeakState(true, true);
            // 开始录制本地个人群聊音频
            GroupTalkRecorder.getInstance().startRecordTalk(
                    SessionState.getInstance().getUserInfo().getCurrentGroup().getID(),
                    SessionState.getInstance().getUserInfo().getUserID(),
                    "", SessionState.getInstance().getUserInfo().getPersonName(), true);
        } catch (Exception er) {
            er.printStackTrace();
            LogHelper.write("doSpeek Error:" + er.toString());
        }
    }

    /**
     * 停止自己讲话
     */
    public void stopSpeaking() {
        // Also when this wasn't counted as my talk: a request sent while another user spoke is
        // still pending, and a late grant would otherwise record with the key up.
        if (requestTask != null && (requestTask.getStatus() == AsyncTask.Status.RUNNING ||
                requestTask.getStatus() == AsyncTask.Status.PENDING)) {
            // cancel(true) interrupts the wait in requestSpeakPermission, and onCancelled then
            // sends a release.
            requestTask.cancel(true);
        }
        // Nothing to tear down when no turn of mine was started or it already ended; calls from
        // the counter, the receiver and handleOtherStartSpeak rely on this.
        if (!isSelfSpeaking) {
            LogHelper.write("when stopMySpeek, _isMySpeeking is false.");
            return;
        }

        try {
            isSelfSpeaking = false;
            setSpeaker(0, 0);
            LogHelper.write("我结束讲话！");
            if (recorder != null) {
                recorder.stop();
            }
            GroupTalkRecorder.getInstance().stopRecordTalk();

            // The idle status, release sound and counter stop apply only when no other user is
            // marked as talking; my recording is stopped in either case.
            if (!isOtherSpeaking) {
                setSpeaking(false);
                playReleaseSound();
                vibrate();
                showStatusText("话权空闲");
                notifySpeakState(true, false);
                stopCounter();
            }
        } catch (Exception er) {
            er.printStackTrace();
            LogHelper.write("stopMySpeek Error:" + er.toString());
        }
    }

    /**
     * 其他用户开始讲话，通知当前终端
     */
    private void handleOtherStartSpeak(byte[] packet) {
        // Ends my own turn and cancels any pending request first, so the incoming speaker takes
        // over. Layout read here: bytes 11-14 group id, 15-18 user id, and the rest a GB2312 name,
        // used when the registry has no name for that user.
        try {
            stopSpeaking();
            int groupId = ByteConvert.ConverByteToInt(Arrays.copyOfRange(packet, 11, 15));
            int userId = ByteConvert.ConverByteToInt(Arrays.copyOfRange(packet, 15, 19));
            String userInfo = new String(Arrays.copyOfRange(packet, 19, packet.length), "gb2312");

            // Starts the audio timeout window at the start notice, before any audio arrives.
            setLastActivityTime(System.currentTimeMillis());
            LogHelper.write("收到其他用户开始讲话消息通知。userid=" + userId);

            PersonInfo person = PersonRegistry.getInstance().getPerson(userId);
            if (person != null && person.getName() != null) {
                userInfo = person.getName();
            }

            setSpeaking(true);
            isOtherSpeaking = true;
            setSpeaker(userId, groupId);
            playPressSound();
            vibrate();
            notifySpeakState(false, true);
            showStatusText("【" + userInfo + "】正在讲话");
            startCounter();
            GroupTalkRecorder.getInstance().startRecordTalk(groupId, userId, "", userInfo, false);
            LogHelper.write("其他人员讲话开始。userid=" + userId);

            onOtherSpeakStarted();
        } catch (Exception er) {
            er.printStackTrace();
            LogHelper.write("收到其他用户开始讲话消息通知。Error:" + er.toString());
        }
    }

    /**
     * Empty hooks run at the end of a handled start or stop of another user's turn; override them
     * to react without changing the state handling.
     */
    public void onOtherSpeakStarted() {
    }

    public void onOtherSpeakStopped() {
    }

    /**
     * 其他用户停止讲话，通知当前终端
     */
    private void handleOtherStopSpeak(byte[] packet) {
        // Same offsets as the start notice; the ids are only used to match the current speaker.
        try {
            int groupId = ByteConvert.ConverByteToInt(Arrays.copyOfRange(packet, 11, 15));
            int userId = ByteConvert.ConverByteToInt(Arrays.copyOfRange(packet, 15, 19));
            LogHelper.write("收到释放话权消息通知。userid=" + userId);

            stopOtherSpeak(userId, groupId);
        } catch (Exception er) {
            er.printStackTrace();
            LogHelper.write("收到释放话权消息通知。Error:" + er.toString());
        }
    }

    /**
     * 停止其他人讲话
     */
    private void stopOtherSpeak(int userId, int groupId) {
        // A stop is accepted when either the user id or the group id matches the current speaker,
        // and not during my own turn. Otherwise it is only logged.
        if (!isSelfSpeaking && (userId == getSpeakerUserId() || groupId == getSpeakerGroupId())) {
            // Undoes the start handling step by step, then calls the onOtherSpeakStopped hook
            // last.
            setSpeaking(false);
            isOtherSpeaking = false;
            setSpeaker(0, 0);
            notifySpeakState(false, false);
            showStatusText("话权空闲");
            playReleaseSound();
            vibrate();
            stopCounter();
            GroupTalkRecorder.getInstance().stopRecordTalk();
            LogHelper.write("其他人员讲话停止。userid=" + userId);

            onOtherSpeakStopped();
        } else {
            LogHelper.write("停止其他人讲话失败，userid不一致。groupid=" + groupId + ",userid="
                    + userId + ",CurrSpeekUserID=" + getSpeakerUserId()
                    + ",CurrSpeekGroupID=" + getSpeakerGroupId());
        }
    }

    /**
     * 当接收到音频数据流以后
     */
    private void handleAudioPacket(byte[] packet) {
        try {
            // Packets of 15 bytes or less carry no payload after the 4-byte user id at offsets
            // 11-14.
            if (packet.length <= 15) {
                return;
            }

            int userId = ByteConvert.ConverByteToInt(Arrays.copyOfRange(packet, 11, 15));
            // Only frames from the current speaker are played; while the floor is idle the speaker
            // id is 0.
            if (userId != getSpeakerUserId()) {
                return;
            }

            // Each accepted frame pushes back the timeout checked by isActivityTimedOut.
            setLastActivityTime(System.currentTimeMillis());
            byte[] speexData = Arrays.copyOfRange(packet, 15, packet.length);
            // One decoded frame per packet: the output buffer holds exactly one codec frame, and a
            // non-zero return drops the packet.
            short[] b = new short[SpeexCodec.getFrameSize()];
            int ret = SpeexCodec.decode(speexData, speexData.length, b);
            if (ret == 0) {
                AudioPlayer.getInstance().addData(b, b.length);
                // 通知群通话音频数据
                GroupTalkRecorder.getInstance().pushAudioData(speexData, speexData.length);
            }
        } catch (Exception er) {
            er.printStackTrace();
            LogHelper.writeException("receivedOtherAudioStream Error", er);
        }
    }

    private void setLastActivityTime(long value) {
        lastActivityTime = value;
    }

    /**
     * True once no activity has been seen for the configured receive timeout, multiplied by 1000
     * to compare seconds with milliseconds; with 3 s and the last frame at 10000 ms, it turns true
     * at 13001 ms.
     */
    private boolean isActivityTimedOut() {
        return lastActivityTime + PttConfig.getReceiveAmrTimeout() * 1000 < System.currentTimeMillis();
    }

    private int getSpeakerGroupId() {
        return speakerGroupId;
    }

    private int getSpeakerUserId() {
        return speakerUserId;
    }

    /**
     * Each change, including the reset to 0, 0, starts a thread that passes the group id to the
     * grant listener.
     */
    private void setSpeaker(int userId, int groupId) {
        speakerUserId = userId;
        speakerGroupId = groupId;
        notifySpeakGrant(groupId);
    }

    /**
     * Static flag set true when any turn starts and false when the floor goes idle.
     */
    public static void setSpeaking(boolean value) {
        isSpeaking = value;
    }

    /**
     * 开始计时器。其他人讲话时，超时未收到数据或倒计时结束则主动停止；
     * 自己讲话时，倒计时结束则停止讲话。
     */
    private void startCounter() {
        // Any earlier timer is cancelled first, so a new turn never leaves an old counter ticking.
        if (counterTimer != null) {
            counterTimer.cancel();
        }

        tickCount = 0;
        counterTimer = new Timer();
        // Fires immediately and then every second on the Timer's own thread, so the stops below
        // and the listener calls run off the UI thread. Run k reports k and leaves tickCount at k
        // + 1; with a limit of 60, the turn ends on the run at about 59 s.
        counterTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    notifyCounter(tickCount++, false);

                    // 如果其他人正在说
                    if (isOtherSpeaking) {
                        //判断是否超时
                        if (isActivityTimedOut()) {
                            LogHelper.write("接收amr语音超时而停止用户讲话。UserID=" + getSpeakerUserId());
                            stopOtherSpeak(getSpeakerUserId(), getSpeakerUserId());
                        }

                        //判断是否到达倒计时
                        else if (tickCount >= PttConfig.getPttSpeekTimeout()) {
                            LogHelper.write("其他用户讲话倒计时超时。UserID=" + getSpeakerUserId());
                            stopOtherSpeak(getSpeakerUserId(), getSpeakerUserId());
                        }
                    }

                    // 如果自己在说
                    else if (isSelfSpeaking) {
                        //判断是否到达倒计时
                        if (tickCount >= PttConfig.getPttSpeekTimeout()) {
                            LogHelper.write("自己讲话倒计时超时。UserID=" + getSpeakerUserId());
                            // stopSpeaking cancels this timer through stopCounter; the current run
                            // still finishes.
                            stopSpeaking();
                        }
                    }

                } catch (Exception er) {
                    er.printStackTrace();
                    LogHelper.write("SpeekControlHelper.speektimecounttimer.run Error:" + er.toString());
                }
            }
        }, 0, 1000);
    }

    /**
     * 停止计时器
     */
    private void stopCounter() {
        // Reports the last count with the end flag before the timer is cancelled.
        notifyCounter(tickCount, true);
        if (counterTimer != null) {
            counterTimer.cancel();
        }
    }

    private void vibrate() {
        try {
            // A 100 ms pulse; the null check skips devices without a vibrator service.
            Vibrator v = (Vibrator) context.getSystemService(android.content.Context.VIBRATOR_SERVICE);
            if (v != null) {
                v.vibrate(100);
            }
        } catch (Exception er) {
            er.printStackTrace();
            LogHelper.write("SpeekControlHelper.vibrate Error:" + er.toString());
        }
    }

    private void initSoundPool() {
        try {
            // Only the first call builds the pool.
            if (soundPool != null)
                return;

            // Up to 3 simultaneous streams on the configured PTT stream type. The load order
            // press, release, fail matches ids 1, 2 and 3 used by the play methods.
            soundPool = new SoundPool(3, AppConfig.getPttAudioStreamType(), 5);
            soundPool.load(context, R.raw.ptt_press, 1);
            soundPool.load(context, R.raw.ptt_release2, 1);
            soundPool.load(context, R.raw.ptt_fail, 1);
        } catch (Exception er) {
            er.printStackTrace();
            LogHelper.write("SpeekControlHelper.initPttSoundPool Error:" + er.toString());
        }
    }

    private void playPressSound() {
        try {
            // 不需要按键音时不播放
            if(DeviceChecks.isKeySoundDisabled()) {
                return;
            }

            if (soundPool != null) {
                // Sound id 1 at full volume on both channels, priority 0, no loop, normal rate.
                soundPool.play(1, 1, 1, 0, 0, 1);
                LogHelper.write("playPttPressSound!");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.write("SpeekControlHelper.playPttPressSound Error:" + ex.toString());
        }
    }

    private void playReleaseSound() {
        try {
            // 不需要按键音时不播放
            if(DeviceChecks.isKeySoundDisabled()) {
                return;
            }

            if (soundPool != null) {
                // Sound id 2, the release tone, with the same playback settings as the press
                // sound.
                soundPool.play(2, 1, 1, 0, 0, 1);
                LogHelper.write("playPttReleaseSound!");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.write("SpeekControlHelper.playPttReleaseSound Error:" + ex.toString());
        }
    }

    private void playFailSound() {
        try {
            // 不需要按键音时不播放
            if(DeviceChecks.isKeySoundDisabled()) {
                return;
            }

            if (soundPool != null) {
                // Sound id 3, the fail tone, with the same playback settings.
                soundPool.play(3, 1, 1, 0, 0, 1);
                LogHelper.write("playFailSound!");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.write("SpeekControlHelper.playFailSound Error:" + ex.toString());
        }
    }

    // 申请讲话权限
    protected int requestSpeakPermission() {
        try {
            // The request is sent while holding lock, and handleSpeakResult needs the same lock to
            // store the reply, so a fast reply cannot slip in before wait releases the lock and be
            // missed.
            synchronized (lock) {
                requestResult = -1;
                byte[] addbyte = ByteConvert.ConvertIntToBytes(SessionState.getInstance().getUserInfo().getCurrentGroup().getID());
                PTTRunTime.getInstance().sendBytes(new byte[]{0, 7}, addbyte);
                // Waits at most 5000 ms; without a reply, requestResult is still -1, which
                // onPostExecute reports as a network failure.
                lock.wait(5000);
            }
        } catch (InterruptedException er) {
            er.printStackTrace();
            // cancel(true) from stopSpeaking interrupts this wait, giving -1.
            requestResult = -1;
        } catch (Exception er) {
            er.printStackTrace();
            LogHelper.writeException("PTTSpeekerHelper.requestSpeek Error:", er);
            requestResult = -1;
        }
        return requestResult;
    }

    // 接收服务器发言结果
    private void handleSpeakResult(byte[] packet) {
        try {
            // Byte 11 of the reply is the result code passed on to onPostExecute; it is stored
            // even when no request is waiting.
            byte result = packet[11];
            synchronized (lock) {
                requestResult = result;
                lock.notifyAll();
            }

            LogHelper.write("收到话权申请回应包:" + result);
        } catch (Exception er) {
            er.printStackTrace();
            LogHelper.writeException("myOnReceivedTcpRequestSpeekResultPacket Error:", er);
        }
    }

    // 释放话权
    public static void releaseSpeak() {
        // Sends the release on a new thread so UI-thread callers such as onCancelled do no network
        // work; nothing is sent without a current group. The group id is read again inside the
        // thread.
        try {
            if (SessionState.getInstance().getUserInfo().getCurrentGroup() == null) {
                return;
            }

            Runnable run = new Runnable() {
                @Override
                public void run() {
                    try {
                        byte[] groupIdData = ByteConvert.ConvertIntToBytes(SessionState.getInstance().getUserInfo().getCurrentGroup().getID());
                        PTTRunTime.getInstance().sendBytes(new byte[]{0, 8}, groupIdData);
                    } catch (Exception er) {
                        er.printStackTrace();
                        LogHelper.writeException("PTTSpeekerHelper.releaseSpeek.run Error:", er);
                    }
                }
            };

            Thread releaseSpeekPermissionThread = new Thread(run);
            releaseSpeekPermissionThread.start();
        } catch (Exception er) {
            er.printStackTrace();
            LogHelper.writeException("PTTSpeekerHelper.releaseSpeek Error:", er);
        }
    }

    /**
     * Puts this user's 4-byte id before the encoded frame, the layout handleAudioPacket reads on
     * the receiving side, and sends it as type 5. Only the first dataLen bytes of data are copied.
     */
    public static void sendAudioData(byte[] data, int dataLen) {
        try {
            ByteBuffer b = ByteBuffer.allocate(dataLen + 4);
            byte[] fomUserid = ByteConvert.ConvertIntToBytes(SessionState
                    .getInstance().getUserInfo().getUserID());
            b.put(fomUserid);
            b.put(data, 0, dataLen);
            PTTRunTime.getInstance().sendBytes(new byte[]{0, 5}, b.array());
            ((Buffer) b).clear();
        } catch (Exception er) {
            er.printStackTrace();
            LogHelper.write("PTTSpeekerHelper.sendPTTAudioData Error:" + er.toString());
        }
    }

    /**
     * Created on the constructing thread's looper, so the permission dialog appears there even
     * when the recorder callback fires on another thread.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1002) {
                new AlertDialog.Builder(context).setTitle("录音被禁用")
                        .setIcon(android.R.drawable.ic_delete)
                        .setMessage("录音权限被禁止，请赋予本系统录音权限！\n" + "设置方案：设置->安全->应用权限->录音->PTT对讲->总是允许->重启系统。")
                        .setCancelable(false)// 设置不能点击返回键
                        .setNegativeButton("取消", null)
                        .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the system security settings screen, where the dialog text
                                // says the recording permission is granted.
                                Intent intent = new Intent("android.settings.SECURITY_SETTINGS");
                                context.startActivity(intent);

                            }
                        }).show();
            }
        }
    };

    /**
     * Only a denial shows the dialog; a grant is ignored.
     */
    private void onRecordPermissionChanged(boolean result) {
        if (!result) {
            // 录音权限被禁
            uiHandler.sendEmptyMessage(1002);
        }
    }

    private void showStatusText(String message) {
        if (statusListener != null)
            statusListener.onText(message);
    }

    /**
     * Goes to both the local callback and PTTRunTime; isSelf tells whether the turn is mine.
     */
    private void notifySpeakState(boolean isSpeaking, boolean isSelf) {
        if (stateCallback != null) stateCallback.setFlags(isSpeaking, isSelf);
        PTTRunTime.getInstance().notifyStateChanged(isSpeaking, isSelf);
    }

    private void notifyCounter(int secs, boolean isEnd) {
        if (timeListener != null) timeListener.onIdFlagChanged(secs, isEnd);
    }

    /**
     * A new thread for each call, so the grant listener runs off the caller's thread, with no
     * fixed order between rapid changes.
     */
    private void notifySpeakGrant(int groupId) {
        Runnable r = new SpeakGrantNotifier(groupId);
        new Thread(r).start();
    }

    public void setStatusListener(StringCallback statusListener) {
        this.statusListener = statusListener;
    }

    public void setStateCallback(FlagListener listener) {
        this.stateCallback = listener;
    }

    public void setTimeListener(IntBooleanCallback timeListener) {
        this.timeListener = timeListener;
    }

    public void setGrantListener(IntCallback grantListener) {
        this.grantListener = grantListener;
    }

    class SpeakGrantNotifier implements Runnable {
        private int grantValue;

        public SpeakGrantNotifier(int value) {
            grantValue = value;
        }

        @Override
        public void run() {
            if (grantListener != null) {
                grantListener.onIdSelected(grantValue);
            }
        }
    }

    private void registerListeners() {
    }

    /**
     * Does nothing while receiver is null.
     */
    private void unregisterSosReceiver() {
        PttActionReceiver localReceiver = receiver;
        if (localReceiver != null) {
            context.unregisterReceiver(localReceiver);
        }
    }

    /**
     * Broadcasts the SOS text with the show extra set to false.
     */
    private void sendSosBroadcast(String msg) {
        Intent intent = new Intent("com.tintele.ltd.sos.msg");
        intent.putExtra("msg", msg);
        intent.putExtra("show", false);
        context.sendBroadcast(intent);
    }

    /**
     * Maps PTT key broadcasts to requestSpeak and stopSpeaking and answers SOS messages; it calls
     * through speakHelper, which must be set before any broadcast arrives.
     */
    class PttActionReceiver extends BroadcastReceiver {

        PttSpeakHelper speakHelper;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.runbo.ptt.sq.start")) {
                speakHelper.requestSpeak();
            } else if (intent.getAction().equals("com.runbo.ptt.sq.end")) {
                speakHelper.stopSpeaking();
            } else if (intent.getAction().equals("com.runbo.sos.key.down")) {
                // 发送SOS消息
                speakHelper.sendSosBroadcast("Evrelin_MSG_SOS");
            } else if (intent.getAction().equals("com.runbo.sos.key.up")) {
            } else if (intent.getAction().equals("com.tintele.intercom.message.send")) {
                // 收到SOS消息
                String msg = intent.getStringExtra("msg");
                // An incoming SOS is acknowledged with a received message, and an acknowledgement
                // gets no reply, so two devices do not echo each other.
                if ("Evrelin_MSG_SOS".equals(msg)) {
                    speakHelper.sendSosBroadcast("Evrelin_MSG_SOS_RECEIVED");
                } else if ("Evrelin_MSG_SOS_RECEIVED".equals(msg)) {

                }
            }
        }
    }
}
