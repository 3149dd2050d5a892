/*
 * Collects an incident report and submits it. The report holds a type and a level picked from two
 * dictionary lists, a time, an address, a description and a grid of attached photos, videos and
 * voice notes. Attachments come from the camera, the gallery, an in-app video recorder or a
 * press-and-hold audio button, and each one passes through addMedia, which rejects repeated paths
 * and refreshes the grid adapter that reads caseMedias. The confirm button checks the fields,
 * builds a ReportCaseInfo from them and caseMedias, and starts UploadCaseInfoTask. That task
 * uploads each attachment, sends the report and closes the screen on success. If SessionState has
 * no cached dictionary lists, GetCaseTypesTask loads them first and then calls initCaseTypes,
 * which fills the spinners and builds the date picker.
 */
package com.evrelin.main.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.evrelin.core.FileUploadSocket;
import com.evrelin.core.PTTRunTime;
import com.evrelin.core.SessionState;
import com.evrelin.core.activity.BaseSubActivity;
import com.evrelin.core.callback.ProgressListener;
import com.evrelin.core.entity.DictValue;
import com.evrelin.core.entity.GPSInfo;
import com.evrelin.core.packet.SendResultPacket;
import com.evrelin.main.entity.ReportCaseInfo;
import com.evrelin.main.entity.ReportCaseMedia;
import com.evrelin.main.util.MainServiceClient;
import com.evrelin.media.activity.VedioUploadActivity;
import com.evrelin.media.activity.ViewImageActivity;
import com.evrelin.media.activity.ViewVideoActivity;
import com.evrelin.util.ImageFileHelper;
import com.evrelin.util.LoadingAnimDialog;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;
import com.evrelin.util.view.CustomDatePicker;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import evrelin.talkback.R;

/**
 * Acts as its own click, touch, grid-click and grid-long-click listener; onClick and onTouch pick
 * their branch by comparing the view id.
 */
