/*
 * Captures 16 kHz mono 16-bit microphone audio and sends each 640-byte frame to every subscribed
 * consumer Handler. All AudioRecord work runs on one audio-priority HandlerThread, driven by
 * messages that the public methods post, so create, start, read, stop and release never run
 * concurrently. Consumers join with micOn and leave with micOff; the consumer map is guarded by
 * its own monitor, and one consumer is marked as the reader whose micOn queues a read.
 * change2QttMicManager tells every consumer to switch and wakes a waiting thread once recording
 * stops.
 */
package com.evrelin.main.support.media.rtc.sound;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.ArrayMap;

import com.evrelin.main.support.common.CommonUtils;
import com.evrelin.util.LogHelper;

public class MicManager {
	private static final String TAG = "AudioRec";
	private static final int MSG_CREATE_AUDIO_RECORD = 1;
	private static final int MSG_START_RECORD = 3;
	private static final int MSG_STOP_RECORD = 4;
	private static final int MSG_SHUTDOWN = 5;
	private static final int MSG_READ_MIC = 6;
	private static final int MSG_NOTIFY_CHANGE_2_QTT = 7;

	public static final int MSG_ON_AUDIO_DATA_AVAILABLE = 100;
	public static final int MSG_CHANGE_2_QTT_MIC_MANAGER = 101;
	private static final int sampleRate = 16000;
	private static final int pcmBits = 16;
	private static final int channel = 1;
	private static MicManager mInstance = null;
	private AudioRecord mRecord;

	private int min_mic_buf;
	/**
	 * 640 bytes is 320 samples, i.e. 20 ms at 16000 samples/s × 2 bytes.
	 */
	private int SIZEOF_PCM_FRAME_SIZE_IN_BYTE;
	/**
	 * Single read buffer handed to every consumer; each read overwrites it in place.
	 */
	private byte[] m_buf_in_byte;
	private short[] m_buf_in_short;
	private int noMicDataCnt = 0;
	private long readMicTimestamp = 0;
	private HandlerThread mWorkingThread;
	private Handler mHandler;
	/**
	 * Set by change2QttMicManager; notified and cleared by stopRecord the next time an active
	 * recording is stopped.
	 */
	private Object qttMicDriverLocker = null;
	private boolean bEnableQttPcm = false;
	private NoiseSuppressor mNS;
	private AcousticEchoCanceler mAEC;

	/**
	 * Runs on mWorkingThread, so every recorder operation touches AudioRecord from that one
	 * thread.
	 */
	private Handler.Callback mCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_READ_MIC:
				readMic();
				break;
			case MSG_CREATE_AUDIO_RECORD:
				createAudioRecord();
				break;
			case MSG_START_RECORD:
				startRecord();
				break;
			case MSG_STOP_RECORD:
				stopRecord();
				break;
			case MSG_SHUTDOWN:
				destroyRecorder();
				break;
			case MSG_NOTIFY_CHANGE_2_QTT:
				notifyConsumerChange2QttMic();
				break;

