package com.evrelin.main.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelin.core.activity.BaseSubActivity;
import com.evrelin.main.entity.RecordInfo;
import com.evrelin.main.listener.OnAudioRecordTimeCountListener;
import com.evrelin.main.service.AudioRecordService;
import com.evrelin.main.support.ActivityRegistry;
import com.evrelin.main.util.DBManager;
import com.evrelin.util.LogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import evrelin.talkback.R;

/**
 * 录音：录制AMR录音保存到录音表，列出录音，点击播放，长按删除。
 * 带"auto-start"参数打开时立即开始录音；离开界面时停止录音。
 */
public class AudioRecordActivity extends BaseSubActivity {
    private Button recordButton;
    private TextView statusText;
    private ArrayAdapter<String> adapter;
    private List<RecordInfo> records = new ArrayList<RecordInfo>();
    private MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_record);
        setActivityTitle("录音");
        ActivityRegistry.getInstance().putActivity("AudioRecordActivity", this);

        statusText = (TextView) findViewById(R.id.textViewrecordstatus);
        recordButton = (Button) findViewById(R.id.buttonrecord);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AudioRecordService.getInstance().getIsRecording()) {
                    stopRecord();
                } else {
                    startRecord();
                }
            }
        });
        ListView listView = (ListView) findViewById(R.id.listViewaudiorecord);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                play(records.get(position));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                confirmDelete(records.get(position));
                return true;
            }
        });
        AudioRecordService.getInstance().setOnAudioRecordTimeCountListener(new OnAudioRecordTimeCountListener() {
            @Override
            public void OnAudioRecordTimeCount(final int secCount) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (AudioRecordService.getInstance().getIsRecording()) {
                            statusText.setText("正在录音：" + secCount + "秒");
                        }
                    }
                });
            }
        });
        loadRecords();
        showStatus();
        if (getIntent().getBooleanExtra("auto-start", false)) {
            startRecord();
        }
    }

    private void startRecord() {
        stopPlay();
        if (!AudioRecordService.getInstance().startAudioRecorder()) {
            Toast.makeText(this, "启动录音失败，请检查录音权限！", Toast.LENGTH_LONG).show();
        }
        showStatus();
    }

    private void stopRecord() {
        AudioRecordService.getInstance().stopAudioRecorder();
        loadRecords();
        showStatus();
    }

    private void showStatus() {
        boolean recording = AudioRecordService.getInstance().getIsRecording();
        recordButton.setText(recording ? "停止录音" : "开始录音");
        statusText.setText(recording ? "正在录音..." : "共" + records.size() + "条录音，点击播放，长按删除");
    }

    private void loadRecords() {
        try {
            records = DBManager.getAudioRecord();
        } catch (Exception e) {
            LogHelper.writeException("AudioRecordActivity.loadRecords Error", e);
            records = new ArrayList<RecordInfo>();
        }
        adapter.clear();
        for (RecordInfo r : records) {
            adapter.add(r.getTitle() + "  " + r.getLevel() + "秒");
        }
    }

    private void play(RecordInfo record) {
        try {
            stopPlay();
            if (AudioRecordService.getInstance().getIsRecording()) return;
            player = new MediaPlayer();
            player.setDataSource(record.getAuthor());
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlay();
                    showStatus();
                }
            });
            player.prepare();
            player.start();
            statusText.setText("正在播放：" + record.getTitle());
        } catch (Exception e) {
            LogHelper.writeException("AudioRecordActivity.play Error", e);
            stopPlay();
            Toast.makeText(this, "播放录音失败！", Toast.LENGTH_SHORT).show();
        }
    }

    private void stopPlay() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void confirmDelete(final RecordInfo record) {
        new AlertDialog.Builder(this).setTitle("系统提示").setMessage("确定删除录音[" + record.getTitle() + "]吗？")
                .setNegativeButton("取消", null)
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        stopPlay();
                        DBManager.deleteAudioRecord(record.getStatus());
                        new File(record.getAuthor()).delete();
                        loadRecords();
                        showStatus();
                    }
                }).show();
    }

    @Override
    protected void onDestroy() {
        stopPlay();
        AudioRecordService.getInstance().setOnAudioRecordTimeCountListener(null);
        AudioRecordService.getInstance().stopAudioRecorder();
        ActivityRegistry.getInstance().removeActivity("AudioRecordActivity");
        super.onDestroy();
    }
}
