// Stand-in for the serenegiant UVCCamera library's UVCCamera (libuvc, native): there is never a
// device to open, so open() throws and nothing is previewed.
package com.serenegiant.usb;

import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

public class UVCCamera {
    public void open(USBMonitor.UsbControlBlock ctrlBlock) {
        throw new UnsupportedOperationException("no UVC camera available");
    }

    public void setStatusCallback(IStatusCallback callback) { }
    public void setButtonCallback(IButtonCallback callback) { }

    public void setPreviewSize(int width, int height, int mode) {
        throw new IllegalArgumentException("no UVC camera open");
    }

    public void setPreviewDisplay(Surface surface) { }
    public void setFrameCallback(IFrameCallback callback, int pixelFormat) { }
    public void startPreview() { }
    public void stopPreview() { }
    public void destroy() { }

    public List<Size> getSupportedSizeList() {
        return new ArrayList<>();
    }
}
