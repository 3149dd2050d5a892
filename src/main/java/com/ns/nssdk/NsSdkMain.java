/*
 * Wraps a native SDK behind static Java methods: a static initializer loads the shared libraries,
 * and most public methods pass their arguments straight to a matching native method and return its
 * result. init stores the caller's Handler in handle_ and then starts the native side. Native code
 * later reports events by calling nss_cb with a serialized nsc_msg, which is parsed and posted to
 * that Handler. Camera IR, focus mode and flashlight settings are handled in Java through
 * VideoCaptureAndroid and are not passed to native code. The op methods turn a protobuf op list
 * into an op_info_node array before the native call.
 */
package com.ns.nssdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.alvidor.nclientcore.VideoCaptureAndroid;
import com.proto.ns_ctl_pb;
import com.proto.ns_type_pb;

public class NsSdkMain {
    static {
        // Each loadLibrary call throws UnsatisfiedLinkError if its library can't be found, which
        // fails class initialization and leaves every native method below unusable; ns_sdk is
        // loaded last, after all the other libraries listed here.
        System.loadLibrary("ycp");
        System.loadLibrary("mp4v2");
        System.loadLibrary("ap");

        System.loadLibrary("P6300AVideoApi");
        System.loadLibrary("fec_buff");
        System.loadLibrary("usb100");
        System.loadLibrary("uvc");
        System.loadLibrary("nclientcore");

        System.loadLibrary("ns_sdk");

    }

    /**
     * Only init sets this and only nss_cb reads it, so init must run before the native side
     * delivers any callback, or nss_cb dereferences null.
     */
    private static Handler handle_;


    private static native void nssinit(Object activity);

    private static native void nssclose();

    private static native void nss_add_param(String key, String value);

    private static native void nss_add_param_obj(String key, String name, Object object);

    private static native int nss_login(String username, int priority, String ip, String port);

    private static native void nss_logout(String username);

    private static native void nss_switch_camera(int is_front);

    private static native int nss_video_start_preview(int is_local);

    private static native void nss_video_stop_preview();

    private static native int nss_audio_switch_speaker_mode(int is_on);

    private static native int nss_start_recorded(boolean is_enable_local_mix, int mic_src, String file_path);

    private static native int nss_stop_recorded();

    private static native int nss_renew_recorded(String file_path);

    private static native void nss_mod_video_osd(boolean is_on, String osd);

    private static native int nss_write_video_jpg(String path, String position, String file_name);

    private static native boolean NssGetGroupPart(String group_id, String part_name);

    private static native boolean NssOp(String node_name, String src_name, String dst_name, op_info_node[] op_list);

    private static native boolean NssOpAnswer(String node_name, boolean is_accept, String src_name, String dst_name, op_info_node[] op_list);

    private static native boolean NssOpCancel(String node_name, String src_name, String dst_name, op_info_node[] op_list);

    /**
     * One element of the array handed to NssOp, NssOpAnswer and NssOpCancel; tag takes the target
     * and direct the direction of one ns_op_info.
     */
    public static class op_info_node {

        String tag;
        String direct;
    }

    public static final String NSS_PARAM_KEY_UP_VIDEO_IS_INTERNAL_ENC = "up_video_is_internal_encoder";
    public static final String NSS_PARAM_KEY_UP_VIDEO_ENCODER_TYPE = "up_video_encoder_name";
    public static final String NSS_PARAM_KEY_UP_VIDEO_RES = "up_video_res";

    public static final String NSS_PARAM_KEY_UP_VIDEO_DEVID = "up_video_devid";
    public static final String NSS_PARAM_KEY_UP_VIDEO_FPS = "up_video_fps";

    public static final String NSS_PARAM_KEY_UP_VIDEO_OSD_STR = "up_video_osd_str";
    public static final String NSS_PARAM_KEY_UP_VIDEO_RATE = "up_video_rate";
    public static final String NSS_PARAM_KEY_UP_VIDEO_OSD_TIME = "up_video_osd_time";

    public static final String NSS_PARAM_KEY_UP_AUDIO_GAIN = "up_audio_gain";
    public static final String NSS_PARAM_KEY_UP_AUDIO_AEC = "up_audio_aec";
    public static final String NSS_PARAM_KEY_UP_AUDIO_NS = "up_audio_ns";

    public static final String NSS_PARAM_KEY_VIDEO_WINDOW_LOCAL = "video_window_local";
    public static final String NSS_PARAM_KEY_VIDEO_WINDOW_REMOTE = "video_window_remote";

    public static final String NSS_PARAM_CAMERA_IR = "camera_ir";
    public static final String NSS_PARAM_CAMERA_FOCUS_MODE = "camera_focus_mode";
    public static final String NSS_PARAM_KEY_NMS_PORT = "nms_port";

    public static final String NSS_PARAM_KEY_UP_AUDIO_ENC_QUALITY = "up_audio_enc_quality";
    public static final String NSS_PARAM_KEY_UP_AUDIO_IS_FEC = "up_audio_is_fec";

    //初始化
    public static boolean init(Object activity, Handler out_handle) {
        // Stored before nssinit, so the handler is already in place if nss_cb runs while native
        // initialization is still going on.
        handle_ = out_handle;
        nssinit(activity);
        // Always true, because nssinit returns nothing that could be checked here.
        return true;
    }

    //对关闭函数的引用
    public static void exit() {
        nssclose();
    }

