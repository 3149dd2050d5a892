/*
 * Calls remote SOAP web service methods for the logged-in user and turns each reply's string form
 * into app objects. Most methods read the user and depart IDs from SessionState, build name and
 * value arrays paired by index, and pass them to DoWebserviceMethod with the PTT service URL or
 * the weather server URL. Replies are parsed with org.json or Gson. The rail gather type, rail
 * direction, equipment and rail channel loaders write into AppDataStore's shared lists.
 * getMachineToolTaskEquipment looks its IDs up in the equipment list, so loadEquipmentList has to
 * run first. The org.json fetchers throw JSONException to the caller, while the Gson-based methods
 * catch and log every exception and return null or leave the store unchanged.
 */
package com.evrelin.main.util;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evrelin.core.AppConfig;
import com.evrelin.core.SessionState;
import com.evrelin.core.entity.DepartInfo;
import com.evrelin.core.entity.DictValue;
import com.evrelin.core.entity.MainBtnWeb;
import com.evrelin.core.entity.PTTKey;
import com.evrelin.core.entity.PersonInfo;
import com.evrelin.core.entity.UploadPicType;
import com.evrelin.main.entity.EarthQuakeInfo;
import com.evrelin.main.entity.GsonResult;
import com.evrelin.main.entity.ListItem;
import com.evrelin.main.entity.MachineTask;
import com.evrelin.main.entity.PTTVersonInfo;
import com.evrelin.main.entity.PairInfo;
import com.evrelin.main.entity.PatrolLog;
import com.evrelin.main.entity.PatrolLogMedia;
import com.evrelin.main.entity.PatrolPlan;
import com.evrelin.main.entity.PatrolPoint;
import com.evrelin.main.entity.PatrolTime;
import com.evrelin.main.entity.ReportCaseInfo;
import com.evrelin.main.entity.ReportCaseMedia;
import com.evrelin.main.entity.WeatherInfo;
import com.evrelin.main.packet.WarnInfoPacket;
import com.evrelin.main.packet.WeiLanAlarmPacket;
import com.evrelin.util.ActionResult;
import com.evrelin.util.JSONHelper;
import com.evrelin.util.LogHelper;
import com.evrelin.util.Util;
import com.evrelin.util.WebServiceRunTime;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapPrimitive;

public class MainServiceClient extends WebServiceRunTime {
    
      /**
     * 获取PTT设置
     * @throws org.json.JSONException 
     */
    /**
     * 主界面的网页按钮
     */
    public static List<MainBtnWeb> getWebMainButtons() throws JSONException {
        // Every session-based call needs a logged-in user, because getUserInfo() is dereferenced
        // directly here.
        String[] names = new String[]{"personid", "departid"};
        String[] values = new String[]{String.valueOf(SessionState.getInstance().getUserInfo().getUserID()),
            String.valueOf(SessionState.getInstance().getUserInfo().getDepartID())};
        Object result = DoWebserviceMethod(AppConfig.buildPttServiceUrl(), "GetWebMainBtn", names, values);
        List<MainBtnWeb> items = new ArrayList<MainBtnWeb>();
        // The empty-text check matters because new JSONArray("") throws JSONException instead of
        // giving an empty array.
        if (result != null && result.toString().length() > 0) {
            JSONArray ja = new JSONArray(result.toString());
            for (int i = 0; i < ja.length(); i++) {
                items.add(new MainBtnWeb(ja.getJSONObject(i).toString()));
            }
        }
        return items;
    }

    public static List<PTTKey> getPttKeys() throws JSONException {

        String methodName = "GetPTTKeySetting";
        String[] ws_property_names = new String[]{"departid", "personid"};
        String[] ws_propery_values;
        ws_propery_values = new String[]{String.valueOf(SessionState.getInstance().getUserInfo().getDepartID()),
            String.valueOf(SessionState.getInstance().getUserInfo().getUserID())};

        Object result = DoWebserviceMethod(AppConfig.buildPttServiceUrl(),
                methodName, ws_property_names, ws_propery_values);

        List<PTTKey> keys = new ArrayList<PTTKey>();

        // Casting to SoapPrimitive throws ClassCastException for any other reply type; a null reply gives an
        // empty list.
        SoapPrimitive ai = (SoapPrimitive) result;
        if (ai != null) {
            JSONArray ja = new JSONArray(ai.toString());
            JSONObject jo;

            for (int i = 0; i < ja.length(); i++) {
                jo = ja.getJSONObject(i);
                // Each element is turned back into JSON text and handed to PTTKey's string
                // constructor, which does the field parsing.
                keys.add(new PTTKey(jo.toString()));
            }
        }

        return keys;
    }

