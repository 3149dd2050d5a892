/*
 * Buffers encoded frames for the talk in progress, writes them as one headed file when the talk
 * ends, and stores a database row pointing at that file. start() enables recording, creates the
 * playback track and UI handler, and launches a background purge of old history; until it runs,
 * startRecordTalk and pushAudioData do nothing. Playback decodes a saved file frame by frame on a
 * worker thread into the shared AudioTrack, and the handler resets the row's animation when the
 * file ends. The lock guards the current record and its buffer while a talk starts or stops.
 */
package com.evrelin.ptt.audio;

import android.graphics.drawable.AnimationDrawable;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.evrelin.core.AppConfig;
import com.evrelin.ptt.PTTDBManager;
import com.evrelin.ptt.PttConfig;
import com.evrelin.ptt.entity.GroupTalkRecord;
import com.evrelin.util.ByteConvert;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import evrelin.talkback.R;

/**
 * Process-wide singleton that saves each talk to a file plus a database row, plays saved talks
 * back, and trims old history. GroupTalkRecord fields carry the talk: GroupID holds the group id, UserID the
 * speaker's user id, UserAccount and UserName the two names, IsMe the own-talk flag, DateTime the
 * start time text, URL the file path and TimeCount the duration in seconds.
 */
public class GroupTalkRecorder {
    /**
     * Thirty days in milliseconds, 30 × 86,400,000 = 2,592,000,000; records older than now minus
     * this may be purged.
     */
    private final long expireOffset = 30L * 24 * 60 * 60 * 1000;
    private static GroupTalkRecorder instance;
    private final byte[] magic = {0, 1, 2, 3};
    private Object lock = new Object();
    private List<byte[]> audioData = new ArrayList<byte[]>();
    private GroupTalkRecord currentRecord;
    /**
     * False until start(); gates startRecordTalk and pushAudioData.
     */
    private boolean enabled = false;
    /**
     * Wall-clock start of the current talk, used to derive its duration in whole seconds.
     */
    private long startTime = 0;
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    private AudioTrack audioTrack;
    private Thread playThread;
    /**
     * Shared with the playback thread, which checks it between each read, decode and write so a
     * stop request ends the loop at the next check.
     */
    private boolean playStopped = false;
    private Handler handler;
    private AnimationDrawable animation;
    private GroupTalkRecord playingRecord;

    private GroupTalkRecorder() {
    }

    public static GroupTalkRecorder getInstance() {
        if (instance == null) {
            instance = new GroupTalkRecorder();
        }

        return instance;
    }

    /**
     * PlayHandler binds to the calling thread's Looper, so this must be called on a thread that
     * has one, such as the main thread.
     */
    public void start() {
        enabled = true;
        handler = new PlayHandler();
        initAudioTrack();
        startDeleteHistory();
    }

