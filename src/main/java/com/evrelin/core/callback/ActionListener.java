/*
 * Callback with one no-argument method, run when an action is triggered.
 */
package com.evrelin.core.callback;

/**操作监听接口
 */

public interface ActionListener {
    public void onTrigger();
}