    /**
     * 图片回传的图片类型列表: a JSON array of {Key, Value}.
     */
    public static List<UploadPicType> getUploadPicTypes() throws JSONException {
        String[] ws_property_names = new String[]{"personid", "departid"};
        String[] ws_propery_values = new String[]{String.valueOf(SessionState.getInstance().getUserInfo().getUserID()),
            String.valueOf(SessionState.getInstance().getUserInfo().getDepartID())};
        Object result = DoWebserviceMethod(AppConfig.buildPttServiceUrl(), "GetUploadPicType", ws_property_names, ws_propery_values);
        List<UploadPicType> types = new ArrayList<UploadPicType>();
        // Only null is screened out; an empty-text reply reaches JSONArray and throws
        // JSONException.
        if (result != null) {
            JSONArray ja = new JSONArray(result.toString());
            for (int i = 0; i < ja.length(); i++) {
                // Each element must carry an integer Key and a string Value, or getInt or
                // getString throws and the whole list is lost.
                types.add(new UploadPicType(ja.getJSONObject(i).getInt("Key"), ja.getJSONObject(i).getString("Value")));
            }
        }
        return types;
    }

    public static Map getSysSettings() {

        String methodName = "GetSysSettings3";
        // Joins brand and model with an underscore; a brand A and model B give "A_B".
        String phoneModel = Util.getDeviceBrand() + "_" + Util.getSystemModel();

        String[] ws_property_names = new String[]{"departid", "personid", "phonemodel"};
        String[] ws_propery_values = new String[]{String.valueOf(SessionState.getInstance().getUserInfo().getDepartID()),
            String.valueOf(SessionState.getInstance().getUserInfo().getUserID()), phoneModel};

        // toString is called on the reply directly, so a null reply throws NullPointerException,
        // which is not caught here.
        String settings = DoWebserviceMethod(AppConfig.buildPttServiceUrl(), methodName, ws_property_names, ws_propery_values).toString();
        LogHelper.write("TEST", "DoGetSysSetting " + settings);
        return JSONHelper.toMap(settings);
    }

    public static List<String> getPersonAuthorities() throws JSONException {
        String methodName = "GetPersonAuthority";
        String[] ws_property_names = new String[]{"departid", "personid"};
        String[] ws_propery_values = new String[]{String.valueOf(SessionState.getInstance().getUserInfo().getDepartID()),
            String.valueOf(SessionState.getInstance().getUserInfo().getUserID())};
        Object result = DoWebserviceMethod(AppConfig.buildPttServiceUrl(), methodName, ws_property_names, ws_propery_values);
        List<String> authorities = new ArrayList<String>();

        SoapPrimitive ai = (SoapPrimitive) result;
        if (ai != null) {
            JSONArray ja = new JSONArray(ai.toString());
            for (int i = 0; i < ja.length(); i++) {
                // Each entry is converted with toString, so a numeric entry such as 5 is stored as
                // "5".
                authorities.add(ja.get(i).toString());
            }
        }
        return authorities;
    }

    public static int changePassword(String oldPass, String newPass) {

        String methodName = "ChangePassword";

        String[] ws_property_names = new String[]{"username", "oldpass", "imei", "newpass"};
        String[] ws_propery_values = new String[]{SessionState.getInstance().getUserInfo().getUserAccount(),
            oldPass, SessionState.getInstance().getUserInfo().getImei(), newPass};

        Object result = DoWebserviceMethod(AppConfig.buildPttServiceUrl(), methodName, ws_property_names, ws_propery_values);
        // The reply must be a SoapPrimitive whose text is an integer; a null or non-numeric reply
        // throws instead of returning a code.
        return Integer.parseInt(((SoapPrimitive) result).toString());
    }

