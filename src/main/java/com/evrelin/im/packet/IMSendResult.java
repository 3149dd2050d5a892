package com.evrelin.im.packet;

import com.evrelin.tcp.packet.Packet;

/**
 * SendIMMessage.aspx 的回复：{"ResultCode":0,"Message":""}，ResultCode 为 0 表示发送成功。
 */
public class IMSendResult extends Packet {
    private int mResultCode = -1;
    private String mMessage = "";

    public IMSendResult() {
    }

    public IMSendResult(String json) {
        FromJson(json);
    }

    public int getResultCode() {
        return mResultCode;
    }

    public void setResultCode(int resultCode) {
        mResultCode = resultCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }
}
