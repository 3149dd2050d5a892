/*
 * Records microphone audio to AMR-NB files through one shared instance, counts seconds on a timer
 * and stores a database row for each finished recording. startAudioRecorder builds a dated output
 * path, starts MediaRecorder, notes the start time and starts the counter. stopAudioRecorder stops
 * and releases the recorder, cancels the counter, then saves a row built from that path, the start
 * time and the tick count. Listeners get the recording state and the per-second count.
 */
package com.evrelin.main.service;

import android.media.MediaRecorder;

import com.evrelin.core.PTTRunTime;
import com.evrelin.core.entity.GPSInfo;
import com.evrelin.main.entity.RecordInfo;
import com.evrelin.main.listener.OnAudioRecordStatusChangeListener;
import com.evrelin.main.listener.OnAudioRecordTimeCountListener;
import com.evrelin.main.util.DBManager;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class AudioRecordService
{

	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static AudioRecordService mAudioRecordService;

	private MediaRecorder mAmrMediaRecorder;
	private String recorderfilename;

	/**
	 * Formats the start time into the human-readable title of the saved row.
	 */
	private SimpleDateFormat DateFormatName = new SimpleDateFormat("yy年M月d日 H时m分s秒", Locale.CHINA);

	public static AudioRecordService getInstance()
	{
		if (mAudioRecordService == null)
		{
			mAudioRecordService = new AudioRecordService();
		}
		return mAudioRecordService;
	}

	/**
	 * Recording state comes only from whether a recorder exists; both a failed start and a stop
	 * set it back to null.
	 */
	public boolean getIsRecording()
	{
		return mAmrMediaRecorder != null;
	}

	public void destroy()
	{
		stopAudioRecorder();
	}

	/**
	 * An active recording is stopped first, so it is saved before the new one begins.
	 * MediaRecorder needs its setters in this order: source, output format, encoder settings,
	 * file, prepare, start. Calling them out of order throws. On failure the recorder is released,
	 * no timer runs, no listener is told, and false is returned.
	 */
	public boolean startAudioRecorder()
	{
		try
		{
			if (mAmrMediaRecorder != null)
			{
				stopAudioRecorder();
			}
			recorderfilename = getAudioFilePath();

			mAmrMediaRecorder = new MediaRecorder();
			mAmrMediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
			mAmrMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
			mAmrMediaRecorder.setAudioChannels(1);
			mAmrMediaRecorder.setAudioSamplingRate(8000);
			mAmrMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mAmrMediaRecorder.setOutputFile(recorderfilename);

			mAmrMediaRecorder.prepare();
			mAmrMediaRecorder.start();

			audiorecordstarttime = System.currentTimeMillis();
			startTimeCount();

			LogHelper.write("start audio Record succcess!");

			perforOnAudioRecordStatusChangeListener(true);
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogHelper.writeException("AudioRecordService.startAudioRecorder Error：" , e);
			if (mAmrMediaRecorder != null)
			{
				mAmrMediaRecorder.release();
				mAmrMediaRecorder = null;
			}
			return false;
		}
	}

	private void pauseAudioRecorder()
	{
	}

	public boolean stopAudioRecorder()
	{
		try
		{
			if (mAmrMediaRecorder != null)
			{
				try
				{
					// stop() throws RuntimeException when no valid audio was captured; catching it
					// lets release, the counter stop and the row save still run.
					mAmrMediaRecorder.stop();
				}
				catch (RuntimeException e)
				{
					LogHelper.writeException("AudioRecordService.stopAudioRecorder Error：" , e);
				}
				mAmrMediaRecorder.release();
				mAmrMediaRecorder = null;
				Thread.sleep(200);

				stopTimeCount();
				saveAudioRecord();

				LogHelper.write("destroy audio Record success!");
			}
			// Listeners hear false even when nothing was recording.
			perforOnAudioRecordStatusChangeListener(false);
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogHelper.writeException("AudioRecordService.stopAudioRecorder Error：" , e);
			return false;
		}
	}

	private final SimpleDateFormat dateformat_yyyyMMDD = new SimpleDateFormat("yyyyMMdd");
	SimpleDateFormat fileNameFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);

	/**
	 * Gives the base path, then phonerecord, then a folder named for today's yyyyMMdd date, so
	 * each day's files share one folder.
	 */
	private String getFolderName()
	{
		return Util.getMyFileSaveBasePath() + File.separator
				+ "phonerecord" + File.separator + dateformat_yyyyMMDD.format(new Date(System.currentTimeMillis()));
	}

	private String getAudioFilePath()
	{
		String mFolderPath = getFolderName();

		File folder = new File(mFolderPath);
		if (!folder.exists())
		{
			folder.mkdirs();
		}
		// Names have one-second precision, so two starts in the same second get the same path.
		return mFolderPath + "/"
				+ fileNameFormat.format(new Date(System.currentTimeMillis())) + ".amr";
	}

	private long audiorecordstarttime = 0;

	private void saveAudioRecord()
	{
		// DBManager keeps audio rows in RecordInfo: content=time, level=duration, title=name,
		// author=fileurl, source=lat, url=lng.
		RecordInfo mAudioRecord = new RecordInfo();
		mAudioRecord.setContent(Util.formatDateTime(audiorecordstarttime));
		// The timer ticks once at once and then every second, so a 2.5 s recording ticks at 0,
		// 1000 and 2000 ms, and the level is 3.
		mAudioRecord.setLevel(captureimecount);
		mAudioRecord.setTitle(DateFormatName.format(new Date(audiorecordstarttime)));
		mAudioRecord.setAuthor(recorderfilename);
		GPSInfo gpsinfo = PTTRunTime.getInstance().getGpsInfo();
		// Without a GPS fix the latitude and longitude fields stay unset.
		if (gpsinfo != null)
		{
			mAudioRecord.setSource(gpsinfo.getLat());
			mAudioRecord.setUrl(gpsinfo.getLng());
		}
		DBManager.insertAudioRecord(mAudioRecord);
	}

	private Timer capturetimecounttimer;
	private int captureimecount;
	private boolean timecountisstop = false;

	private void startTimeCount()
	{
		if (capturetimecounttimer != null)
		{
			capturetimecounttimer.cancel();
		}

		timecountisstop = false;
		captureimecount = 0;

		capturetimecounttimer = new Timer();
		// Ticks run on the Timer's background thread, so the listener is called off the main
		// thread.
		capturetimecounttimer.scheduleAtFixedRate(new TimerTask()
		{
			@Override
			public void run()
			{
				try
				{
					captureimecount++;
					// A tick that is already running when the timer is cancelled reports 0 instead
					// of a count.
					if (!timecountisstop)
					{
						performonAudioRecordTimeCountListener(captureimecount);
					}
					else
					{
						performonAudioRecordTimeCountListener(0);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}, 0, 1000);
	}

	private void stopTimeCount()
	{
		if (capturetimecounttimer != null)
		{
			capturetimecounttimer.cancel();
			timecountisstop = true;
			// Sends 0 so listeners can reset their elapsed-time display.
			performonAudioRecordTimeCountListener(0);
		}
	}

	private OnAudioRecordTimeCountListener mOnAudioRecordTimeCountListener;

	private void performonAudioRecordTimeCountListener(int pTimeCount)
	{
		if (mOnAudioRecordTimeCountListener != null)
		{
			mOnAudioRecordTimeCountListener.OnAudioRecordTimeCount(pTimeCount);
		}
	}

	public void setOnAudioRecordTimeCountListener(OnAudioRecordTimeCountListener listener)
	{
		mOnAudioRecordTimeCountListener = listener;
	}

	private OnAudioRecordStatusChangeListener mOnAudioRecordStatusChangeListener;

	private void perforOnAudioRecordStatusChangeListener(boolean pIsRecording)
	{
		if (mOnAudioRecordStatusChangeListener != null)
		{
			mOnAudioRecordStatusChangeListener.OnAudioRecordStatusChange(pIsRecording);
		}
	}

	public void setOnAudioRecordStatusChangeListener(OnAudioRecordStatusChangeListener listener)
	{
		mOnAudioRecordStatusChangeListener = listener;
	}

	private void resumeAudioRecorder()
	{
	}
}
