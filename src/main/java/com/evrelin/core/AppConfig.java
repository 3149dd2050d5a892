/*
 * Gathers the app's settings behind static getters and setters that draw on three sources. The
 * first is the config map held by the SessionState singleton. The second is the store reached
 * through the inherited GetConfigData/SaveConfigData with the application context. The third is a
 * properties file in a raw resource. Most getters pass a fallback for a missing key, often a
 * string resource or the PTT server IP, so one stored address feeds several derived endpoints.
 * init must run before any method that touches appContext, and setRawResourceId must run before
 * the first version lookup.
 */
package com.evrelin.core;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.evrelin.main.support.AppContextHolder;
import com.evrelin.util.ConfigHelper;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;

import java.io.InputStream;
import java.sql.Date;
import java.text.DecimalFormat;
import java.util.Properties;
import java.util.Set;

import evrelin.talkback.R;

/**
 * 设置项
 */
public class AppConfig extends ConfigHelper {
    /**
     * Holds the application context taken from the one passed to init, which outlives any
     * Activity. It stays null until init runs, and methods that call appContext directly throw
     * NullPointerException before then.
     */
    private static Context appContext;
    /**
     * A null context is ignored and leaves any earlier context in place, so calling init again
     * with null does not clear it.
     */
    public static void init(Context context){
        if(context != null)
            appContext = context.getApplicationContext();
    }

    /**
     * 推送视频是否通过部标协议
     */
    public static boolean isPushVideoToCommandCenter() {
        // Only the value 1 enables this; a missing key or any other number gives false.
        return SessionState.getInstance().getConfigInt("PushVideoToCommandCenter_Method", 0) == 1;
    }
    /**
     * Falls back to getPttServerIp, so without a DarwinServer_IP entry this follows the PTT server
     * address, including its resource default.
     */
    public static String getDarwinServerIp() {
        return SessionState.getInstance().getConfigString("DarwinServer_IP", getPttServerIp());
    }
    public static int getDarwinServerPort() {
        return SessionState.getInstance().getConfigInt("DarwinServer_Port", 554);
    }
    //*******业务菜单的显示设置
    //拨号控制
    public static int getMainBtnDailSet() {
        // The MainBtn getters return the raw integer from the config map with no range check. Each
        // defaults to 0 when the key is absent, except GPS report and LinShiQunZu, which default
        // to 1. A non-numeric value makes getConfigInt throw NumberFormatException.
        return SessionState.getInstance().getConfigInt("MainBtnDailSet",0);
    }
    //通讯录控制
    public static int getMainBtnAddressSet() {
        return SessionState.getInstance().getConfigInt("MainBtnAddressSet",0) ;
    }
    //短信控制(发短信-非PTT协议)
    public static int getMainBtnSmsSet() {
        // The key is spelled MainBtnSMSSet, with upper-case SMS, so searching by the method name's
        // spelling will not find it.
        return SessionState.getInstance().getConfigInt("MainBtnSMSSet",0);
    }
    //上传图片
    public static int getMainBtnUploadPicSet()  {
        return SessionState.getInstance().getConfigInt("MainBtnUploadPicSet",0);
    }
    //报警
    public static int getMainBtnWarningSet()  {
        return SessionState.getInstance().getConfigInt("MainBtnWarningSet",0);
    }
    //微信
    public static int getMainBtnWeixinSet()  {
        return SessionState.getInstance().getConfigInt("MainBtnWeixinSet",0) ;
    }
    //上传视频
    public static int getMainBtnUploadVideoSet()  {
        return SessionState.getInstance().getConfigInt("MainBtnUploadVideoSet",0) ;
    }
    //群组位置
    public static int getMainBtnGroupLocationSet()  {
        return SessionState.getInstance().getConfigInt("MainBtnGroupLocationSet",0);
    }
    //讯响录
    public static int getMainBtnPttRecordSet()  {
        return SessionState.getInstance().getConfigInt("MainBtnPttRecordSet",0);
    }
    //通话录
    public static int getMainBtnPhoneCallRecordSet()  {
        return SessionState.getInstance().getConfigInt("MainBtnPhoneCallRecordSet",0) ;
    }
    //专题-天气
    public static int getMainBtnWeatherSet()  {
        return SessionState.getInstance().getConfigInt("MainBtnWeatherSet",0);
    }
    //专题-地震
    public static int getMainBtnEarthQuakeSet()  {
        return SessionState.getInstance().getConfigInt("MainBtnEarthQuakeSet",0);
    }
    //GPS位置上报
    public static int getMainBtnGpsReportSet()  {
        return SessionState.getInstance().getConfigInt("MainBtnGPSReportSet",1);
    }
    //videoChat
    public static int getMainBtnVideoChatSet()  {
        return SessionState.getInstance().getConfigInt("MainBtnVideoChatSet",0);
    }
    //新建群组
    public static int getMainBtnLinShiQunZuSet()  {
        return SessionState.getInstance().getConfigInt("MainBtnLinShiQunZuSet",1);
    }
    //车床任务
    public static int getMainBtnMachineToolTaskSet()  {
        return SessionState.getInstance().getConfigInt("MainBtnMachineToolTaskSet",0);
    }
    //拨打调度台
    public static int getMainBtnCallCommandCenterSet()  {
        return SessionState.getInstance().getConfigInt("MainBtnCallCommandCenterSet",0);
    }

