package com.evrelin.main.listener;
import com.evrelin.main.location.MyLocation;

/**
 * A new position. Implementations accept null, which the converters give for a null fix.
 */
public interface GpsChangeListener {
    void OnGpsChanged(MyLocation location);
}
