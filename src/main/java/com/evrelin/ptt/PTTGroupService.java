/*
 * Wraps the PTT SOAP web service for groups, organisations and members, and builds every call the
 * same way. Parallel paramName and paramValue arrays, whose entries pair by index, go to the
 * inherited DoWebserviceMethod together with a service URL from AppConfig. Account, password and
 * IMEI come from the user info held by SessionState, so that info must be populated before any
 * call. List methods parse the reply text as a JSON array and wrap each element in an entity,
 * while the monitor-group calls treat a reply of true, in any letter case, as success.
 */
package com.evrelin.ptt;

import android.util.Log;

import com.evrelin.core.AppConfig;
import com.evrelin.core.SessionState;
import com.evrelin.core.entity.GroupOrg;
import com.evrelin.core.entity.PTTGroup;
import com.evrelin.core.entity.PersonInfo;
import com.evrelin.util.LogHelper;
import com.evrelin.util.WebServiceRunTime;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapPrimitive;

public class PTTGroupService extends WebServiceRunTime {

    /**
     * 获取我所有的对讲组
     *
     * @throws JSONException
     */
    public static List<PTTGroup> fetchUserGroups(boolean orgbydepart) throws JSONException {
        // A null reply leaves this list empty; a reply that is not a JSON array throws
        // JSONException to the caller.
        List<PTTGroup> result = new ArrayList<>();
        String methodName = "GetUserPTTGroups";
        // The usertype value is fixed at 0, and orgbydepart goes out as the text true or false.
        String[] paramName = new String[]{"username", "password", "imei", "personid", "departid", "usertype", "orgbydepart"};
        String[] paramValue = new String[]{SessionState.getInstance().getUserInfo().getUserAccount(), SessionState.getInstance().getUserInfo().getPassword(),
                SessionState.getInstance().getUserInfo().getImei(), String.valueOf(SessionState.getInstance().getUserInfo().getUserID()),
                String.valueOf(SessionState.getInstance().getUserInfo().getDepartID()), String.valueOf(0), String.valueOf(orgbydepart).toLowerCase()};
        // This call and fetchParentOrgTree take their URL from getPttServiceUrl, while the other
        // calls in this class use buildPttServiceUrl.
        SoapPrimitive sp = (SoapPrimitive) DoWebserviceMethod(AppConfig.getPttServiceUrl(), methodName, paramName, paramValue);
        if (sp != null) {
            Log.i("TEST", "res " + sp.toString());
            JSONArray array = new JSONArray(sp.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // Each element is handed to PTTGroup as its JSON text, so reading the individual
                // fields is left to that constructor.
                result.add(new PTTGroup(o.toString()));
            }
        }
        return result;
    }

    /**
     * 同步对讲组
     *
     * @throws JSONException
     */
    public static List<PTTGroup> syncGroups(String syncTime) throws JSONException {
        // Asks for groups relative to syncTime, which is forwarded unchanged as lastsynctime; the
        // reply is parsed as in fetchUserGroups, and a null reply yields an empty list.
        List<PTTGroup> result = new ArrayList<>();
        String methodName = "SyncPTTGroups";
        String[] paramName = new String[]{"ua", "psw", "imei", "pid", "lastsynctime"};
        String[] paramValue = new String[]{SessionState.getInstance().getUserInfo().getUserAccount(), SessionState.getInstance().getUserInfo().getPassword(),
                SessionState.getInstance().getUserInfo().getImei(), String.valueOf(SessionState.getInstance().getUserInfo().getUserID()), syncTime};
        SoapPrimitive sp = (SoapPrimitive) DoWebserviceMethod(AppConfig.buildPttServiceUrl(), methodName, paramName, paramValue);
        Log.e("Talkhub.DoSyncUser", "DoSyncUserPTTGroups Object:" + sp);
        if (sp != null) {
            JSONArray array = new JSONArray(sp.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                result.add(new PTTGroup(o.toString()));
            }
        }
        return result;
    }


