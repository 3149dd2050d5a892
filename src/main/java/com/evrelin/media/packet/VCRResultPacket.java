/*
 * Holds a numeric result sent from one user account to another, with -1 as the default until a
 * result is set, and converts to and from JSON through Packet's toJSON and toJavaBean helpers.
 */
package com.evrelin.media.packet;

import com.evrelin.tcp.packet.Packet;

public class VCRResultPacket extends Packet
{
	private int Result = -1;//Result = -1, default value
	private String mfromuseraccount = "";//Result sender
	private String mtouseraccount = "";//Result receiver
	public VCRResultPacket()
	{
		
	}
	
	public VCRResultPacket(String FromJson)
	{
		FromJson(FromJson);
	}
	
	public int getResult() {
		return Result;
	}

	public void setResult(int result) {
		Result = result;
	}
	
	public String getFromUserAccount() {
		return mfromuseraccount;
	}

	public void setFromUserAccount(String fromuser) {
		mfromuseraccount = fromuser;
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
			// Parse errors are printed and swallowed, so Result stays -1 if nothing assigned it.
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
