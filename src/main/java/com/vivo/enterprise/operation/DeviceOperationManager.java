package com.vivo.enterprise.operation;

import android.content.ComponentName;
import android.graphics.Bitmap;

import java.util.List;

/**
 * device operations and related policies
 */
public interface DeviceOperationManager {
    /**
     * setScreenCapturePolicy
     * @param admin
     *              The admin application to be protected
     * @param policy
     *              the screen capture policy
     */
    void setScreenCapturePolicy(ComponentName admin, int policy);
    /**
     * getScreenCapturePolicy  is used to get the status of screen capture policy
     * @param who
     *       The admin application to be protected
     * @return int
     *       policy status
     */
    int getScreenCapturePolicy(ComponentName who);
    /**
     * Control the usage  screen off
     * mode
     * @param who
     *            The admin application to be protected
     * @param policy
     *             the screen timeout policy
     */
    boolean setScreenTimeoutPolicy(ComponentName who, int policy);

    /**
     * get the screen off setting policy
     * mode
     * @param who
     *            The admin application to be protected
     * @return the status of screen off setting
     */
    int getScreenTimeoutPolicy(ComponentName who);

    /**
     * Set Brightness Policy
     * @param who
     *            The admin application to be protected
     * @param policyStatus
     *       the status of brightness  need to be set
     * @return the flag of whether the operation has succeed
     */
    boolean setBrightnessPolicy(ComponentName who, int policyStatus);

    /**
     *
     * @param who
     *         The admin application to be protected
     *
     * @return result of current status of brightness
     */
    int getBrightnessPolicy(ComponentName who);
    /**
     * Sets the clipboard policy
     * @param who
     *            The admin application to be protected
     * @param title
     *           the clipboard policy
     */
    boolean setClipboardPolicy(ComponentName who, int title);
    /**
     * Read side of setClipboardPolicy. That setter's int parameter is named title but carries the
     * clipboard policy.
     */
    int getClipboardPolicy(ComponentName who);

    /**
     * get the Browser history
     * @param who
     *            The admin application to be protected
     * @return list<String>  the browser history
     */
    List<String> getBrowserHistory(ComponentName who);

    /**
     * take a screen capture
     * @param who
     *            The admin application to be protected
     * @return the captured screen
     */
    Bitmap captureScreen(ComponentName who);
    /**
    * Set the account modify policy
    * @param who
    *            The admin application to be protected
    * @param policy  the account modify policy
    */
    boolean setAccountModifyPolicy(ComponentName who, int policy);
    /**
     * Read side of setAccountModifyPolicy.
     */
    int getAccountModifyPolicy(ComponentName who);
    /**
     * set the auto time off policy
     * @param who
     *            The admin application to be protected
     * @param policy    the auto time off policy
     */
    void setAutoTimeOffPolicy(ComponentName who, int policy);
    /**
     * setAutoTimeOffPolicy returns void, unlike most setters here, so this getter is the only way
     * to confirm the stored policy.
     */
    int getAutoTimeOffPolicy(ComponentName who);
    /**
     * set the global notification policy
     */
    boolean setGlobalNotificationPolicy(ComponentName who, int status);
    /**
     * Read side of setGlobalNotificationPolicy, which covers notifications device-wide.
     */
    int getGlobalNotificationPolicy(ComponentName who);
    /**
     * Sets a notification status for one app, identified by package name, apart from the global
     * policy above.
     */
    boolean setAppNotification(ComponentName who, String packageName, int status);
    /**
     * Needs the same package name that was passed to setAppNotification.
     */
    int getAppNotification(ComponentName who, String packageName);
    /**
     * set the backup policy
     *
     * @param who      The admin application to be protected
     * @param ips      the backup policy
     * @return the flag of whether the operation has succeed
     */
    boolean setBackupPolicy(ComponentName who, int ips);
    /**
     * Read side of setBackupPolicy.
     */
    int getBackupPolicy(ComponentName who);

    /**
     * set the fun game policy
     *
     * @param who
     *            The admin application to be protected
     * @return the flag of whether the operation has succeed
     */
    boolean setFunGamePolicy(ComponentName who, int ips);
    /**
     * Read side of setFunGamePolicy.
     */
    int getFunGamePolicy(ComponentName who);

