/*
 * Notice that a person's online state changed: a person id and a flag that starts false.
 */
package com.evrelin.main.packet;

import com.evrelin.tcp.packet.Packet;

import org.json.JSONException;
import org.json.JSONObject;

// 用户在线状态变化包
public class UOCP extends Packet {

    private int PersonID;
    private boolean IsOnline = false;

    public UOCP() {
    }

    /**
     * Reads PersonID, then IsOnline, with org.json; a missing or mistyped key throws
     * JSONException, which is caught, so input with only PersonID 7 leaves IsOnline false.
     */
    public UOCP(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            PersonID = obj.getInt("PersonID");
            IsOnline = obj.getBoolean("IsOnline");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getPID() {
        return PersonID;
    }

    public void setPID(int pid) {
        this.PersonID = pid;
    }

    public boolean getIsOnline() {
        return IsOnline;
    }

    public void setIsOnline(boolean isOnline) {
        this.IsOnline = isOnline;
    }

    @Override
    public void FromJson(String json) {
        // A separate route from the constructor: toJavaBean maps the fields, and failures are only
        // printed.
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
