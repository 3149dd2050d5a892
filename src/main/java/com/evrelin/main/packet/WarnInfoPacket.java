/*
 * Warning record with an id, a type code and its description, a message, a fire time as text, and
 * the user's phone and name. It overrides no JSON methods, so the String constructor's FromJson
 * call and any JSON output come from Packet.
 */
package com.evrelin.main.packet;

import com.evrelin.tcp.packet.Packet;

public class WarnInfoPacket  extends  Packet{
	
   /**
    * ID and Type have no initializer and so default to 0, while every String field starts empty
    * instead of null.
    */
   private int ID ;
	
   private int Type; 
   private String TypeDesc = "";
   private String Messsage = "";
   private String FireTime = "";
   
   private String UserPhone = "";
   private String UserName = "";

    public WarnInfoPacket() {
        super();
    }

    public WarnInfoPacket(String json) {
        super();
        FromJson(json);
    }
    
    //Get Set
    public int getID() {
        return ID;
    }

    public void setID(int id) {
    	ID = id;
    }
    
    public int getType() {
        return Type;
    }
    
    public void setType(int type) {
    	Type = type;
    }
    
    public String getTypeDesc() {
    	return TypeDesc;
    }
    
    public void setTypeDesc(String desc) {
    	TypeDesc = desc;
    }
    
    /**
     * Field and accessors both use the spelling Messsage, so code that looks for getMessage will
     * not find it here.
     */
    public String getMesssage() {
    	return Messsage;
    }
    
    public void setMesssage(String message) {
    	Messsage = message;
    }
    
    public String getFireTime() {
    	return FireTime;
    }
    
    public void setFireTime(String firetime) {
    	FireTime = firetime;
    }
    
    public String getUserPhone() {
    	return UserPhone;
    }
    
    public void setUserPhone(String userphone) {
    	UserPhone = userphone;
    }
    
    public String getUserName() {
    	return UserName;
    }
    
    public void setUserName(String username) {
    	UserName = username;
    }
}
