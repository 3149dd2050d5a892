/*
 * Wraps operations of the PTT SOAP service as static calls that each build a request, send it and
 * turn the reply text into app objects. Every method fills two index-aligned arrays, parameter
 * names and string values, taking the account, password and IMEI from the login user held in the
 * CachedData singleton, and sends them to the URL from AppConfig through the inherited
 * DoWebserviceMethod. Replies are read as a JSON array whose elements become PTTGroup, PersonInfo,
 * GroupOrg or UserStatus objects, as a case-insensitive "true", or as an integer. The class keeps
 * no state of its own beyond constant operation names, so calls need no set order, but the cached
 * login user must be filled before any of them runs.
 */
package com.evrelin.ptt;

import android.util.Log;

import com.evrelin.core.CachedData;
import com.evrelin.core.AppConfig;
import com.evrelin.core.entity.GroupOrg;
import com.evrelin.core.entity.PTTGroup;
import com.evrelin.core.entity.PersonInfo;
import com.evrelin.ptt.entity.UserStatus;
import com.evrelin.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * Calls written as WebServiceRunTime.DoWebserviceMethod resolve to the static method inherited
 * from the parent class of the same simple name, since this class declares none.
 */
public class WebServiceRunTime extends com.evrelin.util.WebServiceRunTime {

	
	/**
	 * Each private constant like this one is the SOAP operation name sent with the request and is
	 * used only by the method right below it.
	 */
	private final static String WebServiceMethod_GetUserPTTGroups = "GetUserPTTGroups";//获取用户组下组信息
	/**
	 * Asks for the login user's PTT groups, sending the user and department ids along with the
	 * credentials; orgbydepart is passed through as the text "true" or "false".
	 */
	public static List<PTTGroup> DoGetUserPTTGroups(boolean orgbydepart) throws Exception
	{
		// Slot i of propertyNames pairs with slot i of propertyValues, so adding a parameter means
		// growing both arrays and keeping the indexes in step.
		String[] propertyNames = new String[7];// 参数名
		propertyNames[0] = "username";
		propertyNames[1] = "password";
		propertyNames[2] = "imei";
		propertyNames[3] = "personid";
		propertyNames[4] = "departid";
		propertyNames[5] = "usertype";
		propertyNames[6] = "orgbydepart";

		String[] propertyValues = new String[7];// 参数值
		propertyValues[0] = CachedData.getInstance().getLoginUserInfo().getUserAccount();
		propertyValues[1] = CachedData.getInstance().getLoginUserInfo().getPassword();
		propertyValues[2] = CachedData.getInstance().getLoginUserInfo().getImei();
		// Numeric ids are turned into decimal text because every value in this array is sent as a
		// string.
		propertyValues[3] = String.valueOf(CachedData.getInstance().getLoginUserInfo().getUserID());
		propertyValues[4] = String.valueOf(CachedData.getInstance().getLoginUserInfo().getDepartID());
		propertyValues[5] = "0";
		propertyValues[6] = String.valueOf(orgbydepart).toLowerCase();
		SoapPrimitive sp = (SoapPrimitive) WebServiceRunTime.DoWebserviceMethod(
				AppConfig.getPttServiceUrl(),
				WebServiceMethod_GetUserPTTGroups, propertyNames,propertyValues);
		
		List<PTTGroup> lst = new ArrayList<PTTGroup>();
		// A null reply gives an empty list rather than null, so callers can iterate the result
		// without a check.
		if(sp!=null){
			Log.i("TEST", "res "+sp.toString());
			// A reply that is not a JSON array makes the JSONArray constructor throw, and that
			// exception reaches the caller because nothing here catches it.
			JSONArray array = new JSONArray(sp.toString());
			for(int i=0;i<array.length();i++){
				JSONObject obj =array.getJSONObject(i);
				// Each element is turned back into JSON text because the PTTGroup constructor
				// takes a string, not a JSONObject.
				PTTGroup group = new PTTGroup(obj.toString());
				lst.add(group);
			}
		}
		
		return lst;
	}
	
