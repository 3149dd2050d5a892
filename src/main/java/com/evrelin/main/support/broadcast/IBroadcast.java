/*
 * Collects the Android intent action strings for hardware key broadcasts: PTT press and release,
 * plus a set of keys that each have up, down and long-press actions. Interface fields are
 * implicitly public static final. A receiver can register these strings and compare an incoming
 * action against them with String.equals, which is exact and case-sensitive.
 */
package com.evrelin.main.support.broadcast;

public interface IBroadcast {

    String ACTION_PTT_SHUGUO_G1 = "com.android.action.OPEN_PTT_APPLICATION";

    String ACTION_CTCHAT_PTT_DOWN = "android.intent.action.PTT.down";
    String ACTION_CTCHAT_PTT_UP = "android.intent.action.PTT.up";

    // vivo PTT 按钮
    String ACTION_VIVO_PTT_UP = "vivo.custom.action.PTT.up";
    String ACTION_VIVO_PTT_DOWN = "vivo.custom.action.PTT.down";

    // Nova 7 PTT 按钮
    String ACTION_NOVA7_PTT_DOWN = "com.android.intent.VOLUME_UP_KEY.ACTION_DOWN";
    String ACTION_NOVA7_PTT_UP = "com.android.intent.VOLUME_UP_KEY.ACTION_UP";

    /**
     * Differs from ACTION_NOVA7_PTT_DOWN only by the space after KEY., so an exact comparison
     * treats the two as separate actions; the same holds for ACTION_NOVA7_PTT_UP2 below.
     */
    String ACTION_NOVA7_PTT_DOWN2 = "com.android.intent.VOLUME_UP_KEY. ACTION_DOWN";
    String ACTION_NOVA7_PTT_UP2 = "com.android.intent.VOLUME_UP_KEY. ACTION_UP";

    // 海信 PTT按钮
    String ACTION_HISENSE_D5_PTT = "android.intent.action.ACTION_PTTKEY_PRESS";

    /**
     * Each key in this group has exactly three constants: the com.android.cusKey. prefix, a key
     * segment, then up, down or longPress.
     */
    String ACTION_B5_PTT_UP = "com.android.cusKey.ptt.up";
    String ACTION_B5_PTT_DOWN = "com.android.cusKey.ptt.down";
    String ACTION_B5_PTT_LONGPRESS = "com.android.cusKey.ptt.longPress";

    String ACTION_B5_VIDEO_UP = "com.android.cusKey.video.up";
    String ACTION_B5_VIDEO_DOWN = "com.android.cusKey.video.down";
    String ACTION_B5_VIDEO_LONGPRESS = "com.android.cusKey.video.longPress";

    String ACTION_B5_AUDIO_UP = "com.android.cusKey.audio.up";
    String ACTION_B5_AUDIO_DOWN = "com.android.cusKey.audio.down";
    String ACTION_B5_AUDIO_LONGPRESS = "com.android.cusKey.audio.longPress";

    String ACTION_B5_BACK_UP = "com.android.cusKey.back.up";
    String ACTION_B5_BACK_DOWN = "com.android.cusKey.back.down";
    String ACTION_B5_BACK_LONGPRESS = "com.android.cusKey.back.longPress";

    /**
     * The key segment is capture, not camera as the constant names say.
     */
    String ACTION_B5_CAMERA_UP = "com.android.cusKey.capture.up";
    String ACTION_B5_CAMERA_DOWN = "com.android.cusKey.capture.down";
    String ACTION_B5_CAMERA_LONGPRESS = "com.android.cusKey.capture.longPress";

    String ACTION_B5_CONFIRM_UP = "com.android.cusKey.confirm.up";
    String ACTION_B5_CONFIRM_DOWN = "com.android.cusKey.confirm.down";
    String ACTION_B5_CONFIRM_LONGPRESS = "com.android.cusKey.confirm.longPress";

    /**
     * Here the key segment is infrared.
     */
    String ACTION_B5_LIGHT_UP = "com.android.cusKey.infrared.up";
    String ACTION_B5_LIGHT_DOWN = "com.android.cusKey.infrared.down";
    String ACTION_B5_LIGHT_LONGPRESS = "com.android.cusKey.infrared.longPress";

    /**
     * The first UP or DOWN in these names is the direction key and the second is the event, so
     * ACTION_B5_NAVI_UP_DOWN is the upward key's down action.
     */
    String ACTION_B5_NAVI_UP_UP = "com.android.cusKey.upward.up";
    String ACTION_B5_NAVI_UP_DOWN = "com.android.cusKey.upward.down";
    String ACTION_B5_NAVI_UP_LONGPRESS = "com.android.cusKey.upward.longPress";

    String ACTION_B5_NAVI_DOWN_UP = "com.android.cusKey.downward.up";
    String ACTION_B5_NAVI_DOWN_DOWN = "com.android.cusKey.downward.down";
    String ACTION_B5_NAVI_DOWN_LONGPRESS = "com.android.cusKey.downward.longPress";

}
