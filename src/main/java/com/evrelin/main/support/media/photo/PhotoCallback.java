/*
 * Contract for reporting camera readiness and saved photo files.
 */
package com.evrelin.main.support.media.photo;

import java.io.File;

public interface PhotoCallback {

    /**
     * 相机就绪，可以拍照
     */
    void onReady();

    /**
     * 拍照完成回调接口
     */
    void onPhotoSaved(File photoFile, String msg);
}
