package com.vivo.enterprise.peripheral;

import android.content.ComponentName;
import android.net.wifi.WifiConfiguration;

import java.util.List;

/**
 * Wi-Fi controls: switch, configuration, tethering, always-on scanning, Wi-Fi Direct, and two sets
 * of black and white lists. The network lists and the hotspot lists are kept apart.
 */
public interface DeviceWlanManager {

    /**
     * Read side of setWlanConfigPolicy, which governs who may change Wi-Fi configurations. It is
     * separate from the configuration list itself.
     */
    int getWlanConfigPolicy(ComponentName who);
    boolean setWlanConfigPolicy(ComponentName admin, int ips);

    /**
     * remove wlan configuration
     * @param who
     *            The admin application to be protected
     * @param wifi_id
     *            the id of the WifiConfiguration to be removed
     * @return the flag of whether the operation successful
     */
    boolean removeWlanConfigurations(ComponentName who, int wifi_id);
    /**
     * Returns saved configurations. Each one's id is what removeWlanConfigurations expects.
     */
    List<WifiConfiguration> getWlanConfigurations(ComponentName who);
    /**
     * set wlan configurations
     * @param who
     *            The admin application to be protected
     * @param wifi
     *            the WifiConfiguration list to be set
     */
    boolean setWlanConfigurations(ComponentName who, List<WifiConfiguration> wifi);


    /**
     * Read side of setWlanPolicy, the Wi-Fi switch policy.
     */
    int getWlanPolicy(ComponentName who);
    boolean setWlanPolicy(ComponentName admin, int ips);

    /**
     * get or set the wifi Tethering policy
     * @param admin
     *            The admin application to be protected
     * @param ips
     *            the wifi tethering policy
     */
    int getWlanApPolicy(ComponentName admin);
    boolean setWlanApPolicy(ComponentName admin, int ips);

    /**
     * get or set the wlan scan always policy
     * @param admin
     *            The admin application to be protected
     */
    int getWlanScanAlwaysPolicy(ComponentName admin);
    boolean setWlanScanAlwaysPolicy(ComponentName admin, int ips);

    /**
     * getWlanDirectPolicy is used to obtain the status of WifiDirect
     *
     * @param who
     *            The admin application to be protected
     * @return the WifiDirect policy
     */
    int getWlanDirectPolicy(ComponentName who);
    boolean setWlanDirectPolicy(ComponentName who, int status);

    /**
     * get or set wifi black and white list policy
     *
     * @param who
     *            The admin application to be protected
     * @param policy
     *            the wifi black and white list policy
     */
    int getWlanBlackWhitePolicy(ComponentName who);
    /**
     * Setter for the network black and white list policy, not the hotspot one below.
     */
    boolean setWlanBlackWhitePolicy(ComponentName who, int policy);
    List<String> getWlanWhiteList(ComponentName who);
    /**
     * Adds a batch of entries and returns one flag for the whole list.
     */
    boolean addWlanWhiteList(ComponentName who, List<String> wlan);
    boolean deleteWlanWhiteList(ComponentName who, List<String> wlan);
    List<String> getWlanBlackList(ComponentName who);
    boolean addWlanBlackList(ComponentName who, List<String> wlan);
    boolean deleteWlanBlackList(ComponentName who, List<String> wlan);

    /**
     * Hotspot black and white list policy, stored apart from the network lists above.
     */
    int getWlanApBlackWhitePolicy(ComponentName who);
    boolean setWlanApBlackWhitePolicy(ComponentName who, int policy);
    List<String> getWlanApWhiteList(ComponentName who);
    /**
     * Adds a batch of hotspot white list entries and returns one flag for the list.
     */
    boolean addWlanApWhiteList(ComponentName who, List<String> wlan);
    boolean deleteWlanApWhiteList(ComponentName who, List<String> wlan);
    List<String> getWlanApBlackList(ComponentName who);
    boolean addWlanApBlackList(ComponentName who, List<String> wlan);
    boolean deleteWlanApBlackList(ComponentName who, List<String> wlan);

    /**
     * get the clientware Wifi's MacAddress
     * @param who
     *            The admin application to be protected
     */
    String getWifiMacAddress(ComponentName who);
}
