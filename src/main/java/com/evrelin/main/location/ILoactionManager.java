/*
 * Declares a location source: start and stop it, request a fix, check whether a new fix exists and
 * when it arrived, read the last known fix, and set a GPS change listener.
 */
package com.evrelin.main.location;

import com.evrelin.main.listener.OnGpsChangedListener;

import java.util.Date;

public interface ILoactionManager
{

	void start();

	void stop();

	void requestLocation();

	boolean hasNewLoaction();

	Date getNewLoactionTime();

	MyLocation getLastKnownLocation();

	void setOnGpsChangedListener(OnGpsChangedListener listener);
}
