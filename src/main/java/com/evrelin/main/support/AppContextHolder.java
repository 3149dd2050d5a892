/*
 * Stores the application context once init is called, so other code can fetch a Context later;
 * getAppContext returns null before init.
 */
package com.evrelin.main.support;

import android.content.Context;

public class AppContextHolder {
    public static AppContextHolder instance;
    public static AppContextHolder getInstance() {
        if (instance == null)
            instance = new AppContextHolder();
        return instance;
    }

    private Context appContext;
    private AppContextHolder() {

    }

    public void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context can't be null");
        }
        // Keeps the application-wide context, not the one passed in.
        appContext = context.getApplicationContext();
    }

    public Context getAppContext() {
        return appContext;
    }
}
