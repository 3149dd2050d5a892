package com.evrelin.main.service;

import android.app.Activity;
import android.content.Intent;

import com.evrelin.core.AppConfig;
import com.evrelin.core.FileTransferHelper;
import com.evrelin.core.PTTRunTime;
import com.evrelin.core.SessionState;
import com.evrelin.core.entity.PTTGroup;
import com.evrelin.core.entity.PersonInfo;
import com.evrelin.main.packet.EnableLogGPSPacket;
import com.evrelin.main.packet.NotifyGetPacket;
import com.evrelin.main.packet.RailwayCommandResponse;
import com.evrelin.main.packet.RequestRebootPacket;
import com.evrelin.main.packet.UGCP;
import com.evrelin.main.packet.UOCP;
import com.evrelin.main.packet.UploadLogPacket;
import com.evrelin.main.packet.WPStepResult;
import com.evrelin.main.packet.WarnInfoPacket;
import com.evrelin.main.packet.WeiLanAlarmPacket;
import com.evrelin.main.packet.WorkPlanPacket;
import com.evrelin.main.support.PersonRegistry;
import com.evrelin.main.util.AppDataStore;
import com.evrelin.main.util.DBManager;
import com.evrelin.main.util.MainServiceClient;
import com.evrelin.ptt.packet.DeleteGroupPacket;
import com.evrelin.ptt.packet.NTGP;
import com.evrelin.tcp.callback.StringListener;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 处理服务端主动推送的数据包（TCP JSON），转给PTTService通知主界面
 */
public class ReceivePacketHelper {
    private PTTService service;
    private Map<String, StringListener> listeners = new HashMap<String, StringListener>();