public class CaseReportActivity extends BaseSubActivity implements View.OnClickListener, View.OnTouchListener,
        AdapterView.OnItemClickListener , AdapterView.OnItemLongClickListener {

    private EditText addressEdit;
    private EditText descriptionEdit;
    private EditText timeEdit;
    private Spinner typeSpinner;
    private Spinner levelSpinner;
    private GridView gridView;
    private MediaGridAdapter mediaAdapter;
    /**
     * Written by onItemLongClick and read later by the delete menu callback, because that callback
     * runs after the long-click method has returned.
     */
    private int longClickPosition;
    private CustomDatePicker customDatePicker;
    /**
     * Holds the path the camera was told to write to before request 1 is launched, and it is read
     * back when the result arrives; request 2 overwrites it with the resolved gallery path.
     */
    private String takePhotoFilePath = "";
    /**
     * Names the per-day subfolder that camera photos are saved under.
     */
    private final SimpleDateFormat dateFormatDay = new SimpleDateFormat("yyyyMMdd");
    /**
     * Minute-precision text used for the default event time shown when the screen opens.
     */
    private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Non-null from createMediaRecord until stopAudioRecord releases it, or until a failed prepare
     * or start clears it.
     */
    private MediaRecorder mMediaRecorder;
    /**
     * Set when a recorder is created and read by stopAudioRecord to build the audio attachment
     * entry.
     */
    private String remarkAudioFilePath;
    /**
     * Set once recording has started; while it is true, a second press is refused instead of
     * starting another recording.
     */
    private boolean isRecording = false;
    private LinearLayout speakAnimLayout;
    private AnimationDrawable speakAnimDrawable;
    /**
     * The one attachment list read by the grid adapter, the item click handlers and addMedia, and
     * passed into the report; media type 0 is an image, 1 a video and 2 an audio note.
     */
    private List<ReportCaseMedia> caseMedias = new ArrayList<>();
    /**
     * A single reused toast, so a quick run of validation messages replaces the text shown instead
     * of queueing several toasts.
     */
    private Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_case_report);
        setActivityTitle("事件上报");
        // The base activity's function button acts as the submit button, and onClick recognises it
        // by comparing its id.
        getFunctionButton().setVisibility(View.VISIBLE);
        getFunctionButton().setImageResource(R.drawable.btn_ok);
        getFunctionButton().setOnClickListener(this);

        ImageView speakAnimImageView = (ImageView) this.findViewById(R.id.imageViewspeekanim);
        speakAnimImageView.setBackgroundResource(R.drawable.audiorecordanim);
        // The animation drawable is taken from the background just set, so start and stop act on
        // the frames shown on screen.
        speakAnimDrawable = (AnimationDrawable) speakAnimImageView.getBackground();
        speakAnimLayout = (LinearLayout)findViewById(R.id.linearlayoutliuyanspeekanim);
        // INVISIBLE rather than GONE keeps the indicator's space in the layout, so the screen does
        // not shift when recording starts.
        speakAnimLayout.setVisibility(View.INVISIBLE);

        findViewById(R.id.imageButtonpic).setOnClickListener(this);
        findViewById(R.id.imageButtonvideo).setOnClickListener(this);
        findViewById(R.id.buttonok).setOnClickListener(this);
        // The audio button uses a touch listener instead of a click listener, so pressing starts a
        // recording and releasing ends it.
        findViewById(R.id.imageButtonaudio).setOnTouchListener(this);

        timeEdit = (EditText)findViewById(R.id.editTexthappentime);
        // Defaults the event time to the current minute; the date picker callback replaces it
        // later.
        timeEdit.setText(dateTimeFormat.format(new Date()));
        timeEdit.setOnClickListener(this);

        addressEdit = (EditText)findViewById(R.id.editTextaddress);
        descriptionEdit = (EditText)findViewById(R.id.editTextdes);

        gridView = (GridView) this.findViewById(R.id.gridViewmedialist);
        mediaAdapter = new MediaGridAdapter(CaseReportActivity.this);
        gridView.setAdapter(mediaAdapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);

        this.typeSpinner = findViewById(R.id.spinner_casetype);
        this.levelSpinner = findViewById(R.id.spinner_caselevel);

        // Uses the cached dictionary lists when they are present; otherwise they are loaded in the
        // background and initCaseTypes runs once the load succeeds.
        if(SessionState.getInstance().getDictValues()!=null){
            initCaseTypes();
        }else{
            new GetCaseTypesTask(CaseReportActivity.this).execute();
        }
    }

    /**
     * Each spinner is filled only when its list exists in SessionState. With no list the spinner
     * has no adapter, so getSelectedItem returns null and submission stops at that spinner's
     * check. The date picker is also created only here.
     */
    private void initCaseTypes(){

        if(SessionState.getInstance().getDictValues() != null) {
            List<DictValue> dictValues = SessionState.getInstance().getDictValues();
            ArrayAdapter<DictValue> arrayAdapter=new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, dictValues);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            typeSpinner.setAdapter(arrayAdapter);
        }

        if(SessionState.getInstance().getSecondaryDictValues() != null) {
            List<DictValue> dictValues = SessionState.getInstance().getSecondaryDictValues();
            ArrayAdapter<DictValue> arrayAdapter=new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, dictValues);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            levelSpinner.setAdapter(arrayAdapter);
        }

        // 日期和时间选择使用的控件
        CustomDatePicker.ResultHandler resultHandler=new CustomDatePicker.ResultHandler() {
            @Override
            public void handle(String datetime) { // 回调接口，获得选中的时间
                timeEdit.setText(datetime);
            }
        };

        // The picker's upper bound is the last minute of the current calendar year, built as text
        // in the picker's yyyy-MM-dd HH:mm form.
        String now = Calendar.getInstance().get(Calendar.YEAR)+"-12-31 23:59"; // 本年年底
        customDatePicker = new CustomDatePicker(this, resultHandler, "2010-01-01 00:00",now);
        customDatePicker.showSpecificTime(true); // 显示时和分
        customDatePicker.setIsLoop(true); // 允许循环滚动
    }

    /**
     * Returns true only when recording really started, and onTouch uses that result to decide
     * whether to show the animation. A recorder left from an earlier try is reused; otherwise a
     * new one is built with a fresh timestamped path. If prepare fails, the recorder is released
     * and cleared, so the next press builds a new one.
     */
    private boolean startAudioRecord() {
        if (Util.isSdcardExit()) {

            if (isRecording) {
                Toast.makeText(this, "正在录音中，请稍后再试！", Toast.LENGTH_LONG).show();
                return false;
            }

            if (mMediaRecorder == null) {
                remarkAudioFilePath = getAMRFilePath();
                this.createMediaRecord(remarkAudioFilePath);
            }

            try {
                // MediaRecorder needs prepare before start, and the recorder must already be fully
                // set up by createMediaRecord.
                mMediaRecorder.prepare();
                mMediaRecorder.start();
                isRecording = true;
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                LogHelper.writeException("", e);
                mMediaRecorder.release();
                mMediaRecorder = null;
                return false;
            }
        } else {
            // With no external storage the method returns false, so no recorder is made and no
            // animation is shown.
            Toast.makeText(this, "没有扩展SD卡，无法启动录音！", Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /**
     * Sets the microphone source, the AMR narrowband container and the AMR narrowband encoder.
     * MediaRecorder requires the source to be set before the output format, and the format before
     * the encoder. Any old file at the target path is deleted before the path is set as output.
     */
    private void createMediaRecord(String filePath) {
        this.mMediaRecorder = new MediaRecorder();
        this.mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        this.mMediaRecorder.setAudioEncodingBitRate(16 * 304);
        this.mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        this.mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        File tempFile = new File(filePath);
        if (tempFile.exists()) {
            tempFile.delete();
        }
        this.mMediaRecorder.setOutputFile(filePath);
    }

    /**
     * Returns an empty string when there is no SD card. Otherwise it makes sure the pttremarkaudio
     * folder under the app's base path exists and returns a path named by the current millisecond
     * count with an .amr extension.
     */
    private String getAMRFilePath() {

        String result = "";

        if (Util.isSdcardExit()) {
            String pttVoiceBase = Util.getMyFileSaveBasePath() + "/pttremarkaudio";
            File tempFile = new File(pttVoiceBase);
            if (!tempFile.exists()) {
                tempFile.mkdirs();
            }
            result = pttVoiceBase + "/" + System.currentTimeMillis() + ".amr";
        }
        return result;
    }

    private void startSpeakAnim(){
        speakAnimLayout.setVisibility(View.VISIBLE);
        // Stopping before starting makes the frame animation restart from its first frame on every
        // press.
        speakAnimDrawable.stop();
        speakAnimDrawable.start();
    }

    private void stopSpeakAnim(){
        speakAnimLayout.setVisibility(View.INVISIBLE);
        speakAnimDrawable.stop();
    }

    /**
     * The inner finally releases the recorder and clears the recording state even when stop
     * throws, for example when the button is released very soon after start. The exception then
     * skips the addMedia call and reaches the outer catch, so an audio entry of type 2 is added
     * only after a successful stop.
     */
    private void stopAudioRecord(){
        try {
            if (this.mMediaRecorder != null) {
                try {
                    this.mMediaRecorder.stop();
                } finally {
                    this.mMediaRecorder.release();
                    this.mMediaRecorder = null;
                    isRecording = false;
                }

                ReportCaseMedia media=new ReportCaseMedia();
                media.setType(2);
                media.setFileUri(remarkAudioFilePath);

                addMedia(media);
            }
        }catch(Exception ex){
            ex.printStackTrace();
            LogHelper.writeException("", ex);
        }
    }

    @Override
    public void onClick(View v) {

        try {
            if (v.getId() == R.id.imageButtonpic) {
                // Menu branches are chosen by comparing the clicked item's title with the titles
                // added here, so the two must match exactly.
                PopupMenu popupMenu = new PopupMenu(this, v);
                popupMenu.getMenu().add("相册");
                popupMenu.getMenu().add("拍照");
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getTitle().toString().equals("相册")) {
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            // Request code 2 means an image picked from the gallery;
                            // onActivityResult resolves the returned content URI to a file path.
                            startActivityForResult(intent, 2);
                        } else  if (item.getTitle().toString().equals("拍照")) {
                            takePhotoFilePath = "";
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // Photos go to the ptttakephoto folder, then a folder named by the
                            // current day, then a file named by the current millisecond count with
                            // a .jpg extension.
                            String bastPath = Util.getMyFileSaveBasePath() + "/ptttakephoto/" +  dateFormatDay.format(new Date(System.currentTimeMillis())) + "/";
                            File tempFile = new File(bastPath);
                            if(!tempFile.exists()){
                                tempFile.mkdirs();
                            }
                            long time = System.currentTimeMillis();
                            takePhotoFilePath = bastPath +time + ".jpg";
                            // With EXTRA_OUTPUT set, the camera writes the full image to this
                            // path, so onActivityResult uses takePhotoFilePath rather than the
                            // returned intent.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(takePhotoFilePath)));
                            startActivityForResult(intent, 1);
                        }
                        return true;
                    }
                });
                popupMenu.show();
            } else if(v.getId() == R.id.imageButtonvideo) {
                PopupMenu popupMenu = new PopupMenu(this, v);
                popupMenu.getMenu().add("相册");
                popupMenu.getMenu().add("拍摄");
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item.getTitle().toString().equals("相册")) {
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                            // Request code 4 means a video picked from the gallery; it is resolved
                            // to a file path the same way as request 2.
                            startActivityForResult(intent, 4);
                        } else  if (item.getTitle().toString().equals("拍摄")) {
                            Intent intent = new Intent(CaseReportActivity.this, VedioUploadActivity.class);
                            intent.putExtra("WorkType", 1);
                            // Request code 3 starts the in-app recorder with WorkType 1; the
                            // recorded file's path comes back in the videofilename extra.
                            startActivityForResult(intent, 3);
                        }
                        return true;
                    }
                });
                popupMenu.show();
            } else if(v.getId() == this.getFunctionButton().getId()){
                // Fields are checked in screen order. The first one that fails gets focus and a
                // message and the tap ends there, so each tap shows at most one message.
                if(typeSpinner.getSelectedItem() == null) {
                    typeSpinner.requestFocus();
                    showMessage("请选择事件类型！");
                    return;
                }
                if(levelSpinner.getSelectedItem() == null) {
                    levelSpinner.requestFocus();
                    showMessage("请选择事件级别！");
                    return;
                }
                if(timeEdit.getText().length() <= 0){
                    timeEdit.requestFocus();
                    showMessage("请输入事件时间！");
                    return;
                }
                if(addressEdit.getText().length() <= 0){
                    addressEdit.requestFocus();
                    showMessage("请输入事件地址！");
                    return;
                }
                if(descriptionEdit.getText().length() <= 0){
                    descriptionEdit.requestFocus();
                    showMessage("请输入事件描述内容！");
                    return;
                }

                ReportCaseInfo caseInfo = new ReportCaseInfo();
                caseInfo.setReporter(SessionState.getInstance().getUserInfo().getUserAccount());
                caseInfo.setReporterName(SessionState.getInstance().getUserInfo().getPersonName());
                // The spinners were given ArrayAdapter of DictValue, so the selected items are
                // DictValue objects and only their IDs go into the report.
                caseInfo.setType(((DictValue)typeSpinner.getSelectedItem()).getID());
                caseInfo.setLevel(((DictValue)levelSpinner.getSelectedItem()).getID());
                caseInfo.setTime(timeEdit.getText().toString());
                caseInfo.setAddress(addressEdit.getText().toString());
                caseInfo.setDes(descriptionEdit.getText().toString());
                // Attachments are handed to the report as the caseMedias list; the upload task
                // reads them back through GetMedias.
                caseInfo.SetMedias(caseMedias);
                GPSInfo gpsInfo = PTTRunTime.getInstance().getGpsInfo();
                // Latitude and longitude are set only when a GPS fix is available; otherwise they
                // stay unset in the report.
                if(gpsInfo!=null){
                    caseInfo.setLat(gpsInfo.getLat());
                    caseInfo.setLng(gpsInfo.getLng());
                }

                new UploadCaseInfoTask(CaseReportActivity.this, caseInfo).execute();
            } else if(v.getId() == R.id.editTexthappentime){
                // Opens the picker at the time already shown, so the wheels start from the current
                // value.
                customDatePicker.show(timeEdit.getText().toString());
            }
        }catch(Exception ex){
            ex.printStackTrace();
            LogHelper.writeException("CaseReportActivity.onClick Error", ex);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        try {
            if (v.getId() == R.id.imageButtonaudio) {
                if(event.getAction()== MotionEvent.ACTION_DOWN){
                    if(startAudioRecord()){
                        startSpeakAnim();
                    }
                }else if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
                    stopAudioRecord();
                    stopSpeakAnim();
                }
            } //end if speekbutton
        }catch(Exception ex){
            ex.printStackTrace();
            LogHelper.writeException("", ex);
        }
        // Returns false, so the event also reaches the button's own touch handling.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            ReportCaseMedia media = caseMedias.get(position);
            // Videos (type 1) and audio notes (type 2) both open in the video viewer. Audio also
            // sets finishafterplayend, so that viewer closes when playback ends.
            if (media.getType() == 1 || media.getType() == 2) {
                Intent intent = new Intent(this, ViewVideoActivity.class);
                intent.putExtra("videourl", caseMedias.get(position).getFileUri());
                if(media.getType() == 2){
                    intent.putExtra("finishafterplayend", true);
                }
                startActivity(intent);
            } else if(media.getType() == 0) { //Image
                Intent intent = new Intent(this, ViewImageActivity.class);
                intent.putExtra("imageurl", media.getFileUri());
                startActivity(intent);
            }
        }catch(Exception ex){
            ex.printStackTrace();
            LogHelper.writeException("", ex);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Saved in a field because the menu callback below runs after this method returns.
        longClickPosition = position;
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenu().add("删除");
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getTitle().toString().equals("删除")) {
                    caseMedias.remove(longClickPosition);
                    mediaAdapter.notifyDataSetChanged();
                }
                return true;
            }
        });
        popupMenu.show();
        // Returning true consumes the long press, so onItemClick does not also fire for the same
        // touch.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            // Any result other than RESULT_OK is ignored. For example, a cancelled camera shot
            // adds nothing, even though takePhotoFilePath already holds its planned path.
            if (resultCode == RESULT_OK) {
                switch (requestCode) {
                    case 1: //拍照
                        ReportCaseMedia media1 = new ReportCaseMedia();
                        media1.setType(0);
                        media1.setFileUri(takePhotoFilePath);
                        addMedia(media1);
                        try {
                            // Asks the media scanner to index the new photo so it shows up in the
                            // gallery; a failure here is only printed and the photo stays
                            // attached.
                            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            scanFileIntent.setData(Uri.fromFile(new File(takePhotoFilePath)));
                            sendBroadcast(scanFileIntent);
                        }catch(Exception ex2){
                            ex2.printStackTrace();
                        }
                        break;
                    case 2: //相册
                        Uri uri = data.getData();
                        String[] filePathColumn = {MediaStore.Images.Media.DATA};
                        // Looks up the DATA column of the picked item to turn the content URI into
                        // a file path; moveToFirst places the cursor on the single returned row.
                        Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
                        try {
                            cursor.moveToFirst(); //游标移至第一位
                            takePhotoFilePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                        } finally {
                            cursor.close();
                        }
                        ReportCaseMedia media2 = new ReportCaseMedia();
                        media2.setType(0);
                        media2.setFileUri(takePhotoFilePath);
                        addMedia(media2);
                        break;
                    case 3: //摄像
                        String videoFilePath = data.getStringExtra("videofilename");
                        // Returns early with a toast when the recorder gave no path or the file
                        // does not exist, so no entry is added.
                        if (TextUtils.isEmpty(videoFilePath)) {
                            Toast.makeText(this, "录像内容为空！", Toast.LENGTH_LONG).show();
                            return;
                        }
                        File tempFile = new File(videoFilePath);
                        if (!tempFile.exists()) {
                            Toast.makeText(this, "录像文件不存在！", Toast.LENGTH_LONG).show();
                            return;
                        }

                        ReportCaseMedia media = new ReportCaseMedia();
                        media.setType(1);
                        media.setFileUri(videoFilePath);

                        addMedia(media);
                        break;
                    case 4: //相册
                        Uri videoUri = data.getData();
                        String[] videoPathColumn = {MediaStore.Video.Media.DATA};
                        Cursor videoCursor = getContentResolver().query(videoUri, videoPathColumn, null, null, null);
                        String videoPath;
                        try {
                            videoCursor.moveToFirst(); //游标移至第一位
                            videoPath = videoCursor.getString(videoCursor.getColumnIndex(videoPathColumn[0]));
                        } finally {
                            videoCursor.close();
                        }

                        ReportCaseMedia media4 = new ReportCaseMedia();
                        media4.setType(1);
                        media4.setFileUri(videoPath);

                        addMedia(media4);
                        break;
                    default:
                        break;
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
            LogHelper.writeException("WebViewActivity.onActivityResult Error", ex);
        }
    }

    /**
     * Does a linear scan by path, and a repeated path shows a message instead of being added. For
     * example, picking the same gallery image twice resolves to the same DATA path, so the second
     * pick is rejected. Camera photos and audio notes get new millisecond-based names, so they do
     * not collide.
     */
    private void addMedia(ReportCaseMedia media){
        for(ReportCaseMedia m:caseMedias){
            if(m.getFileUri().equals(media.getFileUri())){
                showMessage("该文件已经被添加过！");
                return;
            }
        }
        caseMedias.add(media);
        mediaAdapter.notifyDataSetChanged();
    }

    private void showMessage(String message){
        // The toast is created on the first call only; later calls change its text and show it
        // again.
        if (this.toast == null) {
            this.toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        }
        this.toast.setText(message);
        this.toast.show();
    }

    /**
     * Reads caseMedias from the enclosing activity directly, so notifyDataSetChanged after any
     * change to that list redraws the grid. Item ids are the positions.
     */
    class MediaGridAdapter extends BaseAdapter {

        private Context context;

        public MediaGridAdapter(Context c){
            context = c;
        }

        @Override
        public int getCount() {
            if(caseMedias != null){
                return caseMedias.size();
            }else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            return caseMedias.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;
            // ViewHolder pattern: child views are looked up once per inflated cell and kept in the
            // tag, so recycled cells reuse them.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.gridviewitem_casereport_media, null);
                viewHolder.videoFlagView = (ImageView)convertView.findViewById(R.id.imageViewvideoflag);
                viewHolder.imageView = (ImageView)convertView.findViewById(R.id.imageViewimage);
                viewHolder.reportOkView = (ImageView) convertView.findViewById(R.id.imageViewreportok);
                viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBarreportrate);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }
            ReportCaseMedia media = caseMedias.get(position);

            // The video badge shows for type 1 only. The check mark shows once the item is
            // uploaded. The progress bar shows while the item is not uploaded and its progress is
            // zero or more, so a negative progress hides the bar.
            viewHolder.videoFlagView.setVisibility(media.getType()==1?View.VISIBLE:View.GONE);
            viewHolder.reportOkView.setVisibility(media.GetUploadSuccess()?View.VISIBLE:View.GONE);
            viewHolder.progressBar.setVisibility((!media.GetUploadSuccess()) && media.GetUploadProgress()>=0?View.VISIBLE:View.GONE);

            // A negative progress is drawn as 0, so a recycled cell does not keep the previous
            // item's bar value.
            viewHolder.progressBar.setProgress(media.GetUploadProgress()>=0? media.GetUploadProgress(): 0);

            // Thumbnails of 60 by 60 are made lazily, once per media, and stored on it with
            // SetImage, so later redraws skip decoding. Audio gets no thumbnail and uses a fixed
            // icon below.
            if(media.GetImage()==null && !TextUtils.isEmpty(media.getFileUri())){
                if(media.getType() == 0){
                    media.SetImage(ImageFileHelper.createImageThumbnail(context, media.getFileUri(), 60, 60));
                } else if(media.getType() == 1) {
                    media.SetImage(ImageFileHelper.createVideoThumbnail(media.getFileUri(), 60, 60));
                }
            }

            if(media.getType() == 2) {
                viewHolder.imageView.setImageResource(R.mipmap.icon_audio);
            }else {
                viewHolder.imageView.setImageBitmap(media.GetImage());
            }
            return convertView;
        }

        class ViewHolder {
            public ImageView videoFlagView;
            public ImageView imageView;
            public ImageView reportOkView;
            public ProgressBar progressBar;
        }
    }

    /**
     * Runs the submission off the UI thread behind a non-cancelable progress dialog. All files
     * must upload before the report itself is sent, and the result dialog on success closes the
     * activity.
     */
    class UploadCaseInfoTask extends AsyncTask<Integer, Integer, Boolean> {
        private Context context;
        private ProgressDialog progressDialog;
        private ReportCaseInfo reportInfo;
        private ReportCaseMedia currentMedia;
        private String statusMessage = "";

        public UploadCaseInfoTask(Context context, ReportCaseInfo info) {
            this.context = context;
            this.reportInfo = info;
            progressDialog= new ProgressDialog(this.context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle("正在上传事件...");
            progressDialog.setIcon(android.R.drawable.stat_sys_upload);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("正在上传事件...");
        }

        @Override
        protected Boolean doInBackground(Integer... integers) {
            return this.upload(integers);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            this.showResult(result);
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            this.updateProgress(values);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        /**
         * Goes through the report's media in order. Items already marked as uploaded are skipped,
         * but they still count toward the index, so the third of three shows as [3/3] even when
         * earlier ones were skipped. The report is sent only after every file succeeds; any
         * exception or failed result returns false.
         */
        protected Boolean upload(Integer... integers) {

            try {
                if (reportInfo != null && reportInfo.GetMedias() != null) {

                    int index = 1;

                    for (ReportCaseMedia media : reportInfo.GetMedias()) {

                        this.updateMessage("正在上传文件[" + index + "/" + reportInfo.GetMedias().size() + "]...");
                        ++index;

                        if (media.GetUploadSuccess()) {
                            continue;
                        }
                        // Stored in a field so that updateUploadProgress, called from the progress
                        // listener, knows which media to update.
                        currentMedia = media;
                        SendResultPacket result = null;
                        // Images use the overload with a context and a true flag; videos and audio
                        // use the overload that takes only the path.
                        if (media.getType() == 0) {
                            result = FileUploadSocket.uploadFile(this.context, media.getFileUri(), true, new ProgressListener() {
                                @Override
                                public void onProgress(long progress, long max) {
                                    updateUploadProgress(progress, max);
                                }
                            });
                        } else {
                            result = FileUploadSocket.uploadFile(media.getFileUri(), new ProgressListener() {
                                @Override
                                public void onProgress(long progress, long max) {
                                    updateUploadProgress(progress, max);
                                }
                            });
                        }

                        // One failed file stops the whole submission before the report is sent;
                        // files already uploaded keep their uploaded mark.
                        if(!result.getResult()) {
                            return false;
                        }

                        // On success the media's path is replaced by the message returned from the
                        // upload, so the report carries that value instead of the local path.
                        media.setFileUri(result.getMessage());
                        media.SetUploadSuccess(true);
                        // Forces the item to 100 percent after success, whatever the listener last
                        // reported.
                        this.updateUploadProgress(100L, 100L);
                    }
                }

                this.updateMessage("正在上传事件信息...");
                int id = MainServiceClient.reportCaseInfo(reportInfo);
                // Only a positive returned id counts as success; zero or a negative id falls
                // through to return false.
                if(id > 0) {
                    reportInfo.setID(id);
                    return true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                LogHelper.writeException("UploadCaseInfoTask Error:", ex);
            }
            return false;
        }

        /**
         * Stores an integer percentage on the current media, e.g. 250 of 1000 gives 100 times 250
         * divided by 1000, which is 25. It publishes the raw values for the dialog bar and posts a
         * grid refresh to the UI thread, because adapter changes must be made there.
         */
        private void updateUploadProgress(long progress, long max){
            if(this.currentMedia != null){
                this.currentMedia.SetUploadProgress((int) (100 * progress / max));
                this.publishProgress((int) progress, (int) max);
                CaseReportActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mediaAdapter != null) {
                            mediaAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }

        /**
         * The text goes into a field and is applied on the UI thread, since the dialog cannot be
         * changed from the background thread.
         */
        private void updateMessage(String message){
            this.statusMessage = message;
            CaseReportActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(progressDialog != null){
                        progressDialog.setMessage(statusMessage);
                    }
                }
            });
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        /**
         * On failure it shows the fail dialog and the screen stays open for another try; on
         * success the dialog's confirm button finishes the activity.
         */
        protected void showResult(Boolean result) {
            this.progressDialog.dismiss();
            if (!result) {
                Util.showFailDialog(this.context, "事件上报失败，请重试！", true);
            } else {
                Util.showMessageDialog(this.context, "事件上报成功！", "确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CaseReportActivity.this.finish();
                    }
                }, "", null, false, android.R.drawable.btn_star_big_on);
            }
        }

        /**
         * Receives the pair from publishProgress, with the progress at index 0 and the maximum at
         * index 1.
         */
        protected void updateProgress(Integer... values) {
            this.progressDialog.setMax(values[1]);
            this.progressDialog.setProgress(values[0]);
        }
    }

    /**
     * Loads the two dictionary lists into SessionState behind a loading dialog, so later openings
     * of the screen use the cache and do not load them again.
     */
    class GetCaseTypesTask extends AsyncTask<Integer, Integer, Boolean> {
        private Context context;
        private LoadingAnimDialog loadingDialog;

        public GetCaseTypesTask(Context context) {
            this.context = context;
            this.loadingDialog = new LoadingAnimDialog(this.context, "正在加载数据...", null);
        }

        @Override
        protected Boolean doInBackground(Integer... integers) {
            return this.loadCaseTypes(integers);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            this.showResult(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            this.updateProgress(values);
        }

        @Override
        protected void onPreExecute() {
            this.loadingDialog.show();
        }

        protected Boolean loadCaseTypes(Integer... integers) {

            try {
                // If the first list fails to load, the second one is not tried and the task
                // reports failure.
                SessionState.getInstance().setDictValues(MainServiceClient.getDictValuesType3());
                SessionState.getInstance().setSecondaryDictValues(MainServiceClient.getDictValuesType4());
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                LogHelper.write("GetCaseTypesTask Error:" + ex.toString());
            }
            return false;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (this.loadingDialog != null) {
                this.loadingDialog.dismiss();
            }
        }

        protected void showResult(Boolean result) {
            this.loadingDialog.dismiss();
            if (!result) {
                Util.showFailDialog(this.context, "加载事件类型数据失败，请重试！", true);
            } else {
                // Runs on the UI thread in onPostExecute, so filling the spinners here is allowed.
                initCaseTypes();
            }
        }

        /**
         * Left empty; this task never calls publishProgress.
         */
        protected void updateProgress(Integer... values) {
        }
    }
}