    /**
     * 获取对讲组下所有组织机构
     */
    public static List<GroupOrg> fetchParentOrgTree(List<Integer> ppartent, boolean orgBydepart) throws JSONException {
        // A null or empty id list returns an empty list without calling the service; the guard
        // also keeps the trailing-comma removal below from running on an empty buffer.
        if (ppartent == null || ppartent.size() <= 0) {
            return new ArrayList<GroupOrg>(0);
        }
        // Joins the ids with commas, for example [3, 8, 12] first builds "3,8,12," and becomes
        // "3,8,12" once the last comma is dropped.
        StringBuffer parroids = new StringBuffer();
        for (Integer integer : ppartent) {
            parroids.append(String.valueOf(integer));
            parroids.append(',');
        }
        parroids.deleteCharAt(parroids.length() - 1);// 删除最后一个逗号
        String methodName = "GetParentOrgTree";
        String[] paramName = new String[]{"ua", "psw", "imei", "orgids", "orgbydepart"};
        String[] paramValue = new String[]{SessionState.getInstance().getUserInfo().getUserAccount(), SessionState.getInstance().getUserInfo().getPassword(),
                SessionState.getInstance().getUserInfo().getImei(), parroids.toString(), String.valueOf(orgBydepart).toLowerCase()};
        SoapPrimitive sp = (SoapPrimitive) DoWebserviceMethod(AppConfig.getPttServiceUrl(), methodName, paramName, paramValue);
        List<GroupOrg> result = new ArrayList<>();
        if (sp != null) {
            JSONArray array = new JSONArray(sp.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                result.add(new GroupOrg(o.toString()));
            }
        }
        return result;
    }

    /**
     * 获取组内人员
     *
     * @param groupid     所在组id
     * @param lastpersonid 已取回的最后一个人员id
     * @throws JSONException
     */
    public static List<PersonInfo> fetchGroupPersons(int groupid, int lastpersonid) throws JSONException {
        // Fetches members of groupid; lastpersonid marks the last member already received, so
        // repeated calls can continue from where the previous one ended.
        String methodName = "GetPTTGroupPersonsLoop";
        String[] paramName = new String[]{"username", "password", "imei", "groupid", "lastpersonid"};
        String[] paramValue = new String[]{SessionState.getInstance().getUserInfo().getUserAccount(), SessionState.getInstance().getUserInfo().getPassword(),
                SessionState.getInstance().getUserInfo().getImei(), String.valueOf(groupid), String.valueOf(lastpersonid)};
        SoapPrimitive r = (SoapPrimitive) DoWebserviceMethod(AppConfig.buildPttServiceUrl(), methodName, paramName, paramValue);
        Log.e("===================", r + "\n" + groupid);
        if (r != null) {
            JSONArray ja = new JSONArray(r.toString());
            List<PersonInfo> list = new ArrayList<>();
            for (int i = 0; i < ja.length(); i++) {
                JSONObject o = ja.getJSONObject(i);
                // Any non-zero status is rewritten and 0 is kept: with groupid 5, a member with
                // status 3 whose own group is 5 ends with status 2, and one whose group is 7 ends
                // with status 1.
                PersonInfo p = new PersonInfo(o.toString());
                //1,2代表为兼任
                if (p.getStatus() != 0) {
                    //2代表为兼任主组
                    if (p.getGroupID() == groupid) {
                        p.setStatus(2);
                    }
                    //1代表为兼任副组
                    else {
                        p.setStatus(1);
                    }
                }
                list.add(p);
            }
            return list;
        }
        // A null reply gives a new empty list rather than null.
        return new ArrayList<>();
    }

    /**
     * 激活监视组
     *
     * @param groupids 监视组id集合
     * @param currentGroup 当前组id
     */
    public static boolean activateMonitorGroup(int[] groupids, int currentGroup) {
        // Any exception thrown inside, including one from reading a null reply, is printed,
        // written through LogHelper and turned into false.
        try {
            // With a null or empty id array the method returns true without contacting the
            // service.
            if (groupids != null && groupids.length > 0) {
                StringBuffer sb = new StringBuffer();
                // Each int is boxed to Integer for the loop; ids are joined as in
                // fetchParentOrgTree, so {4, 9} becomes "4,9".
                for (Integer integer : groupids) {
                    sb.append(String.valueOf(integer));
                    sb.append(',');
                }
                sb.deleteCharAt(sb.length() - 1);// 删除最后一个逗号
                String methodName = "ActiveMonitorGroup";
                String[] paramName = new String[]{"username", "password", "imei", "groupid", "currentGroupId"};
                String[] paramValue = new String[]{SessionState.getInstance().getUserInfo().getUserAccount(), SessionState.getInstance().getUserInfo().getPassword(),
                        SessionState.getInstance().getUserInfo().getImei(), sb.toString(), String.valueOf(currentGroup)};
                SoapPrimitive sp = (SoapPrimitive) DoWebserviceMethod(AppConfig.buildPttServiceUrl(), methodName, paramName, paramValue);
                Log.i("TEST", "res " + (sp != null ? sp.toString() : "sp is null"));

                // Success only when the reply text equals true ignoring case; any other text gives
                // false.
                return sp.toString().equalsIgnoreCase("true");
            }
            return true;

        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.write("DoActivatedGroup Error:" + e.toString());
        }
        return false;
    }

