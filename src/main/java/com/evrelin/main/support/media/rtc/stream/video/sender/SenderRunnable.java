/*
 * Wraps one buffer, its timestamp and its type as a task, so that EasyPusher.push can run on an
 * executor thread instead of on the caller's thread.
 */
package com.evrelin.main.support.media.rtc.stream.video.sender;

import org.easydarwin.push.EasyPusher;

public class SenderRunnable implements Runnable{

	private EasyPusher easyPusher=null;
	private byte[] data;
	private long timestamp;
	private int type;

	public SenderRunnable(EasyPusher easyPusher, byte[] data, long timestamp, int type) {
		this.easyPusher = easyPusher;
		this.data = data;
		this.timestamp = timestamp;
		this.type = type;
	}
	@Override
	public void run() {
		// If the pusher is null, the task does nothing instead of throwing.
		if (easyPusher!=null) {
			easyPusher.push(data, timestamp, type);
		}
	}
}
