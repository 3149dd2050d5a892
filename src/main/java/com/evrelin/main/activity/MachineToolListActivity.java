/*
 * Shows the user's current machine tool task and moves it through its stages on the server.
 * loadTask fetches the task on a worker thread and posts message 10, and messageHandler then fills
 * in the task fields and enables only the step buttons allowed by currentTask.status. A step click
 * sets commandType and does one of three things: it opens MachineToolEquipmentActivity, it runs
 * commandRunnable, or it scans a channel barcode and then runs finishRunnable. The worker threads
 * report back through messageHandler, and finishRunnable reloads the task after a success.
 * commandType and channelId are shared by the click handlers, messageHandler and the worker
 * threads, so each worker uses the values set just before it started.
 */
package com.evrelin.main.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelin.core.PTTRunTime;
import com.evrelin.core.SessionState;
import com.evrelin.core.activity.BarcodeScanActivity;
import com.evrelin.main.entity.GsonResult;
import com.evrelin.main.entity.MachineTask;
import com.evrelin.main.entity.PairInfo;
import com.evrelin.main.entity.RequestId;
import com.evrelin.main.listener.DataListener;
import com.evrelin.main.packet.RailwayCommandRequest;
import com.evrelin.main.util.AppDataStore;
import com.evrelin.main.util.MainServiceClient;
import com.evrelin.util.LogHelper;
import com.evrelin.util.ToastUtils;

import evrelin.talkback.R;

/**
 * Registers itself with AppDataStore as a DataListener, so that a data change elsewhere (such as a
 * saved new task) reloads the task shown here.
 */
public class MachineToolListActivity extends BaseActivity implements View.OnClickListener, DataListener {
    private FrameLayout contentLayout;
    private ImageView backButton;
    private Button addButton;
    private TextView inCommandText;
    private TextView outCommandText;
    private TextView workDepartmentText;
    private TextView railDirectionText;
    private TextView kilometerText;
    private TextView contentText;
    private Button outStoreButton;
    private Button inNetCommandButton;
    private Button inNetButton;
    private Button inStoreButton;
    private Button outNetButton;
    private Button outNetCommandButton;
    private Button finishButton;

    /**
     * Shown when a worker thread or scan flow starts; handler cases 20, 30 and 40 dismiss it.
     */
    private ProgressDialog progressDialog;

    /**
     * Null means the user has no task, and the add button is offered instead; otherwise its status
     * decides which step buttons are usable.
     */
    private MachineTask currentTask;

    /**
     * -1 means no channel. It is set from a matched barcode before finishRunnable runs for
     * commands 3 and 6.
     */
    private int channelId = -1;
    /**
     * Read from the intent; the task is fetched only when this is empty.
     */
    private String workPlanId = "";

