/*
 * Passes each camera preview frame to a consumer, which returns the bytes to encode.
 */
package com.evrelin.main.support.media.rtc.stream.contract;

import android.hardware.Camera;

public interface OnFrameAvailableListener {
    /**
     * PreviewCallback#onPreviewFrame 返回Buffer或者字节数组，供编码器编码，存储到本地、推流
     *
     * @return 视频帧数据
     */
    byte[] onFrameAvailable(byte[] jpegData, Camera camera);
}
