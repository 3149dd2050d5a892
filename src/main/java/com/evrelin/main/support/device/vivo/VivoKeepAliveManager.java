/*
 * Asks a vendor device-admin SDK to keep this app's own package alive, through a lazily created
 * singleton. The constructor gets the app context and registers a DeviceAdminReceiver component as
 * admin when none is set. It then fetches the control and app managers and initializes the SDK. If
 * any step throws, the exception is logged and the later fields stay null. setKeepAlive passes the
 * admin component, plus a list holding only this app's package name, to the enable or disable
 * call, and logs the SDK's return value.
 */
package com.evrelin.main.support.device.vivo;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;

import com.evrelin.main.support.AppContextHolder;
import com.evrelin.util.LogHelper;
import com.vendor.sdk.SdkManager;
import com.vendor.sdk.admin.DeviceAdminManager;
import com.vendor.sdk.app.AppManager;
import com.vendor.sdk.control.ControlManager;

import java.util.ArrayList;
import java.util.List;

public class VivoKeepAliveManager {

    private Context context;
    private static VivoKeepAliveManager instance;
    private DeviceAdminManager adminManager;
    private ComponentName adminComponent;
    private ControlManager controlManager;
    private AppManager keepAliveApi;

    public static VivoKeepAliveManager getInstance(){
        if(instance == null){
            instance =  new VivoKeepAliveManager();
        }
        return instance;
    }

    /**
     * setAdmin runs only when getAdmin() returns null, so an admin that is already registered is
     * kept. The managers are fetched before SdkManager.init() runs.
     */
    private VivoKeepAliveManager(){
        try {
            this.context = AppContextHolder.getInstance().getAppContext();
            this.adminManager = SdkManager.getDeviceAdminManager();
            this.adminComponent = new ComponentName(context, DeviceAdminReceiver.class);
            if (adminManager != null && adminManager.getAdmin() == null) {
                adminManager.setAdmin(adminComponent);
            }
            controlManager = SdkManager.getControlManager();
            keepAliveApi = SdkManager.getAppManager();
            SdkManager.init();
            LogHelper.write("VivoDeviceAdminManager", "vivo sdk init finish");
        }catch (Exception ex){
            LogHelper.write("VivoDeviceAdminManager", ex.toString());
        }
    }

    /**
     * Any exception, including one caused by a field the constructor left null, is caught and
     * logged instead of being passed to the caller.
     */
    public void setKeepAlive(final boolean enable) {
        try {
            List<String> list = new ArrayList<String>();
            list.add(context.getPackageName());
            if (enable) {
                LogHelper.write("VivoDeviceAdminManager", "enableKeepAlive ret = " + keepAliveApi.enableKeepAlive(adminComponent, list));
            } else {
                LogHelper.write("VivoDeviceAdminManager", "disableKeepAlive ret = " + keepAliveApi.disableKeepAlive(adminComponent, list));
            }
        }catch (Exception ex){
            LogHelper.write("VivoDeviceAdminManager", ex.toString());
        }
    }

    public void onKeepAliveChanged(boolean isOpen) {
    }



}
