/*
 * Reboot request with an int Type, 0 by default, and a sender name; lacking overrides, its JSON
 * handling, including the String constructor's FromJson call, is Packet's.
 */
package com.evrelin.main.packet;

import com.evrelin.tcp.packet.Packet;

public class RequestRebootPacket extends Packet {

    private int Type = 0;
    private String FromUser= "";

    public RequestRebootPacket() {
        super();
    }

    public RequestRebootPacket(String json) {
        super();
        FromJson(json);
    }

    public int getType() {
        return Type;
    }

    public void setType(int type) {
        Type = type;
    }

    public String getFromUser() {
        return FromUser;
    }

    public void setFromUser(String user) {
        FromUser = user;
    }
}