    public static PTTVersonInfo getLatestVersion(float myVerCode, String myVerName, String versionType, String phoneModel) {

        String methodName = "GetLastVerson3";

        // Sends the session account, password and IMEI with the caller's version data; a float
        // code of 12f goes out as "12.0".
        String[] ws_property_names = new String[]{"username", "password", "imei", "personid", "myversoncode", "myversonname", "versontype", "phonemodel"};
        String[] ws_propery_values = new String[]{SessionState.getInstance().getUserInfo().getUserAccount(),
            SessionState.getInstance().getUserInfo().getPassword(),
            SessionState.getInstance().getUserInfo().getImei(),
            String.valueOf(SessionState.getInstance().getUserInfo().getUserID()),
            String.valueOf(myVerCode),
            myVerName,
            versionType,
            phoneModel
        };

        Object result = DoWebserviceMethod(AppConfig.buildPttServiceUrl(),
                methodName, ws_property_names, ws_propery_values);
        // Null, empty text and the literal text anyType{} all count as no update and give null, so
        // callers must check for null.
        if (result == null || "".equals(result.toString()) || "anyType{}".equals(result.toString())) {
            return null;
        }

        Log.i("TEST", "DoGetLastVerson " + result.toString());
        return new PTTVersonInfo(result.toString());
    }

    public static ActionResult savePatrolPoint(PatrolPoint patrolPoint) {

        String methodName = "SavePatrolPoint2";
        // Overwrites whatever depart ID the caller set with the session's, and does so before
        // toJson so the change is sent.
        patrolPoint.setDepartID(SessionState.getInstance().getUserInfo().getDepartID());
        String[] pNames = new String[]{"pointjsonstr"};
        String[] pValues = new String[]{patrolPoint.toJson()};

        Object result = DoWebserviceMethod(AppConfig.getPttServiceUrl(), methodName, pNames, pValues);
        return new ActionResult(result.toString());
    }

    public static ActionResult addPatrolLog(PatrolLog patrolLog) {
        String methodName = "AddPatrolPlanLog2";
        String[] pNames = new String[]{"logjsonstr"};
        // Overwrites the log's person ID with the session user's before serializing.
        patrolLog.setPersonID(SessionState.getInstance().getUserInfo().getUserID());
        String[] pValues = new String[]{patrolLog.toJson()};

        Object result = DoWebserviceMethod(AppConfig.getPttServiceUrl(), methodName, pNames, pValues);
        return new ActionResult(result.toString());
    }

    public static ActionResult savePatrolLogMedia(PatrolLogMedia media) {
        // Goes through WebServiceAction with a numeric method ID rather than a method name; the
        // media's JSON is the only payload.
        int methodId = 3;
        return WebServiceAction(AppConfig.getPttServiceUrl(), methodId, media.toJson());
    }

    /**
     * 获取巡检计划
     */
    public static List<PatrolPlan> fetchPatrolPlans() throws JSONException {

        // Keys the request on the person ID alone, unlike most calls here, which also send the
        // depart ID.
        String methodName = "GetPatrolPlan";
        String[] ws_property_names = new String[]{"personid"};
        String[] ws_propery_values = new String[]{String.valueOf(SessionState.getInstance().getUserInfo().getUserID())};

        Object result = DoWebserviceMethod(AppConfig.getPttServiceUrl(),
                methodName, ws_property_names, ws_propery_values);

        List<PatrolPlan> plans = new ArrayList<PatrolPlan>();

        SoapPrimitive ai = (SoapPrimitive) result;
        if (ai != null) {
            JSONArray ja = new JSONArray(ai.toString());
            JSONObject jo;
            PatrolPlan patrolPlan;

            for (int i = 0; i < ja.length(); i++) {
                jo = ja.getJSONObject(i);
                // Each plan is built from its own JSON, then its Times and Points arrays are
                // parsed separately and linked back to the plan.
                patrolPlan = new PatrolPlan(jo.toString());
                patrolPlan.SetTimes(parsePatrolTimes(jo, patrolPlan));
                patrolPlan.SetPoints(parsePatrolPoints(jo, patrolPlan));
                plans.add(patrolPlan);
            }
        }

        return plans;
    }

