/*
 * Declares something that can be started, stopped and asked whether it has started.
 */
package com.evrelin.main.support.media.rtc.stream.contract;

public interface IOrientation {
    boolean isStarted();

    void start();

    void stop();
}