    public static int getMainBtnDataCollectSet()  {
        return SessionState.getInstance().getConfigInt("MainBtnDataCollectSet",0);
    }

    public static int getMainBtnAudioRecordSet()  {
        return SessionState.getInstance().getConfigInt("MainBtnAudioRecordSet",0);
    }

    //天气按钮是否显示
    public static boolean isWeatherInfoLayoutVisible()  {
        // This check and the four scan-button checks below treat a missing key as 1. They are true
        // by default and false only when the map holds some other number.
        return SessionState.getInstance().getConfigInt("WeatherInfoLayoutVisible", 1) == 1;
    }
    //巡检规划
    public static int getMainBtnPatrolPlanSet()  {
        return SessionState.getInstance().getConfigInt("MainBtnPatrolPlanSet",0);
    }
    //案件上报
    public static int getMainBtnCaseReportSet()  {
        return SessionState.getInstance().getConfigInt("MainBtnCaseReportSet",0);
    }
    /**
     * 扫一扫按钮是否显示
     */
    public static boolean isScanErWeiMaVisible()  {
        return SessionState.getInstance().getConfigInt("BtnScanErWeiMaVisible", 1) == 1;
    }
    /**
     * 蓝牙按钮是否显示
     */
    public static boolean isScanBlueToothVisible()  {
        return SessionState.getInstance().getConfigInt("BtnScanBlueToothVisible", 1) == 1;
    }
    /**
     * NFC按钮是否显示
     */
    public static boolean isScanNfcVisible()  {
        return SessionState.getInstance().getConfigInt("BtnScanNFCVisible", 1) == 1;
    }
    /**
     * RFID按钮是否显示
     */
    public static boolean isScanRfidVisible()  {
        return SessionState.getInstance().getConfigInt("BtnScanRFIDVisible", 1) == 1;
    }
    /**
     * 每次发送文件时是否等待后台配置信息
     * @return true=是，false=否
     */
    public static boolean isUploadFileWaitConfigPerSend()  {
        // Compared as text, so only the exact string "1" is true; unlike the getConfigInt-based
        // flags, "01" gives false here.
        return "1".equals(SessionState.getInstance().getConfigString("UploadFileWaitConfigPerSend","0"));
    }

    // true=按部门分联系人，false=按单位组织结构分联系人
    public static boolean isPttGroupOrgByDepart()  {
        // Defaults to 1, so department grouping applies unless the config map holds another
        // number.
        return SessionState.getInstance().getConfigInt("PTTGroupOrgByDepart", 1) == 1;
    }

    // 返回当前组ID
    public static int getCurrentGroupId(){
        // Reads the local store, not the config map. The text goes through Integer.parseInt, so a
        // missing key yields 0 and non-numeric text throws NumberFormatException.
        String str = getConfigString("currentgroup", "0");
        Log.e("===获取当前groupID==","" + str);
        return Integer.parseInt(str);
    }

