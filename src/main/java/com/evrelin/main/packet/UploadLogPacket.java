/*
 * Request tied to one log date held as text, empty by default; the String constructor parses
 * through FromJson, which prints and swallows any exception from toJavaBean.
 */
package com.evrelin.main.packet;

import com.evrelin.tcp.packet.Packet;

public class UploadLogPacket extends Packet {

    private String mlogdate = "";

    public UploadLogPacket() {
        super();
    }

    public UploadLogPacket(String json) {
        super();
        FromJson(json);
    }

    public String getLogDate() {
        return mlogdate;
    }

    public void setLogDate(String logdate) {
        this.mlogdate = logdate;
    }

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
