/*
 * Wraps the app's remote web-service operations as static calls that return ready-made entity
 * objects. Most methods build matching paramNames and paramValues arrays (paired by position),
 * fill in the logged-in user's ID, department, account or IMEI from CachedData, call the inherited
 * DoWebserviceMethod against one of the ConfigHelper endpoints, and turn the reply text into
 * entities with org.json, Gson or the entities' JSON-string constructors. Methods named Do... let
 * exceptions propagate, while the load..., machine-tool, DataCollectReport and upload methods
 * catch them and log them, then return null, an empty list, an error result or "-1". The load...
 * methods fill shared lists held by Util, and getMachineToolTaskEquipment reads the equipment
 * list, so loadEquipment must run before it. Files are uploaded over a raw TCP socket as one
 * framed packet.
 */
package com.evrelin.main.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evrelin.core.CachedData;
import com.evrelin.core.ConfigHelper;
import com.evrelin.core.FileUploadHelper;
import com.evrelin.core.FileUploadSocketHelper;
import com.evrelin.core.entity.DepartInfo;
import com.evrelin.core.entity.DictValue;
import com.evrelin.core.entity.MainBtnWeb;
import com.evrelin.core.entity.PTTKey;
import com.evrelin.core.entity.PersonInfo;
import com.evrelin.core.entity.UploadPicType;
import com.evrelin.main.entity.EarthQuakeInfo;
import com.evrelin.main.entity.Equipment;
import com.evrelin.main.entity.GsonResult;
import com.evrelin.main.entity.JsonResult;
import com.evrelin.main.entity.MachineToolTask;
import com.evrelin.main.entity.PTTVersonInfo;
import com.evrelin.main.entity.PatrolLog;
import com.evrelin.main.entity.PatrolLogMedia;
import com.evrelin.main.entity.PatrolPlan;
import com.evrelin.main.entity.PatrolPoint;
import com.evrelin.main.entity.PatrolTime;
import com.evrelin.main.entity.RailwayChannel;
import com.evrelin.main.entity.RailwayDirection;
import com.evrelin.main.entity.RailwayGatherType;
import com.evrelin.main.entity.ReportCaseInfo;
import com.evrelin.main.entity.ReportCaseMedia;
import com.evrelin.main.entity.WeatherInfo;
import com.evrelin.main.packet.WarnInfoPacket;
import com.evrelin.main.packet.WeiLanAlarmPacket;
import com.evrelin.util.ActionResult;
import com.evrelin.util.ByteConvert;
import com.evrelin.util.ImageFileHelper;
import com.evrelin.util.JSONHelper;
import com.evrelin.util.LogHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * Holds only static members. It extends the util-level WebServiceRunTime to use its
 * DoWebserviceMethod and WebServiceAction without qualifying them. Nearly every method reads
 * CachedData's login user, so it assumes a user has already been cached.
 */
public class WebServiceRunTime extends com.evrelin.util.WebServiceRunTime
{
	/**
	 * Remote operation names passed to DoWebserviceMethod. Several strings differ from their
	 * constant names: GetSysSettings sends GetSysSettings3, AddPatrolPlanLog sends
	 * AddPatrolPlanLog2, and GetMyAuthority sends GetPersonAuthority. Go by the string when
	 * matching a server operation.
	 */
	private static final String WebServiceMethod_getRailwayChannelList = "getRailwayChannelList";
	private static final String WebServiceMethod_getEquipmentList = "getEquipmentList";
	private static final String WebServiceMethod_getRailway = "getRailway";
	private static final String WebServiceMethod_getMachineToolTaskEquipment = "getMachineToolTaskEquipment";
	private static final String WebServiceMethod_getMachineToolTask = "getMachineToolTask";
	private static final String WebServiceMethod_getMachineToolTask2 = "getMachineToolTask2";
	private static final String WebServiceMethod_saveMachineToolTask = "saveMachineToolTask";
	private static final String WebServiceMethod_saveMachineToolTask2 = "saveMachineToolTask2";
	private static final String WebServiceMethod_processMachineToolTask = "processMachineToolTask";
	private static final String WebServiceMethod_GetAllRailwayDirection = "getRailwayDirection";
	private static final String WebServiceMethod_GetAllRailwayGatherType = "getRailwayGatherType";
	private static final String WebServiceMethod_DataCollectReport = "DataCollectReport";
	private static final String WebServiceMethod_ChangePassword = "ChangePassword";
	private static final String WebServiceMethod_GetPatrolPlan = "GetPatrolPlan";
	private static final String WebServiceMethod_SavePatrolPoint = "SavePatrolPoint";
	private static final String WebServiceMethod_SavePatrolPoint2 = "SavePatrolPoint2";
	private static final String WebServiceMethod_AddPatrolPlanLog = "AddPatrolPlanLog2";
	private static final String WebServiceMethod_GetMyAuthority = "GetPersonAuthority";
	private static final String WebServiceMethod_GetWebMainBtn = "GetWebMainBtn";
	private static final String WebServiceMethod_GetNotifyData = "GetNotifyData";
	private static final String WebServiceMethod_ReportCaseInfo = "ReportCaseInfo";
	private static final String WebServiceMethod_GetDictValue = "GetDictValue";
	private static final String WebServiceMethod_GetSysSettings = "GetSysSettings3";
	private static final String WebServiceMethod_GetLastVerson = "GetLastVerson";
	private static final String WebServiceMethod_GetLastVerson3 = "GetLastVerson3";
	private static final String WebServiceMethod_GetUploadPicType = "GetUploadPicType";
	private static final String WebServiceMethod_ReportWarnPacket = "ReportWarnPacket";
	private static final String WebServiceMethod_GetQYTXLDepart = "GetQYTXLDepart";
	private static final String WebServiceMethod_GetQYTXLPerson = "GetQYTXLPerson";
	private static final String WebServiceMethod_GetCityWeatherInfo = "GetCityWeatherInfo";
	private static final String WebServiceMethod_GetNewWarn = "GetNewWarn";
	private static final String WebServiceMethod_GetMyWLAlarm = "GetMyWLAlarm";
	private static final String WebServiceMethod_SyncEarthQuakeInfo= "SyncEarthQuakeInfo";
	private static final String WebServiceMethod_GetPTTKeySetting = "GetPTTKeySetting";
	
