package com.vivo.enterprise.peripheral;

import android.content.ComponentName;

/**
 * Microphone, camera, flash, NFC, app location and external storage controls. Each policy is an
 * int paired with a setter that returns a boolean. Several setters name the int value
 * permitStatistic or status, but it is the policy in each case.
 */
public interface DevicePeripheralManager {
    /**
     * @param who 管理应用
     * @param permitStatistic the mic record policy
     */
    boolean setMicRecordPolicy(ComponentName who, int permitStatistic);

    /**
     * @param who
     * @return the mic record policy
     */
    int getMicRecordPolicy(ComponentName who);

    /**
     * @param who 管理应用
     * @param ips
     * @return true，false
     */
    boolean setCameraPolicy(ComponentName who, int ips);

    /**
     * @param who
     * @return the camera policy
     */
    int getCameraPolicy(ComponentName who);

    /**
     * Set the flash policy
     * @param who
     *            The admin application to be protected
     * @param ips
     *            the flash policy
     */
    boolean setFlashPolicy(ComponentName who, int ips);

    /**
     * @param who
     *            The admin application to be protected
     *
     * @return the flash policy
     */
    int getFlashPolicy(ComponentName who);

    /**
     * @param who  the package and class of componentName which is currently manage config policys
     */
    boolean setNfcPolicy(ComponentName who, int status);

    /**
     * @param who
     * @return the nfc policy
     */
    int getNfcPolicy(ComponentName who);

    /**
     * set the administration of nfc sharing
     * @param who
     *            The admin application to be protected
     * @param status
     * @return whether the operation is run
     *             successfully
     */
    boolean setNfcSharingPolicy(ComponentName who, int status);
    /**
     * @param who
     * @return the nfc sharing policy
     */
    int getNfcSharingPolicy(ComponentName who);

    /**
     *
     * @param who 管理应用
     * @param policy the app location policy
     */
    boolean setAppLocationPolicy(ComponentName who, int policy);

    /**
     * @param who
     */
    int getAppLocationPolicy(ComponentName who);


    /**
     * Sets the external storage policy. It follows the same int policy and boolean result shape as
     * the rest of this interface.
     */
    boolean setExternalStoragePolicy(ComponentName who, int status);
    /**
     * Read side of setExternalStoragePolicy.
     */
    int getExternalStoragePolicy(ComponentName who);


}
