/*
 * Process-wide session holder reached through getInstance. It carries the signed-in user, the
 * config map that AppConfig's getters read, and lists of groups, contacts, custom keys, web
 * buttons and picture types. The lists start empty and are returned by reference, so changes made
 * through a returned list are seen by every later caller. reset swaps in a fresh instance,
 * dropping the config map and lists, while the two static dictionary lists survive it.
 */
package com.evrelin.core;

import android.text.TextUtils;

import com.evrelin.core.entity.DictValue;
import com.evrelin.core.entity.GroupOrg;
import com.evrelin.core.entity.MainBtnWeb;
import com.evrelin.core.entity.PTTGroup;
import com.evrelin.core.entity.PTTKey;
import com.evrelin.core.entity.UploadPicType;
import com.evrelin.core.entity.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class SessionState {

    /**
     * Declared volatile so the double-checked lock in getInstance never hands out a partly built
     * instance.
     */
    private static volatile SessionState instance;
    private volatile boolean running = false;

    private UserInfo userInfo;
    /**
     * A raw map, null until setConfigMap runs. Values are read with toString, so any value type
     * works for strings, but getConfigInt needs text that parses as an integer.
     */
    private Map configMap;// 配置信息
    // 附件图片的类型列表
    private List<UploadPicType> uploadPicTypes = new ArrayList<>();
    // 群组列表
    private List<PTTGroup> pttGroups = new ArrayList<>();
    // 联系人
    private List<GroupOrg> groupOrgs = new ArrayList<>();
    // 按部门，联系人
    private List<GroupOrg> departGroupOrgs = new ArrayList<>();
    private List<PTTKey> pttKeys = new ArrayList<>();// 自定义按钮
    // 自定义WEB按钮
    private List<MainBtnWeb> mainBtnWebs = new ArrayList<>();
    // 数据字典
    private static List<DictValue> dictValues = null;
    /**
     * Static, unlike the lists above, so reset leaves both dictionary lists in place; the getters
     * return null until the lists are set.
     */
    private static List<DictValue> secondaryDictValues = null;

    private boolean ready = false;
    private boolean dataLoaded = false;

    /**
     * 实现单例模式，保证线程安全
     * @return 静态对象
     */
    private static Object lock = new Object();
    public static SessionState getInstance() {
        if (instance == null) {
            synchronized (lock) {
                // 加锁后再次检查，避免重复创建实例
                if (instance == null)
                    instance = new SessionState();
            }
        }
        return instance;
    }

    private SessionState() {
        userInfo = new UserInfo();
    }

    public void reset() {
        synchronized (lock) {
            // Replaces the singleton under the same lock getInstance uses; references obtained
            // earlier keep pointing at the old object and its data.
            instance = new SessionState();
        }
    }

    public void setRunning(boolean isRunning) {
        running = isRunning;
    }

    public boolean isRunning() {
        return this.running;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public List<PTTGroup> getPttGroups() {
        return pttGroups;
    }

    /**
     * Linear scan that returns the first group with a matching ID, or null when none matches.
     */
    public PTTGroup getPttGroupById(int id) {
        PTTGroup group = null;
        PTTGroup temp;
        for (int i = 0; i < pttGroups.size(); i++) {
            temp = pttGroups.get(i);
            if (temp.getID() == id) {
                group = temp;
                break;
            }
        }
        return group;
    }

    // 联系人列表（按单位/组织机构分）
    public List<GroupOrg> getGroupOrgs() {
        return groupOrgs;
    }

    // 联系人列表（按部门分）
    public List<GroupOrg> getDepartGroupOrgs() {
        return departGroupOrgs;
    }

    public void setConfigMap(Map map){
        this.configMap = map;
    }

    // 返回系统配置信息
    public String getConfigString(String key, String defaultValue) {
        String value;
        // A null map, empty key or absent key gives defaultValue; a key present with a null value
        // throws NullPointerException at toString.
        if(configMap == null || TextUtils.isEmpty(key) || !configMap.containsKey(key)){
            value = defaultValue;
        }
        else{
            value = configMap.get(key).toString();
        }
        return value;
    }

    public int getConfigInt(String key, int defaultValue) {
        int value;
        if (configMap == null || TextUtils.isEmpty(key) || !configMap.containsKey(key)) {
            value = defaultValue;
        } else {
            // Integer.parseInt throws NumberFormatException for text such as "abc" or " 1", with
            // no fallback to defaultValue; AppConfig.getGpsLocationMode catches this around its
            // call.
            value = Integer.parseInt(configMap.get(key).toString());
        }
        return value;
    }

    // 自定义按钮
    public List<PTTKey> getPttKeys() {
        return pttKeys;
    }

    // 自定义web按钮
    public List<MainBtnWeb> getMainBtnWebs() {
        return mainBtnWebs;
    }

    // 附件图片的类型列表
    public List<UploadPicType> getUploadPicTypes() {
        return uploadPicTypes;
    }

    public static List<DictValue> getDictValues() {
        return dictValues;
    }

    public static void setDictValues(List<DictValue> dictValues) {
        SessionState.dictValues = dictValues;
    }

    public static List<DictValue> getSecondaryDictValues() {
        return secondaryDictValues;
    }

    public static void setSecondaryDictValues(List<DictValue> secondaryDictValues) {
        SessionState.secondaryDictValues = secondaryDictValues;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setDataLoaded(boolean dataLoaded) {
        this.dataLoaded = dataLoaded;
    }

    public boolean isDataLoaded() {
        return dataLoaded;
    }
}
