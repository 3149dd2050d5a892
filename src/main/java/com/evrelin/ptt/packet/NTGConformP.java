/*
 * Packet that holds a group ID, a creator account, a user account and a boolean result, and
 * round-trips as JSON through the Packet base helpers. The string constructor delegates to
 * FromJson, which prints and swallows any parse error. A bad payload therefore yields an object
 * with GID 0, empty accounts and result false instead of an exception.
 */
package com.evrelin.ptt.packet;

import com.evrelin.tcp.packet.Packet;

public class NTGConformP extends Packet {
	public NTGConformP(){
		
	}
	public NTGConformP(String json){
		FromJson(json);
	}
	
    private int GID = 0;
    public int getGID()
    {
        return GID;
    }
    public void setGID(int  gID)
    {
        GID = gID;
    }
	
    private String CreaterAccount = "";
    public String getCreaterAccount()
    {
        return CreaterAccount;
    }
    public void setCreaterAccount(String createrAccount)
    {
        CreaterAccount = createrAccount;
    }
    
    private String UserAccount = "";
    public String getUserAccount()
    {
        return UserAccount;
    }
    public void setUserAccount(String userAccount)
    {
        UserAccount = userAccount;
    }
    
    private boolean Result = false;
    public boolean getResult()
    {
        return Result;
    }
    public void setResult(boolean result)
    {
        Result = result;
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
