/*
 * Callback for clicks on a floating layout, with the clicked element given by an integer id.
 */
package com.evrelin.main.support.media.rtc.video.contract;

public interface OnFloatLayoutEventListener {

    void onClick(int clickId);
}