	private final static String WebServiceMethod_SyncPTTGroups = "SyncPTTGroups";//根据用户获取信息
	/**
	 * Fetches groups against a last-sync time, using the short parameter names ua, psw and pid
	 * that this operation expects; syncdatetime is sent exactly as given, with no formatting or
	 * check.
	 */
	public static List<PTTGroup> DoSyncUserPTTGroups(String syncdatetime) throws Exception
	{
		String[] propertyNames = new String[5];// 参数名
		propertyNames[0] = "ua";
		propertyNames[1] = "psw";
		propertyNames[2] = "imei";
		propertyNames[3] = "pid";
		propertyNames[4] = "lastsynctime";

		String[] propertyValues = new String[5];// 参数值
		propertyValues[0] = CachedData.getInstance().getLoginUserInfo().getUserAccount();
		propertyValues[1] = CachedData.getInstance().getLoginUserInfo().getPassword();
		propertyValues[2] = CachedData.getInstance().getLoginUserInfo().getImei();
		propertyValues[3] = String.valueOf(CachedData.getInstance().getLoginUserInfo().getUserID());
		propertyValues[4] = syncdatetime;
		SoapPrimitive sp = (SoapPrimitive) WebServiceRunTime.DoWebserviceMethod(
				AppConfig.getPttServiceUrl(),
				WebServiceMethod_SyncPTTGroups, propertyNames,propertyValues);
		
		List<PTTGroup> lst = new ArrayList<PTTGroup>();
		// The reply, or the text "sp is null", is logged at error level on every call, whether or
		// not it succeeded.
		Log.e("Vendor.DoSyncUser", "DoSyncUserPTTGroups Object:" + ((sp!=null)?sp.toString():"sp is null"));
		if(sp!=null){
			JSONArray array = new JSONArray(sp.toString());
			for(int i=0;i<array.length();i++){
				JSONObject obj =array.getJSONObject(i);
				PTTGroup group = new PTTGroup(obj.toString());
				lst.add(group);
			}
		}
		
		return lst;
	}
	
	private final static String WebServiceMethod_SyncGPerson = "SyncGPerson";
	/**
	 * Same request shape as DoSyncUserPTTGroups with an added gid, and each array element of the
	 * reply becomes a PersonInfo.
	 */
	public static List<PersonInfo> DoSyncGroupPersons(int groupid, String syncdatetime) throws Exception
	{
		String[] propertyNames = new String[6];// 参数名
		propertyNames[0] = "ua";
		propertyNames[1] = "psw";
		propertyNames[2] = "imei";
		propertyNames[3] = "pid";
		propertyNames[4] = "gid";
		propertyNames[5] = "lastsynctime";

		String[] propertyValues = new String[6];// 参数值
		propertyValues[0] = CachedData.getInstance().getLoginUserInfo().getUserAccount();
		propertyValues[1] = CachedData.getInstance().getLoginUserInfo().getPassword();
		propertyValues[2] = CachedData.getInstance().getLoginUserInfo().getImei();
		propertyValues[3] = String.valueOf(CachedData.getInstance().getLoginUserInfo().getUserID());
		propertyValues[4] = String.valueOf(groupid);
		propertyValues[5] = syncdatetime;
		SoapPrimitive sp = (SoapPrimitive) WebServiceRunTime.DoWebserviceMethod(
				AppConfig.getPttServiceUrl(),
				WebServiceMethod_SyncGPerson, propertyNames,propertyValues);
		
		List<PersonInfo> lst = new ArrayList<PersonInfo>();
		if(sp!=null){
			JSONArray array = new JSONArray(sp.toString());
			for(int i=0;i<array.length();i++){
				JSONObject obj =array.getJSONObject(i);
				PersonInfo person = new PersonInfo(obj.toString());
				lst.add(person);
			}
		}
		
		return lst;
	}
	