    private static List<PatrolTime> parsePatrolTimes(JSONObject jo, PatrolPlan plan) throws JSONException {
        // getJSONArray throws JSONException when the key is missing or not an array, so every plan
        // object needs a Times array or fetchPatrolPlans fails.
        JSONArray ja = jo.getJSONArray("Times");
        List<PatrolTime> times = new ArrayList<PatrolTime>();
        JSONObject jv;
        PatrolTime time;

        if (ja != null) {
            for (int i = 0; i < ja.length(); i++) {
                jv = ja.getJSONObject(i);
                time = new PatrolTime(jv.toString());
                // Gives each time a back-reference to its owning plan.
                time.SetPatrolPlan(plan);
                times.add(time);
            }
        }

        return times;
    }

    private static List<PatrolPoint> parsePatrolPoints(JSONObject jo, PatrolPlan plan) throws JSONException {
        // Like parsePatrolTimes: a missing Points key throws and aborts the whole plan fetch.
        JSONArray ja = jo.getJSONArray("Points");
        List<PatrolPoint> points = new ArrayList<PatrolPoint>();
        JSONObject jp;
        PatrolPoint point;

        if (ja != null) {
            for (int i = 0; i < ja.length(); i++) {
                jp = ja.getJSONObject(i);
                point = new PatrolPoint(jp.toString());
                point.SetPatrolPlan(plan);
                points.add(point);
            }
        }

        return points;
    }

    /**
     * 获取地震天气信息
     */
    public static List<EarthQuakeInfo> syncEarthQuakeInfo(String lastSyncTime) throws JSONException {
        String methodName = "SyncEarthQuakeInfo";
        String[] ws_property_names = new String[]{"username", "lastsynctime"};

        // A null last-sync time goes out as empty text.
        String[] ws_propery_values = new String[]{SessionState.getInstance().getUserInfo().getUserAccount(), lastSyncTime == null ? "" : lastSyncTime};

        Object result = DoWebserviceMethod(AppConfig.getWeatherServerUrl(), methodName, ws_property_names, ws_propery_values);
        List<EarthQuakeInfo> weathers = new ArrayList<EarthQuakeInfo>();

        SoapPrimitive ai = (SoapPrimitive) result;
        // The literal text "null" is treated as no data, since new JSONArray("null") would throw.
        if (ai != null && !ai.toString().equals("null")) {
            JSONArray ja = new JSONArray(ai.toString());
            JSONObject jo;

            for (int i = 0; i < ja.length(); i++) {
                jo = ja.getJSONObject(i);
                weathers.add(new EarthQuakeInfo(jo.toString()));
            }
        }
        return weathers;
    }

    public static List<WeatherInfo> getCityWeather(String city) throws JSONException {
        String methodName = "GetCityWeatherInfo";
        String[] ws_property_names = new String[]{"username", "password", "imei", "city"};

        String[] ws_propery_values = new String[]{SessionState.getInstance().getUserInfo().getUserAccount(),
            SessionState.getInstance().getUserInfo().getPassword(),
            SessionState.getInstance().getUserInfo().getImei(),
            city
        };

        Object result = DoWebserviceMethod(AppConfig.getWeatherServerUrl(), methodName, ws_property_names, ws_propery_values);
        List<WeatherInfo> weathers = new ArrayList<WeatherInfo>();
        SoapPrimitive ai = (SoapPrimitive) result;
        // Same guard as syncEarthQuakeInfo: a "null" reply gives an empty list.
        if (ai != null && !ai.toString().equals("null")) {
            JSONArray ja = new JSONArray(ai.toString());
            JSONObject jo;

            for (int i = 0; i < ja.length(); i++) {
                jo = ja.getJSONObject(i);
                weathers.add(new WeatherInfo(jo.toString()));
            }
        }
        return weathers;
    }
    