			default:
				break;
			}
			return false;
		}
	};
	// Consumer whose micOn call triggers mic reading; 0 when none.
	Long readMicThreadId = Long.valueOf(0);
	// Audio consumers keyed by thread id, with their callback handlers.
	private final ArrayMap<Long, Handler> mConsumerArray = new ArrayMap<Long, Handler>();

	/**
	 * Buffers must be sized before createRecorder queues creation, and the thread must be started
	 * before getLooper can return its looper.
	 */
	private MicManager() {
		calculateMinMicBuf();
		mWorkingThread = new HandlerThread(TAG, android.os.Process.THREAD_PRIORITY_AUDIO);
		mWorkingThread.start();
		mHandler = new Handler(mWorkingThread.getLooper(), mCallback);
		createRecorder();
	}

	public static synchronized MicManager getInstance() {
		if (mInstance == null) {
			mInstance = new MicManager();
		}
		return mInstance;
	}

	public static boolean isExisted() {
		return (mInstance != null);
	}

	private void calculateMinMicBuf() {
		min_mic_buf = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		SIZEOF_PCM_FRAME_SIZE_IN_BYTE = 640;
		m_buf_in_byte = new byte[SIZEOF_PCM_FRAME_SIZE_IN_BYTE];
	}

	public void createRecorder() {
		mHandler.sendEmptyMessage(MSG_CREATE_AUDIO_RECORD);
	}

	/**
	 * No-op when a recorder exists. On any failure mRecord stays null, and readMic retries
	 * creation on its next message.
	 */
	private void createAudioRecord() {

		if (mRecord == null) {
			try {
				int audioSource = MediaRecorder.AudioSource.MIC;
				if (CommonUtils.isMicOnlySupportOneAudioRecord()) {
					audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
				}
				mRecord = new AudioRecord(audioSource, sampleRate, pcmBits * channel, AudioFormat.ENCODING_PCM_16BIT,
						min_mic_buf);
				if (mRecord.getState() != AudioRecord.STATE_INITIALIZED) {
					LogHelper.write(TAG, "m_rec not STATE_INITIALIZED " + mRecord.getState());
					mRecord = null;
				}
			} catch (IllegalArgumentException e) {
				LogHelper.write(TAG, "create AudioRecord " + "sample_rate " + sampleRate + " channel " + channel
						+ " min_mic_buf " + min_mic_buf + " \n " + e);
				mRecord = null;
			}

			if (mRecord != null) {
				// Effects bind to the recorder's session id; create returns null where the device
				// lacks the effect, which is only logged.
				mAEC = AcousticEchoCanceler.create(mRecord.getAudioSessionId());
				if (mAEC != null) {
					mAEC.setEnabled(true);
					if (mAEC.getEnabled()) {
						LogHelper.write(TAG, "AEC is enabled");
					} else {
						LogHelper.write(TAG, "AEC is NOT enabled");
					}
				} else {
					LogHelper.write(TAG, "AEC is NOT supported");
				}
			}
			if (mRecord != null) {
				mNS = NoiseSuppressor.create(mRecord.getAudioSessionId());
				if (mNS != null) {
					mNS.setEnabled(true);
					if (mNS.getEnabled()) {
						LogHelper.write(TAG, "NS is enabled");
					} else {
						LogHelper.write(TAG, "NS is NOT enabled");
					}
				} else {
					LogHelper.write(TAG, "NS is NOT supported");
				}
			}
		}
	}
	/**
	 * Starting is skipped unless the recorder is stopped, so a repeated message is harmless.
	 */
	private void startRecord() {
		noMicDataCnt = 0;
		if (mRecord != null) {
			if (mRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
				mRecord.startRecording();
			}
		}
	}

	private void stopRecord() {
	    if (mRecord != null) {
	        if (mRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
	            mRecord.stop();
                try {
                    // Wakes one thread waiting on the locker passed to change2QttMicManager, then
                    // drops it so it is notified at most once.
                    if (qttMicDriverLocker != null) {
                        synchronized (qttMicDriverLocker) {
                            qttMicDriverLocker.notify();
                        }
                        qttMicDriverLocker = null;
                    }
                } catch (Exception e) {
                    LogHelper.write(TAG, e.toString());
                }
	        }

	    }
	}

	private void destroyRecorder() {
		// Pending reads go first because readMic recreates the recorder when mRecord is null,
		// which would undo the release.
		mHandler.removeMessages(MSG_READ_MIC);
		mHandler.removeMessages(MSG_START_RECORD);
		stopRecord();
		if (mRecord != null) {
			mRecord.release();
			mRecord = null;
		}
		if (mAEC != null) {
			mAEC.release();
			mAEC = null;
		}
		if (mNS != null) {
			mNS.release();
			mNS = null;
		}
	}

	private void notifyConsumerChange2QttMic() {
		if (mConsumerArray != null) {
			synchronized (mConsumerArray) {
				for (int i = 0; i < mConsumerArray.size(); i++) {
					Handler client = mConsumerArray.valueAt(i);
					Message msg = Message.obtain();
					msg.what = MicManager.MSG_CHANGE_2_QTT_MIC_MANAGER;
					client.sendMessage(msg);
				}
			}
		}
	}

	// Subscribes / un-subscribes the specific client for reception call-backs.
	public void micOn(Long consumer, Handler clientCallback) {
		// A repeated consumer id replaces its Handler. Example: A subscribes to an empty map,
		// becomes the reader and queues a read; B then subscribes but queues nothing, since only
		// the reader's micOn posts MSG_READ_MIC.
		synchronized (mConsumerArray) {
			mConsumerArray.put(consumer, clientCallback);
			if (readMicThreadId == 0 && mConsumerArray.size() == 1) {
				readMicThreadId = consumer;
			}
			if (consumer.equals(readMicThreadId)) {
				mHandler.sendEmptyMessage(MSG_READ_MIC);
			}
		}
	}

	public void micOff(Long consumer) {
		synchronized (mConsumerArray) {
			mConsumerArray.remove(consumer);
			if (mConsumerArray.size() == 0) {
				mHandler.removeMessages(MSG_READ_MIC);
				mHandler.sendEmptyMessage(MSG_STOP_RECORD);
				readMicThreadId = 0L;
			} else {
				// ArrayMap orders keys by hash, so index 0 is not necessarily the oldest
				// subscriber; an unknown id still triggers this reassignment.
				readMicThreadId = mConsumerArray.keyAt(0);
			}
		}
	}

	private void readMic() {
		// Each MSG_READ_MIC does one read; this also rebuilds and starts the recorder after
		// shutdown released it.
		if (mRecord == null) {
			createAudioRecord();
			startRecord();
		}

		if (mRecord != null && mConsumerArray.size() > 0) {
			if (mRecord.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
				mRecord.startRecording();
			}
			if (mRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				// Blocks the worker thread until data arrives; row is the byte count or a negative
				// AudioRecord error code.
				int row = mRecord.read(m_buf_in_byte, 0, m_buf_in_byte.length);
				synchronized (mConsumerArray) {
					try {
						for (int i = 0; i < mConsumerArray.size(); i++) {
							Handler client = mConsumerArray.valueAt(i);
							Message msg = Message.obtain();
							msg.what = MicManager.MSG_ON_AUDIO_DATA_AVAILABLE;
							// Consumers should use arg1, not the array length, as the number of
							// valid bytes.
							msg.arg1 = row;
							msg.obj = m_buf_in_byte;
							client.sendMessage(msg);
						}
					} catch (Exception e) {
						LogHelper.write(TAG, "read mic: " + e);
					}
				}
			} else {
				// Counts attempts while not recording and logs only when the count reaches 10;
				// startRecord resets it.
				noMicDataCnt++;
				if (noMicDataCnt == 10) {
					LogHelper.write(TAG, "noMicDataCnt from MicManager: " + noMicDataCnt);
				}
			}
		} else {
			LogHelper.write(TAG, "readMic mic null");
		}
	}

	public void shutdown() {
		mHandler.sendEmptyMessage(MSG_SHUTDOWN);
	}

	/**
	 * The locker is stored before queuing so stopRecord can find it, and queued reads are dropped
	 * so no new frame goes out.
	 */
	public void change2QttMicManager(Object qttMicDriverLocker) {
		this.qttMicDriverLocker = qttMicDriverLocker;
		mHandler.removeMessages(MSG_READ_MIC);
		mHandler.sendEmptyMessage(MSG_NOTIFY_CHANGE_2_QTT);
	}

	/**
	 * True when any consumer is subscribed, even if the recorder failed to start.
	 */
	public static boolean isMicManagerStarted() {
		if (mInstance != null) {
			ArrayMap<Long, Handler> mConsumerArray = mInstance.mConsumerArray;
			if (mConsumerArray != null && mConsumerArray.size() > 0) {
				return true;
			}
		}
		return false;
	}

	private boolean isSame(int sampleRate, int channel, int pcmBits) {
		return MicManager.sampleRate == sampleRate && MicManager.channel == channel && MicManager.pcmBits == pcmBits;
	}
	

}
