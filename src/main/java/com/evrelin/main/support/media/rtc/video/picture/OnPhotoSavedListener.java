/*
 * Callbacks for a saved photo with its description, and for capture becoming available.
 */
package com.evrelin.main.support.media.rtc.video.picture;

import java.io.File;

public interface OnPhotoSavedListener {
    void onPhotoSaved(File file, String image_des);

    void onTakePhotoAvailable();
}