    public ReceivePacketHelper(PTTService service) {
        this.service = service;
        listen(UGCP.class, new StringListener() {
            @Override
            public void onMessage(String msg) {
                onGroupChanged(new UGCP(msg));
            }
        });
        listen(UOCP.class, new StringListener() {
            @Override
            public void onMessage(String msg) {
                UOCP p = new UOCP(msg);
                PersonInfo person = findCurrentGroupPerson(p.getPID());
                if (person != null) {
                    person.setStatus(!p.getIsOnline() ? 0 : person.getGroupID() == currentGroup().getID() ? 2 : 1);
                    PersonRegistry.getInstance().setCurrentId(currentGroup().getOnLinePersonCount());
                    service.notifyRefreshPersonCount();
                }
            }
        });
        listen(NTGP.class, new StringListener() {
            @Override
            public void onMessage(String msg) {
                // 别人创建了包含我的临时群组：加入群组列表并激活
                NTGP p = new NTGP(msg);
                PTTGroup group = new PTTGroup();
                group.setID(p.getID());
                group.setName(p.getName());
                group.setType(p.getType());
                group.setOrgID(p.getOrgID());
                List<PTTGroup> groups = SessionState.getInstance().getPttGroups();
                if (!groups.contains(group)) groups.add(0, group);
                LogHelper.write("收到临时群组[" + p.getName() + "]，创建人：" + p.getCreater());
                service.notifyNeedActivityGroup(SessionState.getInstance().getPttGroupById(group.getID()));
            }
        });
        listen(DeleteGroupPacket.class, new StringListener() {
            @Override
            public void onMessage(String msg) {
                int groupId = new DeleteGroupPacket(msg).getGroupID();
                List<PTTGroup> groups = SessionState.getInstance().getPttGroups();
                PTTGroup group = SessionState.getInstance().getPttGroupById(groupId);
                if (group != null) groups.remove(group);
                // 当前群组被删除时激活第一个群组
                if (groupId == currentGroup().getID() && groups.size() > 0) {
                    service.notifyNeedActivityGroup(groups.get(0));
                }
            }
        });
        listen(WarnInfoPacket.class, new StringListener() {
            @Override
            public void onMessage(String msg) {
                saveAlarm(toAlarm(new WarnInfoPacket(msg)));
            }
        });
        listen(WeiLanAlarmPacket.class, new StringListener() {
            @Override
            public void onMessage(String msg) {
                saveAlarm(new WeiLanAlarmPacket(msg));
            }
        });
        listen(NotifyGetPacket.class, new StringListener() {
            @Override
            public void onMessage(String msg) {
                // 通知有新的告警，按类型和关键字到服务器获取内容
                final NotifyGetPacket p = new NotifyGetPacket(msg);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        WarnInfoPacket warn = MainServiceClient.getNotifyData(p.getType(), p.getKey());
                        if (warn != null) saveAlarm(toAlarm(warn));
                    }
                }).start();
            }
        });
        listen(EnableLogGPSPacket.class, new StringListener() {
            @Override
            public void onMessage(String msg) {
                EnableLogGPSPacket p = new EnableLogGPSPacket(msg);
                AppConfig.setAllowBackground(p.getEnable());
                LogHelper.write((p.getEnable() ? "启用" : "停用") + "GPS日志，来自：" + p.getFromUser());
            }
        });
        listen(UploadLogPacket.class, new StringListener() {
            @Override
            public void onMessage(String msg) {
                final String date = new UploadLogPacket(msg).getLogDate();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        LogHelper.write("上传日志[" + date + "]：" + FileTransferHelper.uploadLogFile(date));
                    }
                }).start();
            }
        });
        listen(RequestRebootPacket.class, new StringListener() {
            @Override
            public void onMessage(String msg) {
                // 服务端要求重启：结束主界面（退出登录），再由ReStartReceiver打开登录界面
                LogHelper.write("收到重启请求，来自：" + new RequestRebootPacket(msg).getFromUser());
                Intent intent = new Intent("com.evrelin.restartapp");
                intent.setPackage(service.getPackageName());
                intent.putExtra("autologin", true);
                Activity activity = service.getActivity();
                if (activity != null) activity.finish();
                service.sendBroadcast(intent);
            }
        });
        StringListener workListener = new StringListener() {
            @Override
            public void onMessage(String msg) {
                // 作业计划、步骤结果和命令响应都刷新机具作业任务
                AppDataStore.notifyListeners();
            }
        };
        listen(WorkPlanPacket.class, workListener);
        listen(WPStepResult.class, workListener);
        listen(RailwayCommandResponse.class, workListener);
    }

    private void listen(Class<?> packetClass, StringListener listener) {
        listeners.put(packetClass.getSimpleName(), listener);
        PTTRunTime.getInstance().addTcpHandler(packetClass.getSimpleName(), listener);
    }

    public void unregisterListeners() {
        for (Map.Entry<String, StringListener> e : listeners.entrySet()) {
            PTTRunTime.getInstance().removeTcpHandler(e.getKey(), e.getValue());
        }
        listeners.clear();
    }

    private static PTTGroup currentGroup() {
        return SessionState.getInstance().getUserInfo().getCurrentGroup();
    }

    private static PersonInfo findCurrentGroupPerson(int personId) {
        if (currentGroup().GetPersons() == null) return null;
        for (PersonInfo p : currentGroup().GetPersons()) {
            if (p.getID() == personId) return p;
        }
        return null;
    }

    /**
     * 用户所在群组改变：是自己时切换到新群组，是别人时更新当前群组的在线状态
     */
    private void onGroupChanged(UGCP p) {
        if (p.getPID() == SessionState.getInstance().getUserInfo().getUserID()) {
            PTTGroup group = SessionState.getInstance().getPttGroupById(p.getNGID());
            if (group != null && group.getID() != currentGroup().getID()) {
                service.notifyNeedActivityGroup(group);
            }
            return;
        }
        PersonInfo person = findCurrentGroupPerson(p.getPID());
        if (person != null) {
            person.setGroupID(p.getNGID());
            if (person.getStatus() != 0) person.setStatus(p.getNGID() == currentGroup().getID() ? 2 : 1);
            PersonRegistry.getInstance().setCurrentId(currentGroup().getOnLinePersonCount());
            service.notifyRefreshPersonCount();
        }
    }

    private static WeiLanAlarmPacket toAlarm(WarnInfoPacket warn) {
        WeiLanAlarmPacket alarm = new WeiLanAlarmPacket();
        alarm.setType(warn.getType());
        alarm.setTypeDesc(warn.getTypeDesc());
        alarm.setMessage(warn.getMesssage());
        alarm.setUserName(warn.getUserName());
        alarm.setUserPhone(warn.getUserPhone());
        try {
            alarm.setAlarmTime(Util.DateFormat_yyyyMMddHHmmss.parse(warn.getFireTime()));
        } catch (Exception e) {
            LogHelper.write("告警时间格式错误：" + warn.getFireTime());
        }
        return alarm;
    }

    /**
     * 保存告警到本地告警表，并通知主界面显示新告警标志
     */
    private void saveAlarm(WeiLanAlarmPacket alarm) {
        try {
            DBManager.addWeiLanAlarm(alarm);
            Util.playwarningSound();
            service.notifyNeedShowNewAlarmFlag();
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("ReceivePacketHelper.saveAlarm Error", e);
        }
    }
}