	private final static String WebServiceMethod_GetParentOrgTree = "GetParentOrgTree";
	/**
	 * Fetches organisation entries for a list of org ids that are joined into one comma-separated
	 * parameter.
	 */
	public static List<GroupOrg> DoGetOrgs(List<Integer> listorgids,boolean orgbydepart) throws Exception{
		// The early return for a null or empty list skips the network call and also keeps
		// deleteCharAt below from running on an empty buffer, where index -1 would throw.
		if(listorgids==null || listorgids.size()<=0) return new ArrayList<GroupOrg>(0);
		StringBuffer sb = new StringBuffer();
		for(Integer v : listorgids){
			sb.append(String.valueOf(v));
			sb.append(',');
		}
		// Drops the trailing comma left by the loop, so ids 3, 7 and 12 give "3,7,12," and then
		// "3,7,12".
		sb.deleteCharAt(sb.length()-1);
		String[] propertyNames = new String[5];// 参数名
		propertyNames[0] = "ua";
		propertyNames[1] = "psw";
		propertyNames[2] = "imei";
		propertyNames[3] = "orgids";
		propertyNames[4] = "orgbydepart";

		String[] propertyValues = new String[5];// 参数值
		propertyValues[0] = CachedData.getInstance().getLoginUserInfo().getUserAccount();
		propertyValues[1] = CachedData.getInstance().getLoginUserInfo().getPassword();
		propertyValues[2] = CachedData.getInstance().getLoginUserInfo().getImei();
		propertyValues[3] = sb.toString();
		propertyValues[4] = String.valueOf(orgbydepart).toLowerCase();
		SoapPrimitive sp = (SoapPrimitive) WebServiceRunTime.DoWebserviceMethod(
				AppConfig.getPttServiceUrl(), WebServiceMethod_GetParentOrgTree,
				propertyNames, propertyValues);

		List<GroupOrg> orgs = new ArrayList<GroupOrg>();
		if (sp != null) {
			JSONArray array = new JSONArray(sp.toString());
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				GroupOrg o = new GroupOrg(obj.toString());
				orgs.add(o);
			}
		}
		
