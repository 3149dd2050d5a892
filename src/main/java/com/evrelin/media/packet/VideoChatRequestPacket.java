/*
 * Invites a user account to a video chat on a named channel, carrying the sender's name, account
 * and numeric ID, and maps to and from JSON with Packet's toJSON and toJavaBean helpers. Senders
 * fill it through the setters before toJson, and receivers pass the JSON text to the String
 * constructor.
 */
package com.evrelin.media.packet;

import com.evrelin.tcp.packet.Packet;

public class VideoChatRequestPacket extends Packet
{
	private String mchannelname = "";
	private String mfromusername = "";//request sender name
	private String mfromuseraccount = "";//request sender account
	private int mfromuserid = 0;
	private String mtouseraccount = "";//request receiver
	
	public VideoChatRequestPacket()
	{
		
	}
	
	public VideoChatRequestPacket(String FromJson)
	{
		// Field initializers run before this call, so the empty strings and zero ID are the
		// starting values that FromJson may replace.
		FromJson(FromJson);
	}
	
	public String getChannelName() {
		return mchannelname;
	}

	public void setChannelName(String channelname) {
		mchannelname = channelname;
	}	
	
	public String getFromUserName() {
		return mfromusername;
	}

	public void setFromUserName(String fromusername) {
		mfromusername = fromusername;
	}
	
	public String getFromUserAccount() {
		return mfromuseraccount;
	}

	public void setFromUserAccount(String fromuseraccount) {
		mfromuseraccount = fromuseraccount;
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
