/*
 * Packet that carries only the ID of a group to delete and is serialized through the Packet base's
 * toJavaBean and toJSON helpers. A parse failure is printed and leaves GroupID at 0.
 */
package com.evrelin.ptt.packet;

import com.evrelin.tcp.packet.Packet;

public class DeleteGroupPacket extends Packet {
	public DeleteGroupPacket(){
		
	}
	public DeleteGroupPacket(String json){
		FromJson(json);
	}
	
	private int GroupID;
	public int getGroupID() {
		return GroupID;
	}

	public void setGroupID(int groupID) {
		GroupID = groupID;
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