	/**
	 * Asks for the PTT key settings of the current department and person. Each element of the
	 * returned JSON array is serialized back to text and handed to the PTTKey string constructor.
	 * A null reply gives an empty list.
	 */
	public static List<PTTKey> DoGetPTTKeySetting() throws Exception
	{
		String WebMethod = WebServiceMethod_GetPTTKeySetting;
		String[] paramNames = new String[]{"departid", "personid"};
		String[] paramValues = new String[]{String.valueOf(CachedData.getInstance().getLoginUserInfo().getDepartID()),String.valueOf(CachedData.getInstance().getLoginUserInfo().getUserID())};
		Object r = DoWebserviceMethod(ConfigHelper.getWebServiceURL(), WebMethod, paramNames, paramValues);
		List<PTTKey> info = new ArrayList<PTTKey>();
		// The cast assumes the reply is a SoapPrimitive. Any other reply type throws
		// ClassCastException to the caller.
		SoapPrimitive sp=(SoapPrimitive)r;
		if(sp != null) {
			JSONArray array = new JSONArray(sp.toString());
			for(int i=0;i< array.length();i++){
				JSONObject json = array.getJSONObject(i);
				PTTKey item = new PTTKey(json.toString());
				info.add(item);
			}
		}
		return info;
	}
	
	/**
	 * Sends the department, the person and a phone model string built as brand + "_" + model (for
	 * example "Xiaomi_MI 8"). The JSON reply is logged under the TEST tag and converted into a Map
	 * by JSONHelper. A null reply throws when toString is called on it.
	 */
	public static Map DoGetSysSetting() throws Exception
	{
		String WebMethod = WebServiceMethod_GetSysSettings;
		String phonemodel = com.evrelin.util.Util.getDeviceBrand() + "_"+ com.evrelin.util.Util.getSystemModel();
		String[] paramNames = new String[]{"departid", "personid","phonemodel"};
		String[] paramValues = new String[]{String.valueOf(CachedData.getInstance().getLoginUserInfo().getDepartID()),String.valueOf(CachedData.getInstance().getLoginUserInfo().getUserID()),phonemodel};
		Object r = DoWebserviceMethod(ConfigHelper.getWebServiceURL(), WebMethod, paramNames, paramValues);
		String json = r.toString();
		LogHelper.write("TEST", "DoGetSysSetting " + json);
		return JSONHelper.toMap(json);
	}
	
	/**
	 * Reads a JSON array of {Key, Value} objects into UploadPicType pairs. It uses the data
	 * endpoint, and person ID comes before department ID in the parameters.
	 */
	public static List<UploadPicType> DoGetUploadPicTypes() throws Exception
	{
		String WebMethod = WebServiceMethod_GetUploadPicType;
		String[] paramNames = new String[]{"personid", "departid"};
		String[] paramValues = new String[]{String.valueOf(CachedData.getInstance().getLoginUserInfo().getUserID()),String.valueOf(CachedData.getInstance().getLoginUserInfo().getDepartID())};
		Object r = DoWebserviceMethod(ConfigHelper.getDataWebServiceURL(), WebMethod, paramNames, paramValues);
		String json = r.toString();
		
		JSONArray a = new JSONArray(json);
        List<UploadPicType> l=new ArrayList<UploadPicType>();
        for (int i = 0; i < a.length(); i++){
        	JSONObject json_data = (JSONObject)a.get(i);
        	// getInt coerces numeric strings such as "5" to 5. The (String) cast on Value throws
        	// ClassCastException if the server sends that field as a number.
        	int key = (Integer)json_data.getInt("Key");
        	String value = (String)json_data.get("Value");
			UploadPicType b = new UploadPicType(key,value);
			l.add(b);
        }
        return l;
	}
	
	/**
	 * Returns the authority codes granted to the current person. Each array element is turned into
	 * a string with toString, so numeric entries arrive as their decimal text. A null reply yields
	 * an empty list.
	 */
	public static List<String> DoGetMyAuthority() throws Exception
	{
		String WebMethod = WebServiceMethod_GetMyAuthority;
		String[] paramNames = new String[]{"departid", "personid"};
		String[] paramValues = new String[]{String.valueOf(CachedData.getInstance().getLoginUserInfo().getDepartID()),String.valueOf(CachedData.getInstance().getLoginUserInfo().getUserID())};
		Object r = DoWebserviceMethod(ConfigHelper.getWebServiceURL(), WebMethod, paramNames, paramValues);
		List<String> items = new ArrayList<String>();
		SoapPrimitive sp=(SoapPrimitive)r;
		if(sp != null) {
			JSONArray array = new JSONArray(sp.toString());
			for(int i=0;i< array.length();i++){
				items.add(array.get(i).toString());
			}
		}
		return items;
	}
	
	/**
	 * Returns the server's reply parsed as an int, and callers interpret that code. A non-numeric
	 * reply throws NumberFormatException, and a null reply throws NullPointerException.
	 */
	public static int DoChangePassword(String oldPwd, String pwd) throws Exception
	{
		String WebMethod = WebServiceMethod_ChangePassword;
		String[] paramNames = new String[]{"username", "oldpass","imei","newpass"};
		String[] paramValues = new String[]{CachedData.getInstance().getLoginUserInfo().getUserAccount(),oldPwd,CachedData.getInstance().getLoginUserInfo().getImei(),pwd};
		Object r = DoWebserviceMethod(ConfigHelper.getWebServiceURL(), WebMethod, paramNames, paramValues);
		SoapPrimitive sp=(SoapPrimitive)r;
		return Integer.parseInt(sp.toString());
	}
	
	/**
	 * Asks GetLastVerson3 whether a newer version exists, passing the current code and name, a
	 * version type and a phone model. It returns null when the reply is null, empty, or
	 * "anyType{}" (the text ksoap2 gives for an empty complex value). Otherwise the reply is
	 * logged and parsed into PTTVersonInfo.
	 */
	public static PTTVersonInfo DoGetLastVerson(float myVersonCode,String myVersonName,String versontype,String phonemodel) throws Exception
	{
		String WebMethod = WebServiceMethod_GetLastVerson3;
		String[] paramNames = new String[]{"username", "password","imei","personid","myversoncode","myversonname","versontype","phonemodel"};
		String[] paramValues = new String[]{CachedData.getInstance().getLoginUserInfo().getUserAccount(),CachedData.getInstance().getLoginUserInfo().getPassword(),CachedData.getInstance().getLoginUserInfo().getImei(),String.valueOf(CachedData.getInstance().getLoginUserInfo().getUserID()),String.valueOf(myVersonCode),myVersonName,versontype,phonemodel};
		Object r = DoWebserviceMethod(ConfigHelper.getWebServiceURL(), WebMethod, paramNames, paramValues);
		// The order of the checks matters: r is tested for null before either toString call.
		if(r ==null || "".equals(r.toString()) || "anyType{}".equals(r.toString())){
			return null;
		}else{
			Log.i("TEST", "DoGetLastVerson " + r.toString());
			return new PTTVersonInfo(r.toString());
		}
	}

