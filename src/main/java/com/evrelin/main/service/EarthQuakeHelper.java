package com.evrelin.main.service;

import android.widget.TextView;

import com.evrelin.main.activity.MainActivity;
import com.evrelin.main.activity.MainActivityHandler;
import com.evrelin.main.entity.EarthQuakeInfo;
import com.evrelin.main.util.DBManager;
import com.evrelin.main.util.MainServiceClient;
import com.evrelin.util.LogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import evrelin.talkback.R;

/**
 * 主界面地震信息栏：每小时从服务器同步地震速报到本地库，轮流显示最新的几条
 */
public class EarthQuakeHelper {
    private static final int SHOW_COUNT = 5;
    private MainActivity activity;
    private List<EarthQuakeInfo> quakes = new ArrayList<EarthQuakeInfo>();
    private int showIndex = 0;
    private Timer syncTimer;
    private Timer showTimer;

    public EarthQuakeHelper(MainActivity activity) {
        this.activity = activity;
        showNextEarthQuake();
    }

    public void start() {
        try {
            syncTimer = new Timer();
            syncTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    syncEarthQuakes();
                }
            }, 1000, 60 * 60 * 1000);
            showTimer = new Timer();
            showTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    activity.getActivityHelper().sendMessage(MainActivityHandler.CMD_ShowEarthQuakeInfo);
                }
            }, 2000, 5000);
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.writeException("EarthQuakeHelper.start Error:", ex);
        }
    }

    public void destroy() {
        if (syncTimer != null) syncTimer.cancel();
        if (showTimer != null) showTimer.cancel();
    }

    private void syncEarthQuakes() {
        try {
            DBManager.saveEarthQuakeInfo(MainServiceClient.syncEarthQuakeInfo(DBManager.getMaxEarthQuakeTime()));
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.writeException("EarthQuakeHelper.syncEarthQuakes Error:", ex);
        }
        try {
            quakes = DBManager.getEarthQuakeInfo(0, SHOW_COUNT);
        } catch (Exception ex) {
            LogHelper.writeException("EarthQuakeHelper.loadEarthQuakes Error:", ex);
        }
    }

    /**
     * 显示下一条地震信息，没有时显示提示文字
     */
    public void showNextEarthQuake() {
        TextView textView = (TextView) activity.findViewById(R.id.textView_earthquake_info);
        List<EarthQuakeInfo> list = quakes;
        if (list == null || list.size() == 0) {
            textView.setText("暂无地震信息");
            return;
        }
        EarthQuakeInfo info = list.get(showIndex++ % list.size());
        textView.setText(info.getTime() + " " + info.getAddress() + " " + info.getLevel() + "级");
    }
}