    // 设置当前组ID
    public static void setCurrentGroupId(int pttGroupId){
        Log.e("===保存当前groupID==","" + pttGroupId);
        // Stored as text so getCurrentGroupId can parse it back; for example, group 12 is saved as
        // "12".
        saveConfigValues(new String[]{"currentgroup"}, new String[]{String.valueOf(pttGroupId)});
    }

    /**
     * 用户LOGO存储路径
     * @return
     */
    public static String getUserLogoPicFileUrl(){
        return getConfigString("UserLogoPicFileUrl", "");
    }

    // 监控的组列表
    public static Set<String> getMonitorGroups(){
        // Reads a string set from the local store under currmonitorgroups through the inherited
        // GetConfigData overload; setMonitorGroups writes the same key.
        return GetConfigData(appContext,"currmonitorgroups");
    }

    public static void setMonitorGroups(Set<String> set){
        SaveConfigData(appContext, "currmonitorgroups", set);
    }


    public static int getPttAudioStreamType() {
        // Defaults to AudioManager.STREAM_MUSIC when the config map has no PTTAudioStreamType; the
        // value is returned unchecked.
        return SessionState.getInstance().getConfigInt("PTTAudioStreamType",AudioManager.STREAM_MUSIC);
    }

    public static int getPttAudioResource() {
        return SessionState.getInstance().getConfigInt("PTTAudioResource",7);
    }

    /**
     * Held only in memory: it starts false on each process start and is neither saved nor cleared
     * by reset.
     */
    private static boolean allowBackground = false;
    public static boolean isAllowBackground() {
        return allowBackground;
    }
    public static void setAllowBackground(boolean value) {
        allowBackground = value;
    }

    public static boolean isUseBaiduMap() {
        // True only for the exact text "1"; the default "0" keeps it false when the key is
        // missing.
        return SessionState.getInstance().getConfigString("UseBaiduMap", "0").equals("1");
    }

    /**
     * 上次同步组列表时间
     */
    public static String getPttGroupListSyncTime(){
        // An empty value, including a missing key, is replaced by the current time, which is saved
        // before being returned. So the first call stamps the sync time, and later calls return
        // that stamp until setPttGroupListSyncTime changes it.
        String val = getConfigString("pttgrouplistsynctime", "");
        if(val.length()<=0){
            // 获取字符串格式的系统时间
            String timeStamp = Util.DateFormat_yyyyMMddHHmmss.format(new Date(System.currentTimeMillis()));
            setPttGroupListSyncTime(timeStamp);
            return timeStamp;
        }
        return val;
    }
    public static void setPttGroupListSyncTime(String value){
        saveConfigValues(new String[]{"pttgrouplistsynctime"}, new String[]{value});
    }
    /**
     * 登录的用户名
     * @return
     */
    public static String getUsername(){
        // Credentials come from the local store, not the config map, and both default to an empty
        // string; saveCredentials writes the two keys in one call.
        return GetConfigData(appContext,"username", "");
    }
    public static String getPassword(){
        return GetConfigData(appContext,"password", "");
    }
    public static void saveCredentials(String userName, String password){
        SaveConfigData(appContext,new String[]{"username","password"},new String[]{userName,password});
    }
    /**
     * 返回是否使用独立手台上业务电话按钮来PTT
     * @return
     */
    public static boolean isPhoneKeyEnabled(){
        // True only for the exact text "true"; setPhoneKeyEnabled writes "true" or "false" to the
        // same key.
        return getConfigString("phonekeyenable","false").equals("true");
    }
    public static void setPhoneKeyEnabled(boolean value){
        SaveConfigData(appContext,new String[]{"phonekeyenable"}, new String[]{value? "true":"false"});
    }
    /**
     * Cache for the PTT server address. Once filled, it is returned without rereading the store,
     * and only setPttServerIp replaces it, since reset does not clear it.
     */
    private static String pttServerIp = "";
    public static String getPttServerIp(){
        if(TextUtils.isEmpty(pttServerIp)){
            // Tries the stored key first, then the config_server_ip string resource when that is
            // empty.
            pttServerIp = GetConfigData(appContext,"pttserverip4", "");
            //ip为空时，获取默认值
            if(TextUtils.isEmpty(pttServerIp)){
                pttServerIp = appContext.getString(R.string.config_server_ip);
            }
        }
        return pttServerIp;
    }
    public static void setPttServerIp(String value){
        // The cache is updated before the save, so later getPttServerIp calls return the new value
        // whatever SaveConfigData reports.
        pttServerIp = value;
        SaveConfigData(appContext, new String[] { "pttserverip4"}, new String[] {value });
    }
    /**
     * Zero means not yet loaded; getPttServerPort fills it on first use and keeps it for the
     * process.
     */
    private static int pttServerPort = 0;
    /**
     * 服务器端口用于查询服务列表，获取网络配置，获取通道
     * @return
     */
    public static int getPttServerPort(){
        if(pttServerPort==0){
            // Integer.valueOf throws NumberFormatException for non-numeric text. A stored "0" or a
            // missing key falls through to the config_ptt_server_port resource.
            pttServerPort = Integer.valueOf(getConfigString("pttserverport", "0"));
            //端口为0时，获取默认值
            if(pttServerPort==0){
                pttServerPort = Integer.valueOf(appContext.getString(R.string.config_ptt_server_port));
            }
        }
        return pttServerPort;
    }
    /**
     * 服务器端口用于查询服务列表，获取网络配置，获取通道
     * @return
     */
    public static void setPttServerPort(int port){
        // A port of 0 is saved as "0", but the next getPttServerPort call treats 0 as unset and
        // reloads from the store and then the resource.
        pttServerPort = port;
        SaveConfigData(appContext,new String[]{"pttserverport"},new String[]{String.valueOf(pttServerPort)});
    }
    /**
     * 服务器UDP端口用于流媒体服务
     * @return
     */
    public static int getPttServerUdpPort(){
        // Three layers apply. The port is 39015 if the resource is missing or not a number, the
        // config_server_udp_port resource value otherwise, and a PTTServerUDPPort entry in the
        // config map overrides both.
        int port = 39015;
        try {
            port = Integer.valueOf(appContext.getString(R.string.config_server_udp_port));
        }catch(Exception e){}

        return SessionState.getInstance().getConfigInt("PTTServerUDPPort", port);
    }

