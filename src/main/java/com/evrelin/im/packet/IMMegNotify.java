package com.evrelin.im.packet;

import com.evrelin.tcp.packet.Packet;

/**
 * 服务器通过TCP/UDP推送的新消息通知：{"Class":"IMMegNotify","Key":"..."}。
 * Key 为 "youhaveunreadim" 时表示有离线消息，否则为 GetIMMessage 的消息键。
 */
public class IMMegNotify extends Packet {
    private String mKey = "";

    public IMMegNotify(String json) {
        FromJson(json);
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }
}
