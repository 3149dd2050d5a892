package com.vivo.enterprise.peripheral;

import android.content.ComponentName;

import java.util.List;

/**
 * Bluetooth controls: on/off, configuration, tethering, sharing, and device black and white lists.
 * Each policy is an int, and each setter returns a boolean flag.
 */
public interface DeviceBluetoothManager {

    /**
     * Get Bluetooth BlackWhite Policy
     *
     * @param who
     *            The admin application to be protected
     * @return the bluetooth black and white list policy
     */
    int getBluetoothBlackWhitePolicy(ComponentName who);
    /**
     * set Bluetooth BlackWhite Policy
     *
     * @param who
     *            The admin application to be protected
     * @return the flag of whether the operation successful
     */
    boolean setBluetoothBlackWhitePolicy(ComponentName who, int ips);
    /**
     * Bluetooth tethering policy, kept separate from the switch policy below.
     */
    int getBluetoothApPolicy(ComponentName who);
    boolean setBluetoothApPolicy(ComponentName who, int ips);
    /**
     * Bluetooth sharing policy. Its setter names the value status.
     */
    int getBluetoothSharingPolicy(ComponentName who);
    boolean setBluetoothSharingPolicy(ComponentName who, int status);
    /**
     * get, add or delete devices of the white list
     * @param who
     *            The admin application to be protected
     * @param wlan
     *       the list of the devices to be added or deleted
     */
    List<String> getBluetoothWhiteList(ComponentName who);
    /**
     * Adds a list of device entries in one call and returns one flag for the batch.
     */
    boolean addBluetoothWhiteList(ComponentName who, List<String> wlan);
    /**
     * Removes a batch of device entries. The flag covers the whole list.
     */
    boolean deleteBluetoothWhiteList(ComponentName who, List<String> wlan);
    /**
     * get, add or delete devices of the black list
     * @param who
     *            The admin application to be protected
     * @param wlan
     *            the list of the devices to be added or deleted
     */
    List<String> getBluetoothBlackList(ComponentName who);
    /**
     * Same list shape as the white list, held separately.
     */
    boolean addBluetoothBlackList(ComponentName who, List<String> wlan);
    boolean deleteBluetoothBlackList(ComponentName who, List<String> wlan);
    /**
     * get the blue tooth switch status
     *
     * @param who
     *            The admin application to be protected
     * @return the bluetooth policy
     */
    int getBluetoothPolicy(ComponentName who);
    /**
     * Setter for the switch policy read by getBluetoothPolicy.
     */
    boolean setBluetoothPolicy(ComponentName who, int ips);
    /**
     * Read side of setBluetoothConfigPolicy, which is declared after it.
     */
    int getBluetoothConfigPolicy(ComponentName who);
    /**
     * Set the bluetooth configuration policy
     *
     * @param admin
     *            The admin application to be protected
     * @param ips
     */
    boolean setBluetoothConfigPolicy(ComponentName admin, int ips);

}
