/*
 * Callback pair supplying the background work and receiving its boolean result.
 */
package com.evrelin.util;

public interface AsyncTaskDelegate {
    // 实现异步操作
    boolean doInBackground(String... params);

    // 执行异步操作完成后的返回函数
    void onReturn(boolean blnResult);
}
