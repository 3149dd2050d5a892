/*
 * Lets the user check in at one patrol point. It shows the point name and time, gathers photo,
 * video, audio and text attachments in a grid, and writes a patrol log and its new attachments to
 * the database when the title-bar function button is pressed. On start it looks up a log already
 * stored for the same plan, time slot and point on the current date. If one is found, it restores
 * that log's check state and attachments, so saving updates that log rather than adding another.
 * Photos and videos arrive through onActivityResult, audio through the press-and-hold handlers and
 * text through a dialog, and each goes through addMedia2Show. pointMedias is the one list that the
 * adapter, click handlers and save step share, so each change to it is followed by
 * notifyDataSetChanged.
 */
package com.evrelin.main.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelin.core.PTTRunTime;
import com.evrelin.core.activity.BaseSubActivity;
import com.evrelin.core.entity.GPSInfo;
import com.evrelin.main.entity.PatrolLog;
import com.evrelin.main.entity.PatrolLogMedia;
import com.evrelin.main.service.PTTService;
import com.evrelin.main.util.AppDataStore;
import com.evrelin.main.util.DBManager;
import com.evrelin.media.activity.VedioUploadActivity;
import com.evrelin.util.ImageFileHelper;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import evrelin.talkback.R;

public class PatrolPointScanMediaActivity extends BaseSubActivity implements View.OnClickListener,
        View.OnTouchListener, GridView.OnItemClickListener, GridView.OnItemLongClickListener {
    /**
     * Rebound each time the dialog opens; the positive-button handler reads the text from the
     * dialog opened last.
     */
    private EditText tvstepresultmessageinput;
    /**
     * Set just before the camera is launched with request code 1 and read back when that request
     * returns, because the camera writes to this path rather than returning one.
     */
    private String takephotofileFullName = "";
    /**
     * Path of the current recording; a new one is chosen each time a recorder is created, and
     * stopAudioRecord attaches it as an audio entry.
     */
    private String remarkaudiofilefullname;
    private AnimationDrawable speekanimdraw;
    private LinearLayout linearLayoutspeekanim;
    private MediaRecorder mMediaRecorder;
    /**
     * True between a successful start and the next stop; a press while it is true shows a toast
     * instead of starting again.
     */
    private boolean isRecord = false;
    private PointMediaAdapter mediaAdapter;
    /**
     * Null until a log for this plan, time slot and point is found for the current date, or until
     * the save button creates one.
     */
    private PatrolLog mcurrpatrollog;
    /**
     * Attachments in grid order; entries with an ID <= 0 exist only in memory until the save
     * button inserts them.
     */
    private List<PatrolLogMedia> pointMedias = new ArrayList<PatrolLogMedia>();
    private RadioButton radioButtonok;
    private int mplanid;
    private int mtimeid;
    private int mpointid;
    /**
     * Captured when the popup opens, because the menu listener runs later and only receives the
     * chosen item.
     */
    private int longclickposition;
    private final SimpleDateFormat dateformat_yyyyMMDD = new SimpleDateFormat("yyyyMMdd");
    /**
     * One Toast is reused, so messages shown in quick succession replace each other rather than
     * queue.
     */
    private Toast mtoast;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_patrol_point_scan);
            setActivityTitle("巡点打卡");
            getFunctionButton().setVisibility(View.VISIBLE);
            getFunctionButton().setImageResource(R.drawable.selector_btnclicked);
            getFunctionButton().setOnClickListener(this);
            tvbtnname.setVisibility(View.VISIBLE);
            tvbtnname.setText("确定");
            // Extras that are missing read as 0.
            mplanid = getIntent().getIntExtra("PlanID",0);
            mtimeid = getIntent().getIntExtra("TimeID",0);
            mpointid = getIntent().getIntExtra("PointID",0);

            ImageView d_AudioAnim = (ImageView) this.findViewById(R.id.imageViewspeekanim);
            d_AudioAnim.setBackgroundResource(R.drawable.audiorecordanim);
            // The animation is taken from the image's background so that startSpeekAnim and
            // stopSpeekAnim can drive it.
            speekanimdraw = (AnimationDrawable) d_AudioAnim.getBackground();
            linearLayoutspeekanim = (LinearLayout) this.findViewById(R.id.linearlayoutliuyanspeekanim);
            linearLayoutspeekanim.setVisibility(View.INVISIBLE);
            this.findViewById(R.id.imageButton_takephoto).setOnClickListener(this);
            this.findViewById(R.id.imageButton_videorecord).setOnClickListener(this);
            this.findViewById(R.id.imageButton_inputtext).setOnClickListener(this);
            this.findViewById(R.id.imageButton_audiorecord).setOnTouchListener(this);

            GridView myGridView = (GridView) findViewById(R.id.gridviewmedia);
            mediaAdapter = new PointMediaAdapter(this);
            myGridView.setAdapter(mediaAdapter);
            myGridView.setOnItemClickListener(this);
            myGridView.setOnItemLongClickListener(this);

            radioButtonok = (RadioButton) findViewById(R.id.radioButtonok);
            RadioButton radioButtonerror = (RadioButton) findViewById(R.id.radioButtonerror);
            TextView mtextViewpointname = (TextView) findViewById(R.id.textViewpatrolpointname);
            TextView mtextViewscantime = (TextView) findViewById(R.id.textViewscantime);
            mtextViewpointname.setText("巡点名称：" + getIntent().getStringExtra("PointName"));
            mtextViewscantime.setText("打卡时间：" + Util.getDateTime());

            // The lookup window runs from the string returned by AppDataStore.getDate() to that
            // same string with 23:59:59 appended.
            String strstartdate = AppDataStore.getDate();
            String strenddate = strstartdate + " 23:59:59";
            mcurrpatrollog = DBManager.getPatrolLogID(mplanid,mtimeid,mpointid,strstartdate,strenddate);
            if(mcurrpatrollog != null){
                mtextViewscantime.setText("打卡时间：" + mcurrpatrollog.getLogTime());
                // Check state 0 maps to the ok button and any other value to the error button,
                // matching how the save step writes it.
                if(mcurrpatrollog.getCheckState() == 0){
                    radioButtonok.setChecked(true);
                }
                else{
                    radioButtonerror.setChecked(true);
                }
                // Loaded attachments already carry database IDs, so the save step will not insert
                // them again.
                pointMedias.addAll(DBManager.getPatrolLogMedias(mcurrpatrollog.GetID()));
                mediaAdapter.notifyDataSetChanged();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.writeException("", ex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            // Cancelled results are ignored; the request codes match onClick, with 1 for the
            // camera and 3 for the video screen.
            if(resultCode == RESULT_OK){
                switch (requestCode)
                {
                    case 1:
                    {
                        PatrolLogMedia mymedia = new PatrolLogMedia();
                        mymedia.setType(0);
                        // The camera wrote to the path fixed before launch, so the returned intent
                        // is not read here.
                        mymedia.setFileUri( takephotofileFullName);
                        addMedia2Show(mymedia);
                        break;
                    }
                    case 3:{
                        // A video is added only when the returned name is non-empty and the file
                        // exists; otherwise a toast is shown and the list is left unchanged.
                        String DVFileName = data.getStringExtra("videofilename");
                        if(TextUtils.isEmpty(DVFileName))
                        {
                            Toast.makeText(this,"录像内容为空！",Toast.LENGTH_LONG).show();
                            return;
                        }
                        if(!new File(DVFileName).exists()){
                            Toast.makeText(this,"录像文件不存在！",Toast.LENGTH_LONG).show();
                            return;
                        }
                        PatrolLogMedia mymedia = new PatrolLogMedia();
                        mymedia.setType(1);
                        mymedia.setFileUri(DVFileName);
                        addMedia2Show(mymedia);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("WebViewActivity.onActivityResult Error", e);
        }
    }

    /**
     * Reads pointMedias directly, so it has no copy of its own to keep in sync.
     */
    class PointMediaAdapter extends BaseAdapter{
        private Context context;
        public PointMediaAdapter(Context con){
            this.context = con;

        }

        @Override
        public int getCount() {
            if(pointMedias != null){
                return pointMedias.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int i) {
            return pointMedias.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled rows keep their ViewHolder in the tag, so the findViewById lookups run only
            // once per row view.
            if(view == null){
                view = LayoutInflater.from(context).inflate(
                        R.layout.gridviewitem_patrolpointscan_media, null);
            }
            ViewHolder holder =  (ViewHolder) view.getTag();
            if(holder == null){
                holder = new ViewHolder();
                holder.videoFlag = (ImageView) view.findViewById(R.id.imageViewvideoflag);
                holder.imageView = (ImageView) view.findViewById(R.id.imageViewimage);
                holder.reportOkFlag = (ImageView) view.findViewById(R.id.imageViewreportok);
                holder.textView = (TextView) view.findViewById(R.id.textViewtext);
                view.setTag(holder);
            }

            final PatrolLogMedia mymedia = pointMedias.get(i);
            // A video shows a flag over its thumbnail, a text entry hides the image and shows the
            // text view, and an uploaded entry shows the ok marker.
            holder.videoFlag.setVisibility( mymedia.getType() == 1? View.VISIBLE:View.GONE );
            holder.textView.setVisibility(mymedia.getType() == 3? View.VISIBLE:View.GONE);
            holder.imageView.setVisibility(mymedia.getType() != 3? View.VISIBLE:View.GONE);
            holder.reportOkFlag.setVisibility( mymedia.GetUploadSuccess()? View.VISIBLE:View.GONE);
            // 0 = photo, 1 = video, 2 = audio, 3 = text
            if(mymedia.getType() == 0 || mymedia.getType() == 1){
                // Thumbnails are built once at 80 by 80 and cached on the media object, so later
                // scrolling reuses the stored bitmap; an entry with an empty path keeps a null
                // image.
                if(mymedia.GetImage() == null && !TextUtils.isEmpty(mymedia.getFileUri())){
                    if(mymedia.getType() == 0){
                        Bitmap bm = ImageFileHelper.createImageThumbnail(this.context,mymedia.getFileUri(), 80, 80);
                        mymedia.SetImage(bm);
                    }
                    else if(mymedia.getType() == 1){
                        Bitmap bm = ImageFileHelper.createVideoThumbnail(mymedia.getFileUri(),80, 80);
                        mymedia.SetImage(bm);
                    }
                }
                holder.imageView.setImageBitmap(mymedia.GetImage());
            }
            else if(mymedia.getType() == 2){
                // Audio has no preview and shows a fixed icon.
                holder.imageView.setImageResource(R.mipmap.icon_audio);
            }
            else{
                // For text entries the file URI field holds the typed text itself.
                holder.textView.setText(mymedia.getFileUri());
            }
            return view;
        }

        class ViewHolder{
            public ImageView videoFlag;
            public ImageView imageView;
            public ImageView reportOkFlag;
            public TextView textView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try{
            PatrolLogMedia media = pointMedias.get(position);
            // Video and audio open through AppDataStore.viewMedia and photos through viewPic, both
            // given the stored path.
            if (media.getType() == 1 || media.getType() == 2) {
                AppDataStore.viewMedia(this, media.getFileUri());
            }
            else if (media.getType() == 0) {
                AppDataStore.viewPic(this,media.getFileUri());
            }
            else if(media.getType() == 3){
                // text entries have no viewer
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("",e);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        longclickposition = position;
        PopupMenu popupMenu = new PopupMenu(this,view);
        popupMenu.getMenu().add("删除");
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(item.getTitle().toString().equals("删除")){
                    // The position captured in onItemLongClick picks the entry; an uploaded entry
                    // is kept and only a message is shown.
                    PatrolLogMedia delMedia = pointMedias.get(longclickposition);
                    if(delMedia.GetUploadSuccess()){
                        showMessage("已上传文件不能删除。");
                        return true;
                    }

                    // The database delete runs with the entry's own ID whether or not it was
                    // saved; then the entry is removed from the list and the grid is refreshed.
                    DBManager.deletePatrolLogMedia(delMedia.GetID());
                    pointMedias.remove(longclickposition);
                    mediaAdapter.notifyDataSetChanged();
                }
                return true;
            }
        });
        popupMenu.show();
        return true;
    }

    @Override
    public void onClick(View view) {
        try {
            if(view.getId() == R.id.imageButton_takephoto){
                takephotofileFullName = "";
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The photo path is the base path, then ptttakephoto, then a folder named by the
                // day's yyyyMMdd string, then the current milliseconds with .jpg; the day folder
                // is created if it is missing.
                String strsaveimagepath = Util.getMyFileSaveBasePath() + "/ptttakephoto/";
                Date datenow = new Date(System.currentTimeMillis());
                String name = dateformat_yyyyMMDD.format(datenow);
                File filesaveimagepath = new File(strsaveimagepath + name + "/");
                if (!filesaveimagepath.exists())
                    filesaveimagepath.mkdirs();
                strsaveimagepath += name + "/";
                takephotofileFullName = (strsaveimagepath + System.currentTimeMillis() + ".jpg");
                File file = new File(takephotofileFullName);
                // The camera is told to write the full-size image to this file.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
                startActivityForResult(intent, 1);
            }
            else if(view.getId() == R.id.imageButton_videorecord){
                Intent intent1 = new Intent(this, VedioUploadActivity.class);
                // Request code 3 routes the returned video name to the case 3 branch in
                // onActivityResult.
                intent1.putExtra("WorkType", 1);
                startActivityForResult(intent1, 3);
            }
            else if(view.getId() == R.id.imageButton_inputtext){
                // Null tells the dialog to add a new text entry rather than edit an existing one.
                showMessageInputDialog(null);
            }
            else if(view.getId() == getFunctionButton().getId()) {
                // When no log was found for the day a new one is created; otherwise the found log
                // is overwritten with the current time, check state and position.
                if(mcurrpatrollog == null){
                    mcurrpatrollog = new PatrolLog();
                }
                mcurrpatrollog.setPlanID(mplanid);
                mcurrpatrollog.setLogTime(Util.getDateTime());
                mcurrpatrollog.setTimeID(mtimeid);
                mcurrpatrollog.setPointID(mpointid);
                // 0 when the ok button is checked, 1 otherwise.
                mcurrpatrollog.setCheckState((radioButtonok.isChecked())? 0:1);
                GPSInfo gpsInfo = PTTRunTime.getInstance().getGpsInfo();
                // Latitude and longitude are left unchanged when no GPS info is available.
                if(gpsInfo != null){
                    mcurrpatrollog.setLat(gpsInfo.getLat());
                    mcurrpatrollog.setLng(gpsInfo.getLng());
                }
                // An ID <= 0 means the log was never stored, so it is inserted; a stored log has
                // its upload result reset to false and is then updated.
                if(mcurrpatrollog.GetID() <= 0){
                    DBManager.insertPatrolLog(mcurrpatrollog);
                }
                else{
                    mcurrpatrollog.SetUploadResult(false);
                    DBManager.UpdatePatrolLog(mcurrpatrollog);
                }
                // Each attachment gets the log's ID as read after the insert or update; only
                // entries without an ID are added, so entries loaded from the database are not
                // written again.
                for(PatrolLogMedia media:pointMedias){
                    media.SetPatrolLogID(mcurrpatrollog.GetID());
                    if(media.GetID() <= 0){
                        DBManager.addPatrolLogMedia(media);
                    }
                }
                // The caller receives RESULT_OK, and the PTTService waiting threads are woken only
                // after the log and its attachments have been written.
                setResult(RESULT_OK);
                this.finish();
                PTTService.getInstance().wakeWaitingThreads();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.writeException("CaseReportActivity.onClick Error", ex);
        }
    }

    private void showMessageInputDialog(final PatrolLogMedia media) {
        final View mView = View.inflate(this, R.layout.dialog_stepresultinput, null);
        tvstepresultmessageinput = (EditText) mView.findViewById(R.id.editTextstepresultinput);
        if(media != null){
            tvstepresultmessageinput.setText(media.getFileUri());
        }
        AlertDialog d = new AlertDialog.Builder(this).setTitle("请填写内容").setCancelable(false).setView(mView).setNegativeButton("取消", null).setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @SuppressWarnings("deprecation")
                    public void onClick(final DialogInterface dialog, int which) {
                        // The edited media travels as the positive button's tag; null means the
                        // dialog is adding a new entry.
                        PatrolLogMedia tag = (PatrolLogMedia) ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getTag();
                        // Clearing the text of an existing entry removes it from the list; in
                        // every other case the text becomes a new type 3 entry or replaces the
                        // edited entry's text.
                        if (tvstepresultmessageinput.getText().toString().trim().length() <= 0 && tag != null) {
                            pointMedias.remove(tag);
                            mediaAdapter.notifyDataSetChanged();
                        } else {
                            if(tag == null){
                                PatrolLogMedia mymedia = new PatrolLogMedia();
                                mymedia.setType(3);
                                mymedia.setFileUri(tvstepresultmessageinput.getText().toString());
                                addMedia2Show(mymedia);
                            }
                            else{
                                tag.setFileUri(tvstepresultmessageinput.getText().toString());
                                mediaAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }).create();
        d.show();
        // The tag is set after show() because AlertDialog creates its buttons only when it is
        // shown, and getButton returns null before that.
        d.getButton(DialogInterface.BUTTON_POSITIVE).setTag(media);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        try {
            if (view.getId() == R.id.imageButton_audiorecord) {
                // A press starts the animation only if recording actually started; a release or a
                // cancel stops both the recording and the animation.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (this.startAudioRecord()) {
                        this.startSpeekAnim();
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    this.stopAudioRecord();
                    this.stopSpeekAnim();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.writeException("", ex);
        }
        // Returning false leaves the event unconsumed, so the button's own touch handling still
        // runs.
        return false;
    }

    private boolean startAudioRecord() {
        if (Util.isSdcardExit()) {
            if (!isRecord) {
                // A recorder and an output path are created only when no recorder exists; if
                // prepare or start throws an IOException, the recorder is released so the next
                // press builds a fresh one.
                if (mMediaRecorder == null) {
                    remarkaudiofilefullname = getAMRFilePath();
                    createMediaRecord(remarkaudiofilefullname);
                }
                try {
                    mMediaRecorder.prepare();
                    mMediaRecorder.start();
                    isRecord = true;
                    return true;
                } catch (IOException ex1) {
                    ex1.printStackTrace();
                    LogHelper.writeException("", ex1);
                    mMediaRecorder.release();
                    mMediaRecorder = null;
                }
            } else {
                Toast.makeText(this, "正在录音中，请稍后再试！", Toast.LENGTH_LONG).show();
            }
        } else
            Toast.makeText(this, "没有扩展SD卡，无法启动录音！", Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * MediaRecorder needs the audio source before the output format, and the format before the
     * encoder and output file, all before prepare(); here it records AMR-NB at a 4864
     * bit-per-second setting.
     */
    private void createMediaRecord(String filefullname) {
        mMediaRecorder = new MediaRecorder();
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMediaRecorder.setAudioEncodingBitRate(4864);
        mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        File file = new File(filefullname);
        // An older file with the same name is removed before recording starts.
        if (file.exists())
            file.delete();

        mMediaRecorder.setOutputFile(filefullname);
    }

    /**
     * Returns the base path, then pttremarkaudio, then the current milliseconds with .amr,
     * creating the folder if needed; it returns an empty string when the SD card check fails.
     */
    private String getAMRFilePath() {
        String fullfilepath = "";
        if (Util.isSdcardExit()) {
            String strsaveaudiopath = Util.getMyFileSaveBasePath() + "/pttremarkaudio";
            File f = new File(strsaveaudiopath);
            if (!f.exists())
                f.mkdirs();
            fullfilepath = strsaveaudiopath + "/" + System.currentTimeMillis() + ".amr";
        }

        return fullfilepath;
    }

    private void startSpeekAnim() {
        linearLayoutspeekanim.setVisibility(View.VISIBLE);
        // Stopping first makes each new press restart the animation from its first frame.
        speekanimdraw.stop();
        speekanimdraw.start();
    }

    private void stopSpeekAnim() {
        linearLayoutspeekanim.setVisibility(View.INVISIBLE);
        speekanimdraw.stop();
    }

    private void stopAudioRecord() {
        try {
            if (mMediaRecorder != null) {
                // MediaRecorder.stop() throws when no audio was captured, for example on a very
                // short press; the catch then releases the recorder and clears isRecord without
                // adding an entry.
                mMediaRecorder.stop();
                mMediaRecorder.release();
                mMediaRecorder = null;
                isRecord = false;
                PatrolLogMedia mymedia = new PatrolLogMedia();
                mymedia.setType(2);
                mymedia.setFileUri(remarkaudiofilefullname);
                addMedia2Show(mymedia);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.writeException("", ex);
            if (mMediaRecorder != null) {
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
            isRecord = false;
        }
    }

    /**
     * Duplicates are matched by file URI, which for text entries is the text itself, so two
     * identical notes are also refused.
     */
    private void addMedia2Show(PatrolLogMedia mymedia) {
        for (PatrolLogMedia med : pointMedias) {
            if (med.getFileUri().equals(mymedia.getFileUri())) {
                showMessage("该文件已经被添加过！");
                return;
            }
        }
        pointMedias.add(mymedia);
        mediaAdapter.notifyDataSetChanged();
    }

    private void showMessage(String message) {
        if(mtoast == null){
            mtoast = Toast.makeText(this,message,Toast.LENGTH_SHORT);
        }
        mtoast.setText(message);
        mtoast.show();
    }

}
