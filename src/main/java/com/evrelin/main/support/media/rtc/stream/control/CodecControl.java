/*
 * Declares the controls of a video codec wrapper: orientation and resolution setup, raw frame
 * input, start/stop, key-frame requests, color and output format queries, and a nested listener
 * for restart and error callbacks.
 */
package com.evrelin.main.support.media.rtc.stream.control;

import android.media.MediaFormat;

public interface CodecControl {
    public void setOrientation(int orientation);
    public void setResolution(int width, int height);
    public void inputFrame(byte[] data);
    public boolean isRunning();
    public void start();
    public void stop();
    public void requestIFrame();
    public interface OnCodecRestartListener {
        public void onCodecRestart();
        public void onCodecError();
    }

    public void setOnCodecRestartListener(OnCodecRestartListener onCodecRestartListener);

    public int getCodecColorFormat();

    public MediaFormat getOutputFormat();
}
