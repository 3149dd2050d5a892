/*
 * An Android screen that gathers the equipment for one machine-tool task and submits it. Items
 * come from a preloaded task list, barcode scans, Bluetooth discovery or NFC tags, and all of them
 * land in the shared deviceList shown through DeviceAdapter. Network work runs on plain threads,
 * which report back to the main thread through the handler: message 10 after loading, 20 after
 * submitting, 30 for a scanned barcode. The "action" extra decides the rules. With 1, scans add
 * matching items from AppDataStore and all items are submitted; with other values, scans mark
 * existing items and only marked ones are submitted.
 */
package com.evrelin.main.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrelin.core.AppConfig;
import com.evrelin.core.activity.BarcodeScanActivity;
import com.evrelin.main.adapter.BaseListAdapter;
import com.evrelin.main.entity.GsonResult;
import com.evrelin.main.entity.ListItem;
import com.evrelin.main.entity.RequestId;
import com.evrelin.main.util.AppDataStore;
import com.evrelin.main.util.MainServiceClient;
import com.evrelin.util.LogHelper;
import com.evrelin.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import evrelin.talkback.R;

public class MachineToolEquipmentActivity extends BaseActivity implements OnClickListener {

    /**
     * Clickable QR-code icon; it requests the camera permission again, which leads to the barcode
     * scanner through permissionSuccess.
     */
    private View qrCodeView;
    private TextView titleView;
    private ImageView backView;
    private Button finishButton;

    private ListView equipmentListView;

    /**
     * Task id and mode read from the "taskid" and "action" intent extras, both defaulting to 0
     * when absent; action drives loading, scan handling and submission.
     */
    private int taskId;
    private int action;

    /**
     * Rebuilt by refreshList whenever deviceList may have been replaced, so it always wraps the
     * current list.
     */
    private DeviceAdapter adapter;

    /**
     * Shown when the finish button starts a submit; only handler message 20 dismisses it.
     */
    private ProgressDialog progressDialog;

