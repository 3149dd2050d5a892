/*
 * Cancels a video chat request, naming the sending account and ID and the receiving account, and
 * converts to and from JSON via Packet's toJSON and toJavaBean helpers.
 */
package com.evrelin.media.packet;

import com.evrelin.tcp.packet.Packet;

public class VideoChatCancelPacket extends Packet
{
	private String mfromuseraccount = "";//request sender
	private int mfromuserid = 0;
	private String mtouseraccount = "";//request receiver
	
	public VideoChatCancelPacket()
	{
		
	}
	
	public VideoChatCancelPacket(String FromJson)
	{
		FromJson(FromJson);
	}
	
	public String getFromUserAccount() {
		return mfromuseraccount;
	}

	public void setFromUserAccount(String fromuser) {
		mfromuseraccount = fromuser;
	}
	
	public int getFromUserID() {
		return mfromuserid;
	}

	public void setFromUserID(int fromuserid) {
		mfromuserid = fromuserid;
	}
	
	public String getToUserAccount() {
		return mtouseraccount;
	}

	public void setToUserAccount(String touser) {
		mtouseraccount = touser;
	}
	
	@Override
	public void FromJson(String jsonMsg) {
		try
		{
			// Exceptions are printed and swallowed, so the String constructor returns normally
			// even for malformed input and leaves no error for the caller to check.
			toJavaBean(this, jsonMsg);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

	}

	@Override
	public String toJson() {
        return toJSON(this).toString();
	}

}