    /**
     * 获取流媒体服务器IP
     * @return
     */
    public static String getPttServerIpSetting(){
        // Empty when the config map lacks PTTServerIP; unlike getPttServerIp, there is no
        // fallback.
        return SessionState.getInstance().getConfigString("PTTServerIP", "");
    }
    /**
     * 获取流媒体服务器端口
     * @return
     */
    public static int getPttServerPortSetting(){
        // Falls back to getPttServerPort, so this call may trigger that method's first load and
        // caching.
        return SessionState.getInstance().getConfigInt("PTTServerPort", getPttServerPort());
    }

    public static String buildPttServiceUrl(){
        return "http://"+ getPttServerIp() +":"+getWebServicePort()+"/PttService?wsdl";
    }

    public static int getWebServicePort() {
        // Read on each call: once the server's settings are loaded, their port is the one to use.
        int webServicePort = SessionState.getInstance().getConfigInt("webserviceport", 0);
        // Any value at or below zero, including a missing key, falls back to the
        // config_web_server_port resource, whose text must parse as an integer.
        if(webServicePort<=0){
            webServicePort = Integer.valueOf(appContext.getString(R.string.config_web_server_port));
        }
        return webServicePort;
    }

    public static int getWebService2Port(){
        return SessionState.getInstance().getConfigInt("WebService2Port", 39080);
    }

    // web地址
    public static String getPttServiceUrl() {
        // Returns buildPttServiceUrl() unchanged, so it reflects the current IP and port on every
        // call.
        return buildPttServiceUrl();
    }

    // 文件上传等待时间
    public static int getFileUploadWaitTime() {
        return SessionState.getInstance().getConfigInt("FileUploadWaitTime", 120);
    }

