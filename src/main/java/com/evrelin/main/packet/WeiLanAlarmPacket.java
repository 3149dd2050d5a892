/*
 * Alarm record with an id, the user's phone and name, a type code and its description, a message,
 * an alarm time and a status code, converted to and from JSON by the Packet helpers.
 */
package com.evrelin.main.packet;

import com.evrelin.tcp.packet.Packet;

import java.util.Calendar;
import java.util.Date;

public class WeiLanAlarmPacket extends Packet {

    private int mID;
    private String UserPhone="";
    private String UserName="";
    private int Type=0;
    private String mTypeDesc = "";
    private String Message = "";
    /**
     * Each instance is stamped with its creation time, so an alarm made with the no-argument
     * constructor already carries that moment until setAlarmTime replaces it.
     */
    private Date AlarmTime = Calendar.getInstance().getTime();   // 产生报警时间
    /**
     * Starts at 0; its accessors are the capitalised GetStatus and SetStatus, unlike the other
     * getters here.
     */
    private int Status = 0;

    public WeiLanAlarmPacket() {
        super();
    }

    public WeiLanAlarmPacket(String json) {
        super();
        FromJson(json);
    }

    public int getID() { return mID; }

    public void setID(int id) { this.mID = id; }

    public String getUserPhone() {
        return UserPhone;
    }

    public void setUserPhone(String phone) {
        UserPhone = phone;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String name) {
        UserName = name;
    }

    public int getType() {
        return Type;
    }

    public void setType(int type) {
        Type = type;
    }

    public String getTypeDesc(){ return mTypeDesc; }

    public void setTypeDesc(String type) { mTypeDesc = type; }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public Date getAlarmTime() {
        return AlarmTime;
    }

    public void setAlarmTime(Date time) {
        AlarmTime = time;
    }

    public int GetStatus()  { return  Status;}

    public void SetStatus(int status) { Status= status;}

    /**
     * Prints and swallows any exception from toJavaBean, so construction from a bad string still
     * yields an object.
     */
    @Override
    public void FromJson(String json) {
        try {
            toJavaBean(this, json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toJson() {
        return toJSON(this).toString();
    }
}
