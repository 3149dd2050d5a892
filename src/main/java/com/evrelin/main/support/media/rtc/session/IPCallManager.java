/*
 * Sends call-request and call-release packets for a temporary IP voice call to account 10000
 * through PTTRunTime. A single lazily made instance fixes a time-based id when it is created, so
 * every channel name it builds for the logged-in user stays the same and a release matches its
 * request. Both sends are queued on one worker thread, which runs them in submission order away
 * from the caller's thread.
 */
package com.evrelin.main.support.media.rtc.session;

import com.evrelin.core.CachedData;
import com.evrelin.core.PTTRunTime;
import com.evrelin.media.packet.CallReleasePacket;
import com.evrelin.media.packet.CallRequestPacket;
import com.evrelin.util.LogHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 功能说明：IP通话管理
 * 该类进行临时IP语音通话的相关业务操作
 */
public class IPCallManager {
    private static final String TAG = "IPCallManager";

    private static IPCallManager mInstance;
    /**
     * Set once in the constructor from the clock, so it stays fixed for the life of the instance.
     */
    private long uniqId = 0;

    private ExecutorService mThreadPool;//缓存线程池，主要用于处理TCP的发送
    /**
     * Runs one task at a time in the order submitted.
     */
    private ExecutorService mSingleThread;//单线程

    private IPCallManager() {
        uniqId = System.currentTimeMillis();
        mThreadPool = Executors.newCachedThreadPool();
        mSingleThread = Executors.newSingleThreadExecutor();
    }

    /**
     * Created on first call; later calls return the same instance and the same channel id.
     */
    public static IPCallManager getInstance() {
        if (mInstance == null) {
            mInstance = new IPCallManager();
        }
        return mInstance;
    }

    /**
     * With user ID 42 and uniqId 123, this returns ip_42_123, the same for both the request and
     * the release.
     */
    public String getAgoraChannel() {
        return "ip_" + CachedData.getInstance().getLoginUserInfo().getUserID() + "_" + uniqId;
    }

    /**
     * 向指挥中心发送呼叫通知
     */
    public void sendCallRequest() {
        // Sent on a single worker thread. Failures are only logged, and the caller is never told.
        mSingleThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    CallRequestPacket mCallRequestPacket = new CallRequestPacket();
                    mCallRequestPacket.setCallerId(CachedData.getInstance().getLoginUserInfo().getUserAccount());
                    mCallRequestPacket.setCallerName(CachedData.getInstance().getLoginUserInfo().getPersonName());
                    String dispatchCenterAccount = "10000";
                    mCallRequestPacket.setCalledId(dispatchCenterAccount);
                    mCallRequestPacket.setCalledName("指挥中心");
                    mCallRequestPacket.setCallType(CallRequestPacket.TYPE_IPCALL);
                    mCallRequestPacket.setChannelName(getAgoraChannel());
                    PTTRunTime.getInstance().sendPacket(mCallRequestPacket);
                } catch (Exception e) {
                    LogHelper.writeException("IPCallHelper.sendCallRequest Error:" + e.toString(), e);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 发送挂断通知
     */
    public void sendCallEnd() {
        // Queued behind any earlier request on the same thread, so a release is never sent before
        // a request that was submitted earlier.
        mSingleThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Unlike the request, this carries no caller or called name, and it reuses the
                    // request packet's call-type constant.
                    CallReleasePacket mCallReleasePacket = new CallReleasePacket();
                    mCallReleasePacket.setCallerId(CachedData.getInstance().getLoginUserInfo().getUserAccount());
                    String dispatchCenterAccount = "10000";
                    mCallReleasePacket.setCalledId(dispatchCenterAccount);
                    mCallReleasePacket.setCallType(CallRequestPacket.TYPE_IPCALL);
                    mCallReleasePacket.setChannelName(getAgoraChannel());
                    PTTRunTime.getInstance().sendPacket(mCallReleasePacket);
                } catch (Exception e) {
                    // As with the request, a failure is only logged, and the caller is not told.
                    LogHelper.write(TAG, "Exception:" + e);
                }
            }
        });
    }

}
