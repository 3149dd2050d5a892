/*
 * Contract for a position source: start and stop updates, read the last fix, and register a change
 * listener.
 */
package com.evrelin.main.location;

import com.evrelin.main.listener.GpsChangeListener;

public interface GpsLocationSource {

    void start();

    void stop();

    // 获取最后已知位置
    MyLocation getLastLocation();

    void setOnGpsChangedListener(GpsChangeListener listener);

}
