package com.evrelin.im.listener;

/**
 * 未读消息总数改变时回调，可能在非UI线程上调用
 */
public interface IMUnReadCountListener {
    void onUnReadCountChanged(int count);
}
