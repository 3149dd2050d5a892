/*
 * Names internal function action strings under one shared prefix, covering SOS, recording, photo,
 * console video call, PTT, volume, knob and device blocking.
 */
package com.evrelin.main.support.broadcast;

public interface IFunction {
    String FUNC_SOS = "cn.scqixiang.sos.down";                         // SOS功能
    String FUNC_RECORD_VIDEO = "cn.scqixiang.record.video";             // 录像功能
    String FUNC_RECORD_AUDIO = "cn.scqixiang.record.audio";             // 录音功能
    String FUNC_TAKE_PHOTO = "cn.scqixiang.take.photo";                 // 拍照功能

    String FUNC_VIDEO_CALL_REQUEST_TO_CONSOLE = "cn.scqixiang.video.call.console";  // 视频请求响应指挥中心功能

    /**
     * PTT has two actions, one for press and one for release, while SOS has only a down action.
     */
    String FUNC_PTT_DOWN = "cn.scqixiang.ptt.down";                     // PTT按键
    String FUNC_PTT_UP = "cn.scqixiang.ptt.up";                         // PTT松开建
    String FUNC_VOLUME_UP = "cn.scqixiang.volume.up";                   // 音量增加
    String FUNC_VOLUME_DOWN = "cn.scqixiang.volume.down";               // 音量降低
    String FUNC_KNOB_PREV = "cn.scqixiang.knob.prev";                   // 旋钮向左
    String FUNC_KNOB_NEXT = "cn.scqixiang.knob.next";                   // 旋钮向右


    String FUNC_ACCOUNT_LOST_AND_BLOCKED = "cn.scqixiang.block.device"; // 账号丢失并锁定功能
    /**
     * Pairs with FUNC_ACCOUNT_LOST_AND_BLOCKED and differs from it only by the un prefix on the
     * device segment.
     */
    String FUNC_ACCOUNT_UNBLOCK = "cn.scqixiang.unblock.device";
}
