/*
 * Declares start and stop plus a query for whether the object is active.
 */
package com.evrelin.main.support.media.rtc.stream.control;

public interface Controllable {
    void start();
    void stop();
    boolean isActive();
}
