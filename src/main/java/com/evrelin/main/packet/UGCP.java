/*
 * Notice that a person moved to a new group, held as two ints.
 */
package com.evrelin.main.packet;

import com.evrelin.tcp.packet.Packet;

import org.json.JSONException;
import org.json.JSONObject;

// 用户组变化数据包
public class UGCP extends Packet {

    private int PersonID;
    private int NewGroupID;

    public UGCP() {
    }

    /**
     * Reads PersonID, then NewGroupID, directly with org.json; getInt throws on a missing or
     * non-numeric key and the catch stops there, so input holding only PersonID 7 gives PersonID 7
     * and NewGroupID 0.
     */
    public UGCP(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            PersonID = obj.getInt("PersonID");
            NewGroupID = obj.getInt("NewGroupID");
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

    public int getNGID() {
        return NewGroupID;
    }

    public void setNGID(int ngid) {
        this.NewGroupID = ngid;
    }

    @Override
    public void FromJson(String json) {
        // Unlike the constructor, this route maps fields through toJavaBean, and any exception is
        // printed and swallowed.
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