    /**
     * Created on the UI thread with the no-argument Handler, so it runs on the main looper; worker
     * threads post here because only this thread may touch the views.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // All seven step buttons are first reset to disabled and unclickable, so a button
                // enabled for an earlier status can't stay usable after the status changes.
                case 10:
                    int selectColor = Color.parseColor("#cccccc");
                    int disableColor = Color.parseColor("#000000");


                    // Three looks: disabled, enabled (the button is also made clickable), and
                    // select, which is drawn on some steps that are left unclickable.
                    int disableClass = R.mipmap.btn_style_alert_dialog_cancel_normal;
                    int enableClass = R.mipmap.btn_style_alert_dialog_button_pressed;
                    int selectClass = R.mipmap.btn_style_alert_dialog_special_normal;
                    outStoreButton.setBackgroundResource(disableClass);
                    outStoreButton.setClickable(false);
                    inNetButton.setBackgroundResource(disableClass);
                    inNetButton.setClickable(false);
                    inStoreButton.setBackgroundResource(disableClass);
                    inStoreButton.setClickable(false);
                    outNetButton.setBackgroundResource(disableClass);
                    outNetButton.setClickable(false);
                    finishButton.setBackgroundResource(disableClass);
                    finishButton.setClickable(false);
                    outNetCommandButton.setBackgroundResource(disableClass);
                    outNetCommandButton.setClickable(false);
                    inNetCommandButton.setBackgroundResource(disableClass);
                    inNetCommandButton.setClickable(false);

                    if (currentTask != null) {
                        contentLayout.setVisibility(View.VISIBLE);
                        workDepartmentText.setText(currentTask.workDepartment);
                        railDirectionText.setText(currentTask.railDirection);
                        // Start and end are joined with a dash; for example 12 and 15 display as
                        // 12-15.
                        kilometerText.setText(currentTask.startKilometer + "-" + currentTask.endKilometer);
                        contentText.setText(currentTask.content);

                        inCommandText.setText(currentTask.inCommand);
                        outCommandText.setText(currentTask.outCommand);
                        // The add button is hidden while a task exists, so only one task is
                        // handled here at a time.
                        addButton.setVisibility(View.GONE);
                        // enable the buttons for the steps available in the task's current status
                        switch (currentTask.status) {
                            // Status 0 enables only the out-store step; from status 1 to 6 the
                            // in-net command button is enabled in every case.
                            case 0:
                                outStoreButton.setBackgroundResource(enableClass);
                                outStoreButton.setClickable(true);
                                break;
                            // Statuses 1 and 2 produce the same buttons: the in-net command and
                            // in-net confirm steps are usable.
                            case 1:
                                outStoreButton.setBackgroundResource(selectClass);

                                inNetCommandButton.setBackgroundResource(enableClass);
                                inNetCommandButton.setClickable(true);

                                inNetButton.setBackgroundResource(enableClass);
                                inNetButton.setClickable(true);
                                break;
                            case 2:
                                outStoreButton.setBackgroundResource(selectClass);

                                inNetCommandButton.setBackgroundResource(enableClass);
                                inNetCommandButton.setClickable(true);

                                inNetButton.setBackgroundResource(enableClass);
                                inNetButton.setClickable(true);


                                break;
                            // For example, status 3 marks out-store and in-net with the select
                            // look and enables in-store and the in-net command.
                            case 3:
                                outStoreButton.setBackgroundResource(selectClass);

                                inNetCommandButton.setBackgroundResource(enableClass);
                                inNetCommandButton.setClickable(true);

                                inNetButton.setBackgroundResource(selectClass);

                                inStoreButton.setBackgroundResource(enableClass);
                                inStoreButton.setClickable(true);
                                break;
                            // Statuses 4 and 5 produce the same buttons: both out-net steps become
                            // usable, and the earlier steps get the select look.
                            case 4:
                                outStoreButton.setBackgroundResource(selectClass);
                                inNetCommandButton.setBackgroundResource(enableClass);
                                inNetCommandButton.setClickable(true);

                                inNetButton.setBackgroundResource(selectClass);
                                inStoreButton.setBackgroundResource(selectClass);
                                outNetCommandButton.setBackgroundResource(enableClass);
                                outNetCommandButton.setClickable(true);

                                outNetButton.setBackgroundResource(enableClass);
                                outNetButton.setClickable(true);
                                break;
                            case 5:
                                outStoreButton.setBackgroundResource(selectClass);
                                inNetCommandButton.setBackgroundResource(enableClass);
                                inNetCommandButton.setClickable(true);

                                inNetButton.setBackgroundResource(selectClass);
                                inStoreButton.setBackgroundResource(selectClass);
                                outNetCommandButton.setBackgroundResource(enableClass);
                                outNetCommandButton.setClickable(true);
                                outNetButton.setBackgroundResource(enableClass);
                                outNetButton.setClickable(true);
                                break;
                            // Status 6 enables the finish step, alongside the two command buttons.
                            case 6:
                                outStoreButton.setBackgroundResource(selectClass);
                                inNetCommandButton.setBackgroundResource(enableClass);
                                inNetCommandButton.setClickable(true);

                                outNetCommandButton.setBackgroundResource(enableClass);
                                outNetCommandButton.setClickable(true);

                                inNetButton.setBackgroundResource(selectClass);
                                inStoreButton.setBackgroundResource(selectClass);
                                outNetButton.setBackgroundResource(selectClass);
                                finishButton.setBackgroundResource(enableClass);
                                finishButton.setClickable(true);
                                break;
                            // Any other status still shows the task details but leaves every step
                            // button disabled.
                            default:
                                break;
                        }

                    } else {

                        contentLayout.setVisibility(View.GONE);
                        addButton.setVisibility(View.VISIBLE);
                    }

                    break;

                // Carries the server result from finishRunnable. The commandType in effect when
                // the message arrives chooses the toast: 3 closes the screen, 6 stays open so the
                // reload can refresh the buttons, and any other value closes it. A null result
                // only dismisses the dialog.
                case 20:
                {
                    progressDialog.dismiss();

                    Bundle data = msg.getData();
                    GsonResult result = (GsonResult) data.getSerializable("result");
                    if (result != null) {
                        if (result.IsSucceesed) {

                            if (commandType == 3) {
                                Toast.makeText(MachineToolListActivity.this, "入网成功！", Toast.LENGTH_LONG).show();
                                finish();

                            } else if (commandType == 6) {
                                Toast.makeText(MachineToolListActivity.this, "出网成功！", Toast.LENGTH_LONG).show();

                            } else {
                                Toast.makeText(MachineToolListActivity.this, "操作成功！", Toast.LENGTH_LONG).show();
                                finish();
                            }

                        } else {
                            // On failure the server's Message is shown and the screen stays open,
                            // so the step can be tried again.
                            ToastUtils.getToastUtils(MachineToolListActivity.this).showWarning("保存失败：" + result.Message);
                        }
                    }
                }
                break;

                // Posted by onActivityResult with the scanned text. A null barcode ends here after
                // the dialog is dismissed.
                case 30:
                {
                    progressDialog.dismiss();

                    Bundle data = msg.getData();
                    String barcode = data.getString("barcode");
                    if (barcode == null) {
                        return;
                    }
                    // The barcode must equal a rail channel name exactly. On a match,
                    // finishRunnable runs with the commandType (3 or 6) that was set when the scan
                    // button was clicked.
                    PairInfo channel = findChannel(barcode);
                    if (channel != null) {
                        channelId = channel.id;
                        Thread thread = new Thread(finishRunnable);
                        thread.start();
                        progressDialog.show();
                    } else {
                        showWarningToast("未识别的通道！");
                    }
                }
                break;

                // Posted by commandRunnable once the command request has been sent.
                case 40:
                    progressDialog.dismiss();
                    Toast.makeText(MachineToolListActivity.this, "已递交命令号申请请求！", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    /**
     * Runs on a worker thread. It submits the step with the task id, commandType and channelId,
     * and posts the result as message 20.
     */
    Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                GsonResult result = MainServiceClient.processMachineToolTask(currentTask.id, commandType, channelId, "");

