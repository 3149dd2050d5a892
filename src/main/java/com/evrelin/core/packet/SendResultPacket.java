/*
 * Carries the outcome of a send as a success flag, a reason text, a file length and a stop-upload
 * flag, and converts itself to and from JSON through the helpers inherited from Packet.
 */
package com.evrelin.core.packet;

import android.text.TextUtils;

import com.evrelin.tcp.packet.Packet;

public class SendResultPacket extends Packet
{
    public boolean getResult() {return mResult;}
	public void setResult(boolean mResult) {	this.mResult = mResult;	}
	private boolean mResult =false;    //是否成功
	/**
	 * Returns an empty string in place of a null or empty value, so callers can use the message
	 * without a null check.
	 */
	public String getMessage() {return TextUtils.isEmpty( mMessage)?"": mMessage;}
    public void setMessage(String mMessage) {    this.mMessage = mMessage;    }
    private String mMessage="";       //成功为空,失败为原因
    
    public long getFileLength() { return FileLength;  }
	public void setFileLength(long fileLength) {FileLength = fileLength;	}
    private long FileLength=0;        //文件日志有效大小，为0则代表全传
    

	public boolean GetIsNeedStopUpload() {
		return IsNeedStopUpload;
	}

	public void SetIsNeedStopUpload(boolean isNeedStopUpload) {
		IsNeedStopUpload = isNeedStopUpload;
	}

	private boolean IsNeedStopUpload=false;//是否需要停止上传
    

	public SendResultPacket(){
	}

	public SendResultPacket(String json){
		FromJson(json);
	}
    
    /**
     * Parse failures are printed and swallowed, so a bad string leaves any field not yet filled at
     * its default.
     */
    @Override
	public void FromJson(String json)
	{
		 try {
				toJavaBean(this, json);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public  String toJson()
    {
    	return  toJSON(this).toString();
    }    
}
