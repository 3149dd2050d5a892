/*
 * Records a voice note from the microphone into an AMR file while showing an animation and an
 * elapsed-seconds counter. Recording starts in onStart. The end button stops it and returns the
 * file path under "audiofileurl", and onDestroy stops it again for any other way out.
 * startRecording starts the recorder, timer and animation together, and stopRecording tears them
 * down together, with the recording flag blocking the back key in between.
 */
package com.evrelin.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelin.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import evrelin.talkback.R;

public class SpeekingDialogActivity extends Activity {
    private AnimationDrawable recordAnimation;
    private Timer timer;
    private TextView timeCountText;
    private MediaRecorder recorder;
    /**
     * Empty when there is no usable file; this is what the caller gets if starting or stopping the
     * recorder failed.
     */
    private String audioFilePath = "";
    /**
     * Incremented on the timer thread and displayed on the UI thread once per second.
     */
    private long elapsedSeconds = 0;
    private boolean recording = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speeking_dialog);

        ImageView recordImage = (ImageView) this.findViewById(R.id.imageViewspeeking);
        Button endButton = (Button) this.findViewById(R.id.buttonendspeeking);

        recordImage.setBackgroundResource(R.drawable.audiorecordanim);
        recordAnimation = (AnimationDrawable) recordImage.getBackground();
        timeCountText = (TextView) this.findViewById(R.id.textViewtimecount);

        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRecording();
                Intent data = new Intent();
                data.putExtra("audiofileurl", audioFilePath);
                SpeekingDialogActivity.this.setResult(RESULT_OK, data);
                SpeekingDialogActivity.this.finish();
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        startRecording();
    }

    @Override
    public void onBackPressed() {
        // The back key is ignored while recording, so the user must leave through the end button.
        if (recording) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Does nothing if the end button already released the recorder.
        stopRecording();
    }

    private boolean startRecording() {
        boolean r = false;
        if (Util.isSdcardExit()) {
            if (!recording) {
                // A new path and recorder are made only when none exists; stopRecording nulls the
                // recorder, so each recording after a stop gets a new file.
                if (recorder == null) {
                    audioFilePath = createAudioFilePath();
                    initRecorder(audioFilePath);
                }
                try {
                    recorder.prepare();
                    recorder.start();
                    recording = true;
                    startTimer();
                    startAnimation();
                    r = true;
                }
                catch (IOException e){
                    e.printStackTrace();
                    recorder.release();
                    recorder = null;
                    audioFilePath = "";
                    Toast.makeText(this, "录音启动失败！", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, "正在录音中，请稍后再试！", Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, "没有扩展SD卡，无法启动录音！", Toast.LENGTH_LONG).show();
        }

        return r;
    }

    private void initRecorder(String recordFilePath) {
        recorder = new MediaRecorder();
        // MediaRecorder requires the audio source before the output format, and the format before
        // the encoder and output file; prepare follows later in startRecording.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);//MediaRecorder.AudioSource.MIC声音源采用麦克风音频输入
        recorder.setAudioEncodingBitRate(4864); //设置录音比特率长度
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);//设置录音的输出格式
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);//设置录音的编码格式

        File fileRecord = new File(recordFilePath);//通过录音的保存路径，新建文件对象
        //删除已存在的文件
        if (fileRecord.exists()) {
            // A leftover file at the same path is removed before recording over it.
            fileRecord.delete();
        }
        recorder.setOutputFile(recordFilePath);//设置录音的保存路径
    }

    private String createAudioFilePath() {
        String filePath = "";
        if (Util.isSdcardExit()) {
            // Returns an empty string when no SD card is present.
            filePath = Util.getMyFileSaveBasePath() + "/pttremarkaudio";
            File fileGroup = new File(filePath);

            if (!fileGroup.exists()) {
                fileGroup.mkdirs();
            }

            // Named by the current time in milliseconds, so each recording gets its own file
            // unless two start within the same millisecond.
            filePath += ("/" + System.currentTimeMillis() + ".amr");
        }

        return filePath;
    }

    private void startAnimation() {
        // Stopping first makes start replay from the first frame, because AnimationDrawable.start
        // does nothing while the animation is already running.
        recordAnimation.stop();
        recordAnimation.start();
    }

    private void stopAnimation() {
        recordAnimation.stop();
    }

    private void stopRecording() {
        try {
            if (recorder != null) {
                stopTimer();

                try {
                    recorder.stop();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    new File(audioFilePath).delete();
                    audioFilePath = "";
                }
                // Release runs whether or not stop succeeded, and the nulled recorder turns later
                // calls to this method into no-ops.
                recorder.release();
                recorder = null;
                recording = false;

                stopAnimation();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private void startTimer() {
        if (timer != null) {
            timer.cancel();
        }

        // The counter restarts at zero, and with no initial delay the first tick runs at once, so
        // it becomes 1 immediately and 3 after about two seconds.
        elapsedSeconds = 0;
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {
                    elapsedSeconds++;
                    // Timer tasks run on a background thread, so the text view is updated through
                    // runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            timeCountText.setText(Util.formatTimeSpan(elapsedSeconds));
                        }
                    });
                } 
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, 1000);
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }
}