	/**
	 * Older two-argument form that calls GetLastVerson without the version type or phone model. It
	 * treats empty replies the same way as the four-argument form but does not log the reply.
	 */
	public static PTTVersonInfo DoGetLastVerson(float myVersonCode,String myVersonName) throws Exception
	{
		String WebMethod = WebServiceMethod_GetLastVerson;
		String[] paramNames = new String[]{"username", "password","imei","personid","myversoncode","myversonname"};
		String[] paramValues = new String[]{CachedData.getInstance().getLoginUserInfo().getUserAccount(),CachedData.getInstance().getLoginUserInfo().getPassword(),CachedData.getInstance().getLoginUserInfo().getImei(),String.valueOf(CachedData.getInstance().getLoginUserInfo().getUserID()),String.valueOf(myVersonCode),myVersonName};
		Object r = DoWebserviceMethod(ConfigHelper.getWebServiceURL(), WebMethod, paramNames, paramValues);
		if(r ==null || "".equals(r.toString()) || "anyType{}".equals(r.toString())){
			return null;
		}else{
			return new PTTVersonInfo(r.toString());
		}
	}
	
	/**
	 * Stamps the caller's PatrolPoint with the login department before serializing it. The point
	 * passed in is changed, and the JSON it sends always carries the current department. The reply
	 * text is wrapped in an ActionResult.
	 */
	public static ActionResult DoSavePatrolPoint(PatrolPoint patrolPoint) throws Exception
	{
		patrolPoint.setDepartID(CachedData.getInstance().getLoginUserInfo().getDepartID());
		String WebMethod = WebServiceMethod_SavePatrolPoint2;
		String[] paramNames = new String[]{"pointjsonstr"};
		String[] paramValues = new String[]{patrolPoint.toJson()};
		Object r = DoWebserviceMethod(ConfigHelper.getDataWebServiceURL(), WebMethod, paramNames, paramValues);
		return new ActionResult(r.toString());
	}
	
	public static ActionResult DoSavePatrolLog(PatrolLog patrolPointLog) throws Exception
	{
		String WebMethod = WebServiceMethod_AddPatrolPlanLog;
		String[] paramNames = new String[]{"logjsonstr"};
		// The person ID must be set before toJson on the next line, or the log would be sent
		// without it. This call changes the caller's PatrolLog object.
		patrolPointLog.setPersonID(CachedData.getInstance().getLoginUserInfo().getUserID());
		String[] paramValues = new String[]{patrolPointLog.toJson()};
		Object r = DoWebserviceMethod(ConfigHelper.getDataWebServiceURL(), WebMethod, paramNames, paramValues);
		return new ActionResult(r.toString());
	}

	/**
	 * Delegates to the inherited WebServiceAction on the data endpoint, passing action code 3 and
	 * the media's JSON.
	 */
	public static ActionResult DoSavePatrolLogMedia(PatrolLogMedia patrolLogMedia) throws Exception 
	{
		return WebServiceAction(ConfigHelper.getDataWebServiceURL(), 3, patrolLogMedia.toJson());
	}
	
	/**
	 * Loads the current person's patrol plans. For each plan object, its nested Times and Points
	 * arrays become child lists whose items point back to the plan via SetPatrolPlan. The plan
	 * must be constructed before the children so they can reference it.
	 */
	public static List<PatrolPlan> DoGetPatrolPlan() throws Exception
	{
		String WebMethod = WebServiceMethod_GetPatrolPlan;
		String[] paramNames = new String[]{"personid"};
		String[] paramValues = new String[]{String.valueOf(CachedData.getInstance().getLoginUserInfo().getUserID())};
		Object r = DoWebserviceMethod(ConfigHelper.getDataWebServiceURL(), WebMethod, paramNames, paramValues);
		List<PatrolPlan> info = new ArrayList<PatrolPlan>();
		SoapPrimitive sp=(SoapPrimitive)r;
		if(sp !=null ){
			JSONArray array = new JSONArray(sp.toString());
			for(int i=0;i< array.length();i++){
				JSONObject json = array.getJSONObject(i);
				PatrolPlan item = new PatrolPlan(json.toString());
				item.SetTimes(getPatrolTime(json,item));
				item.SetPoints(getPatrolPoint(json, item));
				info.add(item);
			}
		}
		return info;
	}
	
	/**
	 * org.json's getJSONArray throws when the key is missing or is not an array, rather than
	 * returning null. A plan without Times therefore makes the whole DoGetPatrolPlan call fail
	 * instead of giving an empty list.
	 */
	private static List<PatrolTime> getPatrolTime(JSONObject json,PatrolPlan patrolPlan) throws Exception{
    	JSONArray a = json.getJSONArray("Times");
    	List<PatrolTime> info = new ArrayList<PatrolTime>();
    	if(a != null){
    		for(int i=0;i< a.length();i++){
    			JSONObject j = a.getJSONObject(i);
    			PatrolTime item = new PatrolTime(j.toString());
    			item.SetPatrolPlan(patrolPlan);
    			info.add(item);
    		}
    	}
    	return info;
    }
	
	/**
	 * Works the same way as getPatrolTime but reads the Points array. A missing key likewise
	 * throws out of DoGetPatrolPlan.
	 */
	private static List<PatrolPoint> getPatrolPoint(JSONObject json,PatrolPlan patrolPlan) throws Exception{
    	JSONArray a = json.getJSONArray("Points");
    	List<PatrolPoint> info = new ArrayList<PatrolPoint>();
    	if(a != null){
    		for(int i=0;i< a.length();i++){
    			JSONObject j = a.getJSONObject(i);
    			PatrolPoint item = new PatrolPoint(j.toString());
    			item.SetPatrolPlan(patrolPlan);
    			info.add(item);
    		}
    	}
    	return info;
    }
	