                Message message = new Message();
                message.what = 20;

                Bundle bundle = new Bundle();
                bundle.putSerializable("result", result);
                message.setData(bundle);

                messageHandler.sendMessage(message);

                // Only after a success is the task fetched again and message 10 posted, so the
                // buttons follow the new status; message 20 is queued first, so its toast appears
                // before the refresh.
                if (result.IsSucceesed) {
                    currentTask = MainServiceClient.getMachineToolTask();

                    Message message1 = new Message();
                    message1.what = 10;
                    messageHandler.sendMessage(message1);
                }
            } catch (Exception e) {
                Log.i("evrelin", "finishSchedule error:" + e.getMessage() + ",line:" + e.getStackTrace()[0].getLineNumber());
            }
        }
    };

    /**
     * Runs on a worker thread for command types 2 and 5. It records the request on the server with
     * no channel (-1), then sends a RailwayCommandRequest packet for the same task and action.
     */
    Runnable commandRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                GsonResult result = MainServiceClient.processMachineToolTask(currentTask.id, commandType, -1, "");
                sendRailwayCommand(currentTask.id, commandType);

                Message message = new Message();
                // This path posts only message 40 and does not reload currentTask; the view
                // changes only when loadTask runs again.
                message.what = 40;

                messageHandler.sendMessage(message);
            } catch (Exception e) {
                Log.i("evrelin", "requestCommandRunnable error:" + e.getMessage() + ",line:" + e.getStackTrace()[0].getLineNumber());
            }
        }
    };

    /**
     * Step code sent to the server and used as the packet action. The click handlers use 2 (in-net
     * command), 3 (in-net confirm), 5 (out-net command), 6 (out-net confirm) and 7 (finish).
     */
    private int commandType = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            this.setContentView(R.layout.activity_machinetool_list);

            this.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // Removed again in onDestroy.
            AppDataStore.addListener(this);

            workPlanId = getIntent().getStringExtra("WorkPlanId");

            // The dialog and views must exist before the loading thread starts, because its
            // message 10 writes to every one of them.
            this.initProgressDialog();
            this.initViews();

            // The task fetch is a service call, so it runs off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadTask();
                }
            }).start();

        } catch (Exception e) {
            LogHelper.writeException("MachineToolListActivity.onCreate Error", e);
            e.printStackTrace();
        }
    }

    private void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });

        progressDialog.setMessage("正在提交数据....");
    }

    private void initViews() {
        contentLayout = (FrameLayout) this.findViewById(R.id.flcontent);
        contentLayout.setVisibility(View.GONE);
        inCommandText = (TextView) this.findViewById(R.id.tvInCommand);
        outCommandText = (TextView) this.findViewById(R.id.tvOutCommand);
        workDepartmentText = (TextView) this.findViewById(R.id.tvWorkDepartment);
        railDirectionText = (TextView) this.findViewById(R.id.tvRaildirection);
        kilometerText = (TextView) this.findViewById(R.id.tvKilometer);
        contentText = (TextView) this.findViewById(R.id.tvContent);


        backButton = (ImageView) this.findViewById(R.id.btnBack);
        addButton = (Button) this.findViewById(R.id.btnAdd);
        outNetCommandButton = (Button) this.findViewById(R.id.btnOutWangCommand);
        inNetCommandButton = (Button) this.findViewById(R.id.btnInWangCommand);

        outStoreButton = (Button) this.findViewById(R.id.btnOutStore);
        inNetButton = (Button) this.findViewById(R.id.btnInWang);
        inStoreButton = (Button) this.findViewById(R.id.btnInStore);
        outNetButton = (Button) this.findViewById(R.id.btnChuWang);
        finishButton = (Button) this.findViewById(R.id.btnFinish);

        outNetCommandButton.setOnClickListener(this);
        inNetCommandButton.setOnClickListener(this);
        outStoreButton.setOnClickListener(this);
        inNetButton.setOnClickListener(this);
        inStoreButton.setOnClickListener(this);
        outNetButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        // Stays hidden until message 10 decides whether a task exists.
        addButton.setVisibility(View.GONE);
        // setOnClickListener makes a view clickable: the steps, drawn disabled by the layout, stay so until the task has loaded
        for (Button b : new Button[]{outNetCommandButton, inNetCommandButton, outStoreButton, inNetButton, inStoreButton, outNetButton, finishButton})
            b.setClickable(false);

    }

    /**
     * Called only from worker threads. When workPlanId is not empty, currentTask is left as it was
     * (null on the first load), so message 10 shows the add button. Message 10 is posted whether
     * or not a task was found, but not if the fetch throws.
     */
    public void loadTask() {
        try {
            if(TextUtils.isEmpty(workPlanId)){
                currentTask = MainServiceClient.getMachineToolTask();

            }

            Message msg = new Message();
            msg.what = 10;
            messageHandler.sendMessage(msg);
        } catch (Exception e) {
            LogHelper.writeException("MachineToolListActivity.getTask Error:", e);
        }
    }

    /**
     * Scans AppDataStore.getRailChannels in order with a case-sensitive name comparison; the first
     * match wins, and null means no channel has that name.
     */
    private PairInfo findChannel(String channelName) {
        for (PairInfo pair : AppDataStore.getRailChannels()) {
            if (pair.name.equals(channelName))
                return pair;
        }

        return null;
    }

    /**
     * 发送联网联控命令
     */
    public void sendRailwayCommand(int taskId, int action) {
        // Builds the packet from the given task id and action plus the logged-in user's department
        // and user IDs from SessionState, then hands it to PTTRunTime. Failures are logged and not
        // rethrown, so commandRunnable still posts message 40.
        try {
            RailwayCommandRequest request = new RailwayCommandRequest();
            request.setAction(action);
            request.setSenderDepartId(SessionState.getInstance().getUserInfo().getDepartID());
            request.setSenderId(SessionState.getInstance().getUserInfo().getUserID());
            request.setTaskId(taskId);

            PTTRunTime.getInstance().sendPacket(request);
        } catch (Exception e) {
            LogHelper.writeException("PTTService.sendRailwayCommandRequestPacket Error:" + e.toString(), e);
        }
    }

    @Override
    public void permissionSuccess(int requestCode) {
        super.permissionSuccess(requestCode);
        // Once camera permission is granted, the barcode scanner opens; its result returns to
        // onActivityResult under SCAN_BAR_CODE.
        if (requestCode == RequestId.REQUEST_CAMERA_PERMISSION) {
            startActivityForResult(BarcodeScanActivity.class, RequestId.SCAN_BAR_CODE);
        }
    }

    @Override
    public void onClick(View v) {
        // Each branch sets commandType and channelId before it starts a thread, because the
        // runnables read these fields when they run.
        int id = v.getId();

        if (id == R.id.btnInWangCommand) {
            //入网命令
            commandType = 2;
            // No channel is involved in command requests, so any channel left from an earlier scan
            // is cleared.
            channelId = -1;
            Thread thread = new Thread(commandRunnable);
            thread.start();
            progressDialog.show();

        } else if (id == R.id.btnOutWangCommand) {
            //出网命令
            commandType = 5;
            channelId = -1;
            Thread thread = new Thread(commandRunnable);
            thread.start();
            progressDialog.show();

        } else if (id == R.id.btnBack) {
            finish();

        } else if (id == R.id.btnAdd) {
            //添加作业工单

            Intent intent = new Intent(this, MachineToolNewActivity.class);
            startActivity(intent);

        } else if (id == R.id.btnOutStore) {

            Intent intent = new Intent(this, MachineToolEquipmentActivity.class);
            Bundle para = new Bundle();
            // currentTask is non-null here because this button is clickable only after message 10
            // has seen a task.
            para.putInt("taskid", currentTask.id);
            // The equipment screen gets action 1 for out-store and 4 for in-store.
            para.putInt("action", 1);
            intent.putExtras(para);
            startActivity(intent);

        } else if (id == R.id.btnInWang) {
            //确认入网
            commandType = 3;
            // Only commandType is set here; the permission grant, the scan and case 30 complete
            // the step.
            requestPermission(new String[]{Manifest.permission.CAMERA}, RequestId.REQUEST_CAMERA_PERMISSION);

        } else if (id == R.id.btnChuWang) {
            //确认出网
            commandType = 6;
            requestPermission(new String[]{Manifest.permission.CAMERA}, RequestId.REQUEST_CAMERA_PERMISSION);

        } else if (id == R.id.btnInStore) {
            Intent intent = new Intent(this, MachineToolEquipmentActivity.class);
            Bundle para = new Bundle();
            para.putInt("taskid", currentTask.id);
            para.putInt("action", 4);
            intent.putExtras(para);
            startActivity(intent);

        } else if (id == R.id.btnFinish) {
            // The finish step needs no scan: it goes straight to finishRunnable with no channel.
            commandType = 7;
            channelId = -1;
            Thread thread = new Thread(finishRunnable);
            thread.start();
            progressDialog.show();
        }

    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed activity result is ignored, and so is any request code other than
        // SCAN_BAR_CODE.
        if (resultCode != RESULT_OK) {
            return;
        }
        //处理扫描结果（在界面上显示）
        if (requestCode == RequestId.SCAN_BAR_CODE) {
            String barcode = data.getStringExtra("result");

            // The barcode is passed to case 30 as a message, not processed here, so channel
            // matching and the submit follow the same handler path as other results.
            Message message = new Message();
            message.what = 30;

            Bundle bundle = new Bundle();
            bundle.putString("barcode", barcode);
            message.setData(bundle);

            messageHandler.sendMessage(message);

        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters before destruction so AppDataStore stops calling back into this finished
        // activity.
        AppDataStore.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onDataChanged() {
        // Called through AppDataStore.notifyListeners (for example after MachineToolNewActivity
        // saves). The reload runs on a new thread because loadTask makes a service call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadTask();
            }
        }).start();
    }
}
