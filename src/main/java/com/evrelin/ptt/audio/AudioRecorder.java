/*
 * Captures microphone audio on its own thread, cleans and Speex-encodes each frame, and hands the
 * bytes to the talk sender and to the talk-history recorder. start() prepares the AudioRecord
 * through init() and launches run(). stop() clears the volatile flag, so run() leaves its loop,
 * releases the recorder and then releases the speak state. SpeexCodec.init must already have run,
 * because the frame size and all processing calls come from it.
 */
package com.evrelin.ptt.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import com.evrelin.ptt.PttSpeakHelper;
import com.evrelin.ptt.listener.BooleanCallback;
import com.evrelin.core.AppConfig;
import com.evrelin.util.LogHelper;

public class AudioRecorder implements Runnable {
	private String tag = "Recorder";

	private AudioRecord recorder;

	private Thread m_Thread;
	/**
	 * Written by start and stop on the caller's thread and read by the capture loop, hence
	 * volatile.
	 */
	private volatile boolean m_IsRecording = false;
	private BooleanCallback listener;

	private short[] buffer = null;
	/**
	 * Samples per read; init replaces it with SpeexCodec's frame size, e.g. 160 at 8000 Hz.
	 */
	private int frameSize = 160;

	public AudioRecorder() {
		init();
	}

	/**
	 * Builds the buffer and recorder only when they are null, so a new recorder is created after
	 * run() has nulled the old one. Returns false on a bad buffer size, or on an
	 * IllegalArgumentException from the constructor, which is also reported as refused permission.
	 */
	private boolean init() {
		try {
			frameSize = SpeexCodec.getFrameSize();
			int iMinBufSize = AudioRecord.getMinBufferSize(AudioConfig.samplingRate,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT);

			if (iMinBufSize == AudioRecord.ERROR_BAD_VALUE) {
				Log.e(tag, "audioBufSize error");
				return false;
			}

			Log.e(tag, "AudioRecord初始化的 minbuffersize是 " + iMinBufSize);

			if (buffer == null)
				buffer = new short[frameSize];
			try {
				if (recorder == null)
					recorder = new AudioRecord(AppConfig.getPttAudioResource(),
						AudioConfig.samplingRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT, iMinBufSize);
			}catch (IllegalArgumentException e)
			{
				e.printStackTrace();
				LogHelper.writeException("AudioRecorder.init.IllegalArgumentException:",e);
				notifyPermission(false);
				return false;
			}

				return true;
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.writeException("AudioRecorder.init Error:", e);
		}
		return false;
	}

	public boolean start() {
		if (m_IsRecording) {
			return true;
		}

		// A previous capture thread may still be releasing the recorder; joining it first keeps
		// init from reusing a recorder that run() is about to release and null.
		if (m_Thread != null && m_Thread.isAlive()) {
			try {
				m_Thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}

		if(!init())
		{
			return false;
		}

		// Set before the thread starts so run() enters its loop at once.
		m_IsRecording = true;
		m_Thread = new Thread(this);
		m_Thread.start();
		return true;
	}

	public void stop() {
		try {
			// Clearing the flag ends the loop in run(), which then releases the recorder itself.
			m_IsRecording = false;
			if (recorder != null) {
				recorder.stop();
			}

			if (m_Thread != null) {
				m_Thread.interrupt();
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.write("RecordingAudio.stopRecording Error:" + e.toString());
		}
	}

	public void release() {
		try {
			if (recorder != null) {
				stop();
				recorder.release();
				recorder = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.writeException("AudioRecorder.release error:", e);
		}
	}

	@Override
	public void run() {
		try {
			final AudioRecord rec = recorder;
			if (rec == null)
			{
				notifyPermission(false);
				return;
			}

			try
			{
				rec.startRecording();
			}catch (Exception e)
			{
				e.printStackTrace();
				LogHelper.writeException("RecordingAudio.startRecording Error:",e);
			}

			// A recorder that did not reach the recording state is treated as refused permission:
			// it is released and the listener gets false.
			if (rec.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
				rec.release();
				recorder = null;
				m_IsRecording = false;
				notifyPermission(false);
				return;
			}

			while (m_IsRecording) {
				try {
					int bufferReadResult = rec.read(buffer, 0,frameSize);
					if (bufferReadResult > 0) {
						String er = "";
						// Noise suppression and then preprocessing act on buffer before it is
						// encoded.
						int iResult = SpeexCodec.webRtcNS(buffer, buffer.length);
						if (iResult != 0) {
							er = "使用WebRtc定点噪音抑制器失败！错误码：" + iResult;
							LogHelper.write(er);
						}

						Long timestamp = new Long(1);
						iResult = SpeexCodec.preprocess(buffer, timestamp);
						if (iResult != 0) {
							er = "使用Speex预处理器失败！错误码：" + iResult;
							LogHelper.write(er);
						}

						// The output array is sized by the number of samples read, e.g. 160 bytes
						// for a full 8 kHz frame; only the encoded length returned is sent.
						byte[] encoded = new byte[bufferReadResult];
						Long size = new Long(encoded.length);
						int encodedLen = SpeexCodec.encode(buffer, encoded, size);
						if (encodedLen > 0) {
							PttSpeakHelper.sendAudioData(encoded, encodedLen);
							//麦克风的音频数据传递到本地录音器
							GroupTalkRecorder.getInstance().pushAudioData(encoded,encodedLen);
						}
					} else {
						Log.e("audiorecorder", "读取PCM音频数据出错： " + bufferReadResult);
						LogHelper.write("读取PCM音频数据出错： " + bufferReadResult);
					}
				} catch (Exception e) {
					e.printStackTrace();
					LogHelper.write("RecordingAudio.While Error:" + e.toString());
				}
			}

			// Teardown runs on this thread after the loop; releaseSpeak follows the 200 ms pause
			// and runs even if the sleep is interrupted.
			rec.release();
			recorder = null;
			m_IsRecording = false;
			try {
				Thread.sleep(200);
			} catch (Exception e) {
			}finally {
				PttSpeakHelper.releaseSpeak();
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.writeException("RecordingAudio Error:", e);
		}
	}

	/**
	 * Every call in this class passes false; the listener is optional.
	 */
	private void notifyPermission(boolean isAllowed) {
		if (listener != null)
			listener.onResult(isAllowed);

		LogHelper.write("录音权限：" + isAllowed);
	}

	public void setListener(BooleanCallback listener) {
		this.listener = listener;
	}
}