    public void startRecordTalk(int groupId, int userId, String userAccount, String userName, boolean isMe) {
        try {
            if(!enabled)
                return;

            // A previous talk that still holds frames is saved before the new one replaces it; one
            // with no frames is simply dropped.
            if (currentRecord != null) {
                if (audioData.size() > 0) {
                    stopRecordTalk();
                }
            }

            synchronized (lock) {
                startTime = System.currentTimeMillis();
                audioData.clear();
                currentRecord = new GroupTalkRecord();
                currentRecord.setGroupID(groupId);
                currentRecord.setUserID(userId);
                currentRecord.setUserAccount(userAccount);
                currentRecord.setUserName(userName);
                currentRecord.setIsMe(isMe);
                currentRecord.setDateTime(Util.DateFormat_yyyyMMddHHmmss.format(new Date(System.currentTimeMillis())));
                // The file path is fixed now, before any audio arrives.
                currentRecord.setURL(createRecordPath());
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("GroupTalkRecorder.startRecordTalk Error:", e);
        }
    }

    //接收到发送到的数据
    public void pushAudioData(byte[] data,int size) {
        try {
            if(!enabled)
                return;
            //不保留重新创建的实例
            byte[] dataNew=new byte[size];
            System.arraycopy(data,0,dataNew,0,size);
            audioData.add(dataNew);
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("GroupTalkRecorder.pushAudioData Error:", e);
        }
    }

    /**
     * Does nothing without a current talk or buffered frames. If saving fails, the current record
     * is kept and no row is added; on success the row is stored with its duration and
     * currentRecord is cleared.
     */
    public void stopRecordTalk() {
        try {
            synchronized (lock) {
                if (currentRecord == null || audioData.size() <= 0)
                    return;

                int duration = saveAudioData2File();
                if (duration < 0)
                    return;

                currentRecord.setTimeCount(duration);
                PTTDBManager.addGroupTalkRecord(currentRecord);
                currentRecord = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("GroupTalkRecorder.stopRecordTalk Error:", e);
        }
    }

    /**
     * Returns the talk length in whole seconds, or -1 when there is no data or any step fails;
     * e.g. 7,480 ms elapsed gives 7. The buffer is snapshotted and cleared before the file is
     * written.
     */
    private int saveAudioData2File() {
        try {
            if (audioData.size() <= 0)
                return -1;

            byte[][] audioDatas = audioData.toArray(new byte[0][0]);
            audioData.clear(); //释放资源

            int duration = (int) ((System.currentTimeMillis() - startTime) / 1000);
            File recordFile = new File(currentRecord.getURL());
            recordFile.createNewFile();
            FileOutputStream outStream = new FileOutputStream(currentRecord.getURL());
            try {
                outStream.write(magic); //4 bytes
                // Playback uses this first frame's length as the read size for every frame, so all
                // frames are expected to share it.
                outStream.write(ByteConvert.ConvertIntToBytes(audioDatas[0].length)); //4 bytes
                for (byte[] bytes : audioDatas) {
                    outStream.write(bytes);
                }
                outStream.flush();
            } finally {
                outStream.close();
            }

            return duration;
        } catch (IOException e) {
            e.printStackTrace();
            LogHelper.writeException("GroupTalkRecorder.saveAudioData2File Error:"+currentRecord.getURL(), e);
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("GroupTalkRecorder.saveAudioData2File Error:", e);
        }

        return -1;
    }

    /**
     * Builds base/pttrecord/yyyyMMdd/millis.tmp and creates the day folder if needed; returns an
     * empty string when no SD card is detected.
     */
    private String createRecordPath() {
        // 生成文件
        String sRet = "";
        if (Util.isSdcardExit()) {//如果SD卡存在
            String basePath = Util.getMyFileSaveBasePath() + "/pttrecord/" + dateFormat.format(new Date(System.currentTimeMillis()));
            sRet = basePath;
            File dir = new File(sRet);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            sRet = sRet + "/" + System.currentTimeMillis() + ".tmp";
        }

        return sRet;
    }

    /**
     * Tapping the record that is already playing (matched by getID()) stops it. Tapping any
     * other record stops the current playback and starts the new one.
     */
    public void playRecord(GroupTalkRecord record, ImageView ivRecord) {
        if (record == null || ivRecord == null)
            return;

        // 如果目前正在播放，选择停止播放
        if (playingRecord != null && playingRecord.getID() == record.getID()) {
            stopPlaying();
            return;
        }

        // 先将其他播放停掉
        stopPlaying();

        playingRecord = record;

        final File recordFile = new File(playingRecord.getURL());
        if (!recordFile.exists())
            return;

        //显示播放动画
        if (record.getIsMe()) {
            // getIsMe holds the own-talk flag, which selects the right-hand animation.
            ivRecord.setBackgroundResource(R.drawable.playaudiorecordanim_right);
        } else {
            ivRecord.setBackgroundResource(R.drawable.playaudiorecordanim);
        }

        // The background set above is an animation-list, so it is cast and restarted from its
        // first frame by stop and then start.
        this.animation = (AnimationDrawable) ivRecord.getBackground();
        this.animation.stop();
        this.animation.start();

        // 开始播放
        playStopped = false;
        // Each playback gets a new thread, while the AudioTrack is shared across all of them.
        playThread = new Thread(new PlayRecordRunnable(recordFile));
        playThread.start();
    }

    /**
     * Raises the stop flag, resets the animation to frame 0, interrupts the worker and stops the
     * shared track; playRecord calls it before each new playback.
     */
    public void stopPlaying() {
        try {
            playStopped = true;

            if (this.animation != null) {
                this.animation.stop();
                this.animation.selectDrawable(0);
            }

            playingRecord = null;

            if (this.playThread != null && !this.playThread.isInterrupted()) {
                this.playThread.interrupt();
                this.playThread = null;
            }

            this.audioTrack.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates one streaming mono 16-bit track at the configured rate with the platform minimum
     * buffer, reused by every playback; returns false only when the buffer size query reports an
     * error.
     */
    private boolean initAudioTrack() {
        try {
            int playMinBuffSize = AudioTrack.getMinBufferSize(AudioConfig.samplingRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);

            if (playMinBuffSize < 0) {
                return false;
            }

            audioTrack = new AudioTrack(AppConfig.getPttAudioStreamType(),
                    AudioConfig.samplingRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    playMinBuffSize, AudioTrack.MODE_STREAM);

            audioTrack.setStereoVolume(1f, 1f);
            audioTrack.play();
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("GroupTalkRecorder.initAudioTrack Error:", e);
        }

        return true;
    }

    /**
     * Plays one file: reads the header if one is present, then decodes fixed-size frames until end
     * of file or a stop request.
     */
    class PlayRecordRunnable implements Runnable {

        private File file;

        public PlayRecordRunnable(File recordFile) {
            file = recordFile;
        }

        private boolean isStopped() {
            return playStopped || Thread.currentThread().isInterrupted();
        }

        @Override
        public void run() {
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                byte[] magics = new byte[4];
                in.read(magics);

                int frameSize = 0;

                // With a header, the next four bytes give the frame size. Without one, the size
                // comes from the compression setting (1 → 10, 2 → 15, 4 → 20 bytes, otherwise 10),
                // and the file is reopened so the first frame is read from byte 0.
                if (magics[0] == magic[0] && magics[1] == magic[1] && magics[2] == magic[2] && magics[3] == magic[3]) {
                    in.read(magics);
                    frameSize = ByteConvert.ConverByteToInt(magics); //4 bytes
                } else {
                    // 无文件头时按当前压缩设置确定每帧字节数
                    switch (PttConfig.getSpeexCompression()) {
                        case 1:
                            frameSize = 10;
                            break;
                        case 2:
                            frameSize = 15;
                            break;
                        case 4:
                            frameSize = 20;
                            break;
                        default:
                            frameSize = 10;
                            break;
                    }

                    in.close();
                    in = new FileInputStream(file);
                }
                

                int encoded_len = 0;
                byte[] encoded = new byte[frameSize];
                // Called on every playback because a finished or stopped playback leaves the track
                // stopped.
                audioTrack.play();

                while ((encoded_len = in.read(encoded)) >= 0) {
                    if (isStopped())
                        break;

                    // Each frame decodes to getFrameSize() samples, e.g. 160 at 8000 Hz; only
                    // frames whose decode returns 0 are written.
                    short[] lin = new short[SpeexCodec.getFrameSize()];
                    int result = SpeexCodec.decode(encoded, encoded.length, lin);
                    if (isStopped())
                        break;

                    if (result == 0) {
                        audioTrack.write(lin, 0, lin.length); // 播放音频
                    }

                    if (isStopped())
                        break;
                }

                // After a stop request, stopPlaying has already stopped the track, so it is
                // stopped here only on a natural end.
                if (!isStopped())
                    audioTrack.stop();
                in.close();
                //播放结束，通知停止动画
                if (encoded_len < 0 && !isStopped()) {
                    handler.sendEmptyMessage(10);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogHelper.writeException("PlayRecordAudioRunnable.Run Error", e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Runs on the thread that called start(); message 10 resets the animation and clears
     * playingRecord after a file finishes.
     */
    class PlayHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.what == 10) {
                    if (animation != null) {
                        animation.stop();
                        animation.selectDrawable(0);
                    }

                    playingRecord = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs once per start() on a background thread and does nothing while the database holds
     * 20,000 records or fewer. Otherwise it deletes records older than thirty days, row then file,
     * stopping as soon as the count is back at 20,000; e.g. 20,005 records with 12 expired removes
     * 5.
     */
    private void startDeleteHistory() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int count = PTTDBManager.getTotalTalkRecordCount();
                        if (count <= 20000)
                            return;

                        long expireTime = System.currentTimeMillis();
                        expireTime -= expireOffset;

                        String expireDate = Util.formatDateTime(expireTime);

                        List<GroupTalkRecord> list = PTTDBManager.getGroupTalkRecordForDelete(expireDate);
                        for (GroupTalkRecord record : list) {
                            PTTDBManager.deleteGroupTalkRecord(record.getID());
                            File recordFile = new File(record.getURL());
                            if (recordFile.exists()) {
                                recordFile.delete();
                            }

                            count = count - 1;
                            if (count <= 20000)
                                return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogHelper.write("startDeleteHistoryAudioFile Error:" + e.toString());
                    }
                }
            }).start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
