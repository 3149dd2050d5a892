/*
 * Routes audio through a Bluetooth headset's SCO link and tells registered callers when that link
 * opens or closes. The first set_context call runs init, which gets the AudioManager, registers a
 * receiver for SCO state and adapter connection state changes, and restarts SCO once. A connected
 * SCO state switches the audio mode to MODE_IN_COMMUNICATION and runs every started callback. A
 * headset disconnect restores the saved mode and runs the closed callbacks if SCO had started, and
 * a dropped SCO link while the headset stays connected schedules delayed retries.
 */
package com.alvidor.nclientcore;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

//负责连接和关闭蓝牙
public class AudioBluetoothDevice {
    private String TAG = "AudioBluetoothDevice";

    public static String AUDIO_RECORD ="record";
    public static String AUDIO_TRACK ="trace";

    private Context context_;
    private BroadcastReceiver receiver_;
    /**
     * True while a retry runnable is queued on Handler_, so connect_bluetoothSco keeps at most one
     * retry pending.
     */
    private boolean is_post_ = false;
    /**
     * Set when SCO audio reports connected; it decides whether close_bluetoothSco restores
     * last_audio_mode_ and runs the closed callbacks.
     */
    private boolean is_start_sco_ = false;
    /**
     * Created lazily on the calling thread's looper; start_bluetoothSco and close_bluetoothSco set
     * it to null, and a queued retry that then runs returns without touching SCO.
     */
    private Handler Handler_;
    private AudioManager audioManager_;
    /**
     * Audio mode saved before switching to MODE_IN_COMMUNICATION, so it can be restored when SCO
     * closes.
     */
    private int last_audio_mode_ = 0;

    private final int MAX_CONNECT_COUNT = 10;
    /**
     * Counts retries since the last reset; it is set to 0 when SCO connects, when the headset
     * reports connected, and in close.
     */
    private int reconnect_count_ = 0;

    private AudioBluetoothDevice() {

    }

    private static AudioBluetoothDevice instance = null;

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public synchronized static AudioBluetoothDevice getInstance() {
        if (instance == null) {
            instance = new AudioBluetoothDevice();
        }
        return instance;
    }

    //可以重复设置
    public synchronized void set_context(Context context){
        // Once a context is stored, later calls return early, so init and the receiver
        // registration run only once.
        if(common.is_9100()){
            return;
        }
        if(context_ != null){
            return;
        }
        context_ = context;
        init();
    }

    /**
     * Stands in for a null callback, because ConcurrentHashMap rejects null values.
     */
    private Runnable make_null_runnable() {
        return new Runnable() {
            @Override
            public void run() {
            }
        };
    }

    /**
     * Callbacks keyed by caller; start_bluetoothSco runs the first map and close_bluetoothSco runs
     * the second.
     */
    private ConcurrentHashMap<String, Runnable> start_sco_listener_ = new ConcurrentHashMap<String, Runnable>();
    private ConcurrentHashMap<String, Runnable> close_sco_listener_ = new ConcurrentHashMap<String, Runnable>();

    public synchronized void start(String key, Runnable started, Runnable closed){
        if(common.is_9100()){
            return;
        }
        Log.d(TAG, "start:" + key + "," + start_sco_listener_.size() + "," + close_sco_listener_.size());
        // Reusing a key replaces that caller's pair instead of adding a second one. Nothing runs
        // here, so a caller registering while SCO is already up gets no started call until SCO
        // next connects.
        start_sco_listener_.put(key, started == null ? make_null_runnable() : started);
        close_sco_listener_.put(key, closed == null ? make_null_runnable() : closed);
    }

    public synchronized void stop(String key){
        if(common.is_9100()){
            return;
        }
        Log.d(TAG, "stop:" + key + "," + start_sco_listener_.size() + "," + close_sco_listener_.size());
        start_sco_listener_.remove(key);
        close_sco_listener_.remove(key);
    }

