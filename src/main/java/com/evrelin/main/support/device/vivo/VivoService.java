/*
 * A bound service that hands clients a Messenger. Each integer message code it receives becomes an
 * app-wide broadcast. Codes 1000 and 1002 both send the ptt.down action, and 1001 sends ptt.up.
 * Any other code is only logged.
 */
package com.evrelin.main.support.device.vivo;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import androidx.annotation.Nullable;

import com.evrelin.util.LogHelper;

public class VivoService extends Service {
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * The Handler is created along with the service, so it is ready before onBind returns its
     * binder. It uses the looper of the thread that constructs the service.
     */
    private Messenger messenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogHelper.write("VivoService", "recv msg " + msg.what);
            switch (msg.what) {
                case 1000:
                    LogHelper.write("VivoService", "AI key down");
                    getApplicationContext().sendBroadcast(new Intent("cn.scqixiang.ptt.down"));
                    break;
                case 1001:
                    LogHelper.write("VivoService", "AI key up");
                    getApplicationContext().sendBroadcast(new Intent("cn.scqixiang.ptt.up"));
                    break;
                case 1002:
                    LogHelper.write("VivoService", "AI key longpress");
                    getApplicationContext().sendBroadcast(new Intent("cn.scqixiang.ptt.down"));
                    break;
                default:
                    break;
            }
        }
    });
}