    //添加参数，相机参数由Java层直接处理
    public static void AddParam(String key, String value) {
        // The camera IR and focus mode keys are handled here and never reach nss_add_param. A null
        // key matches neither constant and goes to native code. camera_ir must be a decimal
        // integer string such as "1", or Integer.parseInt throws NumberFormatException.
        if (NSS_PARAM_CAMERA_IR.equals(key))
            VideoCaptureAndroid.set_camear_ir_enable(Integer.parseInt(value));
        else if (NSS_PARAM_CAMERA_FOCUS_MODE.equals(key))
            VideoCaptureAndroid.set_focus_mode(value);
        else
            nss_add_param(key, value);
    }

    //添加参数对象
    public static void AddParamObj(String key, String name, Object object) {
        nss_add_param_obj(key, name, object);
    }

    //登录服务器
    public static int login(String username, int priority, String ip, String port) {
        return nss_login(username, priority, ip, port);
    }

    //登出服务器
    public static void logout(String username) {
        nss_logout(username);
    }

    //切换摄像头
    public static void switch_camera(int is_front) {
        nss_switch_camera(is_front);
    }

    //打开预览
    public static int video_start_preview(int is_local) {
        return nss_video_start_preview(is_local);
    }

    //停止预览
    public static void video_stop_preview() {
        nss_video_stop_preview();
    }

    //切换扬声器模式
    public static int audio_switch_speaker_mode(int is_on) {
        return nss_audio_switch_speaker_mode(is_on);
    }

    //开始录音录像
    public static int start_recorded(boolean is_enable_local_mix, int mic_src, String file_path) {
        return nss_start_recorded(is_enable_local_mix, mic_src, file_path);
    }

    //停止录音录像
    public static int stop_recorded() {
        return nss_stop_recorded();
    }

    //重启录音录像
    public static int renew_recorded(String file_path) {
        return nss_renew_recorded(file_path);
    }

    //更新视频叠加配置
    public static void mod_video_osd(boolean is_on, String osd) {
        nss_mod_video_osd(is_on, osd);
    }

    //启用关闭闪光
    public static void enable_light(boolean value) {
        // true maps to "torch" and false to "off".
        VideoCaptureAndroid.set_light_switch(value ? "torch" : "off");
    }

    //拍照
    public static int write_video_jpg(String path, String file_name, String session) {
        return nss_write_video_jpg(path, file_name, session);
    }

    //获取群组成员
    public static boolean get_group_part(String group_id, String part_name) {
        return NssGetGroupPart(group_id, part_name);
    }

    //将操作列表转换为native使用的节点数组后发起操作
    public static boolean op(  // NOLINT
            String node_name,
            ns_type_pb.ns_call_op_info op_info) {

        // Sized from getOpCount and filled in list order, so two ops yield nodes 0 and 1. An empty
        // op list gives a zero-length array, which is still passed on.
        op_info_node[] op_info_list = new op_info_node[op_info.getOpCount()];
        int idx = 0;

        for (ns_type_pb.ns_op_info rhs_op : op_info.getOpList()) {
            op_info_list[idx] = new op_info_node();
            op_info_list[idx].tag = rhs_op.getTarget();
            op_info_list[idx].direct = rhs_op.getDirect();
            idx++;
        }

        // Returns the native result directly, like op_answer and op_cancel.
        return NssOp(node_name, op_info.getSrcName(), op_info.getDstName(), op_info_list);
    }

    public static boolean op_answer(  // NOLINT
            String node_name,
            boolean is_accept,
            ns_type_pb.ns_call_op_info op_info) {

        // Same conversion as in op; is_accept is passed through unchanged along with the source
        // and destination names.
        op_info_node[] op_info_list = new op_info_node[op_info.getOpCount()];
        int idx = 0;

        for (ns_type_pb.ns_op_info rhs_op : op_info.getOpList()) {
            op_info_list[idx] = new op_info_node();
            op_info_list[idx].tag = rhs_op.getTarget();
            op_info_list[idx].direct = rhs_op.getDirect();
            idx++;
        }

        return NssOpAnswer(node_name, is_accept, op_info.getSrcName(), op_info.getDstName(), op_info_list);
    }

    public static boolean op_cancel(  // NOLINT
            String node_name,
            ns_type_pb.ns_call_op_info op_info) {

        // Same conversion as in op, then passed to NssOpCancel with the same node, source and
        // destination arguments.
        op_info_node[] op_info_list = new op_info_node[op_info.getOpCount()];
        int idx = 0;

        for (ns_type_pb.ns_op_info rhs_op : op_info.getOpList()) {
            op_info_list[idx] = new op_info_node();
            op_info_list[idx].tag = rhs_op.getTarget();
            op_info_list[idx].direct = rhs_op.getDirect();
            idx++;
        }

        return NssOpCancel(node_name, op_info.getSrcName(), op_info.getDstName(), op_info_list);
    }

    //回调事件，在C++中调用
    private static String TAG = "nssdk_java";

    /**
     * Called by native code for each event. obj_len is only logged, while parseFrom reads the
     * whole array. Returns 0 on both the failure and the success path.
     */
    public static int nss_cb(byte[] obj, int obj_len) {
        ns_ctl_pb.nsc_msg msg = null;
        Log.d(TAG, "nss_cb" + " len:" + obj_len + ",thread:" + Thread.currentThread().getId());

        try {
            msg = ns_ctl_pb.nsc_msg.parseFrom(obj);
        } catch (InvalidProtocolBufferException e) {
            // A payload that fails to parse is logged and dropped and never reaches the handler.
            Log.d(TAG, "nss_cb pb parseFrom error" + e);
            return 0;
        }

        Message m = new Message();
        m.obj = msg;
        // Receivers recognize these messages by what == 1 and read the parsed nsc_msg from obj.
        m.what = 1;

        // sendMessage queues the message for the handler's own thread, so the handler runs there
        // and not on the native calling thread whose id is logged above.
        handle_.sendMessage(m);

        return 0;
    }
}