    private int is_bluetooth_headset_connect() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Gives STATE_DISCONNECTED when the device has no Bluetooth adapter.
        return mBluetoothAdapter == null ? BluetoothHeadset.STATE_DISCONNECTED : mBluetoothAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET);
    }

    private void startBluetoothSco() {
        Log.d(TAG, "startBluetoothSco");
        audioManager_.setBluetoothScoOn(true);
        Log.d(TAG, "startBluetoothSco 1");
        try {
            // An exception here is only printed; the outcome arrives later as an SCO state
            // broadcast.
            audioManager_.startBluetoothSco();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        Log.d(TAG, "startBluetoothSco 2");
    }
    private void stopBluetoothSco() {
        Log.d(TAG, "stopBluetoothSco");
        audioManager_.stopBluetoothSco();
        audioManager_.setBluetoothScoOn(false);
    }

    /**
     * Queues one retry 500 ms later that stops any SCO link still flagged on, requests SCO again
     * and counts the attempt. Example: with reconnect_count_ at 9 a retry is posted and raises it
     * to 10, and the next call sees 10 >= MAX_CONNECT_COUNT and posts nothing until the count is
     * reset.
     */
    private void connect_bluetoothSco() {
        Log.d(TAG, "conect_bluetoothSco:" + (Handler_ != null) + "," + is_post_);
        if (Handler_ == null) {
            Handler_ = new Handler();
        }
        if (is_post_) {
            return;
        }
        if (reconnect_count_ >= MAX_CONNECT_COUNT) {
            return;
        }
        // Takes postDelayed's result, so a post that fails leaves is_post_ false and a later call
        // can try again.
        is_post_ = Handler_.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "conect_bluetoothSco run reconnect:" + (Handler_ != null));
                // Cleared first so that a later SCO disconnect can queue another retry.
                is_post_ = false;
                // A null handler means SCO connected or was closed after this retry was queued, so
                // the retry is dropped.
                if (Handler_ == null) {
                    return;
                }
                if (audioManager_.isBluetoothScoOn()) {
                    stopBluetoothSco();
                }
                startBluetoothSco();
                reconnect_count_++;
            }
        }, 500);
    }

    private void start_bluetoothSco() {
        Log.d(TAG, "start_bluetoothSco:" + (Handler_ != null));
        Handler_ = null;
        // Only the first connect saves the mode; otherwise a repeated connected broadcast would
        // save MODE_IN_COMMUNICATION as the mode to restore.
        if (!is_start_sco_) {
            last_audio_mode_ = audioManager_.getMode();
        }
        audioManager_.setMode(AudioManager.MODE_IN_COMMUNICATION);
        reconnect_count_ = 0;
        is_start_sco_ = true;
        for (Runnable run : start_sco_listener_.values()) {
            if (run != null) {
                run.run();
            }
        }
    }

    private void close_bluetoothSco() {
        Log.d(TAG, "close_bluetoothSco:" + (Handler_ != null));
        // A disconnect before any SCO connect leaves the mode alone and calls no closed callback.
        if (is_start_sco_) {
            audioManager_.setMode(last_audio_mode_);
        }
        if (is_start_sco_) {
            for (Runnable run : close_sco_listener_.values()) {
                if (run != null) {
                    run.run();
                }
            }
        }
        is_start_sco_ = false;
        if (audioManager_.isBluetoothScoOn()) {
            stopBluetoothSco();
        }
        Handler_ = null;
    }

    /**
     * Always false when common.is_9100() is true.
     */
    public boolean is_connect() {
        if(common.is_9100()){
            return false;
        }
        return is_start_sco_;
    }

    private void init() {
        Log.d(TAG, "init");

        if (audioManager_ == null) {
            audioManager_ = (AudioManager) context_
                    .getSystemService(Context.AUDIO_SERVICE);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);

        receiver_ = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                BluetoothDevice device  = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                Log.d(TAG,action);

                if(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equalsIgnoreCase(action)) {
                    // The headset profile state is queried again instead of being read from the
                    // intent.
                    int state = is_bluetooth_headset_connect();
                    if(state == BluetoothHeadset.STATE_DISCONNECTED) {
                        Log.d(TAG, device.getName() + ":STATE_DISCONNECTED");
                        close_bluetoothSco();
                    }else if(BluetoothHeadset.STATE_CONNECTED == state) {
                        Log.d(TAG, device.getName() + ":STATE_CONNECTED");
                        // A newly connected headset gets a fresh retry budget.
                        reconnect_count_ = 0;
                        connect_bluetoothSco();
                    }else{
                        Log.d(TAG, device.getName() + ":" + state);
                    }
                }

                if(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equalsIgnoreCase(action)){
                    // Defaults to -1 when the extra is absent, and neither branch below acts on
                    // that value.
                    int sco_status = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                    Log.d(TAG, "Audio SCO state: " + sco_status + "," + (Handler_ != null));
                    if (sco_status == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                        start_bluetoothSco();
                    }
                    if (sco_status == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                        if (BluetoothHeadset.STATE_CONNECTED == is_bluetooth_headset_connect()) {
                            //判断如果已经关闭，就不要再去连接的, 不然无法销毁
                            if(receiver_ != null){
                                connect_bluetoothSco();
                            }
                        }
                    }
                }
            }
        };
        // The receiver stays registered until close unregisters it.
        context_.registerReceiver(receiver_, filter);

        //先关闭一次蓝牙传输通道，再重新打开
        stopBluetoothSco();
        startBluetoothSco();
    }

    /**
     * Returns early if init never ran; otherwise it tears down SCO, blocks the calling thread for
     * 200 ms, then unregisters the receiver and resets the flags.
     */
    private void close(){
        Log.d(TAG, "close");
        if(audioManager_ == null){
            return;
        }
        if(context_ == null){
            return;
        }
        close_bluetoothSco();

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // receiver_ becomes null, so a second close skips unregisterReceiver, which throws for a
        // receiver that is not registered.
        if(receiver_ != null){
            context_.unregisterReceiver(receiver_);
            receiver_ = null;
        }

        is_post_ = false;
        is_start_sco_ = false;
        reconnect_count_ = 0;
    }
}