      /**
     * 最近是否有新告警
     *
     * @throws java.text.ParseException
     * @throws org.json.JSONException
     */
    public static WeiLanAlarmPacket[] getNewWarnings() throws ParseException, JSONException {
        String methodName = "GetNewWarn";
        String[] propertyNames = new String[]{"uid", "did"};
        String[] propertyValues = new String[]{String.valueOf(SessionState.getInstance().getUserInfo().getUserID()),
            String.valueOf(SessionState.getInstance().getUserInfo().getDepartID())};

        Object result = DoWebserviceMethod(AppConfig.getPttServiceUrl(), methodName, propertyNames, propertyValues);
        if (result == null) {
            return new WeiLanAlarmPacket[0];
        }

        SoapPrimitive ai = (SoapPrimitive) result;
        if (ai != null && ai.toString().length() > 0) {
            JSONArray ja = new JSONArray(ai.toString());
            JSONObject jo;
            WarnInfoPacket warnInfoPacket;
            // Sized from the JSON array, so each index i is filled in the loop and no slot stays
            // null.
            WeiLanAlarmPacket[] alarms = new WeiLanAlarmPacket[ja.length()];

            for (int i = 0; i < ja.length(); i++) {
                jo = ja.getJSONObject(i);
                warnInfoPacket = new WarnInfoPacket(jo.toString());
                alarms[i] = new WeiLanAlarmPacket();
                alarms[i].setID(warnInfoPacket.getID());
                alarms[i].setType(warnInfoPacket.getType());
                alarms[i].setTypeDesc(warnInfoPacket.getTypeDesc());
                alarms[i].setMessage(warnInfoPacket.getMesssage());
                // Fire time is parsed with the shared date format; one malformed time throws
                // ParseException and discards every alarm in the reply.
                alarms[i].setAlarmTime(AppDataStore.DateFormat_yyyyMMddHHmmss.parse(warnInfoPacket.getFireTime()));
                alarms[i].setUserName(warnInfoPacket.getUserName());
                alarms[i].setUserPhone(warnInfoPacket.getUserPhone());
            }

            return alarms;
        }

        // Also reached for an empty-text reply, which gives an empty array instead of a parse
        // error.
        return new WeiLanAlarmPacket[0];
    }
    
    /**
     * 
     * 获取所有的铁路作业分类
     */
    public static void loadRailGatherTypes(){
        try {
            String methodName = "getRailwayGatherType";
            Object result = DoWebserviceMethod(AppConfig.buildPttServiceUrl(), methodName, new String[]{}, new String[]{});
            Gson gson = new Gson();
            SoapPrimitive ai = (SoapPrimitive) result;
            if (ai != null) {
                // With List<Object>, Gson yields its generic JSON values, such as maps for objects
                // and Double for numbers, so readers of getRailGatherTypes must handle those
                // types.
                List<Object> items = gson.fromJson(ai.toString(), new TypeToken<List<Object>>() {
                }.getType());
                // Parsing comes before clear, so a malformed reply leaves the old contents; a
                // reply Gson reads as null clears the list, then addAll throws, which is caught
                // and logged, leaving it empty.
                AppDataStore.getRailGatherTypes().clear();
                AppDataStore.getRailGatherTypes().addAll(items);
            }

        } catch (Exception ex) {
            LogHelper.writeException("WebServiceRunTime.loadAllRailGatherType error:" + ex.getMessage(), ex);
        }
    }
    
     /***
     * 获取所有的铁路方向.
     */
    public static void loadRailDirections(){
        try {
            String methodName = "getRailwayDirection";

            Object result = DoWebserviceMethod(AppConfig.buildPttServiceUrl(), methodName, new String[]{}, new String[]{});
            Gson gson = new Gson();
            SoapPrimitive ai = (SoapPrimitive) result;
            if (ai != null) {
                // The TypeToken names RailwayDirection, so the list receives RailwayDirection
                // instances even though the variable is List<Object>; readers can cast to that
                // type.
                List<Object> items = gson.fromJson(ai.toString(), new TypeToken<List<com.evrelin.main.entity.RailwayDirection>>() {}.getType());
                AppDataStore.getRailDirections().clear();
                AppDataStore.getRailDirections().addAll(items);
            }

        } catch (Exception ex) {
            LogHelper.writeException("WebServiceRunTime.loadAllRailwayDirection error:" + ex.getMessage(), ex);
        }
    }
    
    /**
     * 加载装备列表.
     */
    public static void loadEquipmentList(){
        try {
          String methodName = "getEquipmentList";
          String[] property_names=new String[]{"departid"};
          String[] property_values=new String[]{
             String.valueOf(SessionState.getInstance().getUserInfo().getDepartID())
          };
          
          // No null check: a null reply throws NullPointerException, which is caught below,
          // leaving the equipment list as it was.
          Object result=DoWebserviceMethod(AppConfig.getPttServiceUrl(), methodName,property_names, property_values);
          String json=result.toString();
          
          Gson gson=new Gson();
          // Parsing completes before clear, so a malformed reply leaves the list unchanged.
          // getMachineToolTaskEquipment matches against whatever this leaves.
          List<ListItem> items=gson.fromJson(json, new TypeToken<List<ListItem>>() {
                }.getType());
          AppDataStore.getEquipmentList().clear();
          AppDataStore.getEquipmentList().addAll(items);
        } catch (Exception ex) {
            LogHelper.writeException("error:" + ex.getMessage(), ex);
            ex.printStackTrace();
        }
    }
    
