// Stand-in for the serenegiant UVCCamera library's IFrameCallback (no UVC camera is ever opened
// here, so no frame arrives).
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
