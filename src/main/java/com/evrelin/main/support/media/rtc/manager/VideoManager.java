package com.evrelin.main.support.media.rtc.manager;

import com.evrelin.core.CachedData;
import com.evrelin.core.AppConfig;
import com.evrelin.core.PTTRunTime;
import com.evrelin.core.entity.PersonInfo;
import com.evrelin.main.support.common.CommonUtils;
import com.evrelin.main.support.media.rtc.VideoPush;
import com.evrelin.main.support.media.rtc.callback.ResultCallback;
import com.evrelin.media.WebServiceRunTime;
import com.evrelin.media.packet.video.RequestVideoPacket;
import com.evrelin.media.packet.video.RequestVideoResponsePacket;
import com.evrelin.util.LogHelper;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 功能说明：视频通话会话管理类
 * 主要用于进行视频回传请求、视频监控请求及RTSP推流地址的生成
 */
public class VideoManager {
    private static final String TAG = "VideoMan";

    private static VideoManager mInstance;
    /**
     * Non-null from the moment an upload is requested or accepted until clearOngoingRequest. Requests,
     * replies and the end notice all read it.
     */
    private RequestVideoPacket onGoingVideoUpload = null;//本次视频回传请求记录
    private int uniqId = 0;
    private ExecutorService mThreadPool;//缓存线程池，主要用于处理TCP的发送
    private ExecutorService mSingleThread;//单线程

    private VideoManager() {
        // Math.random is in [0,1), so the value is 0..99999. It is fixed for the process.
        uniqId = (int) (Math.random() * 100000);
        mThreadPool = Executors.newCachedThreadPool();
        mSingleThread = Executors.newSingleThreadExecutor();
    }

    /**
     * 视频会话管理类的单例模式
     *
     * @return 单例对象
     */
    public static VideoManager getInstance() {
        if (mInstance == null) {
            mInstance = new VideoManager();
        }
        return mInstance;
    }

    /**
     * 视频推流模块
     */
    private VideoPush floatVideoPush;

    public static boolean isPortrait = true;//是否是竖屏拍摄
    public static boolean enabled = true;//摄像头是否按传感器角度旋转预览和照片

    public synchronized void setVideoPush(VideoPush videoPush) {
        this.floatVideoPush = videoPush;
    }

    public synchronized VideoPush getVideoPush() {
        return floatVideoPush;
    }

    /**
     * @return 视频服务器地址 rtspIp
     */
    public String getRtspIp() {
        return AppConfig.getDarwinServerIp();
    }

    /**
     * @return 视频服务器端口 rtspPort
     */
    public String getRtspPort() {
        return String.valueOf(AppConfig.getDarwinServerPort());
    }

    /**
     * 将rtspId拼接成{channel}.sdp的模式返回
     *
     * @return rtspId
     */
    public String getRtspId() {
        return getAgoraChannel() + ".sdp";
    }

    /**
     * @return 本设备本次通话Id
     */
    public String getAgoraChannel() {
        // Format <prefix><userID>_<uniqId>, where the prefix is "1_" when
        // isMicOnlySupportOneAudioRecord is true. For example, user 42 with uniqId 7 gives 0_42_7.
        int myUserId = CachedData.getInstance().getLoginUserInfo().getUserID();
        String channelPrex = CommonUtils.isMicOnlySupportOneAudioRecord() ? "1_" : "0_";
        return channelPrex + myUserId + "_" + uniqId;
    }

    /**
     * 推流到 rtspIp 服务器的rtspId 资源标识符下
     *
     * @return Rtsp推流服务器地址
     */
    public String getMyRtspUrl() {
        return String.format(Locale.US, "rtsp://%s:%s/%s", getRtspIp(), getRtspPort(), getRtspId());
    }

    /**
     * 监控拉流服务器地址，资源标识符为 begin_end.sdp
     *
     * @param begin 开始
     * @param end   结束
     * @return Rtsp拉流服务器地址
     */
    public String getMonitorRtspUrl(int begin, int end) {
        // For example, begin 3 and end 5 give the resource 3_5.sdp.
        String rtspId = begin + "_" + end + ".sdp";
        return String.format(Locale.US, "rtsp://%s:%s/%s", getRtspIp(), getRtspPort(), rtspId);
    }