    // 天气WebService地址
    public static String getWeatherServerUrl() {
        // The port is read as text and concatenated unchecked; with neither key set, the URL uses
        // the PTT server IP and port 9010.
        return "http://" + SessionState.getInstance().getConfigString("WeatherServerIP", getPttServerIp())
                + ":" + SessionState.getInstance().getConfigString("WeatherServerPort", "9010") +
                "/PttService?wsdl";
    }

    /**
     * Overwritten on every call to getGpsReportServerIp, so it mirrors the most recent lookup; the
     * port field below works the same way.
     */
    private static String gpsReportServerIp = "";
    public static String getGpsReportServerIp(){
        gpsReportServerIp =  SessionState.getInstance().getConfigString("GPSReportServerIP", getPttServerIp());
        return gpsReportServerIp;
    }

    private static int gpsReportServerPort = 0;
    public static int getGpsReportServerPort(){
        gpsReportServerPort = SessionState.getInstance().getConfigInt("GPSReportServerPort",5632);
        return gpsReportServerPort;
    }


    // 按下home键后，是否最小化
    public static boolean isMainViewCanHide(){
        // Compared with "1" as text, with a default of "0", so the flag is off unless the config
        // map holds exactly "1".
        return "1".equals(SessionState.getInstance().getConfigString("MainViewCanHide","0"));
    }
    // 群组位置URL
    public static  String getGroupLocationUrl() {
        // The default is derived from the PTT server IP, so changing that IP also moves this page
        // unless GroupLocationURL is set; getPersonLocationUrl uses the same default.
        return SessionState.getInstance().getConfigString("GroupLocationURL","http://" + getPttServerIp() + ":8011/map/ditu.aspx");
    }

    // 个人位置URL
    public static String getPersonLocationUrl(){
        return SessionState.getInstance().getConfigString("PersonLocationURL", "http://"+ getPttServerIp() +":8011/map/ditu.aspx");
    }

    // 值班信息主网站
    public static String getDutyInfoWebUrl(){
        return SessionState.getInstance().getConfigString("DutyInfoWebURL","");
    }

    // 更多网站
    public static String getMoreBtnWebUrl(){
        return SessionState.getInstance().getConfigString("MoreBtnWebURL","");
    }

    // 医院地图
    public static String getHospitalWebUrl(){
        return SessionState.getInstance().getConfigString("HospitalWebURL","http://203.0.113.93:8011/android/index.html");
    }

    // 统计信息主网站
    public static String getStatInfoWebUrl(){
        return SessionState.getInstance().getConfigString("StatInfoWebURL", "");
    }


    // APP 版本号
    public static float getVersionCode() {
        // Read from the raw properties file, not the config map. If that lookup fails,
        // getDefaultConfigValue returns an empty string and Float.parseFloat throws
        // NumberFormatException.
        return Float.parseFloat(getDefaultConfigValue("versoncode", "0"));
    }

    public static String getVersionType() {
        return getDefaultConfigValue("versontype", "");
    }

    // APP 版本名称
    public static String getVersionName() {
        DecimalFormat df = new DecimalFormat("0.00");
        // DecimalFormat "0.00" always shows two decimals; for example, type "A" with code 1.5
        // gives "A_V1.50".
        return getVersionType() + "_V" + df.format(getVersionCode());
    }

    // 图片压缩长宽高

    // 高
    public static int getPicHeight() {
        return SessionState.getInstance().getConfigInt("Pic_Height",1280);
    }

    // 宽
    public static int getPicWidth() {
        return SessionState.getInstance().getConfigInt("Pic_Width",720);
    }

    // 压缩率
    public static int getPicCompressRate() {
        int rate = SessionState.getInstance().getConfigInt("Pic_CompressRate",50);
        // Values outside 1..100 fall back to 50; for example, 0 or 150 become 50, while 80 is
        // kept.
        return (rate>0 && rate<=100 ? rate : 50);
    }

    public static int getVideoWidth() {
        return SessionState.getInstance().getConfigInt("Video_Width",640);
    }

    public static int getVideoHeight() {
        return SessionState.getInstance().getConfigInt("Video_Height",480);
    }

    public static int getVideoBitRate() {
        return SessionState.getInstance().getConfigInt("Video_BitRate",512 * 1024);
    }

    public static int getVideoFrameRate() {
        return SessionState.getInstance().getConfigInt("Video_FrameRate",25);
    }

