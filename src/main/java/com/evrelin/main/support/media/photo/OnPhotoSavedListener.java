/*
 * Receives each saved photo file with its text, and readiness for the next shot.
 */
package com.evrelin.main.support.media.photo;

import java.io.File;

public interface OnPhotoSavedListener {
    void onPhotoSaved(File photoFile, String description);

    void onTakePhotoAvailable();
}