	/**
	 * Fetches earthquake records newer than lastSyncTime from the weather endpoint. A null time is
	 * sent as an empty string. A null reply, or one whose text is exactly "null", yields an empty
	 * list.
	 */
	public static List<EarthQuakeInfo> DoSyncEarthQuakeInfo(String lastSyncTime) throws Exception
	{
		String WebMethod = WebServiceMethod_SyncEarthQuakeInfo;
		String[] paramNames = new String[]{"username", "lastsynctime"};
		String[] paramValues = new String[]{CachedData.getInstance().getLoginUserInfo().getUserAccount(),(lastSyncTime==null ? "":lastSyncTime)};
		Object r = DoWebserviceMethod(ConfigHelper.getWeatherWebServiceURL(), WebMethod, paramNames, paramValues);
		List<EarthQuakeInfo> info = new ArrayList<EarthQuakeInfo>();
		SoapPrimitive sp=(SoapPrimitive)r;
		if(sp !=null && !sp.toString().equals("null")){
			JSONArray array = new JSONArray(sp.toString());
			for(int i=0;i< array.length();i++){
				JSONObject json = array.getJSONObject(i);
				EarthQuakeInfo item = new EarthQuakeInfo(json.toString());
				info.add(item);
			}
		}
		return info;
	}
	
	/**
	 * Sends account, password and IMEI along with the city name to the weather endpoint. The reply
	 * is handled like DoSyncEarthQuakeInfo: a null or "null" reply yields an empty list.
	 */
	public static List<WeatherInfo> DoGetWeatherInfo(String cityName) throws Exception
	{
		String WebMethod = WebServiceMethod_GetCityWeatherInfo;
		String[] paramNames = new String[]{"username", "password","imei","city"};
		String[] paramValues = new String[]{CachedData.getInstance().getLoginUserInfo().getUserAccount(),CachedData.getInstance().getLoginUserInfo().getPassword(),CachedData.getInstance().getLoginUserInfo().getImei(),cityName};
		Object r = DoWebserviceMethod(ConfigHelper.getWeatherWebServiceURL(), WebMethod, paramNames, paramValues);
		
		List<WeatherInfo> info = new ArrayList<WeatherInfo>();
		SoapPrimitive sp=(SoapPrimitive)r;
		if(sp !=null && !sp.toString().equals("null")){
			JSONArray array = new JSONArray(sp.toString());
			for(int i=0;i< array.length();i++){
				JSONObject json = array.getJSONObject(i);
				WeatherInfo item = new WeatherInfo(json.toString());
				info.add(item);
			}
		}
		return info;
	}
	
	/**
	 * Returns an array sized exactly to the JSON array in the reply, with one WeiLanAlarmPacket
	 * per element. Null and empty replies both yield a zero-length array, never null.
	 */
	public static WeiLanAlarmPacket[] DoGetMyWLAlarm() throws Exception
	{
		String WebMethod = WebServiceMethod_GetMyWLAlarm;
		String[] paramNames = new String[]{"username", "password","imei","personid"};
		String[] paramValues = new String[]{CachedData.getInstance().getLoginUserInfo().getUserAccount(),CachedData.getInstance().getLoginUserInfo().getPassword(),CachedData.getInstance().getLoginUserInfo().getImei(),String.valueOf(CachedData.getInstance().getLoginUserInfo().getUserID())};
		Object r = DoWebserviceMethod(ConfigHelper.getWebServiceURL(), WebMethod, paramNames, paramValues);
		if(r ==null ){
			return new WeiLanAlarmPacket[0];
		}
		SoapPrimitive sp=(SoapPrimitive)r;
		if(sp !=null && sp.toString().length() > 0){
			JSONArray array = new JSONArray(sp.toString());
			WeiLanAlarmPacket[] weilanAlarmPackets = new WeiLanAlarmPacket[array.length()];
			for(int i=0;i< array.length();i++){
				JSONObject json = array.getJSONObject(i);
				WeiLanAlarmPacket item = new WeiLanAlarmPacket(json.toString());
				weilanAlarmPackets[i] = item;
			}
			return weilanAlarmPackets;
		}
		return new WeiLanAlarmPacket[0];
	}
	
	/**
	 * Reads new warnings as WarnInfoPacket JSON from the data endpoint and copies each one field
	 * by field into a WeiLanAlarmPacket. This lets callers handle them with the same type as
	 * DoGetMyWLAlarm.
	 */
	public static WeiLanAlarmPacket[] DoGetMyNewWarm() throws Exception
	{
		String WebMethod = WebServiceMethod_GetNewWarn;
		String[] paramNames = new String[]{"uid", "did"};
		String[] paramValues = new String[]{String.valueOf(CachedData.getInstance().getLoginUserInfo().getUserID()),String.valueOf(CachedData.getInstance().getLoginUserInfo().getDepartID())};
		Object r = DoWebserviceMethod(ConfigHelper.getDataWebServiceURL(), WebMethod, paramNames, paramValues);
		if(r ==null ){
			return new WeiLanAlarmPacket[0];
		}
		SoapPrimitive sp=(SoapPrimitive)r;
		if(sp !=null && sp.toString().length() > 0){
			JSONArray array = new JSONArray(sp.toString());
			WeiLanAlarmPacket[] weilanAlarmPackets = new WeiLanAlarmPacket[array.length()];
			for(int i=0;i< array.length();i++){
				JSONObject json = array.getJSONObject(i);
				WarnInfoPacket warnInfoPacket = new WarnInfoPacket(json.toString());
				
				weilanAlarmPackets[i] = new WeiLanAlarmPacket();
				weilanAlarmPackets[i].setID(warnInfoPacket.getID());
				weilanAlarmPackets[i].setType(warnInfoPacket.getType());
				weilanAlarmPackets[i].setTypeDesc(warnInfoPacket.getTypeDesc());
				weilanAlarmPackets[i].setMessage(warnInfoPacket.getMesssage());
				// The fire time string is parsed by Util.DateFormat_yyyyMMddHHmmss. A string in
				// any other shape throws ParseException out of the method, so a single bad record
				// fails the whole batch.
				weilanAlarmPackets[i].setAlarmTime(Util.DateFormat_yyyyMMddHHmmss.parse(warnInfoPacket.getFireTime()));
				weilanAlarmPackets[i].setUserName(warnInfoPacket.getUserName());
				weilanAlarmPackets[i].setUserPhone(warnInfoPacket.getUserPhone());
			}
			return weilanAlarmPackets;
		}
		return new WeiLanAlarmPacket[0];
	}
	
