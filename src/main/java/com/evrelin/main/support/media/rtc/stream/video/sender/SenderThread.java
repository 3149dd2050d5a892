/*
 * Queues audio pushes and video pushes onto two separate single-thread executors. Each stream
 * keeps its submission order, and a slow push on one stream does not hold up the other. The pusher
 * can be given in the constructor or set later. Sends made while it is null are dropped, and so
 * are sends made after destroy has shut the executors down.
 */
package com.evrelin.main.support.media.rtc.stream.video.sender;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.easydarwin.push.EasyPusher;

public class SenderThread {
	private EasyPusher mEasyPusher=null;
	private ExecutorService mAudioExecutor;
	private ExecutorService mVideoExecutor;

	public void setEasyPusher(EasyPusher easyPusher) {
		this.mEasyPusher = easyPusher;
	}

	public SenderThread(){
		mAudioExecutor = Executors.newSingleThreadExecutor();
		mVideoExecutor = Executors.newSingleThreadExecutor();
	}

	public SenderThread(EasyPusher easyPusher) {
		this();
		this.mEasyPusher = easyPusher;
	}

	/**
	 * The data array is handed to the task as is, so the caller should not reuse it until the push
	 * has run.
	 */
	public void sendAudioAsync(byte[] data, long timestamp, int type) {
		if (!mAudioExecutor.isShutdown()) {
			try {
				if (mEasyPusher != null) {
					mAudioExecutor.execute(new SenderRunnable(mEasyPusher, data, timestamp, type));
				}
			} catch (RejectedExecutionException e) {
			}
		}
	}

	public void sendVideoAsync(byte[] data, long timestamp, int type) {
		if (!mVideoExecutor.isShutdown()) {
			try {
				if (mEasyPusher != null) {
					mVideoExecutor.execute(new SenderRunnable(mEasyPusher, data, timestamp, type));
				}
			} catch (RejectedExecutionException e) {
			}
		}
	}

	public void destroy() {
		try {
			if (!mAudioExecutor.isShutdown()) {
				mAudioExecutor.shutdown();
				// Waits up to five seconds for queued audio pushes to finish before moving on to
				// the video executor.
				mAudioExecutor.awaitTermination(5000, TimeUnit.MILLISECONDS);
			}
			if (!mVideoExecutor.isShutdown()) {
				mVideoExecutor.shutdown();
				mVideoExecutor.awaitTermination(5000, TimeUnit.MILLISECONDS);
			}
		} catch (Exception e) {
		}
	}
}