    /**
     * set the factoryReset policy
     *
     * @param who
     *              The admin application to be protected
     * @return the flag of whether the operation has succeed
     */
    boolean setFactoryResetPolicy(ComponentName who, int ips);
    /**
     * Read side of setFactoryResetPolicy. The hard factory reset policy below is a separate value.
     */
    int getFactoryResetPolicy(ComponentName who);
    /**
     * get the hard factory reset policy
     * @param who
     *            The admin application to be protected
     */
    int getHardFactoryResetPolicy(ComponentName who);
    /**
     * Setter for the hard factory reset policy. It is declared after its getter and is separate
     * from setFactoryResetPolicy.
     */
    boolean setHardFactoryResetPolicy(ComponentName who, int ips);

    /**
     * get the power saving policy
     * @param who
     *            The admin application to be protected
     */
    int getPowerSavingPolicy(ComponentName who);

    /**
     * control the usage of power save mode
     * @param who
     *            The admin application to be protected
     * @param status
     *            the power saving policy
     */
    boolean setPowerSavingPolicy(ComponentName who, int status);

    /**
     * @param who
     * @param locale the locale policy
     */
    boolean setLocalePolicy(ComponentName who, int locale);
    /**
     * Read side of setLocalePolicy. That setter's int parameter is named locale but holds a
     * policy, not a locale.
     */
    int getLocalePolicy(ComponentName who);

    /**
     * @param who
     * @param status the mock location policy
     */
    boolean setMockLocationPolicy(ComponentName who, int status);
    /**
     * Read side of setMockLocationPolicy.
     */
    int getMockLocationPolicy(ComponentName who);

    /**
     * set the eye protection policy
     * @param admin indicates which admin will set this device
     * @param policy the eye protection policy
     */
    boolean setEyeProtectionPolicy(ComponentName admin, int policy);
    /**
     *Get the policy of eye protection
     * @param admin indicates which admin will set this device
     *
     * @return eye protection status
     */
    int getEyeProtectionPolicy(ComponentName admin);

    /**
     * reboot
     * @param who
     */
    void reboot(ComponentName who);

    /**
     * ShutDown the phone
     *
     * @param who
     *            The admin application to be protected
     */
    void shutDown(ComponentName who);
    /**
    * System version upgrade
    *
    * @param who
    *            The admin application to be protected
    * @param policy
    *            the system upgrade policy
    */
    boolean setSystemUpgradePolicy(ComponentName who, int policy);
    /**
     * Read side of setSystemUpgradePolicy.
     */
    int getSystemUpgradePolicy(ComponentName who);

    /**
     * set the change data or time status
     * @param who
     *            The admin application to be protected
     * @param policy  the date and time policy
     * @return  the result of setting
     */
    boolean setDataTimePolicy(ComponentName who, int policy);

    /**
     * Read side of setDataTimePolicy, which the setter's docs describe as the date and time
     * policy.
     */
    int getDataTimePolicy(ComponentName who);

    /**
     * config system time
     * @param who
     *            The admin application to be protected
     * @param crtTimeAndZone
     *            the time to set
     * @param timeZone
     *            the time zone ID
     */
    boolean setSysTime(ComponentName who, long crtTimeAndZone, String timeZone);
    /**
     * format the sdcard function
     * @param who
     *              The admin application to be protected
     * @return the flag of whether the operation has succeed
     */
    boolean formatSDCard(ComponentName who);
    /**
     * wipe data the phone
     *
     * @param who
     *            The admin application to be protected
     */
    void wipeData(ComponentName who);
    /**
     * set lockscreen wallpaper
     * @param who
     *            The admin application to be protected
     * @param bitmap
     *            the bitmap of need to be set in lock screen
     */
    boolean setLockWallpaper(ComponentName who, Bitmap bitmap);
    /**
     * set desktop wallpaper
     * @param who
     *            The admin application to be protected
     * @param bitmap
     *            the bitmap of need to be set in desktop
     */
    boolean setDesktopWallpaper(ComponentName who, Bitmap bitmap);
    /**
     * set magazine lock screen
     * @param who
     *            The admin application to be protected
     * @param policy
     *            the magazine lock screen policy
     * @return the flag of whether the operation has succeed
     */
    boolean setMagazineLockPolicy(ComponentName who, int policy);
    /**
     * control the wallpapers permission
     * @param who
     *            The admin application to be protected
     * @param policy
     *            the wallpaper configuration policy
     */
    boolean setConfigWallpaperPolicy(ComponentName who, int policy);
    /**
     * Read side of setConfigWallpaperPolicy. setMagazineLockPolicy has no getter here, so its
     * state cannot be read back through this interface.
     */
    int getConfigWallpaperPolicy(ComponentName who);


}
