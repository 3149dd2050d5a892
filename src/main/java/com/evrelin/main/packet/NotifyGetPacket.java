/*
 * Holds an int Type and a String Key; with no JSON overrides of its own, the String constructor's
 * FromJson call runs Packet's version.
 */
package com.evrelin.main.packet;

import com.evrelin.tcp.packet.Packet;

public class NotifyGetPacket extends Packet {

    private int Type;
    private String Key = "";

    public NotifyGetPacket() {
        super();
    }

    public NotifyGetPacket(String json) {
        super();
        FromJson(json);
    }

    public int getType() {
        return Type;
    }

    public void setType(int type) {
        Type = type;
    }

    public String getKey() {
        return Key;
    }

    public void setKey(String key) {
        Key = key;
    }
}