    /**
     * 加载所有装备的通知接口
     */
    public static void loadRailChannelList(){
        try {
            String methodName = "getRailwayChannelList";
            String[] property_names=new String[]{"departid"};
            String[] property_values=new String[]{
               String.valueOf(SessionState.getInstance().getUserInfo().getDepartID())
            };
            // Same pattern as loadEquipmentList, refilling AppDataStore's rail channel list in
            // place.
            Object result=DoWebserviceMethod(AppConfig.getPttServiceUrl(), methodName,property_names, property_values);
            String json=result.toString();
            
            Gson gson=new Gson();
            List<PairInfo> items=gson.fromJson(json, new TypeToken<List<PairInfo>>(){}.getType());
            AppDataStore.getRailChannels().clear();
            AppDataStore.getRailChannels().addAll(items);
        } catch (Exception ex) {
           LogHelper.writeException("error:" + ex.getMessage(), ex);
           ex.printStackTrace();
        }
    }
    
    /**
     * 获取任务关联的装备列表
     * @param taskId
     */
    public static List<ListItem> getMachineToolTaskEquipment(int taskId){
        String method="getMachineToolTaskEquipment";
        String[] propertyNames=new String[]{"taskid"};
        String[] propertyValues=new String[]{String.valueOf(taskId)};
        
        List<com.evrelin.main.entity.ListItem> items=new ArrayList<com.evrelin.main.entity.ListItem>();
        
        try {
            Object result=DoWebserviceMethod(AppConfig.buildPttServiceUrl(), method, propertyNames, propertyValues);
            // The reply is a comma-separated ID list; "3,7" looks up "3" then "7", and IDs with no
            // match in the equipment list are skipped.
            String svr_ids=result.toString();
            String[] arr_ids=svr_ids.split(",");
            for(String id:arr_ids){
                com.evrelin.main.entity.ListItem itm=findEquipmentById(id);
                if(itm!=null){
                    items.add(itm);
                }
            }
        } catch (Exception ex) {
            // A piece that is not an integer, such as one from an empty reply, makes parseInt
            // throw. The loop stops there and the items found so far are still returned.
            LogHelper.writeException("error:" + ex.getMessage(), ex);
            ex.printStackTrace();
        }
        
        return items;
        
    }
    
    /**
     * 根据装备的code来查找装备.
     * @param map_code
     */
    private static com.evrelin.main.entity.ListItem findEquipmentById(String map_code){
        com.evrelin.main.entity.ListItem foundItm=null;
        
        List<com.evrelin.main.entity.ListItem> items=AppDataStore.getEquipmentList();
        // Parsed before the scan, so a non-numeric code throws NumberFormatException to the caller
        // even when the list is empty.
        int intId=Integer.parseInt(map_code);
        
        // Linear scan; the first item whose code equals the parsed ID wins, and null means no
        // match.
        for(com.evrelin.main.entity.ListItem itm:items){
            if(itm.code==intId){
                foundItm=itm;
                break;
            }
        }
        
        return foundItm;
    }
    
