/*
 * Start, stop, audio toggle, screenshot and final destroy controls for one stream.
 */
package com.evrelin.main.support.media.rtc.video.contract;

public interface IStreamControl {

    void start();

    void stop();
    
    void setAudioEnable(boolean enable);
    
    boolean isAudioEnable();

    void takeScreen();

    void destroy();
}
