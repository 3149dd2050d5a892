/*
 * Packet carrying one user name. It is built empty or parsed from JSON text, and turned back into
 * JSON through the conversion methods inherited from Packet.
 */
package com.evrelin.tcp.packet;

public class HandedPacket extends Packet {
    public HandedPacket() {

    }

    public HandedPacket(String strPacket) {
        FromJson(strPacket);
    }

    private String _username = "";

    public String getUserName() {
        return _username;
    }

    public void setUserName(String value) {
        _username = value;
    }

    /**
     * Parse failures are printed and swallowed, so the name keeps its previous or empty value.
     */
    @Override
    public void FromJson(String jsonPacket) {
        try {
            toJavaBean(this, jsonPacket);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toJson() {
        return toJSON(this).toString();
    }
}