    public static MachineTask getMachineToolTask(){
        String method="getMachineToolTask";
        String[] propertyNames=new String[]{"userid"};
        String[] propertyValues=new String[]{String.valueOf(SessionState.getInstance().getUserInfo().getUserID())};
        
        try {
            Object result=DoWebserviceMethod(AppConfig.getPttServiceUrl(),method,propertyNames,propertyValues);
            String json=result.toString();
            // Empty text or anyType{} means there is no task, so null is returned before Gson is
            // used.
            if(TextUtils.isEmpty(json)||"anyType{}".equals(json)) return null;
            
            Gson gson=new Gson();
            // Any failure, including a null reply or bad JSON, is logged and also ends in null, so
            // null covers both no task and error.
            return gson.fromJson(json, new TypeToken<MachineTask>(){}.getType());
        } catch (Exception ex) {
            LogHelper.writeException("error:" + ex.getMessage(), ex);
            ex.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * 客户端上传天窗维修申请.
     * @param machineTask
     */
    public static GsonResult saveMachineToolTask(MachineTask machineTask){
        String method="saveMachineToolTask";
        String[] property_names=new String[]{"departid","personid","railway","start","end","content","uuid"};
        
        try {
            // Built inside the try so a null machineTask is caught and logged like a service
            // error, giving null.
            String[] property_values=new String[]{
                String.valueOf(SessionState.getInstance().getUserInfo().getDepartID()),
                String.valueOf(SessionState.getInstance().getUserInfo().getUserID()),
                String.valueOf(machineTask.railway),
                machineTask.start,
                machineTask.end,
                machineTask.content,
                machineTask.uuid
            };
            
            Object result=DoWebserviceMethod(AppConfig.buildPttServiceUrl(), method,property_names ,property_values);
            String json=result.toString();
            
            Gson gson=new Gson();
            // Returns the server's result object, or null after any exception.
            return gson.fromJson(json, new TypeToken<GsonResult>(){}.getType());
        } catch (Exception ex) {
           LogHelper.writeException("error:" + ex.getMessage(), ex);
           ex.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * 批准/未批准 操作.
     * @param taskId
     * @param progressId
     * @param channelId
     * @param equipList
     */
    public static GsonResult processMachineToolTask(int taskId,int progressId,int channelId, String equipList){
        String method="processMachineToolTask";
        String[] property_names=new String[]{"taskid","progressid","channelid","equipmentlist"};
        // equipList is sent exactly as given; the other IDs go out as decimal strings.
        String[] property_values=new String[]{
            String.valueOf(taskId),
            String.valueOf(progressId),
            String.valueOf(channelId),
            equipList
        };
        
        try {
            Object rsObject=DoWebserviceMethod(AppConfig.buildPttServiceUrl(), method,property_names, property_values);
            String json=rsObject.toString();
            
            Gson gson=new Gson();
            return gson.fromJson(json, new TypeToken<GsonResult>(){}.getType());
        } catch (Exception ex) {
            LogHelper.writeException("error:" + ex.getMessage(), ex);
            ex.printStackTrace();
        }
        
        return null;
    }
    
    // 获取通信录组织机构
    public static List<DepartInfo> getQytxlDeparts() throws JSONException {

        // Reads the department list, then attaches each department's people from its Persons
        // array.
        Object result = null;
        String methodName = "GetQYTXLDepart";
        String[] ws_property_names = new String[]{"personid", "departid"};// 调用WEB服务方法参数的名称
        String[] ws_propery_values = new String[]{String.valueOf(SessionState.getInstance().getUserInfo().getUserID()),
            String.valueOf(SessionState.getInstance().getUserInfo().getDepartID())};// 调用WEB服务方法参数的值

        result = DoWebserviceMethod(AppConfig.getPttServiceUrl(),
                methodName, ws_property_names, ws_propery_values);// 调用WEB服务方法

        List<DepartInfo> h_items = new ArrayList<DepartInfo>();

        SoapPrimitive ai = (SoapPrimitive) result;
        if (ai != null) {
            JSONArray ja = new JSONArray(ai.toString());
            JSONObject jo;
            DepartInfo depart;
            for (int i = 0; i < ja.length(); i++) {
                jo = ja.getJSONObject(i);
                depart = new DepartInfo(jo.toString());
                // parsePersons throws when a department has no Persons array, which aborts the
                // whole call.
                depart.SetPersons(parsePersons(jo));
                h_items.add(depart);
            }
        }

        return h_items;
    }

    private static List<PersonInfo> parsePersons(JSONObject jo) throws JSONException {
        // getJSONArray throws for a missing key, so the null check below never skips anything.
        JSONArray ja = jo.getJSONArray("Persons");
        List<PersonInfo> persons = new ArrayList<PersonInfo>();
        JSONObject jv;

        if (ja != null) {
            for (int i = 0; i < ja.length(); i++) {
                jv = ja.getJSONObject(i);
                persons.add(new PersonInfo(jv.toString()));
            }
        }

        return persons;
    }

    /**
     * 获取类型为3的DictValue
     *
     * @return DictValue列表
     * @throws JSONException
     */
    public static List<DictValue> getDictValuesType3() throws JSONException {
        // Thin wrapper fixing the dictionary type to 3.
        return getDictValues(3);
    }

    /**
     * 获取类型为4的DictValue
     *
     * @return DictValue列表
     * @throws JSONException
     */
    public static List<DictValue> getDictValuesType4() throws JSONException {
        return getDictValues(4);
    }

    /**
     * 根据类型获取DictValue
     *
     * @param dictType
     * @return DictValue列表
     * @throws JSONException
     */
    public static List<DictValue> getDictValues(int dictType) throws JSONException {
        String methodName = "GetDictValue";
        String[] ws_property_names = new String[]{"personid", "departid", "dicttype"};

        String[] ws_propery_values = new String[]{String.valueOf(SessionState.getInstance().getUserInfo().getUserID()),
            String.valueOf(SessionState.getInstance().getUserInfo().getDepartID()), String.valueOf(dictType)};

        // No null check: a null reply throws NullPointerException and an empty one makes JSONArray
        // throw.
        Object result = DoWebserviceMethod(AppConfig.getPttServiceUrl(), methodName, ws_property_names, ws_propery_values);

        String json = result.toString();//map json字符串
        JSONArray p = new JSONArray(json);
        JSONObject jo;
        
        List<DictValue> dictItems = new ArrayList<DictValue>();

        for (int i = 0; i < p.length(); i++) {
            // Each element must be a JSON object and its Value must be a string, or the casts
            // throw ClassCastException.
            jo = (JSONObject) p.get(i);
            int key = jo.getInt("Key");// 获取Key值
            String value = (String) jo.get("Value");// 获取Value值
            DictValue dictValue = new DictValue(key, value);
            dictItems.add(dictValue);
        }
        return dictItems;
    }

    /**
     * 上报电子工单信息
     *
     * @param caseInfo
     */
    public static int reportCaseInfo(ReportCaseInfo caseInfo) {
        // -1 is the failure value here and is also returned when the server reports failure below.
        if (caseInfo == null) {
            return -1;
        }

        String methodName = "ReportCaseInfo";
        String[] ws_property_names = new String[]{"casejson", "mediajson"};

        // Stays empty text when the case has no media, so the server gets "" rather than an empty
        // JSON array.
        String medias_json = "";
        if (caseInfo.GetMedias() != null && caseInfo.GetMedias().size() > 0) {
            JSONArray ja = new JSONArray();
            for (ReportCaseMedia media : caseInfo.GetMedias()) {
                ja.put(JSONHelper.toJSON(media));
            }
            medias_json = ja.toString();
        }
        String[] ws_propery_values = new String[]{caseInfo.toJson(), medias_json};

        Object result = DoWebserviceMethod(AppConfig.getPttServiceUrl(), methodName, ws_property_names, ws_propery_values);
        ActionResult r = new ActionResult(result.toString());
        int caseID = -1;
        // On success the result data must be an integer case ID; data "42" gives 42, while
        // non-numeric data throws NumberFormatException.
        if (r.getResult()) {
            caseID = Integer.parseInt(r.getData());
        }
        return caseID;
    }
    
       /**
     * 获取新的告警内容
     */
    public static WarnInfoPacket getNotifyData(int id, String key) {
        // Always sends empty ext text; null or empty reply text gives null instead of a packet.
        String json = fetchNotifyData(id, key, "");
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return new WarnInfoPacket(json);
    }
    
    /**
     * 远程获取非任务主题的消息
     *
     * @param id id
     * @param key key
     * @param ext 扩展
     */
    private static String fetchNotifyData(int id, String key, String ext) {
        String methodName = "GetNotifyData";
        // The caller's id is sent under the parameter name "type".
        String[] ws_property_names = new String[]{"uid", "did", "type", "key", "ext"};

        String[] ws_propery_values = new String[]{String.valueOf(SessionState.getInstance().getUserInfo().getUserID()),
            String.valueOf(SessionState.getInstance().getUserInfo().getDepartID()),String.valueOf(id),key,ext};

        Object result = DoWebserviceMethod(AppConfig.getPttServiceUrl(), methodName, ws_property_names, ws_propery_values);
        // A null reply throws NullPointerException here, which getNotifyData does not catch.
        return result.toString();
    }
}
