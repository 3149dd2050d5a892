/*
 * Message carrying a sender, a recipient and an on/off flag, converted to and from JSON through
 * the Packet base helpers.
 */
package com.evrelin.main.packet;

import com.evrelin.tcp.packet.Packet;

public class EnableLogGPSPacket extends Packet {

    private String FromUser = "";
    private String ToUser = "";
    private boolean Enable = false;

    public EnableLogGPSPacket() {
        super();
    }

    /**
     * Parses at construction; a malformed string does not throw, because FromJson catches and
     * prints every exception.
     */
    public EnableLogGPSPacket(String json) {
        super();
        FromJson(json);
    }

    public String getFromUser() {
        return FromUser;
    }

    public void setFromUser(String fromUser) {
        FromUser = fromUser;
    }

    public String getToUser() {
        return ToUser;
    }

    public void setToUser(String toUser) {
        ToUser = toUser;
    }

    public boolean getEnable() {
        return Enable;
    }

    public void setEnable(boolean enable) {
        Enable = enable;
    }

    @Override
    public void FromJson(String json) {
        try {
            // Passes this object as the target of the inherited toJavaBean helper.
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
