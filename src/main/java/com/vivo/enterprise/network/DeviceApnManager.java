package com.vivo.enterprise.network;

import android.content.ComponentName;
import android.telephony.data.ApnSetting;

import java.util.List;

/**
 * Lets an admin set the APN policy and manage override APNs. Every call takes the admin component
 * first so the caller can be identified. The APN policy is a plain int, and no value is defined
 * here. addOverrideApn returns an int result, while remove and update report a boolean flag.
 * setOverrideApnsEnabled returns nothing, so the state can only be checked through
 * isOverrideApnEnabled.
 */
public interface DeviceApnManager {
    /**
     * @param who          package and class of receiver which is currently manage
     * @param ips          the APN policy to set
     * @return the flag of whether the operation has succeed
     */
    boolean setApnPolicy(ComponentName who, int ips);

    /**
     * @param who
     * @return the APN policy
     */
    int getApnPolicy(ComponentName who);

    /**
     * Inserts a new override APN.
     * @param who
     *             The admin application to be protected
     * @param apn
     *            The desired properties of the new APN
     * @return the result of the insertion
     */
    int addOverrideApn(
            ComponentName who,
            ApnSetting apn);
    /**
     * Removes APN override.
     * @param who
     *            The admin application to be protected
     * @param apnId
     *            The desired id of the APN to be removed
     * @return true if APN records were removed successfully, otherwise false
     */
    boolean removeOverrideApn(
            ComponentName who,
            int apnId);
    /**
     * Sets the override APN with the given id to the new values
     * @param who
     *              The admin application to be protected
     * @param apnId
     *            The ID of the APN to be modified
     * @param apn
     *            The desired properties of the new APN
     * @return the flag of whether the operation has succeed
     */
    boolean updateOverrideApn(
            ComponentName who,
            int apnId,
            ApnSetting apn);
    /**
     * Enables or disables the override APNs.
     * @param who
     *            The admin application to be protected
     * @param state
     *            The switch for the override APNs
     */
    void setOverrideApnsEnabled(
            ComponentName who,
            boolean state);
    /**
     * Returns whether the override APNs are enabled.
     * @param who
     *             The admin application to be protected
     * @return enabled
     *          override APNs status
     */
    boolean isOverrideApnEnabled(ComponentName who);
    /**
     * Gets a list of APNs.
     * @param who
     *            The admin application to be protected
     * @return a list of apns
     */
    List<ApnSetting> getOverrideApns(ComponentName who);

}
