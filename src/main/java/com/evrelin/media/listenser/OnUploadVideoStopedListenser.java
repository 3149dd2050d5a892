/*
 * Callback with no arguments, invoked to signal that a video upload has stopped.
 */
package com.evrelin.media.listenser;

public interface OnUploadVideoStopedListenser
{
    public void onUploadVideoStoped();
}