    public static String getVideoServerIp() {
        return SessionState.getInstance().getConfigString("Video_ServerIP","203.0.113.37");
    }

    public static int getVideoServerPort() {
        return SessionState.getInstance().getConfigInt("Video_ServerPort",39021);
    }

    public static int getVideoServerNmsPort(){
        return SessionState.getInstance().getConfigInt("Video_ServerNMSPort",9022);
    }


    public static String  getVideoRecordServiceUrl() {
        String str = SessionState.getInstance().getConfigString("VideoRecordServerWcfServiceUrl", "http://203.0.113.37:39206/PttService?wsdl");
        // Appends the query only when the text does not already end in wsdl. For example,
        // ".../PttService" becomes ".../PttService?wsdl", and text ending "?wsdl" is left as is.
        if (!str.endsWith("wsdl")) {
            str += "?wsdl";
        }
        return str;
    }

    //PTT按键
    public static String getPttKeyDown() {
        // Read from the local store, not the config map; empty when nothing has been saved.
        return GetConfigData(appContext, "pttkeydown", "");
    }

    public static String getPttKeyUp(){
        return GetConfigData(appContext, "pttkeyup", "");
    }
    public static void savePttKeys(String keyDownNames, String keyUpNames) {
        // Null arguments become empty strings and both values are trimmed, so the stored text is
        // never null and has no outer spaces.
        SaveConfigData(appContext, new String[]{"pttkeydown","pttkeyup"},
                new String[]{
                        keyDownNames == null ? "" : keyDownNames.trim(),
                        keyUpNames == null ? "" : keyUpNames.trim()
                });
    }
    //PTT按键--音量加
    public static boolean isUseVolumeUpKeyForPtt() {
        // Enabled by default, since a missing key reads as "1"; setUseVolumeUpKeyForPtt stores "1"
        // or "0".
        return "1".equals(GetConfigData(appContext,"UseVolumeUpKeyForPtt","1"));
    }
    public static void setUseVolumeUpKeyForPtt(boolean val) {
        SaveConfigData(appContext, new String[]{"UseVolumeUpKeyForPtt"}, new String[]{val?"1":"0"});
    }

    public static boolean isNeedCheckPermissionOnStart() {
        // Defaults to "1", so this stays true unless different text has been stored under the key.
        return "1".equals(GetConfigData(appContext,"NeedCheckPermissionOnStart","1"));
    }

    // 采集当前位置上传频次
    public static int getGpsReportInterval() {
        int time = SessionState.getInstance().getConfigInt("GPS_ReportInterval", 30);
        // Writes the interval to the GPS log on every call before returning it.
        LogHelper.write("GPS", "getGPS_ReportInterval " + time);
        return  time;
    }

    // 位置类型
    public static int getGpsCoordType() {
        return SessionState.getInstance().getConfigInt("GPS_CoordType",4);
    }

