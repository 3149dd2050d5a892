/*
 * Packet that describes a group: its ID, name, type, organization code, force-insert flag, and
 * creator name and account. It converts to and from JSON through the Packet base helpers, and
 * parse errors are printed and swallowed. Several accessors are named differently from their
 * fields (getID, getName, getOrgID). Anything that maps JSON keys through accessors sees those
 * names rather than the field names.
 */
package com.evrelin.ptt.packet;

import com.evrelin.tcp.packet.Packet;

public class NTGP extends Packet {
	public NTGP(){
		
	}
	public NTGP(String json){
		FromJson(json);
	}
	
	
    private int GroupID;// 获取或设置群组ID
    public int getID() { return GroupID; }
    public void setID(int id) { GroupID = id; }

    private String GroupName = "";// 获取或设置群组名称

    public String getName() { return GroupName; }
    public void setName(String name) { GroupName = name; }

    private int Type;// 获取或设置群组类型

    public int getType() { return Type; }
    public void setType( int type) { this.Type = type; }

    private int orgid = 0;// 获取或设置群所在组织代码

    public int getOrgID() { return orgid; }
    public void setOrgID(int id) { this.orgid = id; }

    private boolean IsForce = false;// 获取或设置是否强插（true：强插，false：不强插）

    public boolean getIsForce() { return IsForce; }
    public void setIsForce( boolean value) { this.IsForce = value; }

    private String Creater = "";// 获取或设置群组创建人名称

    /**
     * Only accessor here that guards against null. setCreater(null), or a parse that stores null,
     * reads back as an empty string, while the other string getters return whatever is stored.
     */
    public String getCreater() {
    	if ( Creater == null)
    		return "";
    	else
    		return Creater; 
    }
    public void setCreater( String creater) { this.Creater = creater; }
  
    private String CreaterAccount = "";// 获取或设置群组创建人账号

    public String getCreaterAccount() { return CreaterAccount; }
    public void setCreaterAccount( String createrAccount) { this.CreaterAccount = createrAccount; }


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
