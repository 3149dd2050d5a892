package com.vivo.enterprise.operation;

import android.content.ComponentName;

/**
 * Key, safe mode, power panel and status bar controls. The int policies pair each setter that
 * returns a boolean with a getter returning the int policy. The AI key and volume-up long-press
 * policies take and return Strings instead, so they cannot share int constants with the others.
 * The first group names the admin parameter admin and the last group names it who, but both carry
 * the admin component.
 */
public interface DeviceKeyEventManager {
    /**
     * Control the usage of home key
     *
     * @param admin
     *            The admin application to be protected
     * @param ips
     *            the home key policy
     */

    boolean setHomeKeyPolicy(ComponentName admin, int ips);

    /**
     * @param admin
     *             The admin application to be protected
     */

    int getHomeKeyPolicy(ComponentName admin);

    /**
     * @param admin
     *            The admin application to be protected
     * @param ips
     *            the volume key policy
     */

    boolean setVolumePolicy(ComponentName admin, int ips);

    /**
     * @param admin
     *            The admin application to be protected
     */

    int getVolumePolicy(ComponentName admin);

    /**
     * @param admin
     *            The admin application to be protected
     * @param ips
     *            the menu key policy
     */

    boolean setMenuKeyPolicy(ComponentName admin, int ips);

    /**
     * @param admin
     *             The admin application to be protected
     */

    int getMenuKeyPolicy(ComponentName admin);

    /**
     * @param admin
     *             The admin application to be protected
     * @param ips
     *            the back key policy
     */

    boolean setBackKeyPolicy(ComponentName admin, int ips);

    /**
     *
     * @param admin The admin application to be protected
     */

    int getBackKeyPolicy(ComponentName admin);

    /**
     * @param admin
     *             The admin application to be protected
     * @param ips
     *            the safe mode policy
     */

    boolean setSafeModePolicy(ComponentName admin, int ips);

    /**
     *
     * @param admin
     *             The admin application to be protected
     */

    int getSafeModePolicy(ComponentName admin);

    /**
     * @param admin
     *            The admin application to be protected
     * @param ips
     *            the power panel policy
     */

    boolean setPowerPanelPolicy(ComponentName admin, int ips);

    /**
     * @param admin
     *            The admin application to be protected
     */

    int getPowerPanelPolicy(ComponentName admin);

    /**
     * @param admin
     * @param ips
     */

    boolean setStatusBarPolicy(ComponentName admin, int ips);

    /**
     * @param admin
     */

    int getStatusBarPolicy(ComponentName admin);

    /**
     * Sets ai key long press policy
     *
     * @param who  The admin application to be protected
     * @param policy  the ai key long press policy
     * @return boolea true success,false failed
     */
    boolean setAIKeyLongPressPolicy(ComponentName who, String policy);

    /**
     * Gets ai key long press policy
     *
     * @param who  The admin application to be protected
     * @return the ai key long press policy
     */
    String getAIKeyLongPressPolicy(ComponentName who);

    /**
     * Set policy for volume+key long press
     *
     * @param who  The admin application to be protected
     * @param policy  the volume up key long press policy
     * @return boolea true success,false failed
     */
    boolean setVolumeUpKeyLongPressPolicy(ComponentName who, String policy);

    /**
     *
     * @param who  The admin application to be protected
     */
    String getVolumeUpKeyLongPressPolicy(ComponentName who);
}