    public static int getGpsLocationMode() {
        try {
            int mode = SessionState.getInstance().getConfigInt("GPS_LocationMode", 1);
            // Only modes 1, 2 and 3 pass; 0 or 5, for example, become 1. A non-numeric entry makes
            // getConfigInt throw, which is caught here and also yields 1.
            if (mode != 1 && mode != 2 && mode != 3) {
                mode = 1;
            }
            return mode;
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
    }

    public static String getAgoraAppId() {
        // Uses AppContextHolder's context rather than appContext. It resolves the text_agora_key
        // resource on every call, even when the config map supplies the value.
        return SessionState.getInstance().getConfigString("Agora_App_ID",AppContextHolder.getInstance().getAppContext().getString(R.string.text_agora_key));
    }

    public static boolean isUseMonitorMulGroupMode() {
        return "1".equals(SessionState.getInstance().getConfigString("UseMonitorMulGroupMode", "0"));
    }

    /**
     * 文件传送的服务ip
     *
     * @return
     */
    public static String getFileUploadServerIp() {
        // Falls back to the PTT server address when the config map has no fileuploadserverip.
        return SessionState.getInstance().getConfigString("fileuploadserverip", getPttServerIp());
    }

    /**
     * 文件传送的服务端口，固定端口
     *
     * @return
     */

    public static int getFileUploadServerPort() {
        // Read on each call: an upload before the server's settings are loaded (GPS files sent on
        // TCP connect) must not keep the default port for the rest of the session.
        return SessionState.getInstance().getConfigInt("fileuploadserverport",5632);
    }

    /**
     * 读取默认配置文件
     */
    private static Properties defaultProperties;
    /**
     * Raw resource id of the properties file. It is zero until setRawResourceId runs, and the
     * first getDefaultConfigValue call needs it set.
     */
    private static int rawResourceId;

    /**
     * 设置默认配置文件的raw资源Id
     */
    public static void setRawResourceId(int id){
        rawResourceId = id;
    }

    private static String getDefaultConfigValue(String key, String defaultValue) {
        String result = null;
        try {
            // Loaded once and kept until reset clears it. The field is assigned before load, so if
            // opening or parsing fails it stays empty, and later calls return their defaultValue
            // without retrying. The failing call itself returns an empty string.
            if (defaultProperties == null) {
                defaultProperties = new Properties();
                InputStream stream = appContext.getResources()
                        .openRawResource(rawResourceId);
                defaultProperties.load(stream);
                stream.close();
            }
            result = defaultProperties.getProperty(key,defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException( "ConfigHelper.getConfigDefaultValue Error:",e);
            result = "";
        }
        return result;
    }

    /**
     * APP重新登录状态需要初始化的
     */
    public static void reset(){
        // Clearing defaultProperties makes the next default-config read reload the properties
        // file; the inherited sharedPreferences field is also set to null. The cached PTT server
        // IP and port are kept.
        defaultProperties = null;
        sharedPreferences = null;
    }


    /**
     * 设置是否允许安装和卸载应用（需要第三方系统支持才可设置使用）
     *
     * @param enabled  true=允许，false=禁止
     */
    public static void setAppInstallEnabled(boolean enabled) {
        // Both app_install and app_delete always get the same value. Any exception from
        // Settings.System.putInt, such as a missing write-settings permission, is logged and
        // swallowed, so the caller gets no sign of failure.
        try {
            if (enabled) {
                Settings.System.putInt(appContext.getContentResolver(), "app_install", 0); // 0表示开启应用安装，1表示关闭应用安装
                Settings.System.putInt(appContext.getContentResolver(), "app_delete", 0);
            } else {
                Settings.System.putInt(appContext.getContentResolver(), "app_install", 1); // 0表示开启应用安装，1表示关闭应用安装
                Settings.System.putInt(appContext.getContentResolver(), "app_delete", 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.write("ConfigHelper.setAppInstallEnable Error:" + e);
        }
    }

    /**
     * 设置BACK按键拦截（需要第三方系统支持才可设置使用）
     *
     * @param intercept  true=拦截，false=取消拦截
     */
    public static void setBackKeyIntercept(boolean intercept) {
        // Each intercept setter sends one broadcast with a 0/1 extra named after its key. It
        // returns at once, with no confirmation that any receiver acted on it.
        Intent intent = new Intent("com.android.tdc.back");
        intent.putExtra("back", intercept ? 0 : 1);//0表示拦截，1表示取消拦截
        appContext.sendBroadcast(intent);
    }

    /**
     * 设置MENU按键拦截（需要第三方系统支持才可设置使用）
     *
     * @param intercept  true=拦截，false=取消拦截
     */
    public static void setMenuKeyIntercept(boolean intercept) {
        Intent intent = new Intent("com.android.tdc.menu");
        intent.putExtra("menu", intercept ? 0 : 1);//0表示拦截，1表示取消拦截
        appContext.sendBroadcast(intent);
    }

    /**
     * 设置HOME按键拦截（需要第三方系统支持才可设置使用）
     *
     * @param intercept  true=拦截，false=取消拦截
     */
    public static void setHomeKeyIntercept(boolean intercept) {
        Intent intent = new Intent("com.android.tdc.home");
        intent.putExtra("home", intercept ? 0 : 1);//0表示拦截，1表示取消拦截
        appContext.sendBroadcast(intent);
    }

    /**
     * 设置SEARCH按键拦截（需要第三方系统支持才可设置使用）
     *
     * @param intercept   true=拦截，false=取消拦截
     */
    public static void setSearchKeyIntercept(boolean intercept) {
        Intent intent = new Intent("com.android.tdc.search");
        intent.putExtra("search", intercept ? 0 : 1);//0表示拦截，1表示取消拦截
        appContext.sendBroadcast(intent);
    }

    /**
     * 设置CAMERA按键拦截（需要第三方系统支持才可设置使用）
     *
     * @param intercept  true=拦截，false=取消拦截
     */
    public static void setCameraKeyIntercept(boolean intercept) {
        Intent intent = new Intent("com.android.tdc.camera");
        intent.putExtra("camera", intercept ? 0 : 1);//0表示拦截，1表示取消拦截
        appContext.sendBroadcast(intent);
    }

    /**
     * 设置下拉拦截（需要第三方系统支持才可设置使用）
     *
     * @param intercept  true=拦截，false=取消拦截
     */
    public static void setPullDownIntercept(boolean intercept) {
        Intent intent = new Intent("com.android.tdc.pull_down");
        intent.putExtra("pull_down", intercept ? 0 : 1);//0表示拦截，1表示取消拦截
        appContext.sendBroadcast(intent);
    }

    /**
     * 返回是否开启应用安装（需要第三方系统支持才可设置使用）
     *
     * @return
     */
    public static boolean isAppInstallEnabled() {
        // Reads Settings.System directly; an unset value counts as 0, so this returns true where
        // the key was never written.
        return Settings.System.getInt(appContext.getContentResolver(), "app_install", 0) == 0;
    }

    /**
     * 返回是否拦截BACK按键（需要第三方系统支持才可设置使用）
     *
     * @return
     */
    public static boolean isBackKeyIntercepted() {
        // This and the other intercept checks below read intercept_* system settings and return
        // true when the value is 0 or unset. The set*Intercept methods broadcast intents rather
        // than writing these settings.
        return Settings.System.getInt(appContext.getContentResolver(), "intercept_back", 0) == 0;
    }

    /**
     * 返回是否拦截HOME按键（需要第三方系统支持才可设置使用）
     *
     * @return
     */
    public static boolean isHomeKeyIntercepted() {
        return Settings.System.getInt(appContext.getContentResolver(), "intercept_home", 0) == 0;
    }

    /**
     * 返回是否拦截MENU按键（需要第三方系统支持才可设置使用）
     *
     * @return
     */
    public static boolean isMenuKeyIntercepted() {
        return Settings.System.getInt(appContext.getContentResolver(), "intercept_menu", 0) == 0;
    }

    /**
     * 返回是否拦截CAMERA按键（需要第三方系统支持才可设置使用）
     *
     * @return
     */
    public static boolean isCameraKeyIntercepted() {
        return Settings.System.getInt(appContext.getContentResolver(), "intercept_camera", 0) == 0;
    }

    /**
     * 返回是否拦截SEARCH按键（需要第三方系统支持才可设置使用）
     *
     * @return
     */
    public static boolean isSearchKeyIntercepted() {
        return Settings.System.getInt(appContext.getContentResolver(), "intercept_search", 0) == 0;
    }

    /**
     * 是否拦截下拉（需要第三方系统支持才可设置使用）
     * @return
     */
    public static boolean isPullDownIntercepted() {
        return Settings.System.getInt(appContext.getContentResolver(), "intercept_pull_down", 0) == 0;
    }

    /**
     * 获取配置值
     * @param key 键
     * @param defaultValue 默认值
     * @return 值
     */
    public static String getConfigString(String key,String defaultValue) {
        // Reads the local store through GetConfigData, not SessionState's config map, although
        // SessionState has a method with the same name.
        return GetConfigData(appContext, key, defaultValue);
    }

    /**
     * 保存配置值
     * @param keys 键
     * @param values 值
     * @return 是否保存成功
     */
    public static boolean saveConfigValues(String[] keys, String[] values) {
        // Keys and values pair up by index; the result is whatever SaveConfigData reports.
        return SaveConfigData(appContext,keys,values);
    }

}