		return orgs;
	}
	
	private final static String WebServiceMethod_GetServerTime = "GetSTime";
	/**
	 * Calls an operation with no parameters by passing two empty arrays and returns the reply's
	 * text with no parsing, so the caller handles its format.
	 */
	public static String DoGetServerTime() throws Exception{
		Object sp = WebServiceRunTime.DoWebserviceMethod(
				AppConfig.getPttServiceUrl(),
				WebServiceMethod_GetServerTime, new String[0],new String[0]);
		
		return sp.toString();
	}
	
	private final static String WebServiceMethod_GetPersonStatus = "GetPersonStatus";
	/**
	 * Fetches status records for a set of person ids, sent as one comma-joined pids value built
	 * the same way as in DoGetOrgs.
	 */
	public static List<UserStatus> DoGetUserStatus(List<Integer> listuserid) throws Exception
	{
		// Null or empty input returns an empty list with capacity 0 and makes no request.
		if(listuserid==null || listuserid.size()<=0) return new ArrayList<UserStatus>(0);
		StringBuffer sb = new StringBuffer();
		for(Integer v : listuserid){
			sb.append(String.valueOf(v));
			sb.append(',');
		}
		sb.deleteCharAt(sb.length()-1);
		String[] propertyNames = new String[4];// 参数名
		propertyNames[0] = "ua";
		propertyNames[1] = "psw";
		propertyNames[2] = "imei";
		propertyNames[3] = "pids";

		String[] propertyValues = new String[4];// 参数值
		propertyValues[0] = CachedData.getInstance().getLoginUserInfo().getUserAccount();
		propertyValues[1] = CachedData.getInstance().getLoginUserInfo().getPassword();
		propertyValues[2] = CachedData.getInstance().getLoginUserInfo().getImei();
		propertyValues[3] = sb.toString();
		SoapPrimitive sp = (SoapPrimitive) WebServiceRunTime.DoWebserviceMethod(
				AppConfig.getPttServiceUrl(),
				WebServiceMethod_GetPersonStatus, propertyNames,propertyValues);
		
		List<UserStatus> lst = new ArrayList<UserStatus>();
		if(sp!=null){
			JSONArray array = new JSONArray(sp.toString());
			for(int i=0;i<array.length();i++){
				JSONObject obj =array.getJSONObject(i);
				UserStatus status = new UserStatus(obj.toString());
				lst.add(status);
			}
		}
		
		return lst;
	}
	
	private final static String WebServiceMethod_GetPersonStatus2 = "GetPersonStatus2";
	/**
	 * Overload that adds a groupid parameter and calls GetPersonStatus2 instead; the rest,
	 * including the empty-input shortcut and the JSON parsing, matches the single-argument
	 * version.
	 */
	public static List<UserStatus> DoGetUserStatus(List<Integer> listuserid,int groupid) throws Exception
	{
		if(listuserid==null || listuserid.size()<=0) return new ArrayList<UserStatus>(0);
		StringBuffer sb = new StringBuffer();
		for(Integer v : listuserid){
			sb.append(String.valueOf(v));
			sb.append(',');
		}
		sb.deleteCharAt(sb.length()-1);
		String[] propertyNames = new String[5];// 参数名
		propertyNames[0] = "ua";
		propertyNames[1] = "psw";
		propertyNames[2] = "imei";
		propertyNames[3] = "pids";
		propertyNames[4] = "groupid";

		String[] propertyValues = new String[5];// 参数值
		propertyValues[0] = CachedData.getInstance().getLoginUserInfo().getUserAccount();
		propertyValues[1] = CachedData.getInstance().getLoginUserInfo().getPassword();
		propertyValues[2] = CachedData.getInstance().getLoginUserInfo().getImei();
		propertyValues[3] = sb.toString();
		propertyValues[4] = String.valueOf(groupid);
		SoapPrimitive sp = (SoapPrimitive) WebServiceRunTime.DoWebserviceMethod(
				AppConfig.getPttServiceUrl(),
				WebServiceMethod_GetPersonStatus2, propertyNames,propertyValues);
		
		List<UserStatus> lst = new ArrayList<UserStatus>();
		if(sp!=null){
			JSONArray array = new JSONArray(sp.toString());
			for(int i=0;i<array.length();i++){
				JSONObject obj =array.getJSONObject(i);
				UserStatus status = new UserStatus(obj.toString());
				lst.add(status);
			}
		}
		
		return lst;
	}
	
	private final static String WebServiceMethod_GetPTTGroupPersonsLoop = "GetPTTGroupPersonsLoop";
	/**
	 * Fetches a group's members, sending groupid and lastpersonid as decimal text; how
	 * lastpersonid limits the result is decided by the service, not here.
	 */
	public static List<PersonInfo> DoGetPTTGroupPersons(int groupid,int lastpersonid) throws Exception{
		String[] propertyNames = new String[5];// 参数名
		propertyNames[0] = "username";
		propertyNames[1] = "password";
		propertyNames[2] = "imei";
		propertyNames[3] = "groupid";
		propertyNames[4] = "lastpersonid";
		
		String[] propertyValues = new String[5];// 参数值
		propertyValues[0] = CachedData.getInstance().getLoginUserInfo().getUserAccount();
		propertyValues[1] = CachedData.getInstance().getLoginUserInfo().getPassword();
		propertyValues[2] = CachedData.getInstance().getLoginUserInfo().getImei();
		propertyValues[3] = String.valueOf(groupid);
		propertyValues[4] = String.valueOf(lastpersonid);
		SoapPrimitive sp = (SoapPrimitive) WebServiceRunTime
				.DoWebserviceMethod(AppConfig.getPttServiceUrl(),
						WebServiceMethod_GetPTTGroupPersonsLoop, propertyNames,
						propertyValues);
		
		// The list is created only when a reply exists, and a null reply yields a fresh empty
		// list, so the result is never null.
		if (sp != null) {
			JSONArray array = new JSONArray(sp.toString());
			List<PersonInfo> lstPersonInfo = new ArrayList<PersonInfo>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				PersonInfo person = new PersonInfo(obj.toString());
				lstPersonInfo.add(person);
			}
			return lstPersonInfo;
		} else {
			return new ArrayList<PersonInfo>();
		}
	}
	
	private final static String WebServiceMethod_ActiveMonitorGroup = "ActiveMonitorGroup";
	/**
	 * Sends several group ids as one comma-joined groupid value and reports whether the service
	 * answered "true".
	 */
	public static boolean DoActivatedGroup(int[] groupIds) throws Exception
	{
		// The try covers the whole body, so any exception from the request or from reading the
		// reply is printed, written through LogHelper and turned into false instead of reaching
		// the caller.
		try {
			// No ids counts as success: true is returned without contacting the service.
			if(groupIds==null || groupIds.length<=0) return true;
			StringBuffer sb = new StringBuffer();
			for(int v : groupIds){
				sb.append(String.valueOf(v));
				sb.append(',');
			}
			sb.deleteCharAt(sb.length()-1);
			
			String[] propertyNames = new String[4];// 参数名
			propertyNames[0] = "username";
			propertyNames[1] = "password";
			propertyNames[2] = "imei";
			propertyNames[3] = "groupid";

			String[] propertyValues = new String[4];// 参数值
			propertyValues[0] = CachedData.getInstance().getLoginUserInfo().getUserAccount();
			propertyValues[1] = CachedData.getInstance().getLoginUserInfo().getPassword();
			propertyValues[2] = CachedData.getInstance().getLoginUserInfo().getImei();
			propertyValues[3] = sb.toString();
			SoapPrimitive sp = (SoapPrimitive) WebServiceRunTime.DoWebserviceMethod(
					AppConfig.getPttServiceUrl(),
					WebServiceMethod_ActiveMonitorGroup, propertyNames,propertyValues);
			Log.i("TEST", "res "+((sp!=null)?sp.toString():"sp is null"));
			// The comparison ignores case, so "True" or "TRUE" also give true and any other text
			// gives false.
			return sp.toString().equalsIgnoreCase("true");
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.write("DoActivatedGroup Error:" + e.toString());
			return false;
		}
	}
	
	private final static String WebServiceMethod_ChangeGroup = "ChangeMonitorGroup";
	/**
	 * Like DoActivatedGroup but with a single groupId string sent as-is, with no joining or check;
	 * errors are caught and give false.
	 */
	public static boolean DoChangeMonitorGroup(String groupId) throws Exception
	{
		try {
			String[] propertyNames = new String[4];// 参数名
			propertyNames[0] = "username";
			propertyNames[1] = "password";
			propertyNames[2] = "imei";
			propertyNames[3] = "groupid";

			String[] propertyValues = new String[4];// 参数值
			propertyValues[0] = CachedData.getInstance().getLoginUserInfo().getUserAccount();
			propertyValues[1] = CachedData.getInstance().getLoginUserInfo().getPassword();
			propertyValues[2] = CachedData.getInstance().getLoginUserInfo().getImei();
			propertyValues[3] = groupId;
			SoapPrimitive sp = (SoapPrimitive) WebServiceRunTime.DoWebserviceMethod(
					AppConfig.getPttServiceUrl(),
					WebServiceMethod_ChangeGroup, propertyNames,propertyValues);
			return sp.toString().equalsIgnoreCase("true");
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.write("DoActivatedGroup Error:" + e.toString());
			return false;
		}
	}
	
	private final static String WebServiceMethod_CancelMonitorGroup = "CancelMonitorGroup";
	/**
	 * Same request shape and error handling as DoChangeMonitorGroup, calling CancelMonitorGroup.
	 */
	public static boolean DoCancelActivatedGroup(String groupId) throws Exception
	{
		try {
			String[] propertyNames = new String[4];// 参数名
			propertyNames[0] = "username";
			propertyNames[1] = "password";
			propertyNames[2] = "imei";
			propertyNames[3] = "groupid";

			String[] propertyValues = new String[4];// 参数值
			propertyValues[0] = CachedData.getInstance().getLoginUserInfo().getUserAccount();
			propertyValues[1] = CachedData.getInstance().getLoginUserInfo().getPassword();
			propertyValues[2] = CachedData.getInstance().getLoginUserInfo().getImei();
			propertyValues[3] = groupId;
			SoapPrimitive sp = (SoapPrimitive) WebServiceRunTime.DoWebserviceMethod(
					AppConfig.getPttServiceUrl(),
					WebServiceMethod_CancelMonitorGroup, propertyNames,propertyValues);
			return sp.toString().equalsIgnoreCase("true");
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.write("DoCancelActivatedGroup Error:" + e.toString());
			return false;
		}
	}
	
	private final static String WebServiceMethod_DeleteGroup  = "DeleteGroup";
	/**
	 * The reply is thrown away, so failure shows only as an exception from the call, which is not
	 * caught here.
	 */
	public static void DeleteGroup(int groupID) throws Exception{
		String[] propertyNames = new String[4];// 参数名
		propertyNames[0] = "ua";
		propertyNames[1] = "psw";
		propertyNames[2] = "imei";
		propertyNames[3] = "gid";
		
		String[] propertyValues = new String[4];// 参数值
		propertyValues[0] = CachedData.getInstance().getLoginUserInfo().getUserAccount();
		propertyValues[1] = CachedData.getInstance().getLoginUserInfo().getPassword();
		propertyValues[2] = CachedData.getInstance().getLoginUserInfo().getImei();
		propertyValues[3] = String.valueOf(groupID);
		WebServiceRunTime.DoWebserviceMethod(
				AppConfig.getPttServiceUrl(),
				WebServiceMethod_DeleteGroup, propertyNames,
				propertyValues);
	}
	
	private final static String WebServiceMethod_CreateTempGroup = "CreateTempGroup2";
	/**
	 * Creates a group from a name and a personids string passed through unchanged, adding the
	 * login user's department id, and returns the integer the service replies with.
	 */
	public static int CreateTempGroup(String groupName, String personids, boolean isforce, int orgid) throws Exception
	{
		String[] propertyNames = new String[8];// 参数名
		propertyNames[0] = "username";
		propertyNames[1] = "password";
		propertyNames[2] = "imei";
		propertyNames[3] = "groupname";
		propertyNames[4] = "departid";
		propertyNames[5] = "personids";
		propertyNames[6] = "isforce";
		propertyNames[7] = "orgid";

		String[] propertyValues = new String[8];// 参数值
		propertyValues[0] = CachedData.getInstance().getLoginUserInfo().getUserAccount();
		propertyValues[1] = CachedData.getInstance().getLoginUserInfo().getPassword();
		propertyValues[2] = CachedData.getInstance().getLoginUserInfo().getImei();
		propertyValues[3] = groupName;
		propertyValues[4] = String.valueOf(CachedData.getInstance().getLoginUserInfo().getDepartID());
		propertyValues[5] = personids;
		// The flag is encoded as "1" or "0" here, unlike orgbydepart elsewhere, which goes as
		// "true" or "false".
		propertyValues[6] = isforce?"1":"0";
		propertyValues[7] = String.valueOf(orgid);
		
		Object res = WebServiceRunTime.DoWebserviceMethod(
				AppConfig.getPttServiceUrl(),
				WebServiceMethod_CreateTempGroup, propertyNames,
				propertyValues);
		
		// The reply text is parsed as a decimal integer, so non-numeric text throws
		// NumberFormatException to the caller; a null reply gives -1.
		if(res!=null) return Integer.valueOf(((SoapPrimitive)res).toString());
		return -1;
	}
	
	
	/**
	 * Starts a new thread so the request does not block the caller's thread; it calls a QueryUsers
	 * operation through the overload that takes an explicit namespace and a URL built from the PTT
	 * server IP on port 39080.
	 */
	public static void testInterface(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String[] params = new String[6];
					params[0] = "currentUserID";
					params[1] = "currentUserName";
					params[2] = "password";
					params[3] = "userNameOrResNameToQuery";
					params[4] = "pageNum";
					params[5] = "pageSize";
					// Values go as Object[] here rather than String[], so the user id and the page
					// numbers 1 and 10 are passed as integers.
					Object[] values = new Object[6];
					values[0] = CachedData.getInstance().getLoginUserInfo().getUserID();
					values[1] = CachedData.getInstance().getLoginUserInfo().getUserAccount();
					values[2] = CachedData.getInstance().getLoginUserInfo().getPassword();
					values[3] = "1";
					values[4] = 1;
					values[5] = 10;
					SoapPrimitive res = (SoapPrimitive) WebServiceRunTime
							.DoWebserviceMethod("http://www.vendor.example/PttService2/", "http://"
									+ AppConfig.getPttServerIp()
									+ ":39080/PttService?wsdl",
									"QueryUsers", params,
									values);
					Log.i("TEST2", "res "+res.toString());
					// The parsed list stays local to run() and is discarded when the thread ends;
					// only exceptions leave a trace, written under the "TEST" tag.
					List<PersonInfo> lstPersonInfo = new ArrayList<PersonInfo>();
					if(res!=null){
						JSONArray array = new JSONArray(res.toString());
						for(int i=0;i<array.length();i++){
							JSONObject obj =array.getJSONObject(i);
							PersonInfo person = new PersonInfo(obj.toString());
							lstPersonInfo.add(person);
						}
					}
				} catch (Exception e) {
					LogHelper.write("TEST",e.toString());
				}
			}
		}).start();
	}
}
