/*
 * For the restart action only, waits one second and then opens the login screen in a new task. The
 * sender's autologin flag is passed on, and it is false when the sender gave none.
 */
package com.evrelin.main.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evrelin.main.activity.LoginActivity;

/**
 * 接收重启广播，启动登录界面并可选自动登录
 */
public class ReStartReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.evrelin.restartapp")) {
            //暂停一秒后再启动
            try {
                // The sleep runs on the thread calling onReceive and blocks it for the full second
                // before the login screen starts.
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent mIntent = new Intent(context, LoginActivity.class);
            //从非Activity上下文启动Activity需要此标志
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            //传递参数
            mIntent.putExtra("autologin", intent.getBooleanExtra("autologin", false));
            //启动登录界面
            context.startActivity(mIntent);
        }
    }
}
