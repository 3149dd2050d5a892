/*
 * Same no-argument callback as the listener package's OnUserLogoutListener, declared in this
 * package.
 */
package com.evrelin.core.listenser;

public interface OnUserLogoutListener {
    /*
        用户登出监听
     */
    void OnUserLogout();
}
