/*
 * Carries one group id, 0 by default, under the accessor name GroupID; only the implicit
 * no-argument constructor exists, so parsing means calling FromJson afterwards.
 */
package com.evrelin.main.packet;

import com.evrelin.tcp.packet.Packet;

public class SubcribeGroupGPSPacket extends Packet {

    private int mID = 0;

    public int getGroupID() {
        return mID;
    }

    public void setGroupID(int id) {
        this.mID = id;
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
