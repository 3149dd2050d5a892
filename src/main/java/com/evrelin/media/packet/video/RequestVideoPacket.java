/*
 * Carries a request to start or stop a camera, video or audio session between two users, together
 * with a push video URL and a screen orientation. It is built empty and filled through setters, or
 * built from a string handed to the inherited FromJson. The setters accept any int, so Action and
 * Direction are not checked against the constants.
 */
package com.evrelin.media.packet.video;

import com.evrelin.tcp.packet.Packet;

public class RequestVideoPacket extends Packet {

	public static final int TYPE_REQUEST_MONITOR_CAMERA = 0;// 请求监控摄像头
	public static final int TYPE_REQUEST_UPLOAD_VIDEO = 2;// 请求回传视频
	public static final int TYPE_REQUEST_VIDEO_CALL = 3;// 请求视频通话
	public static final int TYPE_REQUEST_AUDIO_CALL = 4;// 请求语音通话
	public static final int TYPE_REQUEST_CANCEL = 5;// 停止连接
	public static final int TYPE_CALL_END = 6;

	public static final int DIRECTION_PORTRAIT = 0;// 代表竖屏
	public static final int DIRECTION_LANDSCAPE = 1;// 代表横屏

	/**
	 * The string fields start as "" rather than null, so each getter returns "" until the field is
	 * set or parsed.
	 */
	private String FromUser = "";
	private String FromUserName = "";
	private String ToUser = "";
	/**
	 * Defaults to 0, which is also the value of TYPE_REQUEST_MONITOR_CAMERA, so an unset request
	 * reads as a monitor request.
	 */
	private int Action = 0;
	private String DarwinServerPushVideoURL = "";
	private int Direction = DIRECTION_PORTRAIT;

	public RequestVideoPacket() {

	}

	public RequestVideoPacket(String InputString) {
		FromJson(InputString);
	}

	public String getFromUser() {
		return FromUser;
	}

	public void setFromUser(String fromUser) {
		FromUser = fromUser;
	}

	public String getFromUserName() {
		return FromUserName;
	}

	public void setFromUserName(String fromUserName) {
		FromUserName = fromUserName;
	}

	public String getToUser() {
		return ToUser;
	}

	public void setToUser(String toUser) {
		ToUser = toUser;
	}

	public int getAction() {
		return Action;
	}

	public void setAction(int action) {
		Action = action;
	}

	public String getDarwinServerPushVideoURL() {
		return DarwinServerPushVideoURL;
	}

	public void setDarwinServerPushVideoURL(String darwinServerPushVideoURL) {
		DarwinServerPushVideoURL = darwinServerPushVideoURL;
	}

	public int getDirection() {
		return Direction;
	}

	public void setDirection(int direction) {
		Direction = direction;
	}

}
