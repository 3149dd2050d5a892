// Stand-in for the serenegiant UVCCamera library's IButtonCallback (never called here).
package com.serenegiant.usb;

public interface IButtonCallback {
    void onButton(int button, int state);
}