    /**
     * Foreground-dispatch state, set up on the first startNfcScan and reused by onResume to turn
     * dispatch back on.
     */
    private NfcAdapter nfcAdapter;
    private PendingIntent nfcPendingIntent;
    private IntentFilter[] nfcIntentFilters;
    private String[][] nfcTechLists;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_machinetool_task_equipment);
            // 始终隐藏软键盘
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            initProgressDialog();
            initViews();

            // Both extras must be present in the launching intent; otherwise taskId and action
            // fall back to 0.
            taskId = getIntent().getIntExtra("taskid", 0);
            action = getIntent().getIntExtra("action", 0);

            // Only action 4 preloads the task's equipment; for other actions the list starts empty
            // and fills from scans.
            if (action == 4) {
                Thread loadThread = new Thread(loadRunnable);
                loadThread.start();
            }

            // Asking for the camera at start means the scanner opens right away once the grant
            // reaches permissionSuccess.
            requestPermission(new String[]{Manifest.permission.CAMERA}, RequestId.REQUEST_CAMERA_PERMISSION);
        } catch (Exception e) {
            LogHelper.writeException(e.toString(), e);
            e.printStackTrace();
        }
    }

    private void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        // The message is fixed to the submit case because the dialog is only shown for submitting.
        progressDialog.setMessage("正在提交数据....");
    }

    private void initViews() {
        qrCodeView = (View) this.findViewById(R.id.imageView_machinetool_erweima);
        titleView = (TextView) this.findViewById(R.id.tvtitle);
        backView = (ImageView) this.findViewById(R.id.btnBack);
        finishButton = (Button) this.findViewById(R.id.btnFinish);
        equipmentListView = (ListView) this.findViewById(R.id.lvEquipment);
        equipmentListView.setOnItemClickListener(new ItemClickListener());

        qrCodeView.setOnClickListener(this);
        backView.setOnClickListener(this);
        finishButton.setOnClickListener(this);

        View bluetoothView = (View) this.findViewById(R.id.imageView_machinetool_bluetooth);
        View nfcView = (View) this.findViewById(R.id.imageView_machinetool_nfc);
        View rfidView = (View) this.findViewById(R.id.imageView_machinetool_rfid);
        bluetoothView.setOnClickListener(this);
        nfcView.setOnClickListener(this);
        rfidView.setOnClickListener(this);

        // 二维码
        findViewById(R.id.linearlayout_mte_scanerweima).setVisibility(AppConfig.isScanErWeiMaVisible() ? View.VISIBLE : View.GONE);
        // 蓝牙
        findViewById(R.id.linearlayout_mte_scanbluetooth).setVisibility(AppConfig.isScanBlueToothVisible() ? View.VISIBLE : View.GONE);
        // NFC
        findViewById(R.id.linearlayout_mte_scannfc).setVisibility(AppConfig.isScanNfcVisible() ? View.VISIBLE : View.GONE);
        // RFID
        findViewById(R.id.linearlayout_mte_scanrfid).setVisibility(AppConfig.isScanRfidVisible() ? View.VISIBLE : View.GONE);

        // Binds the still-empty deviceList so that addDevice has an adapter to notify before any
        // load finishes.
        refreshList();
    }

    /**
     * A new adapter is created, not just notified, because loadRunnable replaces the deviceList
     * reference and an old adapter would still hold the previous list.
     */
    private void refreshList() {
        adapter = new DeviceAdapter(this, deviceList);
        equipmentListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    private void clearRecords() {
        AppDataStore.notifyListeners();
    }

    /**
     * Shared by the loader, the submitter, the handler, the Bluetooth receiver and NFC reads;
     * item.size 0 means unmarked (green) and 1 means marked (red).
     */
    private List<ListItem> deviceList = new ArrayList<ListItem>();

    /**
     * Runs off the main thread. Message 10 is sent only if the service call returns without
     * throwing; after that, refreshList rebinds the new list on the main thread.
     */
    Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                deviceList = MainServiceClient.getMachineToolTaskEquipment(taskId);

                Message msg = new Message();
                msg.what = 10;
                handler.sendMessage(msg);
            } catch (Exception e) {
                Log.i("evrelin", "finishSchedule error:" + e.getMessage() + ",line:" + e.getStackTrace()[0].getLineNumber());
            }
        }
    };

    /**
     * Builds a comma-separated string of item codes. Example: items A (size 1) and B (size 0) give
     * "A,B" with action 1, or "A" with any other action. An empty selection sends "".
     */
    Runnable submitRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                GsonResult result = null;

                String equipmentList = "";
                for (ListItem item : deviceList) {
                    if (action == 1)
                        equipmentList += item.code + ",";
                    else if (item.size == 1) {
                        equipmentList += item.code + ",";
                    }
                }
                // Drops the trailing separator left by the loop, so "A,B," becomes "A,B".
                if (equipmentList.endsWith(","))
                    equipmentList = equipmentList.substring(0, equipmentList.length() - 1);

                result = MainServiceClient.processMachineToolTask(taskId, action, 0, equipmentList);

                // The result travels as a Serializable in the bundle, so the handler can read it
                // on the main thread.
                Message msg = new Message();
                msg.what = 20;

                Bundle data = new Bundle();
                data.putSerializable("result", result);
                msg.setData(data);

                handler.sendMessage(msg);
            } catch (Exception e) {
                Log.i("evrelin", "finishSchedule error:" + e.getMessage() + ",line:" + e.getStackTrace()[0].getLineNumber());
            }
        }
    };

    /**
     * Runs on the thread that created the activity, which lets the worker threads and
     * onActivityResult touch views and deviceList through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10: {
                    refreshList();
                    break;
                }
                case 20: {
                    // The dialog is dismissed before the result is checked. A null result only
                    // closes it, with no toast.
                    progressDialog.dismiss();
                    GsonResult result = (GsonResult) msg.getData().getSerializable("result");
                    if (result != null) {
                        if (result.IsSucceesed) {
                            // On success, AppDataStore listeners are notified before the screen
                            // closes with finish.
                            clearRecords();
                            Toast.makeText(MachineToolEquipmentActivity.this, "保存成功！", Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            ToastUtils.getToastUtils(MachineToolEquipmentActivity.this).showWarning("保存失败：" + result.Message);
                        }
                    }
                    break;
                }
                case 30: {
                    // Filled by onActivityResult from the scanner's "result" extra; a missing
                    // value ends handling here.
                    String barcode = msg.getData().getString("barcode");
                    if (barcode == null)
                        return;

                    ListItem item = findDeviceByCode(barcode);
                    if (item != null) {
                        Toast.makeText(MachineToolEquipmentActivity.this, "扫描到机具：" + item.label, Toast.LENGTH_SHORT).show();
                        // With action 1 the scanned item comes from AppDataStore and is appended
                        // unmarked, unless contains already finds it. Otherwise the item already
                        // in deviceList is marked red.
                        if (action == 1) {
                            if (!deviceList.contains(item)) {
                                item.size = 0;
                                deviceList.add(item);
                            }
                        } else
                            item.size = 1;

                        refreshList();
                    } else
                        showWarningToast("条码不能识别！");
                }
            }
        }
    };

    @Override
    public void onClick(View v) {
        try {
            int id = v.getId();
            if (id == R.id.imageView_machinetool_erweima) {
                requestPermission(new String[]{Manifest.permission.CAMERA}, RequestId.REQUEST_CAMERA_PERMISSION);
            } else if (id == R.id.btnBack) {
                finish();
            } else if (id == R.id.btnFinish) {
                // The thread starts before the dialog is shown. Both happen on the click, and the
                // dialog waits for message 20.
                Thread finishThread = new Thread(submitRunnable);
                finishThread.start();

                progressDialog.show();
            } else if (id == R.id.imageView_machinetool_bluetooth) {
                startBluetoothScan();
            } else if (id == R.id.imageView_machinetool_nfc) {
                startNfcScan();
            } else if (id == R.id.imageView_machinetool_rfid) {
                // RFID is not supported here; the icon only shows an information dialog.
                showMessage("该设备不具有RFID功能！");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("MachineToolEquipmentActivity.onClick Error", e);
        }
    }

    private void startNfcScan() {
        try {
            // The adapter is fetched again on each click. A null adapter means the device has no
            // NFC hardware.
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (nfcAdapter == null) {
                showMessage("该设备不支持NFC功能！");
                return;
            }
            if (nfcAdapter != null && !nfcAdapter.isEnabled()) {
                // With NFC switched off, the user is offered the system NFC settings and the scan
                // is abandoned; they must click again after enabling it.
                new AlertDialog.Builder(this).setTitle("系统提示").setIcon(android.R.drawable.stat_notify_error).setMessage("NFC功能被禁用，请在系统设置中先启用NFC功能！").setCancelable(false).setNegativeButton("取消", null)
                        .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                                startActivity(intent);
                            }
                        }).show();
                return;
            }
            // 启用NFC调度
            if (nfcAdapter != null) {
                if (nfcPendingIntent == null) {
                    // FLAG_ACTIVITY_SINGLE_TOP sends tag intents back to this running instance
                    // through onNewIntent instead of starting a new activity. The intent, filters
                    // and tech lists are built once and reused.
                    nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(getApplicationContext(), this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
                    IntentFilter ndef = new IntentFilter();
                    ndef.addAction(NfcAdapter.ACTION_TECH_DISCOVERED);
                    ndef.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
                    ndef.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
                    ndef.addAction(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
                    nfcIntentFilters = new IntentFilter[]{ndef};
                    // Tags using any one of NfcA, NfcF, NfcB or NfcV match, since each inner array
                    // is matched on its own.
                    nfcTechLists = new String[][]{{NfcA.class.getName()}, {NfcF.class.getName()}, {NfcB.class.getName()}, {NfcV.class.getName()}};
                }
                nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, nfcIntentFilters, nfcTechLists);
            }
            // Dismissing this dialog with "停止" disables foreground dispatch through stopNfcScan.
            new AlertDialog.Builder(this).setTitle("NFC扫描中...").setCancelable(false).setMessage("请靠近NFC标签！").setNegativeButton("停止", null).setOnDismissListener(new OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    stopNfcScan();
                }
            }).create().show();

            // Handles the case where the activity itself was launched by a tag intent, so that tag
            // is read right away.
            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction()) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(getIntent().getAction())) {
                readNfcTag(getIntent());
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("MachineToolEquipmentActivity.startNfc Error", e);
        }
    }

    private void stopNfcScan() {
        try {
            if (nfcAdapter != null)
                nfcAdapter.disableForegroundDispatch(this);
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("MachineToolEquipmentActivity.stopNfc Error", e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only NDEF and TECH discovery actions are read; a plain TAG_DISCOVERED intent is ignored
        // here.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            readNfcTag(intent);
            // 处理该intent
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dispatch is turned off whenever the activity leaves the foreground, as foreground
        // dispatch only applies while it is resumed.
        stopNfcScan();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // 启用NFC调度
            if (nfcAdapter != null) {
                // Turns dispatch back on after every resume once startNfcScan has created the
                // adapter, whether or not the scan dialog is still open.
                nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, nfcIntentFilters, nfcTechLists);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the device name from the tag id bytes as signed decimals joined by ":". Example:
     * bytes {4, -94, 17} give "4:-94:17:", which is trimmed to "4:-94:17". An empty id makes
     * substring(0, -1) throw, and the catch logs it.
     */
    private void readNfcTag(Intent intent) {
        try {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag != null) {
                String uid = "";
                byte[] uidBytes = tag.getId();
                for (int i = 0, len = uidBytes.length; i < len; i++) {
                    uid += uidBytes[i] + ":";
                }
                addDevice(uid.substring(0, uid.length() - 1), "NFC标签");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("MachineToolEquipmentActivity.readFromNFCTag Error", e);
        }
    }

    protected void showMessage(String msg) {
        new AlertDialog.Builder(this).setTitle("提示信息").setIcon(android.R.drawable.ic_dialog_info).setCancelable(true).setMessage(msg).setNegativeButton("确定", null).create().show();
    }

    /**
     * Matches the scanned code against each item's detail field and returns the first hit, or
     * null. Action 1 searches AppDataStore.getEquipmentList(); other actions search deviceList.
     */
    private ListItem findDeviceByCode(String code) {
        List<ListItem> items = new ArrayList<ListItem>();
        if (action == 1) {
            items = AppDataStore.getEquipmentList();
        } else {
            items = deviceList;
        }

        ListItem item = null;
        for (ListItem lItem : items) {
            if (code.equals(lItem.detail)) {
                item = lItem;
                break;
            }
        }

        return item;
    }

    /**
     * Set by startBluetoothScan; onDestroy uses it being non-null as the sign that a scan was
     * started.
     */
    private BluetoothAdapter bluetoothAdapter = null;

    private void startBluetoothScan() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            showMessage("该设备不支持蓝牙功能！");
            return;
        }
        // A disabled adapter gets a settings prompt and no discovery; the user must click again
        // after enabling Bluetooth.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            new AlertDialog.Builder(this).setTitle("系统提示").setIcon(android.R.drawable.stat_sys_warning).setMessage("蓝牙功能被禁用，请在系统设置中先启用蓝牙功能！").setCancelable(false).setNegativeButton("取消", null)
                    .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                            startActivity(intent);
                        }
                    }).show();
            return;
        }

        // 注册Receiver来获取蓝牙设备相关的结果
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND); // 用BroadcastReceiver来取得搜索结果
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The receiver is registered before discovery starts so no ACTION_FOUND broadcast is
        // missed.
        registerReceiver(bluetoothReceiver, filter);

        new AlertDialog.Builder(this).setCancelable(false).setIcon(android.R.drawable.stat_sys_data_bluetooth).setTitle("蓝牙扫描").setMessage("蓝牙扫描中...").setNegativeButton("停止", null).setOnDismissListener(new OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                stopBluetoothScan();
            }
        }).create().show();

        // Any running discovery is cancelled first so startDiscovery begins a fresh pass.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startDiscovery();
        LogHelper.write("蓝牙搜索开始");
    }

    /**
     * The receiver is unregistered before discovery is cancelled. If unregisterReceiver throws,
     * the catch logs it and cancellation is skipped.
     */
    private void stopBluetoothScan() {
        try {
            unregisterReceiver(bluetoothReceiver);
            if (bluetoothAdapter.isDiscovering())
                bluetoothAdapter.cancelDiscovery();
            LogHelper.write("蓝牙搜索被停止");
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("MachineToolEquipmentActivity.stopBlueTooth Error", e);
        }
    }

    @Override
    public void onDestroy() {
        // Stops a scan that may still be running when the activity is destroyed.
        if (bluetoothAdapter != null)
            stopBluetoothScan();
        super.onDestroy();
    }

    // 蓝牙Receiver
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // This local "action" is the broadcast action and shadows the activity's int field
                // within this method.
                String action = intent.getAction();
                // When discovery finds a device
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // 从intent中获取蓝牙设备
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // 将名字+地址放入adapter中
                    String name = device.getName() + ":" + device.getAddress();
                    addDevice(name, "蓝牙标签");
                }
                // When discovery is finished
                else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    LogHelper.write("蓝牙搜索完成，并重新开始");
                    // Restarting discovery on every finish keeps the scan going until the dialog's
                    // dismiss calls stopBluetoothScan.
                    bluetoothAdapter.startDiscovery();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                LogHelper.writeException("MachineToolEquipmentActivity.mBlueToothReceiver Error", ex);
            }
        }
    };

    /**
     * Compares labels, so a device found again by repeated discovery or repeated NFC taps matches
     * its first entry.
     */
    private boolean containsDevice(String name) {
        boolean result = false;
        for (ListItem item : deviceList) {
            if (item.label.equals(name)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Only new labels are added, unmarked (green), with path holding the source type shown in the
     * list. Vibration and sound fire only for a new entry.
     */
    private void addDevice(String name, String type) {
        if (!containsDevice(name)) {
            ListItem item = new ListItem();

            item.label = name;
            item.path = type;
            item.size = 0;

            deviceList.add(item);
            // Notifies the current adapter, which wraps this same deviceList after the last
            // refreshList.
            adapter.notifyDataSetChanged();
            AppDataStore.vibrate(this);
            AppDataStore.playScanDiSound();
        }
    }

    private class ItemClickListener implements OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        }
    }

    /**
     * Keeps its own reference to the list passed in. Type and name come from items2, which is the
     * same list the base class receives.
     */
    class DeviceAdapter extends BaseListAdapter<ListItem> {
        private List<ListItem> items2 = new ArrayList<ListItem>();

        public DeviceAdapter(Context context, List<ListItem> items) {
            super(context, items);
            items2 = items;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            try {
                // A new row is inflated on every call, ignoring the recycled view; the holder only
                // groups the lookups.
                ViewHolder holder = new ViewHolder();
                view = View.inflate(context, R.layout.machinetool_task_equipment_listviewitem, null);

                holder.tipsView = (Button) view.findViewById(R.id.ivTips);
                holder.typeView = (TextView) view.findViewById(R.id.tvToolType);
                holder.nameView = (TextView) view.findViewById(R.id.tvEquipmentName);

                // 0：绿色，1：红色
                switch (items.get(position).size) {
                    case 0: {
                        holder.tipsView.setBackgroundColor(Color.GREEN);
                        break;
                    }
                    case 1: {
                        holder.tipsView.setBackgroundColor(Color.RED);
                        break;
                    }
                }

                holder.typeView.setText(items2.get(position).path);
                holder.nameView.setText(items2.get(position).label);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return view;
        }

        class ViewHolder {
            public Button tipsView;
            public TextView typeView;
            public TextView nameView;
        }
    }

    @Override
    public void permissionSuccess(int requestCode) {
        super.permissionSuccess(requestCode);
        // Reacts only to the camera request code, opening the barcode scanner whose result returns
        // through onActivityResult.
        if (requestCode == RequestId.REQUEST_CAMERA_PERMISSION) {
            startActivityForResult(BarcodeScanActivity.class, RequestId.SCAN_BAR_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent i) {
        super.onActivityResult(requestCode, resultCode, i);
        // Only a successful barcode scan is handled. The value is posted as message 30, so
        // scanning shares the handler's matching logic.
        if (resultCode == RESULT_OK && requestCode == RequestId.SCAN_BAR_CODE) {
            String value = i.getStringExtra("result");

            Message msg = new Message();
            msg.what = 30;

            Bundle data = new Bundle();
            data.putString("barcode", value);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }
}
