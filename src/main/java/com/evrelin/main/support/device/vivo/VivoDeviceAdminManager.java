/*
 * Sets up the vivo enterprise SDK for the app and uses it to keep the app's own package running.
 * The constructor of the shared instance obtains the admin, key event and app running managers. It
 * registers an admin component only when none is set. enableKeepAlive then adds the app's package
 * to the persistent app list under that admin component, or removes it.
 */
package com.evrelin.main.support.device.vivo;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;

import com.evrelin.main.support.AppContextHolder;
import com.evrelin.util.LogHelper;
import com.vivo.enterprise.VivoEnterpriseFactory;
import com.vivo.enterprise.admin.DeviceAdminManager;
import com.vivo.enterprise.application.DeviceAppRunningManager;
import com.vivo.enterprise.operation.DeviceKeyEventManager;

import java.util.ArrayList;
import java.util.List;

public class VivoDeviceAdminManager {

    private static final String TAG = "VivoDeviceAdminManager";

    private static VivoDeviceAdminManager mInstance;

    public static VivoDeviceAdminManager getInstance(){
        if(mInstance == null){
            mInstance = new VivoDeviceAdminManager();
        }

        return mInstance;
    }

    private Context appContext;
    private DeviceAdminManager mAdminManager;
    private DeviceKeyEventManager mKeyEventManager;
    private DeviceAppRunningManager mAppRunningManager;
    private ComponentName mAdminName;

    /**
     * Any failure is logged and stops setup at that step, so fields assigned after it stay null
     * and later calls in enableKeepAlive end in its catch block.
     */
    private VivoDeviceAdminManager() {
        try{
            appContext = AppContextHolder.getInstance().getAppContext();
            mAdminManager = VivoEnterpriseFactory.getAdminManager();
            // The framework's base DeviceAdminReceiver class itself serves as the admin component.
            mAdminName = new ComponentName(appContext, DeviceAdminReceiver.class);

            // An admin that is already registered is left in place; mAdminName is set only when
            // none is registered and the manager was obtained.
            if (mAdminManager!= null && mAdminManager.getVivoAdmin() == null) {
                mAdminManager.setVivoAdmin(mAdminName);
            }


            mKeyEventManager = VivoEnterpriseFactory.getKeyEventManager();
            mAppRunningManager = VivoEnterpriseFactory.getAppRunningManager();
            VivoEnterpriseFactory.getDeviceInfoManager();

            LogHelper.write(TAG,"vivo sdk init finish");

        }catch (Exception ex){
            LogHelper.write(TAG,ex.toString());
        }

    }


    public void enableVolumeUpKeyPTT(boolean isEnable) {
    }

    public void enableKeepAlive(boolean isEnable) {
        try {
            // The list holds a single entry, this app's own package name.
            List<String> packageList =new ArrayList<>();
            packageList.add(appContext.getPackageName());
            if (isEnable) {
                // The boolean result from the SDK is only logged, not returned to the caller.
                boolean ret = mAppRunningManager.addPersistentAppList(mAdminName,packageList);
                LogHelper.write(TAG, "enableKeepAlive ret = " + ret);
            } else {
                boolean ret = mAppRunningManager.deletePersistentAppList(mAdminName,packageList);
                LogHelper.write(TAG, "disableKeepAlive ret = " + ret);
            }
        }catch (Exception ex){
            LogHelper.write(TAG,ex.toString());
        }
    }

}
