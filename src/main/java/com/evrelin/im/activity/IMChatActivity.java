/*
 * Shows one conversation and lets the user send text, hold-to-talk voice, photos, video and files
 * into it. Each input becomes an IMMessage that doSendIMMessage fills in, hands to IMService and
 * appends to the ChatListAdapter list. Older history is paged in from IMDBManager whenever the
 * list is scrolled to its very top. Incoming messages, send-status changes and download progress
 * arrive through three IMService listeners, which are registered in onCreate and removed in
 * onDestroy. Voice playback, opening downloaded files and the long-press copy and forward menus
 * all act on message objects that the adapter stores as view tags.
 */
package com.evrelin.im.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelin.core.AppConfig;
import com.evrelin.core.SessionState;
import com.evrelin.core.activity.BaseSubActivity;
import com.evrelin.im.IMConfig;
import com.evrelin.im.IMDBManager;
import com.evrelin.im.IMService;
import com.evrelin.im.listener.IMDownloadStatusListener;
import com.evrelin.im.listener.IMMessageReceiveListener;
import com.evrelin.im.listener.IMMessageSendStatusListener;
import com.evrelin.im.packet.IMMessage;
import com.evrelin.util.AndroidFileSysHelper;
import com.evrelin.util.ImageFileHelper;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import evrelin.talkback.R;

/**
 * The activity is its own click and touch listener: onClick dispatches every button by view id,
 * and onTouch reacts only to the speak button.
 */
public class IMChatActivity extends BaseSubActivity implements  View.OnClickListener,View.OnTouchListener {

    private String mimEntityName="" ;//显示好友或组名称
    private int mimEntityType ;//显示好友或组
    private int mimEntityID;//显示好友或组ID
    /**
     * Conversation kind, read from the "imtype" extra. A value of 3 hides the whole input area,
     * and a value of 1 gets the stricter sender and destination filter in myOnReceiveIMMessage.
     */
    private int mIMType;
    private ListView listView;

    /**
     * Created lazily by playChatAudio and reused for every clip. stopplaychataudio only stops it;
     * it is released in onDestroy.
     */
    private MediaPlayer _mPlayer;
    /**
     * Row view of the voice message the user last tapped. It is kept so that a download finishing
     * later can start playback through playChatAudio.
     */
    private View currclickedaudioview;

    private LinearLayout linearLayoutmore;//更多菜单
    private LinearLayout linearLayoutinputtext;//输入文字的布局
    private LinearLayout linearLayoutinputvoice;//输入语音的按钮
    private EditText etvmessage;//输入的内容
    private ImageButton imgbtnaddmore;//增加更多按钮
    private Button btnsend;//文字输入发送按钮

    private LinearLayout linearlayoutspeekanim;//语音发送的动画
    /**
     * The cancel hint and the speaking panel take turns inside the recording overlay. The cancel
     * hint shows while the finger is more than 100 pixels above where it went down.
     */
    private LinearLayout linearlayoutcancelsend;
    private LinearLayout linearlayoutspeeking;
    /**
     * Counts recorded seconds up to IMConfig.getVoiceMaxTimes(). The one-second timer in
     * startCaptureTimeCount moves it forward.
     */
    private ProgressBar progressBarspeektimes;
    private TextView textViewmaxspeektimes;
    private AnimationDrawable mspeekanimdraw;
    private Button btnspeek;

    /**
     * Holds every message shown in the list. Paging, sending, receiving and the status listeners
     * all change it, then call notifyDataSetChanged.
     */
    private ChatListAdapter mimChatListAdapter;

    private IMMessage mCurrPlayMessage;//当前播放的的消息
    /**
     * It is also read when the forward chooser returns with request code 5, so it must still hold
     * the long-pressed message at that point.
     */
    private IMMessage mCurrLongClickMessage;//当前长按的消息
    /**
     * Reads the conversation identity from the launching intent, wires every control, registers
     * with IMService and loads the first page of history. Any exception is logged and the screen
     * stays open, possibly half wired.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_imchat);

            // When an extra is missing, the ids fall back to 0 and the name to null.
            mimEntityID = getIntent().getIntExtra("id", 0);
            mimEntityType = getIntent().getIntExtra("destype", 0);
            mIMType = getIntent().getIntExtra("imtype", 0);
            mimEntityName=getIntent().getStringExtra("name");
            setActivityTitle(mimEntityName);//设置标题

            linearLayoutmore = (LinearLayout) findViewById(R.id.linearlayout_imchat_more);
            linearLayoutmore.setVisibility(View.GONE);

            linearLayoutinputtext = (LinearLayout) findViewById(R.id.linearLayout_imchat_inputtext);
            linearLayoutinputvoice = (LinearLayout) findViewById(R.id.linearLayout_imchat_inputvoice);
            ImageButton btnpttmode=(ImageButton) findViewById(R.id.imageButton_imchat_switch2voice);
            ImageButton btnimmode=(ImageButton) findViewById(R.id.imageButton_imchat_switch2text);
            btnpttmode.setOnClickListener(this);
            btnimmode.setOnClickListener(this);

            // Input mode saved by onClick: 0 selects the text box, and any other value selects the
            // hold-to-talk button.
            boolean isvoiceinput=IMConfig.getInputType()==0?false:true;
            if(!isvoiceinput)
            {
                linearLayoutinputtext.setVisibility(View.VISIBLE);
                linearLayoutinputvoice.setVisibility(View.GONE);
            }
            else
            {
                linearLayoutinputtext.setVisibility(View.GONE);
                linearLayoutinputvoice.setVisibility(View.VISIBLE);
            }
            //IM类型为3时不显示输入部分。
            LinearLayout linLayinput = (LinearLayout) findViewById(R.id.linearlayout_imchat_input);
            LinearLayout linLayoutinputline1=(LinearLayout) findViewById(R.id.linearlayout_imchat_linebottom);
            LinearLayout linLayoutinputline2=(LinearLayout) findViewById(R.id.linearlayout_imchat_linetop);
            // Type 3 conversations are read-only here: the input row and its two divider lines are
            // hidden.
            if (mIMType == 3) {
                linLayinput.setVisibility(View.GONE);
                linLayoutinputline1.setVisibility(View.GONE);
                linLayoutinputline2.setVisibility(View.GONE);
            }


            //数据初始化
            etvmessage = (EditText) findViewById(R.id.editText_imchat_text);
            // The box is cleared before the watcher is attached. The watcher uses imgbtnaddmore
            // and btnsend, which are only looked up further down, and no change event fires before
            // then.
            etvmessage.setText("");
            etvmessage.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    int a = s.length();
                    if (a > 0) {
                        imgbtnaddmore.setVisibility(View.GONE);
                        btnsend.setVisibility(View.VISIBLE);
                    } else {
                        imgbtnaddmore.setVisibility(View.VISIBLE);
                        btnsend.setVisibility(View.GONE);
                    }
                }
            });
            etvmessage.setOnClickListener(this);

            ImageButton imgbtnchooseenjoy=(ImageButton) findViewById(R.id.imageButton_imchat_chooseenjoy);
            imgbtnchooseenjoy.setOnClickListener(this);
            // The emoji button keeps its click wiring but is hidden, so its branch in onClick is
            // not reachable from the screen.
            imgbtnchooseenjoy.setVisibility(View.GONE);
            imgbtnaddmore=(ImageButton) findViewById(R.id.imageButton_imchat_addmore);
            imgbtnaddmore.setOnClickListener(this);
            btnsend=(Button) findViewById(R.id.button_imchat_send);
            btnsend.setOnClickListener(this);
            btnsend.setVisibility(View.GONE);

            linearlayoutspeekanim=(LinearLayout) findViewById(R.id.linearlayout_imchat_speekanim);
            // The recording overlay stays invisible until startSpeekAnim shows it. INVISIBLE keeps
            // its space in the layout.
            linearlayoutspeekanim.setVisibility(View.INVISIBLE);
            linearlayoutcancelsend=(LinearLayout) findViewById(R.id.linearlayout_imchat_cancel);
            linearlayoutspeeking=(LinearLayout) findViewById(R.id.linearlayout_imchat_speeking);
            progressBarspeektimes=(ProgressBar) findViewById(R.id.progressBar_imchat_speektimes);

            textViewmaxspeektimes=(TextView) findViewById(R.id.textView_imchat_maxspeektimes);

            ImageView imgvPttSpeaking = (ImageView)findViewById(R.id.imageView_imchat_speekanim);
            imgvPttSpeaking.setBackgroundResource(R.drawable.audiorecordanim);
            // The frame animation is taken from the view background so that startSpeekAnim and
            // stopSpeekAnim can restart and stop it.
            mspeekanimdraw = (AnimationDrawable)imgvPttSpeaking.getBackground();

            btnspeek=(Button) findViewById(R.id.Button_imchat_speek);
            // A touch listener rather than a click listener is used so that press, move and
            // release can be told apart for hold-to-talk.
            btnspeek.setOnTouchListener(this);

            ImageButton btntakephoto=(ImageButton) findViewById(R.id.imageButton_imchat_takephoto);
            btntakephoto.setOnClickListener(this);
            ImageButton btnchoosephoto=(ImageButton) findViewById(R.id.imageButton_imchat_choosephoto);
            btnchoosephoto.setOnClickListener(this);
            ImageButton btnvideorecord=(ImageButton) findViewById(R.id.imageButton_imchat_videorecord);
            btnvideorecord.setOnClickListener(this);
            ImageButton btnchoosefile=(ImageButton) findViewById(R.id.imageButton_imchat_filechoose);
            btnchoosefile.setOnClickListener(this);

            initChatListView();

            // These registrations are undone in onDestroy. The conversation is also reported as
            // shown and its messages marked read before history loads.
            IMService.getInstance().addOnReceiveIMMessageListener(monReceiveIMMessageListener);
            IMService.getInstance().addOnIMMessageSendStatusChangedListener(monIMMessageSendStatusChangedListener);
            IMService.getInstance().setCurrShowEntity(mIMType,mimEntityType, mimEntityID);
            IMService.getInstance().setIMEntityMessageIsRead(mIMType,mimEntityType, mimEntityID);
            IMService.getInstance().addOnIMMessageDownloadStatusChangedListener(mOnIMMessageDownloadStatusChangedListener);

            // Loads the newest page. lastwpid is still 0 at this point.
            getNextPageRecord();
        }catch (Exception ex)
        {
            ex.printStackTrace();
            LogHelper.writeException("IMChatActivity.onCreate Error", ex);
        }
    }

    private int lastwpid=0;//已读到的最后一条记录ID，这里用于翻页查询。
    /**
     * Messages fetched per query. A page shorter than this turns hasmoredata off.
     */
    private int pagesize = 10;
    private boolean hasmoredata=true;//是否有更多的数据。当不满足pagesize时，就表示无更多数据。
    private boolean isscrolltop=false;//是否滚动到顶端了。