	/**
	 * Replaces the shared list from Util.getAllRailwayGatherType. Errors are logged, not thrown.
	 */
	public static void loadAllRailGatherType()
	{
		try{
			String[] paramNames = new String[]{};
			String[] paramValues = new String[]{};
			// Sends empty parameter arrays because this operation takes no arguments.
			Object r = DoWebserviceMethod(ConfigHelper.getWebServiceURL(), WebServiceMethod_GetAllRailwayGatherType, paramNames, paramValues);
			Gson gson = new Gson();
			SoapPrimitive sp=(SoapPrimitive)r;
			if(sp != null) {
				// The anonymous TypeToken subclass keeps the List element type so Gson builds
				// RailwayGatherType objects. Parsing happens before the clear, so a malformed
				// reply throws into the catch and leaves the old list untouched.
				List<RailwayGatherType> items = gson.fromJson(sp.toString(), new TypeToken<List<RailwayGatherType>>(){}.getType());
				// If the reply text is "null", Gson returns null: the list is cleared first, then
				// addAll throws, and the exception is only logged, leaving the shared list empty.
				Util.getAllRailwayGatherType().clear();
				Util.getAllRailwayGatherType().addAll(items);
			}
		}catch(Exception ex){
			LogHelper.writeException("WebServiceRunTime.loadAllRailGatherType error:" + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Reports a collected trackside data point, with its position and GPS time, under the login
	 * account. It never throws: the server's JSON becomes the JsonResult, and a null reply sets
	 * only Message.
	 */
	public static JsonResult DataCollectReport(String type,String railway,String direction,String baimi,String gongli,String name,String hao,String imageurl,String headorend,String lng,String lat,String gps)
	{
		JsonResult info = new JsonResult();
		try{
			String[] paramNames = new String[]{"reporter","type","railway","direction","baimi","gongli","name","hao","imageurl","headorend","lng","lat","gpstime"};
			String[] paramValues = new String[]{CachedData.getInstance().getLoginUserInfo().getUserAccount(),type,railway,direction,baimi,gongli,name,hao,imageurl,headorend,lng,lat,gps};
			Object r = DoWebserviceMethod(ConfigHelper.getWebServiceURL(), WebServiceMethod_DataCollectReport, paramNames, paramValues);
			Gson gson = new Gson();
			SoapPrimitive sp=(SoapPrimitive)r;
			if(sp != null) {
				info = gson.fromJson(sp.toString(), new TypeToken<JsonResult>(){}.getType());
			}else {
				info.Message = "返回对象为空！";
			}
		}catch(Exception ex){
			LogHelper.writeException("WebServiceRunTime.DataCollectReport error:" + ex.getMessage(), ex);
			// On any failure, including a reply that does not match JsonResult, IsSucceess is
			// forced to false and the exception text goes into Message.
			info.IsSucceess = false;
			info.Message = "DataCollectReport error:" + ex.getMessage();
		}
		return info;
	}
	
	/**
	 * Unlike loadAllRailGatherType, this does not clear the shared list first. Each successful
	 * call appends the returned directions to whatever the list already holds, so calling it twice
	 * leaves duplicates. Errors are only logged.
	 */
	public static void loadAllRailwayDirection()
	{
		try{
			String[] paramNames = new String[]{};
			String[] paramValues = new String[]{};
			Object r = DoWebserviceMethod(ConfigHelper.getWebServiceURL(), WebServiceMethod_GetAllRailwayDirection, paramNames, paramValues);
			Gson gson = new Gson();
			SoapPrimitive sp=(SoapPrimitive)r;
			if(sp != null) {
				List<RailwayDirection> items = gson.fromJson(sp.toString(), new TypeToken<List<RailwayDirection>>(){}.getType());
				Util.getAllRailwayDirection().addAll(items);
			}
		}catch(Exception ex){
			LogHelper.writeException("WebServiceRunTime.loadAllRailwayDirection error:" + ex.getMessage(), ex);
		}
		
	}
	
	/**
	 * 文件上传
	 */
	public static String uploadAndroidFile(Context context,String fileName)
	{
		// Delegates to FileUploadSocketHelper.uploadPicFile and returns the message from its
		// result. Any exception is logged and turned into "-1".
		try {
			ActionResult r = FileUploadSocketHelper.uploadPicFile(context, fileName,true, null);
			return r.getMessage();
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.write("文件上传失败: Error:" + e.toString());
			return "-1";
		}
	}
	
	public static String uploadAndroidFile2(String fileName)
	{
		FileUploadSocketHelper client = null;
		try {
			if (fileName.startsWith("http://")) {
				return "";
			}
			// The extension keeps its dot, for example ".jpg". A name without any dot makes
			// lastIndexOf return -1, so substring throws and the outer catch returns "-1".
			String ext = fileName.substring(fileName.lastIndexOf("."));
			String user = CachedData.getInstance().getLoginUserInfo().getUserAccount();
			String filename2 = fileName;
			// The match is case-sensitive, so ".JPG" is sent at full size. If the shrinking fails
			// or returns nothing, the original file is sent instead.
			if(ext.equals(".jpg") || ext.equals(".png")){
				try{
					filename2 = ImageFileHelper.getSmallBitmapFile(fileName);
					if(filename2 == null || filename2.equals("")){
						filename2 = fileName;
					}
				}catch(Exception ext_1){}
			}
			// The trailer is encoded with the platform default charset. Its byte length, not its
			// character count, goes into the packet length. For example, "abc,.jpg" is 8 bytes.
			byte[] u = (user + "," + ext).getBytes();
			
			File f = new File(filename2);
			InputStream is = null;
			byte[] b = null;
			try{
				is = new FileInputStream(filename2);
				// The whole file is read into memory, so its size must fit in an int array. The
				// loop keeps reading until the buffer is full or EOF, because a single read may
				// return fewer bytes.
				b = new byte[(int)f.length()];
				int offset = 0;
				int n;
				while(offset < b.length && (n = is.read(b, offset, b.length - offset)) != -1){
					offset += n;
				}
				is.close();
			}catch(FileNotFoundException e){
				Log.i("evrelin", "FileNotFoundException");
				e.printStackTrace();
			}catch(IOException e){
				Log.i("evrelin", "IOException");
				e.printStackTrace();
				return "-1";
			}finally{
				if(is != null){
					try{ is.close(); }catch(IOException e){}
				}
			}
			
			InputStream fis = new ByteArrayInputStream(b);    
	        // The length field covers the whole packet: file bytes + 15 header bytes + trailer
	        // bytes. For a 1000-byte file and an 8-byte trailer it is 1023, while num carries just
	        // 1000.
	        byte[] len = ByteConvert.ConvertIntToBytes(b.length + 15 + u.length);
	        byte[] num = ByteConvert.ConvertIntToBytes(b.length);
	        
	        client = new FileUploadSocketHelper();
	        // If the connection fails, it returns "-1" before anything is sent.
	        if(!client.connectTcpServer()) return "-1";
	        // The 15-byte buffer must exactly hold the start flag, the length field, the two-byte
	        // command {0, 6} and the size field. Larger parts make put throw
	        // BufferOverflowException, and smaller ones leave trailing zero bytes in the header.
	        ByteBuffer initbuffer = ByteBuffer.allocate(15);
	        initbuffer.put(FileUploadHelper.PacketStartFlag);
	        initbuffer.put(len);
	        initbuffer.put(new byte[] { 0, 6 }); // 文件上传
	        initbuffer.put(num);
	        client.send(initbuffer.array(), initbuffer.capacity());

	        int i = 0;
	        byte[] buffer = new byte[4096];
	        
	        // The file is streamed in 4096-byte chunks, and each send passes only the count
	        // actually read. A 1000-byte file goes out as a single 1000-byte send.
	        while ((i = fis.read(buffer)) > 0) {
	            client.send(buffer, i);
	        }
	        fis.close();
	        
	        //发送完文件内容之后再发送附加信息：用户账号和文件扩展名
	        client.send(u, u.length);
	        
	        // The server's reply string is returned unchanged as the upload result. A null or
	        // empty reply maps to "-1".
	        String success = client.receiveString();
			client.close();
            if(success!=null && !success.equals("")){
                return success;
            }else {
            	return "-1";
		    }
		}catch(SocketException ex){
			ex.printStackTrace();
			LogHelper.writeException("文件上传失败,网络异常:",ex);
			closeClientQuietly(client);
			return "-1";
		}catch(Exception ex) {
			ex.printStackTrace();
			LogHelper.writeException("文件上传失败: Error:",ex);
			closeClientQuietly(client);
			return "-1";
        }
	}

	/**
	 * Closes the socket helper if there is one and swallows any error, so cleanup in the catch
	 * blocks cannot replace the original failure's "-1" result.
	 */
	private static void closeClientQuietly(FileUploadSocketHelper c)
	{
		if(c == null) return;
		try{
			c.close();
		}catch(Exception e){}
	}

	/**
	 * Appends the department's equipment to Util.getAllEquipment without clearing it first. A null
	 * reply throws on toString, and that error is only logged. getMachineToolTaskEquipment
	 * resolves IDs against this list.
	 */
	public static void loadEquipment() {
		try{
			String[] paramNames = new String[]{"departid"};
			String[] paramValues = new String[]{String.valueOf(CachedData.getInstance().getLoginUserInfo().getDepartID())};
			Object r = DoWebserviceMethod(ConfigHelper.getDataWebServiceURL(), WebServiceMethod_getEquipmentList, paramNames, paramValues);
			String result = r.toString();
			Gson gson = new Gson();
			List<Equipment> items = gson.fromJson(result, new TypeToken<List<Equipment>>(){}.getType());
			Util.getAllEquipment().addAll(items);
		}catch(Exception ex){
			LogHelper.writeException("error:" + ex.getMessage(), ex);
			ex.printStackTrace();
		}
	}
	
	/**
	 * Appends the department's railway channels to the shared Util list without clearing it first.
	 * Errors are logged and printed, not thrown.
	 */
	public static void loadRailwayChannel() {
		try{
			String[] paramNames = new String[]{"departid"};
			String[] paramValues = new String[]{String.valueOf(CachedData.getInstance().getLoginUserInfo().getDepartID())};
			Object r = DoWebserviceMethod(ConfigHelper.getDataWebServiceURL(), WebServiceMethod_getRailwayChannelList, paramNames, paramValues);
			String result = r.toString();
			Gson gson = new Gson();
			List<RailwayChannel> items = gson.fromJson(result, new TypeToken<List<RailwayChannel>>(){}.getType());
			Util.getAllRailwayChannel().addAll(items);
		}catch(Exception ex){
			LogHelper.writeException("error:" + ex.getMessage(), ex);
			ex.printStackTrace();
		}
	}
	
	/**
	 * The server replies with comma-separated equipment IDs. Each one is looked up in the cached
	 * equipment list, and IDs not found are skipped. For example, "3,7,12" with only 3 and 12
	 * cached returns two items.
	 */
	public static List<Equipment> getMachineToolTaskEquipment(int taskID)
	{
		List<Equipment> items = new ArrayList<Equipment>();
		try{
			String[] paramNames = new String[]{"taskid"};
			String[] paramValues = new String[]{String.valueOf(taskID)};
			Object r = DoWebserviceMethod(ConfigHelper.getWebServiceURL(), WebServiceMethod_getMachineToolTaskEquipment, paramNames, paramValues);
			String result = r.toString();
			// An empty reply splits into one empty string, and a non-numeric ID makes
			// FindEquipment throw. The catch then returns whatever items were collected before
			// that point.
			String[] ids = result.split(",");
			for(String id : ids){
				Equipment equipment = FindEquipment(id);
				if(equipment != null)
					items.add(equipment);
			}
		}catch(Exception ex){
			LogHelper.writeException("error:" + ex.getMessage(), ex);
			ex.printStackTrace();
		}
		return items;
	}
	
	/**
	 * Linear search of the shared equipment list by numeric Id. parseInt throws on text such as ""
	 * or " 7", and that exception propagates to the caller.
	 */
	private static Equipment FindEquipment(String id)
	{
		int iid = Integer.parseInt(id);
		for(Equipment eq : Util.getAllEquipment()){
			if(eq.Id == iid)
				return eq;
		}
		return null;
	}
	
	/**
	 * Returns the current user's machine-tool task, or null when the reply is empty, is
	 * "anyType{}", or any step throws.
	 */
	public static MachineToolTask getMachineToolTask()
	{
		try{
			String[] paramNames = new String[]{"userid"};
			String[] paramValues = new String[]{String.valueOf(CachedData.getInstance().getLoginUserInfo().getUserID())};
			Object r = DoWebserviceMethod(ConfigHelper.getDataWebServiceURL(), WebServiceMethod_getMachineToolTask, paramNames, paramValues);
			String result = r.toString();
			
			if(TextUtils.isEmpty(result) || "anyType{}".equals(result)) return null;
			
			Gson gson = new Gson();
			return gson.fromJson(result, new TypeToken<MachineToolTask>(){}.getType());
		}catch(Exception ex){
			LogHelper.writeException("error:" + ex.getMessage(), ex);
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Same as getMachineToolTask but also filters by wpid and calls getMachineToolTask2. It
	 * returns null in the same cases.
	 */
	public static MachineToolTask getMachineToolTask2(String wpid)
	{
		try{
			String[] paramNames = new String[]{"userid","wpid"};
			String[] paramValues = new String[]{String.valueOf(CachedData.getInstance().getLoginUserInfo().getUserID()),wpid};
			Object r = DoWebserviceMethod(ConfigHelper.getDataWebServiceURL(), WebServiceMethod_getMachineToolTask2, paramNames, paramValues);
			String result = r.toString();
			
			if(TextUtils.isEmpty(result) || "anyType{}".equals(result)) return null;
			
			Gson gson = new Gson();
			return gson.fromJson(result, new TypeToken<MachineToolTask>(){}.getType());
		}catch(Exception ex){
			LogHelper.writeException("error:" + ex.getMessage(), ex);
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Sends the task's railway, start and end kilometres, content and UUID with the login
	 * department and person. The reply JSON becomes a GsonResult. Any failure yields null, so
	 * callers must check for null.
	 */
	public static GsonResult saveMachineToolTask(MachineToolTask mtt)
	{
		try{
			String[] paramNames = new String[]{"departid","personid","railway","start","end","content","uuid"};
			String[] paramValues = new String[]{
				String.valueOf(CachedData.getInstance().getLoginUserInfo().getDepartID()),
				String.valueOf(CachedData.getInstance().getLoginUserInfo().getUserID()),
				String.valueOf(mtt.RailwayId),
				mtt.StartKilometer,
				mtt.EndKilometer,
				mtt.Content,
				mtt.UUID
			};
			Object r = DoWebserviceMethod(ConfigHelper.getWebServiceURL(), WebServiceMethod_saveMachineToolTask, paramNames, paramValues);
			String result = r.toString();
			Gson gson = new Gson();
			return gson.fromJson(result, new TypeToken<GsonResult>(){}.getType());
		}catch(Exception ex){
			LogHelper.writeException("error:" + ex.getMessage(), ex);
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Same as saveMachineToolTask, plus the task's WPID and railway name, sent to
	 * saveMachineToolTask2.
	 */
	public static GsonResult saveMachineToolTask2(MachineToolTask mtt)
	{
		try{
			String[] paramNames = new String[]{"departid","personid","railway","start","end","content","uuid","wpid","railwayname"};
			String[] paramValues = new String[]{
				String.valueOf(CachedData.getInstance().getLoginUserInfo().getDepartID()),
				String.valueOf(CachedData.getInstance().getLoginUserInfo().getUserID()),
				String.valueOf(mtt.RailwayId),
				mtt.StartKilometer,
				mtt.EndKilometer,
				mtt.Content,
				mtt.UUID,
				mtt.WPID,
				mtt.RailwayName
			};
			Object r = DoWebserviceMethod(ConfigHelper.getWebServiceURL(), WebServiceMethod_saveMachineToolTask2, paramNames, paramValues);
			String result = r.toString();
			Gson gson = new Gson();
			return gson.fromJson(result, new TypeToken<GsonResult>(){}.getType());
		}catch(Exception ex){
			LogHelper.writeException("error:" + ex.getMessage(), ex);
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * The progress status is sent under the parameter name "progressid". The equipment list string
	 * is passed through unchanged. It returns null on any failure.
	 */
	public static GsonResult processMachineToolTask(int taskid, int progressstatus, int channelid, String equipmentlist)
	{
		try{
			String[] paramNames = new String[]{"taskid","progressid","channelid","equipmentlist"};
			String[] paramValues = new String[]{
				String.valueOf(taskid),
				String.valueOf(progressstatus),
				String.valueOf(channelid),
				equipmentlist
			};
			Object r = DoWebserviceMethod(ConfigHelper.getWebServiceURL(), WebServiceMethod_processMachineToolTask, paramNames, paramValues);
			String result = r.toString();
			Gson gson = new Gson();
			return gson.fromJson(result, new TypeToken<GsonResult>(){}.getType());
		}catch(Exception ex){
			LogHelper.writeException("error:" + ex.getMessage(), ex);
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Loads the address-book departments from the data endpoint. Each DepartInfo gets its nested
	 * Persons array through getPersonInfo.
	 */
	public static List<DepartInfo> DoGetQYTXLDepart() throws Exception
	{
		String WebMethod = WebServiceMethod_GetQYTXLDepart;
		String[] paramNames = new String[]{"personid", "departid"};
		String[] paramValues = new String[]{String.valueOf(CachedData.getInstance().getLoginUserInfo().getUserID()),String.valueOf(CachedData.getInstance().getLoginUserInfo().getDepartID())};
		Object r = DoWebserviceMethod(ConfigHelper.getDataWebServiceURL(), WebMethod, paramNames, paramValues);
		List<DepartInfo> info = new ArrayList<DepartInfo>();
		SoapPrimitive sp=(SoapPrimitive)r;
		if(sp !=null ){
			JSONArray array = new JSONArray(sp.toString());
			for(int i=0;i< array.length();i++){
				JSONObject json = array.getJSONObject(i);
				DepartInfo item = new DepartInfo(json.toString());
				item.SetPersons(getPersonInfo(json));
				info.add(item);
			}
		}
		return info;
	}
	
	/**
	 * getJSONArray throws when a department has no Persons array, so the a != null test never sees
	 * null. That exception fails the whole DoGetQYTXLDepart call.
	 */
	private static List<PersonInfo> getPersonInfo(JSONObject json) throws Exception{
    	JSONArray a = json.getJSONArray("Persons");
    	List<PersonInfo> info = new ArrayList<PersonInfo>();
    	if(a != null){
    		for(int i=0;i< a.length();i++){
    			JSONObject j = a.getJSONObject(i);
    			PersonInfo item = new PersonInfo(j.toString());
    			info.add(item);
    		}
    	}
    	return info;
    }
	
	/**
	 * Sends the single department ID under the plural parameter name "departids". A null reply
	 * yields an empty list.
	 */
	public static List<PersonInfo> DoGetQYTXLPerson(int departid) throws Exception
	{
		String WebMethod = WebServiceMethod_GetQYTXLPerson;
		String[] paramNames = new String[]{"personid", "departids"};
		String[] paramValues = new String[]{String.valueOf(CachedData.getInstance().getLoginUserInfo().getUserID()),String.valueOf(departid)};
		Object r = DoWebserviceMethod(ConfigHelper.getDataWebServiceURL(), WebMethod, paramNames, paramValues);
		List<PersonInfo> info = new ArrayList<PersonInfo>();
		SoapPrimitive sp=(SoapPrimitive)r;
		if(sp !=null ){
			JSONArray array = new JSONArray(sp.toString());
			for(int i=0;i< array.length();i++){
				JSONObject json = array.getJSONObject(i);
				PersonInfo item = new PersonInfo(json.toString());
				info.add(item);
			}
		}
		return info;
	}
	
	/**
	 * Shortcut that calls DoGetDictValue with dictionary type 3.
	 */
	public static List<DictValue> DoGetCaseTypes() throws Exception
	{
		return DoGetDictValue(3);
	}
	
	/**
	 * Shortcut that calls DoGetDictValue with dictionary type 4.
	 */
	public static List<DictValue> DoGetCaseLevels() throws Exception
	{
		return DoGetDictValue(4);
	}
	
	/**
	 * Parses a JSON array of {Key, Value} objects into DictValue pairs, the same way as
	 * DoGetUploadPicTypes. Key is coerced to int, and a non-string Value throws
	 * ClassCastException.
	 */
	public static List<DictValue> DoGetDictValue(int dictType) throws Exception
	{
		String WebMethod = WebServiceMethod_GetDictValue;
		String[] paramNames = new String[]{"personid", "departid","dicttype"};
		String[] paramValues = new String[]{
			String.valueOf(CachedData.getInstance().getLoginUserInfo().getUserID()),
			String.valueOf(CachedData.getInstance().getLoginUserInfo().getDepartID()),
			String.valueOf(dictType)
		};
		Object r = DoWebserviceMethod(ConfigHelper.getDataWebServiceURL(), WebMethod, paramNames, paramValues);
		String json = r.toString();
		
		JSONArray a = new JSONArray(json);
        List<DictValue> l=new ArrayList<DictValue>();
        for (int i = 0; i < a.length(); i++){
        	JSONObject json_data = (JSONObject)a.get(i);
        	int key = (Integer)json_data.getInt("Key");
        	String value = (String)json_data.get("Value");
			DictValue b = new DictValue(key,value);
			l.add(b);
        }
        return l;
	}
	
	/**
	 * Returns -1 for a null case or a failed ActionResult. On success it returns the server's Data
	 * parsed as an int, and a non-numeric Data throws NumberFormatException.
	 */
	public static int DoReportCaseInfo(ReportCaseInfo caseInfo) throws Exception {
		if(caseInfo==null) return -1;
		String WebMethod = WebServiceMethod_ReportCaseInfo;
		String[] paramNames = new String[]{"casejson","mediajson"};
		// When there are no media, mediajson stays an empty string rather than "[]". Otherwise
		// each ReportCaseMedia is converted by JSONHelper.toJSON into one array element.
		String mediajson="";
		if(caseInfo.GetMedias()!=null && caseInfo.GetMedias().size()>0)
		{
			JSONArray array = new JSONArray();
			List<ReportCaseMedia> medias = caseInfo.GetMedias();
			for(ReportCaseMedia media : medias){
				array.put(JSONHelper.toJSON(media));
			}
			mediajson = array.toString();
		}
		String[] paramValues = new String[]{caseInfo.toJson(),mediajson};
		Object r = DoWebserviceMethod(ConfigHelper.getDataWebServiceURL(), WebMethod, paramNames, paramValues);
		ActionResult success=new ActionResult(r.toString());
        if(success.getResult()){
    		return Integer.parseInt(success.getData());
    	}else{
    		return -1;
    	}
	}
	
	/**
	 * Fetches one notification with the given type and key, passing an empty ext. An empty reply
	 * gives null, and otherwise the text is parsed into a WarnInfoPacket.
	 */
	public static WarnInfoPacket DoGetNotifyWarn(int t,String key) throws Exception {
		String json = DoGetNotifyData(t,key,"");
		if(TextUtils.isEmpty(json)) return null;
		return new WarnInfoPacket(json);
	}
	
	/**
	 * Returns the raw reply text. A null reply throws NullPointerException on toString.
	 */
	private static String DoGetNotifyData(int type,String key,String ext) throws Exception {
		String WebMethod = WebServiceMethod_GetNotifyData;
		String[] paramNames = new String[]{"uid", "did","type","key","ext"};
		String[] paramValues = new String[]{String.valueOf(CachedData.getInstance().getLoginUserInfo().getUserID()),String.valueOf(CachedData.getInstance().getLoginUserInfo().getDepartID()),String.valueOf(type),key,ext};
		Object r = DoWebserviceMethod(ConfigHelper.getDataWebServiceURL(), WebMethod, paramNames, paramValues);
		return r.toString();
	}
	
	/**
	 * Returns false for a null packet without calling the server. Otherwise it returns true only
	 * when the reply text equals "true" ignoring case, so any other text counts as failure.
	 */
	public static boolean DoReportWarnPacket(WarnInfoPacket wip) throws Exception
	{
		if(wip==null) return false;
		String WebMethod = WebServiceMethod_ReportWarnPacket;
		String[] paramNames = new String[]{"warnjson", "departid", "pid"};
		String[] paramValues = new String[]{wip.toJson(),String.valueOf(CachedData.getInstance().getLoginUserInfo().getDepartID()),String.valueOf(CachedData.getInstance().getLoginUserInfo().getUserID())};
		Object r = DoWebserviceMethod(ConfigHelper.getDataWebServiceURL(), WebMethod, paramNames, paramValues);
		return r.toString().equalsIgnoreCase("true");
	}
	
	/**
	 * Builds the web main-menu buttons from a JSON array. An empty reply returns the empty list
	 * before any parsing, while a null reply throws on toString.
	 */
	public static List<MainBtnWeb> DoGetWebMainBtn() throws Exception {
		List<MainBtnWeb> items = new ArrayList<MainBtnWeb>();
		String WebMethod = WebServiceMethod_GetWebMainBtn;
		String[] paramNames = new String[]{"personid", "departid"};
		String[] paramValues = new String[]{String.valueOf(CachedData.getInstance().getLoginUserInfo().getUserID()),String.valueOf(CachedData.getInstance().getLoginUserInfo().getDepartID())};
		Object r = DoWebserviceMethod(ConfigHelper.getWebServiceURL(), WebMethod, paramNames, paramValues);
		String json = r.toString();
		if(TextUtils.isEmpty(json)) return items;
		JSONArray array = new JSONArray(json);
		for(int i=0;i< array.length();i++){
			JSONObject j = array.getJSONObject(i);
			MainBtnWeb item = new MainBtnWeb(j.toString());
			items.add(item);
		}
		return items;
	}
}
