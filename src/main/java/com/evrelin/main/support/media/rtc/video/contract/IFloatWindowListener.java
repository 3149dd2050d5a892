/*
 * Callback that is told when a floating stream window has been destroyed.
 */
package com.evrelin.main.support.media.rtc.video.contract;

public interface IFloatWindowListener {
    void onFloatWindowDestroyed();
}
