/*
 * Mirrors the fields of RequestVideoPacket, without the sender name, and adds a Result flag and a
 * Message text. The shared action codes have the same values as in the request packet, and two
 * more codes cover the flash light and camera switching. It is built empty, or from a string
 * passed to the inherited FromJson.
 */
package com.evrelin.media.packet.video;

import com.evrelin.tcp.packet.Packet;

public class RequestVideoResponsePacket extends Packet {

	public static final int TYPE_REQUEST_MONITOR_CAMERA = 0;// 请求监控摄像头
	public static final int TYPE_REQUEST_UPLOAD_VIDEO = 2;// 请求回传视频
	public static final int TYPE_REQUEST_VIDEO_CALL = 3;// 请求视频通话
	public static final int TYPE_REQUEST_AUDIO_CALL = 4;// 请求语音通话
	public static final int TYPE_REQUEST_CANCEL = 5;// 请求停止连接
	public static final int TYPE_CALL_END = 6;
	/**
	 * Codes 10 and 11 appear only in this class, not among the request packet's constants.
	 */
	public static final int TYPE_TOGGLE_FLASH_LIGHT = 10;// 摄像头闪光灯开关
	public static final int TYPE_SWITCH_CAMERA = 11;// 切换摄像头

	public static final int DIRECTION_PORTRAIT = 0;// 代表竖屏
	public static final int DIRECTION_LANDSCAPE = 1;// 代表横屏

	private String FromUser = "";
	private String ToUser = "";
	private int Action = 0;
	/**
	 * Starts false, so a response that never sets it reads as a failure.
	 */
	private boolean Result = false;
	private String Message = "";
	private String DarwinServerPushVideoURL = "";
	private int Direction = DIRECTION_PORTRAIT;

	public RequestVideoResponsePacket() {

	}

	public RequestVideoResponsePacket(String InputString) {
		FromJson(InputString);
	}

	public String getFromUser() {
		return FromUser;
	}

	public void setFromUser(String fromUser) {
		FromUser = fromUser;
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

	public boolean getResult() {
		return Result;
	}

	public void setResult(boolean result) {
		Result = result;
	}

	public String getMessage() {
		return Message;
	}

	public void setMessage(String message) {
		Message = message;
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
