/*
 * Runs once per process start as the Application subclass. It stores itself in a static field and
 * reads this process's command line. It then hands the application context to the shared context
 * holder and afterwards to the GPS location manager, and logs the device manufacturer and model.
 * Any exception is logged rather than thrown, so startup goes on, but the steps after the failing
 * one are skipped.
 */
package com.evrelin.main.service;

import android.app.Application;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.evrelin.main.support.AppContextHolder;
import com.evrelin.main.support.gps.GpsLocationManager;
import com.evrelin.util.LogHelper;

import java.io.BufferedReader;
import java.io.FileReader;

public class LocationApplication extends Application {
    private static LocationApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            instance = this;
            getApplicationContext().getPackageName();
            readProcessCmdline(android.os.Process.myPid());
            AppContextHolder.getInstance().init(this);
            GpsLocationManager.getInstance().setContext(this);
            LogHelper.write("onCreate", "MANUFACTURER:" + Build.MANUFACTURER + ", MODEL:" + Build.MODEL);
        } catch (Exception ex) {
            Log.i("evrelin", "application error:" + ex.getMessage() + ex.getStackTrace().toString());
            ex.printStackTrace();
        }
    }

    /**
     * Reads the first line of /proc/<pid>/cmdline and trims it. Any failure returns null, and the
     * reader is closed in finally on both paths.
     */
    private static String readProcessCmdline(int pid) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }
}
