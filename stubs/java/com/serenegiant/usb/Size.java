// Stand-in for the serenegiant UVCCamera library's Size: one preview size of a UVC camera.
package com.serenegiant.usb;

public class Size {
    public int type;
    public int width;
    public int height;

    public Size(int type, int width, int height) {
        this.type = type;
        this.width = width;
        this.height = height;
    }
}
