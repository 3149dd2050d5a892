// Stand-in for Agora RTC's IRtcEngineEventHandler: the callbacks the stand-in RtcEngine fires
// (join success when joinChannel is called, leave when leaveChannel is called). No peer ever
// joins, so the remote-user callbacks are never fired.
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {
    public static class RtcStats {
        public int totalDuration;
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) { }
    public void onRejoinChannelSuccess(String channel, int uid, int elapsed) { }
    public void onLeaveChannel(RtcStats stats) { }
    public void onUserJoined(int uid, int elapsed) { }
    public void onUserOffline(int uid, int reason) { }
    public void onUserMuteVideo(int uid, boolean muted) { }
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) { }
    public void onWarning(int warn) { }
    public void onError(int err) { }
}
