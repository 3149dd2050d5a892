/*
 * Gathers static accessors in one final class, one for each device-management interface type, and
 * every accessor returns null without building or caching any object. The class holds no fields,
 * so no state is shared and no call order is needed. Each caller gets a null reference for
 * whichever manager it asks for. Code that calls a method on the result without checking it first
 * throws NullPointerException.
 */
package com.vivo.enterprise;

import com.vivo.enterprise.admin.DeviceAccessibilityManager;
import com.vivo.enterprise.admin.DeviceAdminManager;
import com.vivo.enterprise.admin.DeviceInfoManager;
import com.vivo.enterprise.application.DeviceAppPermissionManager;
import com.vivo.enterprise.application.DeviceAppRunningManager;
import com.vivo.enterprise.application.DeviceApplicationManager;
import com.vivo.enterprise.application.DevicePackageManager;
import com.vivo.enterprise.network.DeviceApnManager;
import com.vivo.enterprise.network.DeviceNetworkManager;
import com.vivo.enterprise.network.DeviceVpnManager;
import com.vivo.enterprise.operation.DeviceKeyEventManager;
import com.vivo.enterprise.operation.DeviceOperationManager;
import com.vivo.enterprise.peripheral.DeviceBluetoothManager;
import com.vivo.enterprise.peripheral.DevicePeripheralManager;
import com.vivo.enterprise.peripheral.DeviceUsbManager;
import com.vivo.enterprise.peripheral.DeviceWlanManager;
import com.vivo.enterprise.security.DeviceSecurityManager;
import com.vivo.enterprise.telecom.DeviceCallManager;
import com.vivo.enterprise.telecom.DeviceSmsManager;
import com.vivo.enterprise.telecom.DeviceTelecomManager;
import com.vivo.enterprise.user.DeviceUserManager;

/**
 * vivo企业管理接口的统一入口
 * 
 */
public final class VivoEnterpriseFactory {

	/**
	 * 获取vivo的获取设备基础信息接口
	 * 
	 * @return
	 */
	public static com.vivo.enterprise.admin.DeviceInfoManager getDeviceInfoManager() {
		// Returns null whatever the device state is; the fully qualified return type names the
		// same class the import brings in.
		return null;
	}

    /**
     * The accessor name drops the Device prefix that its return type DeviceAccessibilityManager
     * carries.
     */
    public static com.vivo.enterprise.admin.DeviceAccessibilityManager getAccessibilityManager() {
		// Returns null, so getAccessibilityManager() must be null-checked before use.
		return null;
	}
    /**
     * 获取vivo的系统安全管理接口
     * 
     * @return
     */
    public static DeviceSecurityManager getSecurityManager() {
        // A chained call such as getSecurityManager().someMethod() dereferences null here and
        // throws NullPointerException.
        return null;
    }

    /**
     * 获取vivo的应用管理接口
     * 
     * @return
     */
    public static DeviceApplicationManager getApplicationManager() {
        // Returns null, so nothing declared on DeviceApplicationManager can be reached through
        // this accessor.
        return null;
    }

    /**
     * 获取vivo的应用包管理接口
     * 
     * @return
     */
    public static DevicePackageManager getPackageManager() {
        return null;
    }

    /**
     * 获取vivo的应用运行管理接口
     * 
     * @return
     */
    public static DeviceAppRunningManager getAppRunningManager() {
        return null;
    }

    /**
     * 获取vivo的应用权限管理接口
     * 
     * @return
     */
    public static DeviceAppPermissionManager getAppPermissionManager() {
        // Returns null; each call gives the same null result, because nothing is looked up or
        // stored between calls.
        return null;
    }

    /**
     * 获取vivo的多用户管理接口
     * 
     * @return
     */
    public static DeviceUserManager getUserManager() {
        return null;
    }

    /**
     * 获取vivo的系统接口
     * 
     * @return
     */
    public static DeviceAdminManager getAdminManager() {
        return null;
    }

    /**
     * 获取vivo的外设管理接口
     * 
     * @return
     */
    public static DevicePeripheralManager getPeripheralManager() {
        return null;
    }
    
    /**
     * 获取vivo的蓝牙管理接口
     * 
     * @return
     */
    public static DeviceBluetoothManager getBluetoothManager() {
        // Returns null, so callers must check the result before reaching the Bluetooth manager's
        // methods.
        return null;
    }
    
    /**
     * 获取vivo的Wlan管理接口
     * 
     * @return
     */
    public static DeviceWlanManager getWlanManager() {
        return null;
    }
    
    /**
     * 获取vivo的Apn管理接口
     * 
     * @return
     */
    public static DeviceApnManager getApnManager() {
        return null;
    }
    
    /**
     * 获取vivo的Vpn管理接口
     * 
     * @return
     */
    public static DeviceVpnManager getVpnManager() {
        return null;
    }

    /**
     * 获取vivo的网络管理接口
     *
     * @return
     */
    public static DeviceNetworkManager getNetworkManager() {
        // Returns null, which is the same result as the separate Wlan, Apn and Vpn accessors
        // above.
        return null;
    }
    /**
     * 获取vivo的按键事件管理接口
     * 
     * @return
     */
    public static DeviceKeyEventManager getKeyEventManager() {
        return null;
    }
    
    /**
     * 获取vivo的USB管理接口
     * 
     * @return
     */
    public static DeviceUsbManager getUsbManager() {
        return null;
    }
    
    /**
     * 获取vivo的操作管理接口
     * 
     * @return
     */
    public static DeviceOperationManager getOperationManager() {
        return null;
    }
    
    /**
     *  获取vivo的通信管理接口
     * @return
     */
    public static DeviceTelecomManager getTelecomManager() {
    	// Returns null, and getCallManager and getSmsManager below do the same, so none of the
    	// three can stand in for another.
    	return null;
    }
    
    /**
     *  获取vivo的电话管理接口
     * @return
     */
    public static DeviceCallManager getCallManager() {
    	return null;
    }
    /**
     *  获取vivo的短信管理接口
     * @return
     */
    public static DeviceSmsManager getSmsManager() {
    	// Returns null, the last of the accessors that all return null.
    	return null;
    }
}
