/*
 * Plays blocks of PCM samples through an AudioTrack on a background thread. Callers push short
 * arrays into a bounded queue with addData. startPlaying starts a thread whose run builds the
 * track and drains the queue until stopPlaying clears the flag and interrupts it. The single
 * instance holds the queue, track and thread shared by callers and the playback thread.
 */
package com.evrelin.ptt.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.evrelin.core.AppConfig;
import com.evrelin.main.support.AppContextHolder;
import com.evrelin.main.support.common.CommonUtils;
import com.evrelin.util.LogHelper;

import java.util.concurrent.ArrayBlockingQueue;

public class AudioPlayer implements Runnable {


	String LOG = "AudioPlayer";
	private static AudioPlayer player = null;
	/**
	 * Holds at most 1000 blocks. Once it is full, new blocks are refused rather than waited for.
	 */
	private ArrayBlockingQueue<AudioData> maudioDataQueue = new ArrayBlockingQueue<AudioData>(1000);
	private AudioTrack audioTrack;
	private Thread playthread;
	/**
	 * Volatile so that the playback thread sees stopPlaying's change to false on its next loop
	 * check.
	 */
	private volatile boolean isPlaying = false;

	private AudioPlayer() {

	}

	public static AudioPlayer getInstance() {
		if (player == null)
			player = new AudioPlayer();
		return player;
	}

	public void addData(short[] data, int size) {
		AudioData dt = new AudioData(data, size);

		// offer never blocks, so with 1000 blocks already queued the new block is dropped and only
		// logged.
		if (!maudioDataQueue.offer(dt)) {
			LogHelper.write("AudioPlayer.addData 失败。可能超过缓存最大数量。");
		}
	}

	private boolean initAudioTrack() {
		int minBufferSize = AudioTrack.getMinBufferSize(AudioConfig.samplingRate, AudioConfig.PLAYER_CHANNEL_CONFIG, AudioConfig.AUDIO_FORMAT);
		if (minBufferSize < 0) {
			Log.e(LOG, LOG + "initialize error!");
			return false;
		}

		try {
			if (CommonUtils.isVivoV2002A()) {
				AudioManager mAudioManager = (AudioManager) AppContextHolder.getInstance().getAppContext().getSystemService(Context.AUDIO_SERVICE);
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}
		} catch (Exception er) {
			Log.e(LOG, LOG + "initAudioTrack error!" + er);
		}

		// Later checks override earlier ones. A plugged Bluetooth headset therefore forces
		// STREAM_VOICE_CALL even on a device where the previous check chose STREAM_MUSIC.
		int StreamType = CommonUtils.isUseVoiceCallChannel() ? AudioManager.STREAM_VOICE_CALL : AppConfig.getPttAudioStreamType();
		if (CommonUtils.isShuGuoS1())
			StreamType = AudioManager.STREAM_MUSIC;
		if (CommonUtils.isBluetoothHeadSetPlug())//当有蓝牙一体耳机插入时，使用VOICE_CALL通道
			StreamType = AudioManager.STREAM_VOICE_CALL;
		audioTrack = new AudioTrack(
				StreamType,
				AudioConfig.samplingRate,
				AudioConfig.PLAYER_CHANNEL_CONFIG,
				AudioConfig.AUDIO_FORMAT,
				minBufferSize, AudioTrack.MODE_STREAM
		);
		LogHelper.write("PTTAudioPlayer.StreamType=" + AppConfig.getPttAudioStreamType());
		audioTrack.setStereoVolume(1.0f, 1.0f);

		audioTrack.play();
		return true;
	}

	private void playFromList() throws Exception {
		while (isPlaying) {
			try {
				// take blocks until a block arrives. The interrupt from stopPlaying wakes it with
				// an exception that is caught below, and then the loop sees isPlaying false and
				// exits.
				AudioData dt = maudioDataQueue.take();
				audioTrack.write(dt.getRealData(), 0, dt.getSize());
				audioTrack.flush();

			} catch (Exception ex) {
				LogHelper.write("playFromList", ex.toString());
			}
		}
	}

	public void startPlaying() {
		if (isPlaying) {
			Log.e(LOG, "验证播放器是否打开" + isPlaying);
			return;
		}
		// Drops blocks left from an earlier session so that stale audio is not played.
		maudioDataQueue.clear();
		isPlaying = true;
		playthread = new Thread(this);
		playthread.start();
	}

	public void run() {
		try {
			if (!initAudioTrack()) {
				Log.i(LOG, "播放器初始化失败");
				// Resetting the flag lets a later startPlaying call try again.
				isPlaying = false;
				return;
			}
			Log.e(LOG, "开始播放");
			try {
				playFromList();
			} catch (Exception e) {
				e.printStackTrace();
				LogHelper.write("AudioPlayer.run.playFromList Error:" + e.toString());
			}//结束播放音频
			Log.d(LOG, LOG + "end playing");
		} catch (Exception ex) {
			ex.printStackTrace();
			LogHelper.write("AudioPlayer.run Error:" + ex.toString());
		} finally {
			// The track is stopped if it is still in the playing state, and always released.
			if (audioTrack != null) {
				try {
					if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
						audioTrack.stop();//停止播放
				} catch (Exception e) {
					LogHelper.write("AudioPlayer.run stop Error:" + e.toString());
				}
				audioTrack.release();//释放资源
			}
		}
	}

	public void stopPlaying() {
		isPlaying = false;
		if (playthread != null && !playthread.isInterrupted()) {
			// The interrupt is needed because the thread may sit blocked in take with an empty
			// queue.
			playthread.interrupt();
		}
		maudioDataQueue.clear();
	}


	/**
	 * Only discards queued audio. The playback thread keeps running and waits for new data.
	 */
	public void stopPlay() {
		maudioDataQueue.clear();
	}

}