    /**
     * 初始化消息列表
     */
    private void initChatListView() {
        listView = (ListView) findViewById(R.id.listView_imchat_list);

        // Starts with an empty list. Paging prepends to it; sending and receiving append to it.
        mimChatListAdapter = new ChatListAdapter(null);
        listView.setAdapter(mimChatListAdapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                //只有滚动到顶部且还有更多数据时才加载下一页数据。
                if (isscrolltop && scrollState == SCROLL_STATE_IDLE && hasmoredata)
                {
                    // New rows are inserted above the old ones, so selecting index itemsize keeps
                    // the previous top message in view. For example, after 10 rows are prepended,
                    // the old first row is at index 10.
                    int itemsize=getNextPageRecord();
                    if(itemsize>0)
                        listView.setSelection(itemsize);
                    Log.e("EvrelinTest", "onScrollStateChanged setSelection="+pagesize);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //只有第一条记录显示，且第一条记录是在最顶端才能表示滚动到顶端了。
                if (firstVisibleItem==0)
                {
                    View itemview=listView.getChildAt(0);
                    isscrolltop = itemview==null?false: itemview.getTop() == 0;
                }
                else
                {
                    isscrolltop = false;
                }
            }
        });
        // Returns false, so the list-level handler consumes nothing. The copy and forward menu
        // comes from the long-click listener that getView puts on each message block.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return false;
            }
        });
    }

    /**
     * 获取下一页消息
     * @return 返回当前获取的消息数据条数
     */
    private int getNextPageRecord()
    {
        try {
            // lastwpid holds the ID of the message at the top of the list, or 0 before any page
            // has loaded. It is passed with pagesize as the paging cursor.
            List<IMMessage> ims = IMDBManager.getIMMessage(mIMType, mimEntityType, mimEntityID, lastwpid, pagesize);
            // An empty or null page ends paging for good. hasmoredata is never set back to true.
            if (ims == null || ims.size()<=0) {
                hasmoredata=false;
                return 0;
            }
            // A short page means the store has run out. For example, 7 rows with pagesize 10 stops
            // further loading, but those 7 are still shown.
            if (ims.size() < pagesize) {
                hasmoredata = false;
            }
            // After prepending, the first returned message becomes the top row, so its ID is the
            // cursor for the next query.
            lastwpid = ims.get(0).GetID();
            mimChatListAdapter.prependMessages(ims);
            mimChatListAdapter.notifyDataSetChanged();
            return ims.size();
        }catch (Exception ex)
        {
            ex.printStackTrace();
            LogHelper.write("IMChatActivity.getNextPageRecord Error:"+ ex.toString());
            // A failed query shows the exception text to the user and reports 0 rows, so the
            // scroll handler does not move the selection.
            Toast.makeText(this, "获取聊天记录异常："+ ex.toString(), Toast.LENGTH_LONG).show();
        }
        return 0;
    }

    /**
     * Y coordinate of the press on the speak button, in the button's own coordinates. Later moves
     * and the release compare against it to detect a swipe up to cancel.
     */
    private float SpeekBtnOnTouchDownY=0;

    /**
     * Returns false, so the button's own touch handling still runs after this listener. Exceptions
     * are logged and the gesture is dropped.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            if (v.getId() == R.id.Button_imchat_speek) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    SpeekBtnOnTouchDownY = event.getY();
                    // The timer and the start time are set only after the recorder really started.
                    // A failed start leaves the count and overlay untouched.
                    if (startAudioRecord()) {

                        startCaptureTimeCount();
                        audiostarttime = System.currentTimeMillis();
                        btnspeek.setText("松开 发送");

                        //开启语音动画
                        startSpeekAnim();
                    } else {
                        Toast.makeText(this, "启动讲话失败！", Toast.LENGTH_SHORT).show();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

                    // Release and system cancel both stop the recorder, the animation and the
                    // timer before deciding whether to send.
                    btnspeek.setText("按下 讲话");

                    //停止录音
                    stopAudioRecord();
                    //停止播放动画
                    stopSpeekAnim();
                    stopCaptureTimeCount();

                    //上移超过100或超出最大讲话时长即为取消，系统取消的触摸也不发送
                    if (event.getAction() == MotionEvent.ACTION_UP && event.getY() + 100 >= SpeekBtnOnTouchDownY && captureimecount < IMConfig.getVoiceMaxTimes()) {
                        sendIMAudioMessage();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    //移动
                    if (event.getY() + 100 >= SpeekBtnOnTouchDownY) {
                        // While moving, the overlay shows the same cancel rule live, so the user
                        // sees the outcome before lifting the finger.
                        linearlayoutcancelsend.setVisibility(View.GONE);
                        linearlayoutspeeking.setVisibility(View.VISIBLE);
                    } else {
                        linearlayoutcancelsend.setVisibility(View.VISIBLE);
                        linearlayoutspeeking.setVisibility(View.GONE);
                    }
                }
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
            LogHelper.writeException("IMChatActivity.onTouch Error", ex);
        }
        return false;
    }
    /**
     * Non-null from a successful start until stopAudioRecord runs. Because stop sets it to null,
     * each press builds a new recorder with a new file name.
     */
    private MediaRecorder mMediaRecorder;
    /**
     * Blocks a second start while a recording is still running.
     */
    private boolean isRecord=false;
    /**
     * Path of the latest recording. sendIMAudioMessage reads it after the recorder has stopped.
     */
    private String maudiofilefullname;
    private boolean startAudioRecord()
    {
        // Returns true only when recording has begun. It needs external storage and refuses while
        // isRecord is set, showing a toast in both cases.
        if(Util.isSdcardExit()) {
            if(!isRecord) {

                if (mMediaRecorder == null) {
                    maudiofilefullname = getAMRFilePath();
                    createMediaRecord(maudiofilefullname);
                }
                try {
                    // If prepare or start throws, the recorder is released and set to null so the
                    // next press starts fresh. The method then falls through to return false.
                    mMediaRecorder.prepare();
                    mMediaRecorder.start();
                    isRecord = true;
                    return true;
                }catch (Exception ex)
                {
                    ex.printStackTrace();
                    mMediaRecorder.release();
                    mMediaRecorder = null;
                }
            }
            else
            {
                Toast.makeText(this, "正在录音中，请稍后再试！", Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, "没有扩展SD卡，无法启动录音！", Toast.LENGTH_LONG).show();
        }
        return false;
    }
    private void createMediaRecord(String path) {
        // Records from the microphone to raw AMR narrow-band at 4864 bit/s. The output format is
        // set before the encoder, as MediaRecorder requires.
        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setAudioEncodingBitRate(4864);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        File audiofp=new File(path);
        // Removes any file already at this path so the recording starts from an empty file.
        if(audiofp.exists())
        {
            audiofp.delete();
        }
        mMediaRecorder.setOutputFile(path);
    }

    //设置语音文件路径
    private String getAMRFilePath() {

        // Returns an empty string when there is no SD card. Otherwise it returns a name built from
        // the current milliseconds, in a folder under imfile named with
        // IMService.DateFormat_yyyyMMdd, creating the folder if needed.
        String fileFullName = "";
        if(Util.isSdcardExit()) {
            String audiofilesavepath =  Util.getMyFileSaveBasePath()+"/imfile/" + IMService.DateFormat_yyyyMMdd.format(new Date());
            File file = new File(audiofilesavepath);
            if (!file.exists()) {
                file.mkdirs();
            }
            fileFullName = audiofilesavepath + "/" + System.currentTimeMillis() + ".amr";
        }
        return fileFullName;
    }

    private void stopAudioRecord()
    {
        // MediaRecorder.stop throws a runtime exception if nothing usable was recorded, for
        // example on a very short press. The catch still releases the recorder and clears
        // isRecord, so the next press can record again.
        try {
            if (mMediaRecorder != null) {
                mMediaRecorder.stop();
                mMediaRecorder.release();
                mMediaRecorder = null;
                isRecord=false;
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
            LogHelper.writeException("IMChatActivity.stopAudioRecord Error", ex);
            if (mMediaRecorder != null) {
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
            isRecord=false;
        }
    }

    private void startSpeekAnim()
    {

        linearlayoutspeekanim.setVisibility(View.VISIBLE);
        linearlayoutcancelsend.setVisibility(View.GONE);
        linearlayoutspeeking.setVisibility(View.VISIBLE);

        // Stopping first makes the frame animation restart from its first frame even if it was
        // left running.
        mspeekanimdraw.stop();
        mspeekanimdraw.start();
    }
    private void stopSpeekAnim()
    {
        // INVISIBLE rather than GONE keeps the layout from shifting when the overlay hides.
        linearlayoutspeekanim.setVisibility(View.INVISIBLE);
        mspeekanimdraw.stop();
    }

    /**
     * Wall-clock time of a successful recording start. Both the release path and the timeout
     * dialog measure duration from it.
     */
    private long audiostarttime;
    /**
     * 发送语音消息
     */
    private void sendIMAudioMessage()
    {
        try
        {
            // The duration must be between 500 ms and 600000 ms (ten minutes). For example, a 300
            // ms tap shows the too-short toast and sends nothing.
            long timelength=(System.currentTimeMillis() - audiostarttime);
            //如果时间太短即取消本次对讲
            if (timelength < 500) {
                Toast.makeText(this, "讲话时间太短！", Toast.LENGTH_SHORT).show();
                return;
            }
            if (timelength > 600000) {
                Toast.makeText(this, "获取到的讲话时长异常！", Toast.LENGTH_SHORT).show();
                return;
            }

            String mediafilename=maudiofilefullname;
            IMMessage imMessage = new IMMessage();
            imMessage.setMessageType(3);//语音
            imMessage.SetFileUrl(mediafilename);
            // Duration in whole seconds comes from the timer count, not from timelength. It is at
            // least 1.
            imMessage.setVoiceTimes(captureimecount<=0?1:captureimecount);
            // The user's own voice message is marked as heard, so no unread dot appears on it.
            imMessage.SetVoiceIsRead(true);//自己发送的

            doSendIMMessage(imMessage);
        }catch (Exception ex)
        {
            ex.printStackTrace();
            LogHelper.writeException("IMChatActivity.sendIMAudioMessage Error", ex);
            Toast.makeText(this, "发送语音失败！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A cancelled java.util.Timer cannot be rescheduled, so startCaptureTimeCount always creates a
     * new one.
     */
    private Timer capturetimecounttimer;
    /**
     * Number of timer ticks. The first tick runs immediately, so the count is 1 right after the
     * press and 3 after 2.5 seconds.
     */
    private int captureimecount=0;
    //开始讲话计时，达到最大讲话时长时停止计时并询问是否发送
    private void startCaptureTimeCount()
    {
        // Cancels any timer left over from an earlier recording so two counters never run at once.
        if(capturetimecounttimer!=null) {
            capturetimecounttimer.cancel();
        }
        captureimecount=0;
        progressBarspeektimes.setProgress(0);
        progressBarspeektimes.setMax(IMConfig.getVoiceMaxTimes());
        textViewmaxspeektimes.setText(String.valueOf(captureimecount)+"秒");

        capturetimecounttimer =new Timer();
        // Timer tasks run on a background thread. The counter is increased there, but the views
        // and the dialog are touched only inside runOnUiThread.
        capturetimecounttimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                try {

                    captureimecount++;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBarspeektimes.setProgress(captureimecount);
                            textViewmaxspeektimes.setText(String.valueOf(captureimecount)+"秒");
                            // At the limit the timer stops and a dialog offers to send. Recording
                            // continues until the finger lifts. onTouch then skips its own send
                            // because the count is no longer below the limit, so only the dialog's
                            // button sends the clip.
                            if (captureimecount >= IMConfig.getVoiceMaxTimes())
                            {
                                capturetimecounttimer.cancel();

                                new AlertDialog.Builder(IMChatActivity.this)
                                        .setIcon(android.R.drawable.stat_sys_warning)
                                        .setTitle("讲话超时").setCancelable(false)
                                        .setMessage("讲话超时停止，是否发送已讲话内容？")
                                        .setNegativeButton("取消", null)
                                        .setPositiveButton("发送", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                sendIMAudioMessage();
                                            }
                                        }).create().show();


                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0, 1000);
    }

    private void stopCaptureTimeCount()
    {
        if(capturetimecounttimer!=null)
            capturetimecounttimer.cancel();
    }

    /*************************************
     * 自定义
     ************************************/

    private void OnplayChatAudioViewClick(View curview)
    {
        // Toggles playback for the voice message stored in the tapped view's tag.
        if(curview==null)
            return;
        try {

            // A tap starts playback only for a message that is not downloading and is not the one
            // already playing. Tapping the playing message or one still downloading falls to the
            // else branch and just stops playback.
            IMMessage clickaudiomessage = (IMMessage) curview.getTag();
            //下载中或正在播放的消息被点击时停止播放
            if (clickaudiomessage != null && clickaudiomessage.GetDownloadStatus() != 1 && (mCurrPlayMessage == null || clickaudiomessage.GetID() != mCurrPlayMessage.GetID())) {
                //停止当前播放的录音
                stopplaychataudio();
                currclickedaudioview = curview;
                mCurrPlayMessage = clickaudiomessage;
                //本地文件有效则直接播放　
                if(TextUtils.isEmpty(clickaudiomessage.GetFileUrl())) {
                    // An empty local path means the audio has not been downloaded. The download
                    // starts, mCurrPlayMessage stays set, and myOnIMMessageDownloadStatusChanged
                    // plays it once this ID reports status 0.
                    IMService.getInstance().startDownloadIMFile(clickaudiomessage);
                    mimChatListAdapter.notifyDataSetChanged();
                }
                else
                {
                    File audiofile = new File(clickaudiomessage.GetFileUrl());
                    // A path to a file that no longer exists is reported as expired and nothing
                    // plays.
                    if (!audiofile.exists()) {
                        Toast.makeText(this, "录音已过期！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    playChatAudio(curview, clickaudiomessage);
                }
            } else {
                //如果正在播放，就停止播放。
                stopplaychataudio();
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
            LogHelper.writeException("IMChatActivity.OnplayChatAudioViewClick Error", ex);
        }
    }



    /**
     * 开始播放语音
     * @param clickaudiomessage
     */
    private void playChatAudio(View curview,IMMessage clickaudiomessage)
    {
        try {
            boolean isFromSend;
            // Messages sent by the current user count as outgoing. Only received voice messages
            // have their unread flag cleared after playing.
            if(clickaudiomessage.getSenderID() == SessionState.getInstance().getUserInfo().getUserID())
                isFromSend = true;
            else
                isFromSend = false;

            if(_mPlayer==null) {
                _mPlayer = new MediaPlayer();
                // The audio stream type comes from AppConfig. It is set once, when the player is
                // created, and applies to every later clip.
                _mPlayer.setAudioStreamType(AppConfig.getPttAudioStreamType());
                // Error and completion both end in stopplaychataudio, which clears the playing
                // flag and redraws the list.
                _mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        stopplaychataudio();
                        return false;
                    }
                });
                _mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        stopplaychataudio();
                    }
                });
            }

            // stop and reset bring the reused player back to its idle state so a new data source
            // can be set. prepare is synchronous, so start can follow at once.
            _mPlayer.stop();
            _mPlayer.reset();
            _mPlayer.setDataSource(clickaudiomessage.GetFileUrl());
            _mPlayer.prepare();
            _mPlayer.start();

            if(!isFromSend)
            {
                if(!clickaudiomessage.GetVoiceIsRead())
                {
                    clickaudiomessage.SetVoiceIsRead(true);
                    // The heard state is saved through IMDBManager, so the unread dot stays gone
                    // after this screen is reopened.
                    IMDBManager.setIMMessageVioceIsRead(clickaudiomessage.GetID(), true);
                }

            }

            // The flag makes getView start this row's speaker animation on the redraw that
            // follows.
            clickaudiomessage.SetIsVoicePlaying(true);
            mimChatListAdapter.notifyDataSetChanged();

        }catch (Exception ex)
        {
            ex.printStackTrace();
            LogHelper.writeException("IMChatActivity.playChatAudio Error",ex);
        }
    }

    /**
     * 停止播放语音
     */
    private void stopplaychataudio() {
        if (_mPlayer != null) {
            // The player is stopped but kept, to be reused by the next playChatAudio call.
            _mPlayer.stop();
        }

        // Clearing mCurrPlayMessage also means the next tap on the same message starts playback
        // instead of stopping it.
        if (mCurrPlayMessage != null) {
            mCurrPlayMessage.SetIsVoicePlaying(false);
            mCurrPlayMessage = null;
            mimChatListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        try {
            // Picker branches launch activities whose results come back to onActivityResult:
            // camera as 1, gallery as 2, video recorder as 3 and file chooser as 4.
            if (view.getId()==R.id.imageButton_imchat_switch2voice) {
                linearLayoutinputtext.setVisibility(View.GONE);
                linearLayoutinputvoice.setVisibility(View.VISIBLE);
                linearLayoutmore.setVisibility(View.GONE);
                // The saved mode is read in onCreate, so the chosen input mode survives reopening
                // the screen.
                IMConfig.setInputType(1);

                hideInputForm();//隐藏键盘
            } else if (view.getId()==R.id.imageButton_imchat_switch2text) {
                linearLayoutinputtext.setVisibility(View.VISIBLE);
                linearLayoutinputvoice.setVisibility(View.GONE);
                linearLayoutmore.setVisibility(View.GONE);
                IMConfig.setInputType(0);
            } else if (view.getId()==R.id.imageButton_imchat_chooseenjoy) {
                linearLayoutmore.setVisibility(View.VISIBLE);
                hideInputForm();
            }else if (view.getId()==R.id.imageButton_imchat_addmore) {
                linearLayoutmore.setVisibility(View.VISIBLE);
                hideInputForm();
            }else if (view.getId()==R.id.button_imchat_send) {
                //文字发送
                sendIMTextMessage();
            } else if (view.getId()==R.id.editText_imchat_text) {
                linearLayoutmore.setVisibility(View.GONE);
            } else if (view.getId()==R.id.imageButton_imchat_takephoto) {
                // The target file is named before the camera starts, so onActivityResult can send
                // it under request 1 and then delete it.
                takephotofileFullName = "";
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                String sdpath = Util.getMyFileSaveBasePath() + "/ptttakephoto/";
                File dir = new File(sdpath);
                if(!dir.exists()) {
                    dir.mkdirs();
                }
                takephotofileFullName = sdpath + System.currentTimeMillis() + ".jpg";
                // EXTRA_OUTPUT tells the camera app to write the full-size photo to this file
                // instead of returning a small bitmap in the result intent.
                intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(takephotofileFullName)));
                startActivityForResult(intent, 1);
                LogHelper.write("IM调用摄像头开始拍照。");
            } else if (view.getId()==R.id.imageButton_imchat_choosephoto) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 2);
                LogHelper.write("IM开始从图片库选择拍照。");
            } else if (view.getId()==R.id.imageButton_imchat_videorecord) {
                Intent intent = new Intent(this, ChatVideoRecordActivity.class);
                startActivityForResult(intent,3);
            } else if (view.getId()==R.id.imageButton_imchat_filechoose) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("application/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(Intent.createChooser(intent, "Select a File"), 4);
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
            LogHelper.writeException("IMChatActivity.onClick Error", ex);
            Toast.makeText(this, "button click error!", Toast.LENGTH_SHORT).show();
        }
    }

    private void sendIMTextMessage()
    {
        try {
            // Turns the box text into a type 1 message. Clearing the box afterwards lets the
            // watcher swap the send button back for add-more.
            IMMessage imMessage = new IMMessage();
            imMessage.setMessage(etvmessage.getText().toString());
            imMessage.setMessageType(1);//文本
            etvmessage.setText("");

            doSendIMMessage(imMessage);
        }catch (Exception ex)
        {
            ex.printStackTrace();
            LogHelper.writeException("IMChatActivity.sendIMTextMessage Error", ex);
        }

    }

    //最后统一处理的发送消息
    private void doSendIMMessage(IMMessage imMessage)
    {
        // Shared last step for every outgoing message: sender comes from the session, destination
        // from this conversation's fields, read is set, and send status becomes 1 (sending).
        // IMService is called with false for the second argument; the resend menu passes true.
        // Later status callbacks find the shown copy by ID in myOnIMMessageSendStatusChanged.
        imMessage.setSenderName(SessionState.getInstance().getUserInfo().getPersonName());
        imMessage.setSenderID(SessionState.getInstance().getUserInfo().getUserID());
        imMessage.setIMType(mIMType);
        imMessage.setDesType(mimEntityType);
        imMessage.setDesID(mimEntityID);
        imMessage.setDesName(mimEntityName);
        imMessage.SetIsRead(true);
        imMessage.SetSendStatus(1);//发送中
        imMessage.SetSendTimeMillis(System.currentTimeMillis());

        IMService.getInstance().startSendIMMessage(imMessage, false);

        //更新界面
        mimChatListAdapter.appendMessage(imMessage);
        mimChatListAdapter.notifyDataSetChanged();
        // Scrolls to the new last row so the just-sent message is visible.
        listView.setSelection(mimChatListAdapter.getCount() - 1);
    }


    /**
     * 发送照片
     * @param imagefullname 图片文件全路径
     * @param issourcepic   是否是原图
     */
    private void sendIMPhotoMessage(String imagefullname,boolean issourcepic)
    {
        try {

            IMMessage imMessage = new IMMessage();
            imMessage.setMessageType(2);//照片

            //缩放图片
            if(!issourcepic) {
                // Unless the original is requested, a copy scaled to AppConfig's picture size is
                // written and that copy is sent. The camera path relies on this when it deletes
                // its original afterwards.
                String newpicfilename = createChatPicSaveFileFullName();
                resizeAndSavePic(imagefullname, newpicfilename, AppConfig.getPicWidth(), AppConfig.getPicHeight());
                imagefullname=newpicfilename;
            }

            imMessage.SetFileUrl(imagefullname);

            //创建缩略图
            String tempbaseimgsavepath=createChatPicSaveFileFullName();
            // A 120 by 180 thumbnail is always made from the file actually sent, and loadPicture
            // shows it in the list.
            resizeAndSavePic(imagefullname, tempbaseimgsavepath, 120, 180);

            imMessage.setPicThumbnailUrl(tempbaseimgsavepath);

            //发送消息
            doSendIMMessage(imMessage);
        }catch (Exception ex)
        {
            ex.printStackTrace();
            LogHelper.writeException("IMChatActivity.sendIMPhotoMessage Error", ex);
        }
    }

    private void OnChatPicViewClick(View curview)
    {
        if(curview==null)
            return;
        try {

                // Opens the picture viewer with the message's id, text, download status and both
                // file paths. A view without a tagged message is ignored.
                IMMessage clickmessageitem = (IMMessage) curview.getTag();
                if (clickmessageitem == null)
                    return;

                Intent intent = new Intent(this, ViewChatPicActivity.class);
                intent.putExtra("immessageid",clickmessageitem.GetID());
                intent.putExtra("message",clickmessageitem.getMessage());
                intent.putExtra("downloadstatus",clickmessageitem.GetDownloadStatus());
                intent.putExtra("thumbfilefullname",clickmessageitem.getPicThumbnailUrl());
                intent.putExtra("picfileurl",clickmessageitem.GetFileUrl());
                startActivity(intent);
        }catch (Exception ex)
        {
            ex.printStackTrace();
            LogHelper.writeException("IMChatActivity.OnChatPicViewClick Error", ex);
        }
    }

    /**
     * 生成照片存储文件路径
     * @return
     */
    private String createChatPicSaveFileFullName() {
        // Uses the same dated imfile folder as voice recordings, with a .jpg name from the current
        // milliseconds. Returns an empty string when there is no SD card.
        String fileFullName="";
        if(Util.isSdcardExit()) {
            String audiofilesavepath =  Util.getMyFileSaveBasePath()+"/imfile/" + IMService.DateFormat_yyyyMMdd.format(new Date());
            File file = new File(audiofilesavepath);
            if (!file.exists()) {
                file.mkdirs();
            }
            fileFullName = audiofilesavepath + "/" + System.currentTimeMillis() + ".jpg";
        }
        return fileFullName;
    }

    private String createChatPicSavePath() {
        // Dated folder under IMSaveFile, created on demand. Returns an empty string without an SD
        // card.
        String fileSavePath = "";
        if (Util.isSdcardExit()) {
            fileSavePath = Util.getMyFileSaveBasePath() + "/IMSaveFile/" + IMService.DateFormat_yyyyMMdd.format(new Date());
            File file = new File(fileSavePath);
            if (!file.exists()) {
                file.mkdirs();
            }
        }
        return fileSavePath;
    }

    /**
     *
     * @param sourcepic 原图位图的名称
     * @param targetpic 目标图
     * @param nw 目标宽度
     * @param nh 目标高度
     * @throws IOException
     */
    private void resizeAndSavePic(String sourcepic,String targetpic,int nw,int nh) throws IOException {

        // Decodes the source through ImageFileHelper.readBitmapAutoSize at the target size, then
        // writes JPEG at AppConfig's compression rate. The stream is closed in finally even if
        // compress or flush throws, and the bitmap is recycled after writing.
        Bitmap newpicbitmap = ImageFileHelper.readBitmapAutoSize(this,sourcepic,nw,nh);
        FileOutputStream tempnewimgsaveos = new FileOutputStream(targetpic);
        try {
            newpicbitmap.compress(Bitmap.CompressFormat.JPEG, AppConfig.getPicCompressRate(), tempnewimgsaveos);
            tempnewimgsaveos.flush();
        } finally {
            tempnewimgsaveos.close();
        }
        newpicbitmap.recycle();
    }

    private void sendIMVideoMessage(String videofilefullname,String videothumbpicfilename)
    {
        try {

            // Type 4 message carrying the recorded video and the thumbnail frame that
            // ChatVideoRecordActivity returned.
            IMMessage imMessage = new IMMessage();
            imMessage.setMessageType(4);//视频

            imMessage.SetFileUrl(videofilefullname);

            imMessage.setPicThumbnailUrl(videothumbpicfilename);

            //发送消息
            doSendIMMessage(imMessage);
        }catch (Exception ex)
        {
            ex.printStackTrace();
            LogHelper.writeException("IMChatActivity.sendIMVideoMessage Error", ex);
        }
    }

    private void OnChatVideoViewClick(View curview)
    {
        if(curview==null)
            return;
        try {

            // Opens the video viewer with the same set of extras the picture viewer gets, but the
            // file path goes under "videofileurl".
            IMMessage clickmessageitem = (IMMessage) curview.getTag();
            if (clickmessageitem == null)
                return;

           Intent intent = new Intent(this, ViewChatVideoActivity.class);
            intent.putExtra("immessageid",clickmessageitem.GetID());
            intent.putExtra("message",clickmessageitem.getMessage());
            intent.putExtra("downloadstatus",clickmessageitem.GetDownloadStatus());
            intent.putExtra("thumbfilefullname",clickmessageitem.getPicThumbnailUrl());
            intent.putExtra("videofileurl",clickmessageitem.GetFileUrl());
            startActivity(intent);
        }catch (Exception ex)
        {
            ex.printStackTrace();
            LogHelper.writeException("IMChatActivity.OnChatPicViewClick Error", ex);
        }
    }

    private void sendIMFileMessage(String fullfilename)
    {
        try {

            File tempf=new File(fullfilename);

            // Type 5 message. The thumbnail field carries the bare file name and the voice-times
            // field the size in bytes; getView reads both back for the name, size and type label.
            // The int cast is enough because onActivityResult rejects files over 5 MB.
            IMMessage imMessage = new IMMessage();
            imMessage.setMessageType(5);//文件
            imMessage.SetFileUrl(fullfilename);
            imMessage.setPicThumbnailUrl(tempf.getName());
            imMessage.setVoiceTimes((int)tempf.length());

            //发送消息
            doSendIMMessage(imMessage);
        }catch (Exception ex)
        {
            ex.printStackTrace();
            LogHelper.writeException("IMChatActivity.sendIMFileMessage Error", ex);
        }
    }

    private void OnChatFileViewClick(View curview)
    {
        if(curview==null)
            return;
        try {

            // Taps are ignored while a download is running. A file with no local path is
            // downloaded first, and the download listener opens it on completion.
            IMMessage clickmessageitem = (IMMessage) curview.getTag();
            //下载中不处理
            if (clickmessageitem == null || clickmessageitem.GetDownloadStatus() == 1)
                return;

            if(TextUtils.isEmpty(clickmessageitem.GetFileUrl()))
            {
                IMService.getInstance().startDownloadIMFile(clickmessageitem);
                mimChatListAdapter.notifyDataSetChanged();
                return;
            }

            File clickfile=new File(clickmessageitem.GetFileUrl());
            // A recorded path to a missing file is reported as expired instead of being passed to
            // openFile.
            if(!clickfile.exists())
            {
                Toast.makeText(this, "文件已过期！", Toast.LENGTH_SHORT).show();
                return;
            }
            openFile(clickmessageitem.GetFileUrl());
        }catch (Exception ex)
        {
            ex.printStackTrace();
            LogHelper.writeException("IMChatActivity.OnChatFileViewClick Error", ex);
            //打开文件异常，有可能是不支持的格式
            Toast.makeText(this, "文件格式不支持！", Toast.LENGTH_SHORT).show();
        }
    }

    private void openFile(String fullfile)
    {
        // NEW_TASK lets the same intent also be started when openFile runs from OpenFileRunnable
        // after a download.
        Intent it = new Intent();
        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.setAction(Intent.ACTION_VIEW);

        File fileto = new File(fullfile);
        //得到该文件的类型
        String type= AndroidFileSysHelper.getMIMEType(fileto);
        if("*/*".equals(type))
        {
            Toast.makeText(this, "文件格式不支持！", Toast.LENGTH_SHORT).show();
            return;
        }
        Uri uritofile = Uri.fromFile(fileto);
        // Without an installed activity for this type, Office documents offer a plugin download
        // and other files only get a toast.
        it.setDataAndType(uritofile, type);
        //判断系统是否支持打开该类型
        if(!isIntentAvailable(this, it))
    {
        //判断是否为Office文件，是则下载一个插件
        if(AndroidFileSysHelper.isOfficeFile(fileto)) {
            // Confirming starts a DownloadOfficeApkTask, which fetches the plugin APK and then
            // offers to install it.
            new AlertDialog.Builder(this)
                    .setTitle("系统提示").setIcon(android.R.drawable.stat_sys_warning).setMessage("您需要安装Office插件才能打开此文件，是否现在下载安装？")
                    .setNegativeButton("不安装",
                            null)
                    .setPositiveButton("安装",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    new DownloadOfficeApkTask().execute();
                                }
                            }).create().show();
        }
        else
        {
            Toast.makeText(this, "文件格式不支持，无法打开！", Toast.LENGTH_SHORT).show();
            return;
        }
    }
    else
    {
        startActivity(it);
    }
    }
    /**
     * True when at least one installed activity matches the intent's action, category, data and
     * type.
     */
    private boolean isIntentAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.GET_ACTIVITIES);
        return list.size() > 0;
    }

    //获取从图库或相机中返回的图片路径
    private String takephotofileFullName;
    /**
     * takephotofileFullName carries the photo path between calls: the camera target set in onClick
     * for request 1, and the gallery path for requests 2 and 6. Request codes: 1 camera, 2
     * gallery, 3 video, 4 file, 5 forward target, 6 picture confirmation. Cancelled results only
     * clean up after the camera.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            if (resultCode == RESULT_OK) {
                // The camera photo is sent as a scaled copy, so the full-size original is deleted
                // right after sending.
                if (requestCode == 1) {
                    //拍照的是原图,需要等比例压缩
                    sendIMPhotoMessage(takephotofileFullName, false);

                    File tempfile = new File(takephotofileFullName);
                    if (tempfile.exists()) {
                        tempfile.delete();
                    }
                    LogHelper.write("调用摄像头拍照成功。");
                } else if (requestCode == 2) {
                    // The gallery URI is resolved to a file path through the MediaStore DATA
                    // column, taken from the first row of the cursor.
                    Uri originalUri = data.getData();
                    String[] proj = {MediaStore.Images.Media.DATA};
                    //根据Uri查询图片文件路径
                    Cursor cursor = getContentResolver().query(originalUri, proj, null, null, null);
                    try {
                        cursor.moveToFirst();
                        //根据列名获取索引值
                        int index = cursor.getColumnIndex(proj[0]);
                        takephotofileFullName = cursor.getString(index);
                    } finally {
                        cursor.close();
                    }

                    //显示图片发送确认
                    Intent s = new Intent(this, PictureConformActivity.class);
                    // The picked path goes to a confirmation screen. Its answer returns as request
                    // 6 together with the sendsourcepic choice.
                    s.putExtra("picurl", takephotofileFullName);
                    startActivityForResult(s, 6);
                }
                else if(requestCode==3)
                {
                    String thumbvideoframe = data.getStringExtra("videothumbpicfilename");
                    String videofilename = data.getStringExtra("videofilename");
                    sendIMVideoMessage(videofilename,thumbvideoframe);
                }
                else if(requestCode==4)
                {
                    Uri filePathUri = data.getData();
                    String filepath=AndroidFileSysHelper.getFilePath(this,filePathUri);
                    if(TextUtils.isEmpty(filepath))
                    {
                        Toast.makeText(this, "选择的文件为空！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    File filef=new File(filepath);
                    // The limit is 5 × 1024 × 1024 = 5,242,880 bytes. A 6,000,000-byte file is
                    // refused with a toast.
                    if(filef.length()>5*1024*1024) //5M
                    {
                        Toast.makeText(this, "发送的文件不能超过5M！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    sendIMFileMessage(filepath);
                }
                else if(requestCode==5)
                {
                    // The chooser returns the target conversation's id, type, IM kind and name.
                    // The message itself comes from mCurrLongClickMessage.
                    int to_desid=data.getIntExtra("id", 0);
                    int to_destype=data.getIntExtra("destype", 0);
                    int to_imtype=data.getIntExtra("imtype",0);
                    String to_desname=data.getStringExtra("desname");

                    data.getIntExtra("immessageid",0);
                    FWIMTextMessage(to_imtype,to_destype,to_desid, to_desname);
                }
                else if(requestCode==6)
                {
                    // A true flag sends the picked image unscaled. false sends a copy resized to
                    // AppConfig's picture size.
                    boolean sendsourcepic=data.getBooleanExtra("sendsourcepic",false);
                    //根据是否发送原图发送照片
                    sendIMPhotoMessage(takephotofileFullName,sendsourcepic);
                }
            }
            else
            {
                if (requestCode == 1) {
                    // A cancelled camera may still have created the named file, so it is removed
                    // if present.
                    File tempfile = new File(takephotofileFullName);
                    if (tempfile.exists()) {
                        tempfile.delete();
                    }
                    LogHelper.write("取消摄像头拍照。");
                }
            }

        }
        catch(Exception e)
        {
            e.printStackTrace();
            LogHelper.writeException("IM获取照片出错", e);
            Toast.makeText(this, "获取照片出错:"+e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    //转发消息
    private void FWIMTextMessage(int to_imtype,int to_destype,int to_desid,String to_desname)
    {
        try {
            // Builds a new message from mCurrLongClickMessage, set by showLongClickMenu, for the
            // conversation chosen in IMEntityChooseActivity. It is not added to this screen's list
            // because its destination can differ.
            IMMessage fwmessageitem = new IMMessage();
            fwmessageitem.setMessage(mCurrLongClickMessage.getMessage());
            fwmessageitem.setMessageType(mCurrLongClickMessage.getMessageType());

            //同时复制缩略图和时长
            fwmessageitem.setPicThumbnailUrl(mCurrLongClickMessage.getPicThumbnailUrl());
            // For file messages this copies the byte size, because sendIMFileMessage stores the
            // size in this field.
            fwmessageitem.setVoiceTimes(mCurrLongClickMessage.getVoiceTimes());

            fwmessageitem.SetFileUrl(mCurrLongClickMessage.GetFileUrl());

            fwmessageitem.setSenderName(SessionState.getInstance().getUserInfo().getPersonName());
            fwmessageitem.setSenderID(SessionState.getInstance().getUserInfo().getUserID());
            fwmessageitem.setIMType(to_imtype);
            fwmessageitem.setDesType(to_destype);
            fwmessageitem.setDesID(to_desid);
            fwmessageitem.setDesName(to_desname);

            fwmessageitem.SetIsRead(true);
            fwmessageitem.SetSendStatus(1);//发送中
            fwmessageitem.SetSendTimeMillis(System.currentTimeMillis());

            IMService.getInstance().startSendIMMessage(fwmessageitem, false);

            // The toast appears once the message is handed to IMService, before any send result is
            // known.
            Toast.makeText(this, "转发消息成功！", Toast.LENGTH_LONG).show();
        }catch (Exception ex)
        {
            ex.printStackTrace();
            LogHelper.writeException("转发消息出错", ex);
            Toast.makeText(this, "转发消息出错.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onStart() {
        // Tells IMService which conversation is visible while the screen is started. onStop and
        // onDestroy reset it to zeros.
        IMService.getInstance().setCurrShowEntity(mIMType,mimEntityType, mimEntityID);
        super.onStart();
    }

    @Override
    protected void onStop() {
        IMService.getInstance().setCurrShowEntity(0, 0, 0);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        try {
            // Unregisters the same listener instances added in onCreate and marks the conversation
            // read once more, which covers messages that arrived while it was open.
            IMService.getInstance().setCurrShowEntity(0, 0, 0);
            IMService.getInstance().removeOnIMMessageDownloadStatusChangedListener(mOnIMMessageDownloadStatusChangedListener);
            IMService.getInstance().setIMEntityMessageIsRead(mIMType,mimEntityType, mimEntityID);
            IMService.getInstance().removeOnReceiveIMMessageListener(monReceiveIMMessageListener);
            IMService.getInstance().removeOnIMMessageSendStatusChangedListener(monIMMessageSendStatusChangedListener);

            //停止语音播放
            stopplaychataudio();
            // The player is released only here. stopplaychataudio above just stops it and clears
            // the playing flag.
            if (_mPlayer != null) {
                _mPlayer.release();
                _mPlayer = null;
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
            LogHelper.writeException("IMChatActivity.onDestroy Error", ex);
        }
        super.onDestroy();
    }

    /**
     * 隐藏输入软键盘
     */
    private void hideInputForm()
    {
        try {
            // Hides the keyboard using the text box's window token, so it works even when the box
            // does not have focus.
            InputMethodManager imm = (InputMethodManager)  getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(etvmessage.getWindowToken(), 0);
            }
        }catch (Exception ex){
            ex.printStackTrace();
            LogHelper.writeException("IMChatActivity.hideInputForm Error", ex);
        }
    }

    /**
     * Copies orgfile to newfile in 1 KB chunks. If anything fails after the target is opened, the
     * partial target is deleted, and both streams are closed in finally.
     */
    public void CopyFile(String orgfile, String newfile) {
        InputStream inStream = null;
        OutputStream out = null;
        try {
            int byteread = 0;

            inStream = new FileInputStream(orgfile); //读入原文件
            out = new FileOutputStream(newfile);
            byte[] buffer = new byte[1024];
            while ( (byteread = inStream.read(buffer)) > 0) {
                out.write(buffer, 0, byteread);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            if (out != null)
                new File(newfile).delete();
        } finally {
            try {
                if (inStream != null)
                    inStream.close();
                if (out != null)
                    out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /***********************************
     * 事件处理
     ***********************************/
    private IMMessageReceiveListener monReceiveIMMessageListener = new IMMessageReceiveListener() {
        // The listener objects are kept in fields so the exact same instances can be removed in
        // onDestroy.
        @Override
        public void onReceiveIMMessage(IMMessage imMessage) {
            myOnReceiveIMMessage(imMessage);
        }
    };

    IMMessageSendStatusListener monIMMessageSendStatusChangedListener=new IMMessageSendStatusListener() {
        @Override
        public void onSendStatusChanged(IMMessage imMessage) {
            myOnIMMessageSendStatusChanged(imMessage);
        }
    };

    IMDownloadStatusListener mOnIMMessageDownloadStatusChangedListener = new IMDownloadStatusListener() {
        @Override
        public void onDownloadStatusChanged(IMMessage immessage, int progress) {
            myOnIMMessageDownloadStatusChanged(immessage,progress);
        }
    };

    //消息接收监听
    private void myOnReceiveIMMessage(final IMMessage imMessage) {
        // IMType 1 messages must match this conversation's kind and destination type. For
        // destination type 1 the sender must be this entity, otherwise the destination ID must be.
        // Example: with mimEntityType 2 and id 42, a message to group 42 is shown. Any other
        // IMType is shown whenever its kind matches mIMType.
        if (imMessage == null)
            return;

        try {
            //过滤消息
            if ((imMessage.getIMType() == 1 && imMessage.getIMType() == mIMType && imMessage.getDesType()==mimEntityType &&
                     ((imMessage.getDesType() == 1 && imMessage.getSenderID() == mimEntityID) || (imMessage.getDesType() != 1 && imMessage.getDesID() == mimEntityID)))||
                    (imMessage.getIMType() != 1 && imMessage.getIMType() == mIMType)
                    ) {
                //进行界面处理
                runOnUiThread(new Runnable() {
                    // The adapter and list are changed only on the UI thread, because the callback
                    // may arrive on another thread.
                    @Override
                    public void run() {
                        mimChatListAdapter.appendMessage(imMessage);
                        mimChatListAdapter.notifyDataSetChanged();
                        listView.setSelection(mimChatListAdapter.getCount() - 1);
                    }
                });
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
            LogHelper.writeException("IMChatActivity.monReceiveIMMessageListener Error", ex);
        }
    }

    //消息发送状态改变
    private void myOnIMMessageSendStatusChanged(IMMessage imMessage) {
        if (imMessage == null)
            return;

        try {
            // Copies the new status onto the instance the adapter holds, matched by ID. A message
            // not in the list is skipped, but the redraw still runs.
            IMMessage tempmessage=mimChatListAdapter.findMessageById(imMessage.GetID());
            if(tempmessage!=null)
            {
                tempmessage.SetSendStatus(imMessage.GetSendStatus());
            }
            //进行界面处理
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mimChatListAdapter.notifyDataSetChanged();
                }
            });
        }catch (Exception ex)
        {
            ex.printStackTrace();
            LogHelper.writeException("IMChatActivity.monIMMessageSendStatusChangedListener Error", ex);
        }
    }


    //消息下载状态改变
    private void myOnIMMessageDownloadStatusChanged(final IMMessage immessage, int progress) {

        if (immessage == null)
            return;

        try {
            // Only messages already in the list are updated. Status and local path are copied so
            // that later taps see the downloaded file.
            IMMessage temp=mimChatListAdapter.findMessageById(immessage.GetID());
            if(temp==null)
                return;
            temp.SetDownloadStatus(immessage.GetDownloadStatus());
            temp.SetFileUrl(immessage.GetFileUrl());

            //语音消息
            if(immessage.getMessageType() == 3) {
                //如果是当前播放的消息且已下载完成则播放
                if(mCurrPlayMessage !=null && mCurrPlayMessage.GetID() == immessage.GetID() && immessage.GetDownloadStatus() == 0)
                {
                    // Runs when the finished download (status 0) belongs to the message the user
                    // tapped to play. Playback then starts automatically with the view recorded at
                    // tap time.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            playChatAudio(currclickedaudioview, mCurrPlayMessage);
                        }
                    });
                }
                else
                {
                    //进行界面处理
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any other voice download change only redraws, so the row's loading
                            // or failed text updates.
                            mimChatListAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
            else if(immessage.getMessageType() == 5)
            {
                //文件下载完成后打开文件
                if(immessage.GetDownloadStatus() == 0) {
                    // A completed file download is opened right away on the UI thread.
                    runOnUiThread(new OpenFileRunnable(immessage));
                }
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
            LogHelper.writeException("IMChatActivity.mOnIMMessageDownloadStatusChangedListener Error", ex);
        }
    }

    //打开文件
    class OpenFileRunnable implements Runnable
    {
        private IMMessage message;
        /**
         * Carries the finished message into the UI-thread task. run redraws the list, then opens
         * the file and shows a toast if opening throws.
         */
        public OpenFileRunnable(IMMessage message)
        {
            this.message=message;
        }
        @Override
        public void run() {
            try {
                mimChatListAdapter.notifyDataSetChanged();
                openFile(message.GetFileUrl());
            }catch (Exception ex)
            {
                ex.printStackTrace();
                LogHelper.writeException("IMChatActivity.OpenFileRunnable Error", ex);
                //打开文件异常，有可能是不支持的格式
                Toast.makeText(IMChatActivity.this, "文件格式不支持！", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /*******************************************
     * 聊天消息列表适配器
     *******************************************/
    private class ChatListAdapter extends BaseAdapter {

        /**
         * Display order: index 0 is the top row. Paging inserts at the front and new messages go
         * at the end.
         */
        private List<IMMessage> messages;//list数据

        /**
         * Message whose failed-status label was last tapped. The resend and delete menu acts on
         * it.
         */
        private IMMessage clickedMessage;//当前点击的消息

        /**
         * 1024 × 1024 bytes, the size threshold between KB and MB in formatFileSize.
         */
        private double bytesPerMegabyte = 1.048576E6;

        private double bytesPerKilobyte = 1024.0;

        /**
         * Always two decimals with no forced leading zero: 0.5 formats as ".50" and 2.5 as "2.50".
         */
        private DecimalFormat sizeFormat = new DecimalFormat("#.00");

        public ChatListAdapter(List<IMMessage> messages) {

            // A null list is replaced by an empty one, so the other methods never need to check
            // for null.
            this.messages = messages;
            if (this.messages == null) {
                this.messages = new ArrayList<IMMessage>();
            }

        }

        //开头插入消息
        public void prependMessages(List<IMMessage> messages){
            if(messages == null) {
                return;
            }
            // The whole page goes in ahead of the current rows, keeping the page's own order.
            this.messages.addAll(0, messages);
        }

        public void appendMessage(IMMessage message){
            if(message == null) {
                return;
            }
            messages.add(message);
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        /**
         * Linear search that returns the first message with this ID, or null when none is shown.
         */
        public IMMessage findMessageById(int messageid)
        {
            for (IMMessage message:messages) {
                if(message.GetID()==messageid)
                    return message;
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; rows are addressed by position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every visibility, text, tag and listener that varies by
            // message is reset on each call. A missing reset would carry over state from the
            // message shown earlier in that view.
            try {

                if (convertView == null) {
                    convertView = View.inflate(IMChatActivity.this, R.layout.listviewitem_imchat,
                            null);
                }
                IMMessage message = messages.get(position);

                LinearLayout linearLayoutother=(LinearLayout) convertView.findViewById(R.id.linearlayout_chatitem_other);
                LinearLayout linearLayoutmine=(LinearLayout) convertView.findViewById(R.id.linearlayout_chatitem_my);

                //设置显示
                boolean myselffrom = false;
                // Messages whose sender is the logged-in user go in the right-hand "mine" half;
                // all others go in the "other" half.
                myselffrom=(message.getSenderID() == SessionState.getInstance().getUserInfo().getUserID()?true:false);
                linearLayoutother.setVisibility(myselffrom ? View.GONE : View.VISIBLE);
                linearLayoutmine.setVisibility(myselffrom ? View.VISIBLE : View.GONE);

                TextView textviewtime=(TextView) convertView.findViewById(R.id.textView_chatitem_time);
                // The time line is shown only when this message's time text differs from the
                // previous row's. For row 0, index -1 gives an empty string, so the first row
                // normally shows its time.
                String lastsendtimedes=getTimeDesAt(position-1);

                if(message.GetSendTimeDes().equals(lastsendtimedes))
                {
                    textviewtime.setVisibility(View.GONE);
                }else{
                    textviewtime.setText(message.GetSendTimeDes());
                    textviewtime.setVisibility(View.VISIBLE);
                }

                if(!myselffrom)
                {
                    TextView textViewothername=(TextView) convertView.findViewById(R.id.textView_chatitem_othername);
                    textViewothername.setText(message.getSenderName());
                }

                //只显示当前的消息块
                FrameLayout linearcurrmessage =  myselffrom?(FrameLayout)convertView.findViewById(R.id.framelayout_chatitem_mymessagecontiner):(FrameLayout)convertView.findViewById(R.id.framelayout_chatitem_othermessagecontiner);

                ImageView imgvaudiounread=(ImageView) convertView.findViewById(R.id.imageView_chatitem_audiounreadflag);
                imgvaudiounread.setVisibility(View.GONE);

                ImageView imgvvoicebg=myselffrom?(ImageView)convertView.findViewById(R.id.imageView_chatitem_myvoice):(ImageView)convertView.findViewById(R.id.imageView_chatitem_othervoice);
                ImageView imgvpicbg=myselffrom?(ImageView)convertView.findViewById(R.id.imageView_chatitem_mypic):(ImageView)convertView.findViewById(R.id.imageView_chatitem_otherpic);
                ImageView imgvvideoflag=myselffrom?(ImageView)convertView.findViewById(R.id.imageView_chatitem_myvideoflag):(ImageView)convertView.findViewById(R.id.imageView_chatitem_othervideoflag);
                TextView textviewvoicetime=myselffrom?(TextView)convertView.findViewById(R.id.textView_chatitem_myvoicetimecount):(TextView)convertView.findViewById(R.id.textView_chatitem_othervoicecount);
                TextView textviewtextmessage=myselffrom?(TextView)convertView.findViewById(R.id.textView_chatitem_mymessage):(TextView)convertView.findViewById(R.id.textView_chatitem_othermessage);
                TextView textviewfiletype=myselffrom?(TextView)convertView.findViewById(R.id.textView_chatitem_myfiletype):(TextView)convertView.findViewById(R.id.textView_chatitem_otherfiletype);

                //初始显示状态 (1文本 2照片 3语音 4视频 5文件)
                imgvvoicebg.setVisibility(message.getMessageType() == 3?View.VISIBLE:View.GONE);
                // Files reuse the text view for their name and size, while pictures and videos
                // share the image view, with a play flag added for video.
                textviewtextmessage.setVisibility((message.getMessageType() == 1 || message.getMessageType() == 5)? View.VISIBLE : View.GONE);

                imgvvideoflag.setVisibility(message.getMessageType() == 4 ? View.VISIBLE : View.GONE);
                imgvpicbg.setVisibility(message.getMessageType() == 2 ||  message.getMessageType() == 4? View.VISIBLE:View.GONE);

                textviewfiletype.setVisibility(message.getMessageType() == 5? View.VISIBLE : View.GONE);

                // This label shows send or download status, or the voice length. Its click state
                // and tag are cleared first so a recycled row never keeps a resend handler.
                textviewvoicetime.setVisibility(View.VISIBLE);
                textviewvoicetime.setOnClickListener(null);
                textviewvoicetime.setClickable(false);
                textviewvoicetime.setTag(null);

                // Own messages show send status (-1 failed, 1 sending, 0 sent). Received ones show
                // download status with the same codes. A settled non-voice row hides the label.
                if(myselffrom)
                {
                    //发送状态: -1失败 1发送中 0成功
                    if(message.GetSendStatus() == -1) {
                        textviewvoicetime.setText("发送失败");
                        textviewvoicetime.setTextColor(Color.RED);

                        // Only a failed own message gets its label tagged and clickable, which
                        // opens the delete or resend menu.
                        textviewvoicetime.setTag(message);
                        //重新发送
                        bindResendMenu(textviewvoicetime);
                    }
                    else if(message.GetSendStatus() == 1)
                    {
                        textviewvoicetime.setText("发送中...");
                        textviewvoicetime.setTextColor(Color.RED);
                    }
                    else if(message.GetSendStatus() == 0 && message.getMessageType()== 3)
                    {
                        textviewvoicetime.setText(String.valueOf(message.getVoiceTimes())+"\"");
                        textviewvoicetime.setTextColor(Color.WHITE);
                    }
                    else
                        textviewvoicetime.setVisibility(View.GONE);
                }
                else
                {
                    //下载状态: -1失败 1下载中 0已下载
                    if(message.GetDownloadStatus() == -1) {
                        textviewvoicetime.setText("加载失败");
                        textviewvoicetime.setTextColor(Color.RED);

                        // A failed download is tagged but gets no click handler; retrying goes
                        // through tapping the message itself.
                        textviewvoicetime.setTag(message);
                    }
                    else if(message.GetDownloadStatus() == 1)
                    {
                        textviewvoicetime.setText("加载中...");
                        textviewvoicetime.setTextColor(Color.RED);
                    }
                    else if(message.GetDownloadStatus() == 0 && message.getMessageType()== 3)
                    {
                        textviewvoicetime.setText(String.valueOf(message.getVoiceTimes())+"\"");
                        textviewvoicetime.setTextColor(Color.WHITE);
                    }
                    else
                        textviewvoicetime.setVisibility(View.GONE);
                }
                //绑定长按事件,复制和转发
                linearcurrmessage.setOnClickListener(null);
                // The message block always carries its message as a tag and a long-click menu.
                // Click handlers are added below only for types that open something.
                linearcurrmessage.setTag(message);
                linearcurrmessage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showLongClickMenu(v);
                        return true;
                    }
                });

                if(message.getMessageType()==1)
                {
                    //设置文本消息内容
                    textviewtextmessage.setText(message.getMessage());
                }
                else if(message.getMessageType()==2)
                {
                    loadPicture(message, imgvpicbg);
                    linearcurrmessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                             OnChatPicViewClick(v);
                        }
                    });
                }
                else if(message.getMessageType() == 3)
                {
                    // Setting the background on each bind gives this row its own animation
                    // drawable. It runs while the message is playing and otherwise rests on frame
                    // 0.
                    imgvvoicebg.setBackgroundResource(myselffrom ? R.drawable.playaudiorecordanim_right : R.drawable.playaudiorecordanim);
                    AnimationDrawable animationaudiodraw = (AnimationDrawable) imgvvoicebg.getBackground();
                    if(message.GetIsVoicePlaying())
                    {
                        animationaudiodraw.stop();
                        animationaudiodraw.start();
                    }
                    else
                    {
                        animationaudiodraw.stop();
                        animationaudiodraw.selectDrawable(0);
                    }

                    if(!message.GetVoiceIsRead())
                    {
                        // The unread dot shows only for voice messages not yet heard. It was
                        // hidden above for every other row.
                        imgvaudiounread.setVisibility(View.VISIBLE);
                    }

                    linearcurrmessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            OnplayChatAudioViewClick(v);
                        }
                    });
                }
                else if(message.getMessageType() == 4)
                {
                    loadPicture(message, imgvpicbg);
                    linearcurrmessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            OnChatVideoViewClick(v);
                        }
                    });
                }
                else if(message.getMessageType() == 5){
                    // Shows the file name and formatted size stored by sendIMFileMessage, plus a
                    // short type label.
                    textviewtextmessage.setText(message.getPicThumbnailUrl() + "\n" + formatFileSize(message.getVoiceTimes()));
                    linearcurrmessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            OnChatFileViewClick(v);
                        }
                    });

                    textviewfiletype.setText(getFileTypeLabel(message.getPicThumbnailUrl()));

                }
            }catch (Exception ex)
            {
                ex.printStackTrace();
                LogHelper.writeException("IMChatListAdapter.getView Error", ex);
            }

            return convertView;
        }

        /**
         * Adds a delete or resend popup to a failed-status label. The message comes from the view
         * tag at tap time, not from bind time.
         */
        private void bindResendMenu(View v)
        {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        clickedMessage = (IMMessage) v.getTag();

                        PopupMenu popupMenu = new PopupMenu(IMChatActivity.this, v);
                        popupMenu.getMenu().add("删除消息");
                        popupMenu.getMenu().add("重新发送");
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            public boolean onMenuItemClick(MenuItem item) {
                                try {
                                    if (clickedMessage == null)
                                        return true;

                                    if (item.getTitle().equals("删除消息")) {
                                        // Deleting removes the message from the list, redraws, and
                                        // then deletes the stored record by ID.
                                        messages.remove(clickedMessage);
                                        notifyDataSetChanged();
                                        IMDBManager.deleteIMMessage(clickedMessage.GetID());
                                    } else if (item.getTitle().equals("重新发送")) {
                                        // Resend reuses the same message object with true as the
                                        // second argument. The list is only redrawn, since the
                                        // message is already in it.
                                        IMService.getInstance().startSendIMMessage(clickedMessage, true);
                                        notifyDataSetChanged();
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                    LogHelper.writeException("IMChatListAdapter.onMenuItemClick Error", ex);
                                }
                                return false;
                            }
                        });
                        popupMenu.show();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        LogHelper.writeException("SendFailIMMessage.onClick Error", ex);
                    }
                }
            });

        }