    /**
     * 保存本次视频回传请求
     *
     * @param onGoingVideo 本次视频回传请求
     */
    public void acceptRequestVideoPacket(RequestVideoPacket onGoingVideo) {
        // A second request overwrites the first; this is only logged.
        if (onGoingVideoUpload != null) {
            LogHelper.write(TAG, "!!! acceptRequestVideoPacket, but onGoingVideoUpload != null !!!");
        }
        onGoingVideoUpload = onGoingVideo;
    }

    /**
     * @return 获取本次视频回传记录
     */
    public RequestVideoPacket getOngoingRequest() {
        return onGoingVideoUpload;
    }

    /**
     * 本次视频回传流程结束
     */
    public void clearOngoingRequest() {
        onGoingVideoUpload = null;
    }

    /**
     * 向服务端请求视频回传
     */
    public void requestUploadVideo(int module, String adminName, ResultCallback videoUIListener) {
        // Runs on the single worker thread. It does nothing but log when an upload is already recorded.
        mSingleThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (onGoingVideoUpload == null) {
                        //先登录视频服务器
                        String userAccount = CachedData.getInstance().getLoginUserInfo().getUserID() + ":" + CachedData.getInstance().getLoginUserInfo().getUserAccount();
                        boolean DoAddVideoUserAccountResult = WebServiceRunTime.DoAddVideoUserAccount(userAccount);

                        if (DoAddVideoUserAccountResult) {
                            RequestVideoPacket requestUploadVideoPromptPacket = new RequestVideoPacket();
                            requestUploadVideoPromptPacket.setAction(RequestVideoPacket.TYPE_REQUEST_UPLOAD_VIDEO);//申请上传视频
                            requestUploadVideoPromptPacket.setFromUser(CachedData.getInstance().getLoginUserInfo().getUserAccount());
                            // A null adminName sends to "10000", the same account IPCallManager
                            // calls the command center.
                            if (adminName == null) {
                                requestUploadVideoPromptPacket.setToUser("10000");
                            } else {
                                requestUploadVideoPromptPacket.setToUser(adminName);
                            }
                            requestUploadVideoPromptPacket.setDarwinServerPushVideoURL(getMyRtspUrl());//设置自身URl
                            requestUploadVideoPromptPacket.setFromUserName(CachedData.getInstance().getLoginUserInfo().getPersonName());//设置本人名称
                            // Recorded before sending, so if the send throws, the catch clears it
                            // again.
                            onGoingVideoUpload = requestUploadVideoPromptPacket;
                            PTTRunTime.getInstance().sendPacket(requestUploadVideoPromptPacket);
                            // Success only means the packet was handed off without an exception,
                            // not that the peer accepted it.
                            if (videoUIListener != null) {
                                videoUIListener.onSuccess("发送成功");
                            }
                            LogHelper.write(TAG, "sendRequestUploadVideo 发送成功");
                        } else {
                            //登录视频服务器失败，当前视频回传任务失败
                            LogHelper.write(TAG, "sendRequestUploadVideo failed, 启动视频回传失败。原因：登录视频服务器失败");
                            clearOngoingRequest();
                            if (videoUIListener != null) {
                                videoUIListener.onFailure("启动视频回传失败。原因：登录视频服务器失败.");
                            }
                        }
                    } else {
                        LogHelper.write(TAG, "sendRequestUploadVideo failed, onGoingVideoUpload not null !!!");
                    }

                } catch (Exception e) {
                    clearOngoingRequest();
                    e.printStackTrace();
                    LogHelper.write(TAG, "MediaService.requestUploadVideo Error: " + e);
                    if (videoUIListener != null) {
                        videoUIListener.onFailure("启动视频回传失败");
                    }
                }
            }
        });

    }

    /**
     * 结束视频回传后，发送给服务器
     */
    public void sendStopUploadResponse() {
        // Builds the end notice from the recorded request. From/to are kept when this user made
        // the request and swapped otherwise.
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (onGoingVideoUpload != null) {
                        RequestVideoResponsePacket requestModuleRPacket = new RequestVideoResponsePacket();
                        requestModuleRPacket.setAction(RequestVideoResponsePacket.TYPE_CALL_END);
                        if (CachedData.getInstance().getLoginUserInfo().getUserAccount().equals(onGoingVideoUpload.getFromUser())) {

                            requestModuleRPacket.setFromUser(onGoingVideoUpload.getFromUser());
                            requestModuleRPacket.setToUser(onGoingVideoUpload.getToUser());
                        } else {
                            requestModuleRPacket.setFromUser(onGoingVideoUpload.getToUser());
                            requestModuleRPacket.setToUser(onGoingVideoUpload.getFromUser());
                        }
                        PTTRunTime.getInstance().sendPacket(requestModuleRPacket);
                        // Cleared only after a successful send; if the send throws, the record
                        // stays.
                        clearOngoingRequest();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogHelper.writeException("Error:", e);
                }

            }
        });
    }

    /**
     * 响应本次视频回传请求，回复接受结果及本地推流地址
     */
    public void sendAcceptRequestVideoResponsePacket() {
        // Replies to a request this device received: echoes its action, swaps from/to and adds
        // this device's push URL. The record is kept.
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (onGoingVideoUpload != null) {
                        RequestVideoResponsePacket responsePacket = new RequestVideoResponsePacket();
                        responsePacket.setAction(onGoingVideoUpload.getAction());
                        responsePacket.setFromUser(onGoingVideoUpload.getToUser());
                        responsePacket.setToUser(onGoingVideoUpload.getFromUser());
                        responsePacket.setResult(true);
                        responsePacket.setMessage(CachedData.getInstance().getLoginUserInfo().getPersonName());//本人名称
                        responsePacket.setDarwinServerPushVideoURL(getMyRtspUrl());//本地Rtsp推流地址
                        PTTRunTime.getInstance().sendPacket(responsePacket);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogHelper.writeException("Error:", e);
                }
            }
        });

    }


    /**
     * 向对应用户发送监控视频请求
     *
     * @param mTargetPerson     监控对象
     * @param videoUIListener   回调
     */
    public void requestMonitorVideo(final PersonInfo mTargetPerson, ResultCallback videoUIListener) {

        // Both checks run on the caller's thread and return without calling videoUIListener.
        if (!AppConfig.isPushVideoToCommandCenter()) {
            LogHelper.write(TAG, "request monitor failed, RtspStream disabled bu server config");
            return;
        }
        if (mTargetPerson == null) {
            LogHelper.write(TAG, "request monitor failed, target person is null");
            return;
        }
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    RequestVideoPacket reqMonitorVideoPromptPacket = new RequestVideoPacket();
                    reqMonitorVideoPromptPacket.setAction(RequestVideoPacket.TYPE_REQUEST_MONITOR_CAMERA);//要求监控
                    reqMonitorVideoPromptPacket.setFromUser(CachedData.getInstance().getLoginUserInfo().getUserAccount());
                    reqMonitorVideoPromptPacket.setToUser(mTargetPerson.getUserAccount());
                    reqMonitorVideoPromptPacket.setFromUserName(CachedData.getInstance().getLoginUserInfo().getPersonName());//设置本人名称
                    PTTRunTime.getInstance().sendPacket(reqMonitorVideoPromptPacket);
                    if (videoUIListener != null) {
                        videoUIListener.onSuccess("发送成功");
                    }
                    LogHelper.write(TAG, "sendRequestMonitorVideo 发送成功");
                } catch (Exception e) {
                    e.printStackTrace();
                    LogHelper.write(TAG, "sendRequestMonitorVideo Error: " + e);
                    if (videoUIListener != null) {
                        videoUIListener.onFailure("启动视频监控失败");
                    }
                }
            }
        });

    }

    /**
     * 发送停止监控通知
     * @param userAccount   停止监控对象
     */
    public void stopMonitorVideo(String userAccount) {
        // Uses the same end action 6 as sendStopUploadResponse, but leaves
        // onGoingVideoUpload untouched.
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    RequestVideoResponsePacket responsePacket = new RequestVideoResponsePacket();
                    responsePacket.setAction(RequestVideoResponsePacket.TYPE_CALL_END);
                    responsePacket.setFromUser(CachedData.getInstance().getLoginUserInfo().getUserAccount());
                    responsePacket.setToUser(userAccount);
                    PTTRunTime.getInstance().sendPacket(responsePacket);
                    LogHelper.write(TAG, "sendStopMonitorVideo 发送成功");
                } catch (Exception e) {
                    e.printStackTrace();
                    LogHelper.writeException("Error:", e);
                }
            }
        });


    }
}
