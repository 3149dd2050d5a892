/*
 * Single no-argument callback; implementers receive no details with the notification.
 */
package com.evrelin.core.listener;

public interface OnUserLogoutListener {
    /*
        用户登出监听
     */
    void OnUserLogout();
}