    /**
     * 切换监视组
     */
    public static boolean changeMonitorGroup(String groupid) {
        // Sends groupid exactly as given; the reply is judged as in activateMonitorGroup, and any
        // exception gives false.
        try {
            String methodName = "ChangeMonitorGroup";
            String[] paramName = new String[]{"username", "password", "imei", "groupid"};
            String[] paramValue = new String[]{SessionState.getInstance().getUserInfo().getUserAccount(), SessionState.getInstance().getUserInfo().getPassword(),
                    SessionState.getInstance().getUserInfo().getImei(), groupid};
            SoapPrimitive sp = (SoapPrimitive) DoWebserviceMethod(AppConfig.buildPttServiceUrl(), methodName, paramName, paramValue);
            return sp.toString().equalsIgnoreCase("true");
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.write("DoActivatedGroup Error:" + e.toString());
        }
        return false;
    }


    /**
     * 取消激活组ID
     */
    public static boolean cancelMonitorGroup(String groupID) {
        try {
            String methodName = "CancelMonitorGroup";
            String[] paramName = new String[]{"username", "password", "imei", "groupid", "currentGroupId"};
            // The currentGroupId argument is read from the session's current group rather than
            // passed in by the caller.
            String[] paramValue = new String[]{SessionState.getInstance().getUserInfo().getUserAccount(), SessionState.getInstance().getUserInfo().getPassword(),
                    SessionState.getInstance().getUserInfo().getImei(), groupID, String.valueOf(SessionState.getInstance().getUserInfo().getCurrentGroup().getID())};
            SoapPrimitive r = (SoapPrimitive) DoWebserviceMethod(AppConfig.buildPttServiceUrl(), methodName, paramName, paramValue);
            return r.toString().equalsIgnoreCase("true");
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.write("DoCancelActivatedGroup Error:" + e.toString());
        }
        return false;
    }


    /**
     * 创建临时组
     *
     * @param groupname 组名
     * @param personids 人员串
     * @param isforce   是否强制
     * @param grouptype 组织机构id
     */
    public static int createTempGroup(String groupname, String personids, boolean isforce, int grouptype) {
        // Returns the integer the service replies with, or -1 when the reply is null; a
        // non-numeric reply throws NumberFormatException, which is not caught in this method.
        String methodName = "CreateTempGroup2";
        String[] paramName = new String[]{"username", "password", "imei", "groupname", "departid", "personids", "isforce", "orgid"};
        String[] paramValue = new String[]{SessionState.getInstance().getUserInfo().getUserAccount(), SessionState.getInstance().getUserInfo().getPassword(),
                SessionState.getInstance().getUserInfo().getImei(), groupname, String.valueOf(SessionState.getInstance().getUserInfo().getDepartID()), personids,
                isforce ? "1" : "0", String.valueOf(grouptype)};
        Object r = DoWebserviceMethod(AppConfig.buildPttServiceUrl(), methodName, paramName, paramValue);
        if (r != null) {
            return Integer.valueOf(((SoapPrimitive) r).toString());
        }
        return -1;
    }

    /**
     * 删除组
     */
    public static void deleteGroup(int groupid) {
        String methodName = "DeleteGroup";
        String[] paramName = new String[]{"ua", "psw", "imei", "gid"};
        String[] paramValue = new String[]{SessionState.getInstance().getUserInfo().getUserAccount(), SessionState.getInstance().getUserInfo().getPassword(),
                SessionState.getInstance().getUserInfo().getImei(), String.valueOf(groupid)};
        // The reply is not read, so this method reports nothing back to its caller.
        DoWebserviceMethod(AppConfig.buildPttServiceUrl(), methodName, paramName, paramValue);
    }

}