/**************************************
 * 消息长按菜单
 **************************************/

        private void showLongClickMenu(View v)
        {
            try {
                // The tapped message is stored in mCurrLongClickMessage first, because the forward
                // result arrives later in onActivityResult.
                IMMessage message = (IMMessage) v.getTag();
                if (message == null)
                    return;

                mCurrLongClickMessage = message;

                PopupMenu popupMenu = new PopupMenu(IMChatActivity.this, v);
                // Copy is offered only for text messages; forward is offered for every type.
                if(message.getMessageType()==1) {
                    popupMenu.getMenu().add("复制");
                }
                popupMenu.getMenu().add("转发");

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        try {

                            if(mCurrLongClickMessage==null)
                                    return true;

                            if (item.getTitle().equals("复制")) {
                                ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                clip.setText(mCurrLongClickMessage.getMessage()); // 复制
                                Toast.makeText(IMChatActivity.this, "复制成功!", Toast.LENGTH_SHORT).show();
                            } else if (item.getTitle().equals("转发")) {

                                // Non-text messages can be forwarded only when their local file
                                // exists, since the copy reuses that path.
                                if (mCurrLongClickMessage.getMessageType() != 1 && (TextUtils.isEmpty(mCurrLongClickMessage.GetFileUrl()) || !new File(mCurrLongClickMessage.GetFileUrl()).exists())) {
                                    Toast.makeText(IMChatActivity.this, "消息已过期!", Toast.LENGTH_SHORT).show();
                                    return false;
                                }

                                Intent intent = new Intent(IMChatActivity.this, IMEntityChooseActivity.class);
                                intent.putExtra("immessageid",mCurrLongClickMessage.GetID());
                                // The chooser's answer returns as request 5, and FWIMTextMessage
                                // builds the copy then.
                                startActivityForResult(intent,5);
                            } else if (item.getTitle().equals("保存")) {

                                if (!TextUtils.isEmpty(mCurrLongClickMessage.GetFileUrl()) && !new File(mCurrLongClickMessage.GetFileUrl()).exists() ) {
                                    Toast.makeText(IMChatActivity.this, "消息已过期!", Toast.LENGTH_SHORT).show();
                                    return false;
                                }

                                if(TextUtils.isEmpty(mCurrLongClickMessage.GetFileUrl()))
                                {
                                    Toast.makeText(IMChatActivity.this, "请先下载文件!", Toast.LENGTH_SHORT).show();
                                    return false;
                                }

                                String filepath = createChatPicSavePath() + "/" + new File(mCurrLongClickMessage.GetFileUrl()).getName();
                                File file = new File(filepath);
                                if (!file.exists()) {
                                    CopyFile(mCurrLongClickMessage.GetFileUrl(), filepath);
                                    if (!file.exists()) {
                                        Toast.makeText(IMChatActivity.this, "文件保存失败!", Toast.LENGTH_SHORT).show();
                                        return false;
                                    }
                                }
                                Toast.makeText(IMChatActivity.this, "文件被保存到：" + filepath, Toast.LENGTH_SHORT).show();
                                try {
                                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                    intent.setData(Uri.fromFile(new File(filepath)));
                                    sendBroadcast(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }catch (Exception ex)
                        {
                            ex.printStackTrace();
                            LogHelper.writeException("IMChatListAdapter.onMenuItemClick Error", ex);
                        }
                        return false;
                    }

                });
                popupMenu.show();
            }catch (Exception ex)
            {
                ex.printStackTrace();
                LogHelper.writeException("setProcessMessagePopuMenu Error",ex);
            }
        }

        /**
         * Decodes the thumbnail once and caches the bitmap on the message, so later redraws reuse
         * it. A missing path, failed decode or exception shows the failure icon.
         */
        private void loadPicture(IMMessage message, ImageView imageView){
            try {
                if(message.GetPicBitMap() == null && !TextUtils.isEmpty(message.getPicThumbnailUrl())) {
                    message.SetPicBitMap(BitmapFactory.decodeFile(message.getPicThumbnailUrl()));
                }

                if(message.GetPicBitMap() != null)
                    imageView.setImageBitmap(message.GetPicBitMap());
                else
                    imageView.setImageResource(R.drawable.icon_picfail);
            }catch (Exception ex)
            {
                ex.printStackTrace();
                LogHelper.writeException("IMChatActivity.loadChatPic error",ex);
                imageView.setImageResource(R.drawable.icon_picfail);
            }
        }

        private String getTimeDesAt(int index)
        {
            // Returns the time text for an index inside the list, or an empty string outside it,
            // such as -1 for the first row.
            if(index<getCount() && index>=0)
            {
                IMMessage message=messages.get(index);
                return message.GetSendTimeDes();
            }
            return "";
        }

        private String getFileTypeLabel(String filename)
        {
            // Word, Excel and PowerPoint extensions become W, X and P; other extensions are
            // upper-cased and cut to three letters. Examples: "report.docx" gives "W", "a.jpeg"
            // gives "JPE", "a.pdf" gives "PDF", "README" gives "*".
            String label="";
            if(TextUtils.isEmpty(filename))
                return "*";

            int pos = filename.lastIndexOf(".");
            if(pos < 0)
                return "*";
            String file_ext = filename.substring(pos + 1, filename.length()).toUpperCase();

            switch (file_ext){
                case "DOC":
                case "DOCX":
                    label = "W";
                    break;
                case "XLS":
                case "XLSX":
                    label = "X";
                    break;
                case "PPT":
                case "PPTX":
                    label = "P";
                    break;
                default:
                    if(file_ext.length() > 3)
                        label = file_ext.substring(0,3);
                    else
                        label = file_ext;
                    break;
            }

            return label;
        }

        private String formatFileSize(int filesize)
        {
            // Sizes above 1,048,576 bytes are shown in MB, everything else in KB. Examples:
            // 2,621,440 gives "2.50MB", 512 gives ".50KB", and exactly 1,048,576 gives
            // "1024.00KB".
            if (filesize > bytesPerMegabyte) {
                return sizeFormat.format(filesize / bytesPerMegabyte) + "MB";
            }
            return sizeFormat.format(filesize / bytesPerKilobyte) + "KB";
        }

    }


    /******************************************
     * 下载OfficeAPK文件
     ******************************************/
    class DownloadOfficeApkTask extends AsyncTask<Integer, Long, String> {

        /**
         * Built in the constructor and shown in onPreExecute. It is not cancelable, so only
         * onPostExecute or onCancelled closes it.
         */
        private ProgressDialog pdialog;
        private String apkfile = "";

        @Override
        protected void onCancelled() {
            super.onCancelled();
            //取消下载提示
            pdialog.dismiss();
        }

        public DownloadOfficeApkTask()
        {
            // The dialog needs the activity context, so the task must be constructed on the UI
            // thread, as the dialog click handlers do.
            pdialog=new ProgressDialog(IMChatActivity.this);
            pdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pdialog.setTitle("正在下载Office插件...");
            pdialog.setIcon(android.R.drawable.stat_sys_download);
            pdialog.setCancelable(false);
        }

        /**
         * 子线程执行之前在UI线程执行的操作
         */
        @Override
        protected void onPreExecute() {
            pdialog.show();
        }

        /**
         * 在子线程中执行
         */
        @Override
        protected String doInBackground(Integer... params) {
            //下载Office插件文件
            try {
                // Runs on a worker thread. downloadApk returns the finished file path, or an empty
                // string on any failure.
                String tempfile=downloadApk();
                if(TextUtils.isEmpty(tempfile))
                {
                    // An empty result waits three seconds before returning, so the failure dialog
                    // appears after a short pause.
                    Thread.sleep(3000);
                }
                LogHelper.write("WPS Office apk download success!");
                return tempfile;
            }catch (Exception ex)
            {
                ex.printStackTrace();
                LogHelper.writeException("DownLoadWPSAPKTask.doInBackground Error",ex);
                //下载失败
                return ex.toString();
            }
        }

        /**
         * 下载进度
         * @param values
         */
        @Override
        protected void onProgressUpdate(Long... values) {
            // 获取下载进度
            long cur = values[0];//当前下载的文件位置
            // Values are published as (bytes so far, total bytes). Example: 512,000 of 2,048,000
            // shows "25%". The dialog's max and progress are set in raw bytes.
            long total = values[1];//总文件长度
            int i = (int) (cur * 100 / total);//计算百分比
            //设置文件显示的title
            pdialog.setMessage((i + "%"));
            pdialog.setMax((int) total);
            pdialog.setProgress((int) cur);
        }

        /**
         * 下载完成后，在UI线程执行的操作
         * @param result
         */
        @Override
        protected void onPostExecute(String result) {

            // A cancelled task shows nothing more; onCancelled has already closed the dialog.
            if(isCancelled())
                return;

            apkfile = result;
            // A non-empty result leads to the install prompt; an empty one leads to a retry
            // prompt.
            if (result != null && result.length()>0) {
                new AlertDialog.Builder(IMChatActivity.this)
                        .setIcon(android.R.drawable.btn_star_big_on).setTitle("系统提示").setCancelable(false)
                        .setMessage("Office插件下载成功，将进行安装！")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                //标识安装为允许
                                AppConfig.setAppInstallEnabled(true);

                                //启动安装
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // Permission is set in AppConfig first, then the package installer
                                // opens the APK through its MIME type.
                                intent.setDataAndType(Uri.fromFile(new File(
                                        apkfile)), "application/vnd.android.package-archive");
                                startActivity(intent);
                                LogHelper.write("Start install WPS File!");

                            }
                        }).create().show();
            }
            else
            {
                new AlertDialog.Builder(IMChatActivity.this)
                        .setIcon(android.R.drawable.btn_star_big_off).setTitle("系统提示").setCancelable(false)
                        .setMessage("Office插件下载失败，请重试！\n请尽量选择网络信号比较好的地方进行升级。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("重试",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        // An AsyncTask instance runs only once, so retrying needs
                                        // a new task.
                                        new DownloadOfficeApkTask().execute();
                                    }
                                }).create().show();
            }

            // The progress dialog closes after the follow-up dialog has been created.
            pdialog.dismiss();
        }

        /**
         * 下载文件
         *
         * @return 已下载好的文件
         */
        private String downloadApk()
        {
            HttpURLConnection conn = null;
            InputStream is = null;
            OutputStream os=null;
            try {
                // The download URL comes from IMConfig, and its last path segment becomes the
                // local file name.
                String strurl= IMConfig.getWPSDownloadURL();

                File localfile=new File(strurl);
                String filename=localfile.getName();

                String filesavepath = Util.getMyFileSaveBasePath()+"/pttapkfile";
                File f=new File(filesavepath);
                if (!f.exists())
                    f.mkdirs();
                final String filefullname = filesavepath + "/" + filename;
                File filef = new File(filefullname);
                // A finished file with this name is reused without any network access.
                if (filef.exists())
                    return filefullname;

                // Bytes are written to a .temp file first, and its current length is the offset to
                // resume from. For example, 300,000 bytes already on disk requests from byte
                // 300,000.
                String tempfilefullname=filefullname+".temp";
                File tempf=new File(tempfilefullname);
                long dzdfilelength=0;
                if (tempf.exists()) {
                    dzdfilelength=tempf.length();
                } else {
                    tempf.createNewFile();
                }

                //创建连接
                conn = (HttpURLConnection) new URL(strurl).openConnection();
                conn.setConnectTimeout(10 * 1000);
                conn.setReadTimeout(15 * 1000);
                conn.setDefaultUseCaches(false);
                conn.setUseCaches(false);
                // 设置UA
                conn.setRequestProperty("User-Agent", "NetFox");
                // Asks the server for the bytes from the offset onward.
                conn.setRequestProperty("RANGE", "bytes=" + dzdfilelength + "-");

                is = conn.getInputStream();

                int contentlength = conn.getContentLength();
                // A response with no usable content length ends the attempt with an empty result.
                if (contentlength <= 0)
                    return "";
                // Only a 206 Partial Content reply continues the existing temp file. Any other
                // reply restarts from zero and overwrites it.
                boolean isresume = conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
                if (!isresume)
                    dzdfilelength = 0;
                // Example: 300,000 bytes already saved plus a 206 reply of 700,000 bytes gives a
                // total of 1,000,000, with progress starting at 300,000.
                long total = contentlength + dzdfilelength;
                long cur = 0 + dzdfilelength;
                // 提醒进度
                publishProgress(cur, total);

                os = null;
                //文件大小大于0时才写入本地文件
                if (total > 0) {
                    // Appends when resuming and truncates otherwise, matching the reset of the
                    // offset above.
                    os = new FileOutputStream(tempf, isresume);
                    byte[] buffer = new byte[1024];
                    int len=0;
                    while ( (len = is.read(buffer)) != -1) {
                        //在获取的网络输入流中读取输出字节流
                        os.write(buffer, 0, len);
                        // Each 1 KB chunk is flushed and reported, so the progress bar moves as
                        // data arrives.
                        os.flush();
                        cur += len;
                        // 提醒进度
                        publishProgress(cur, total);
                    }
                }
                //下载完毕修改为文件
                tempf.renameTo(new File(filefullname));

                // The temp file is renamed to the final name only after the whole body has been
                // read. An exception leaves the temp file for the next attempt to resume.
                return filefullname;
            } catch (Exception e) {
                e.printStackTrace();
                LogHelper.write("downloadApkFileByHttp Error:"+e.toString());
            } finally {
                try {
                    if (os != null) {
                        os.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return "";
        }
    }

}
