/*
 * Extends Android's Location with a location type code, city, street, satellite count and
 * coordinate type, so fixes from either SDK or from the platform share one class.
 * getLocTypeDescription turns the type code into a readable label that toString uses. toJsonObject
 * builds a JSON object with user, position, type, motion and time fields. It fills the user ID and
 * account from the current session or, when no one is logged in, from the last saved login.
 */
package com.evrelin.main.location;

import android.content.Context;
import android.location.Location;

import com.evrelin.core.SessionState;
import com.evrelin.main.support.AppContextHolder;
import com.evrelin.main.support.device2.DateFormats;
import com.evrelin.main.support.device2.PubPreferences;
import com.evrelin.util.Util;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MyLocation extends Location {

    /**
     * Stays -1 until a source sets it, and getLocTypeDescription renders that as "unknowntype:-1".
     */
    private int locType = -1;//定位类型
    private String city = "";//定位城市
    private String street = null;//街道
    private int satelliteNumber = 0;//卫星数量

    /**
     * 0 by default; the platform constructor sets 2, and the Baidu manager copies its own setting,
     * where 3 means gcj02 coordinates were requested.
     */
    private int coordType = 0;//坐标类型



    public MyLocation() {
        super("myrovider");

    }

    /**
     * Copies every field of the platform fix, marks it as type 61, which getLocTypeDescription
     * reports as a GPS result, and sets coordinate type 2.
     */
    public MyLocation(Location gps) {
        super(gps);
        setLocType(61);
        setCoordType(2);
    }

    public int getLocType() {
        return locType;
    }

    public void setLocType(int locType) {
        this.locType = locType;
    }

    public String getLocTypeDescription() {
        // Codes 1 and 61 share the GPS label, and every other listed code gets its own label with
        // the number appended. For example, 161 gives "TypeNetWorkLocation(161)", and any unlisted
        // code becomes "unknowntype:" plus the code.
        switch (locType) {
            case 1:
            case 61://61：GPS定位结果
                return "TypeGpsLocation(" + this.locType + ")";

            case 161://161：由网络定位结果
                return "TypeNetWorkLocation(" + this.locType + ")";
            case 67://67：离线定位失败
                return "TypeOffLineLocationFail(" + this.locType + ")";
            case 65://65：定位缓存的结果
                return "TypeCacheLocation(" + this.locType + ")";
            case 68://68：网络连接失败时，查找本地离线定位时对应的返回结果
                return "TypeOffLineLocationNetworkFail(" + this.locType + ")";
            case 167://167: 服务端定位失败
                return "TypeServerError(" + this.locType + ")";
            case 62://62：无法获取有效定位依据
                return "TypeCriteriaException(" + this.locType + ")";
            case 63://63：网络异常
                return "TypeNetWorkException(" + this.locType + ")";
            case 66://66: 离线定位结果。通过requestOfflineLocaiton调用时对应的返回结果
                return "TypeOffLineLocation(" + this.locType + ")";
            case 7:
                return "TYPE_AMAP(" + this.locType + ")";
            case 2:
                return "TYPE_SAME_REQ(" + this.locType + ")";
            case 3:
                return "TYPE_FAST(" + this.locType + ")";
            case 4:
                return "TYPE_FIX_CACHE(" + this.locType + ")";
            case 5:
                return "TYPE_WIFI(" + this.locType + ")";
            case 6:
                return "TYPE_CELL(" + this.locType + ")";
            case 8:
                return "TYPE_OFFLINE(" + this.locType + ")";
            case 9:
                return "TYPE_LAST_LOCATION_CACHE(" + this.locType + ")";
            default:
                return "unknowntype:" + this.locType;
        }
    }

    public String getCity() {
        // Both city and street can hold null through their setters, so both getters return an
        // empty string instead.
        return city == null ? "" : city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStreet() {
        return street == null ? "" : street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public void setSatelliteNumber(int satelliteNumber) {
        this.satelliteNumber = satelliteNumber;
    }

    public int getSatelliteNumber() {
        return satelliteNumber;
    }

    public int getCoordType() {
        return coordType;
    }

    public void setCoordType(int coordType) {
        this.coordType = coordType;
    }

    @Override
    public String toString() {
        return "time="+ Util.formatDateTime(getTime()) +
                ",locType="+ getLocTypeDescription() +
                ",speed="+ getSpeed() +
                ",accuracy="+ getAccuracy() +
                ",lat="+ getLatitude() +
                ",lng="+ getLongitude() +
                ",SatelliteNumber="+ getSatelliteNumber();
    }

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            int userID = SessionState.getInstance().getUserInfo().getUserID();
            String userAccount = SessionState.getInstance().getUserInfo().getUserAccount();
            // A user ID of 0 from the session is taken as not logged in.
            if(userID == 0){
                try {//未登录时取上一次登录的用户
                    Context context = AppContextHolder.getInstance().getAppContext();
                    // If no app context is held, the fallback is skipped and the session's 0 and
                    // account are sent unchanged. When the fallback runs, a missing saved ID gives
                    // -1 and a missing account gives an empty string.
                    if (context != null) {
                        userID = PubPreferences.getInt(context, "last-id", -1);
                        userAccount = PubPreferences.getString(context, "last-account", "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            json.put("userid", userID);//用户id
            json.put("account", userAccount);//用户帐号
            json.put("lat", getLatitude());
            json.put("lng", getLongitude());
            json.put("loctype", locType);//定位类型
            json.put("bearing", getBearing());
            json.put("speed", getSpeed());
            json.put("ts", getTime());//时间戳
            json.put("time", DateFormats.dateTimeFormat.format(new Date(getTime())));//上报时间
            // Accuracy is truncated to whole units, so 12.7 becomes 12.
            json.put("accuracy", (int) getAccuracy());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The object is returned even if a put failed midway, and then it holds only the keys
        // added before the failure.
        return json;
    }
}
