/*
 * View contract: refresh the view and accept a touch listener.
 */
package com.evrelin.main.support.media.rtc.listeners;

import android.view.View;

public interface TouchableView {

    void refreshView();

    // 设置触摸监听器
    void setOnTouchListener(View.OnTouchListener listener);
}
