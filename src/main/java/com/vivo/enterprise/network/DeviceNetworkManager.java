package com.vivo.enterprise.network;

import android.content.ComponentName;

import java.util.List;

/**
 * manage network status
 */
public interface DeviceNetworkManager {
    /**
     * setConfigNetworkPolicy is used to set the network configuration policy
     * @param who
     *             The admin application to be protected
     * @param ips
     *            the network configuration policy
     */
    boolean setConfigNetworkPolicy(ComponentName who, int ips);

    /**
     * Gets the network configuration policy
     * @param who
     *            The admin application to be protected
     */

    int getConfigNetworkPolicy(ComponentName who);

    /**
     * Set Internet Traffic Policy
     * @param who
     *            The admin application to be protected
     * @param ips
     *            the data network policy
     */
    boolean setDataNetworkPolicy(ComponentName who, int ips);

    /**
     * @param who
     *            The admin application to be protected
     */
    int getDataNetworkPolicy(ComponentName who);

    /**
     * @param who             The admin application to be protected
     * @param permitStatistic the data network slot policy
     */
    boolean setDataNetworkSlotPolicy(ComponentName who, int permitStatistic);

    /**
     * @param who
     *            The admin application to be protected
     */
    int getDataNetworkSlotPolicy(ComponentName who);

    /**
     * setTetheringPolicy is used to set the status of Tethering policy
     * @param who
     *            The admin application to be protected
     * @param policy
     *            the tethering policy
     */
    boolean setTetheringPolicy(ComponentName who, int policy);

    /**
     * getTetheringPolicy is used to get the status of Tethering policy
     * @param who
     *             The admin application to be protected
     */
    int getTetheringPolicy(ComponentName who);

    /**
     *
     * @param who   The admin application to be protected
     * @param policy
     */
    boolean setIpAddrBlackWhitePolicy(ComponentName who, int policy);
    /**
     * Read side of setIpAddrBlackWhitePolicy. It is an int, like the setter's policy argument.
     */
    int getIpAddrBlackWhitePolicy(ComponentName who);
    /**
     * IP address entries are plain strings; no format is fixed here.
     */
    List<String> getIpAddrWhiteList(ComponentName who);
    /**
     * Takes a whole list, so several entries are added in one call. The single flag covers the
     * whole list, not each entry.
     */
    boolean addIpAddrWhiteList(ComponentName who, List<String> wlan);
    /**
     * Removes a batch of entries. One boolean reports the outcome for the whole list.
     */
    boolean deleteIpAddrWhiteList(ComponentName who, List<String> wlan);
    List<String> getIpAddrBlackList(ComponentName who);
    /**
     * Takes the same list shape as the white list methods. The parameter keeps the name wlan here
     * too.
     */
    boolean addIpAddrBlackList(ComponentName who, List<String> wlan);
    boolean deleteIpAddrBlackList(ComponentName who, List<String> wlan);

    /**
     * @param who
     *            The admin application to be protected
     * @param policy
     */
    boolean setDomainBlackWhitePolicy(ComponentName who, int policy);
    /**
     * Read side of setDomainBlackWhitePolicy, kept separate from the IP address policy.
     */
    int getDomainBlackWhitePolicy(ComponentName who);
    /**
     * Domain entries are plain strings and are held apart from the IP address lists.
     */
    List<String> getDomainWhiteList(ComponentName who);
    /**
     * Adds a list of domains in one call and returns one flag for the batch.
     */
    boolean addDomainWhiteList(ComponentName who, List<String> wlan);
    boolean deleteDomainWhiteList(ComponentName who, List<String> wlan);
    List<String> getDomainBlackList(ComponentName who);
    boolean addDomainBlackList(ComponentName who, List<String> wlan);
    boolean deleteDomainBlackList(ComponentName who, List<String> wlan);

    /**
     * @param who
     *            The admin application to be protected
     * @param ips
     *            the data roaming policy
     */
    boolean setDataRoamingPolicy(ComponentName who, int ips);
    /**
     * Read side of setDataRoamingPolicy.
     */
    int getDataRoamingPolicy(ComponentName who);
    /**
     * Returns a long so byte counts past the int limit of 2147483647 (about 2 GiB) do not
     * overflow. The app is chosen by uid. The slot is given as a String, while the slot policy
     * methods above use int.
     */
    long getAppTrafficBytes(ComponentName who, int uid, String slotId, int state);
}
