/*
 * Command request naming sender, sender's department, task and action as four ints, moved as JSON
 * by the Packet helpers and also marked Serializable. If Packet itself is not Serializable, Java
 * serialization writes only these four fields and runs Packet's no-argument constructor when
 * reading.
 */
package com.evrelin.main.packet;

import com.evrelin.tcp.packet.Packet;

import java.io.Serializable;

// 指令请求数据包
public class RailwayCommandRequest extends Packet implements Serializable {

    private int SenderId;           // 发送者的ID
    private int SenderDepartId;     // 发送者的部门ID
    private int TaskId;             // 指令的ID
    private int Action;             // 操作类型

    public RailwayCommandRequest() {
        super();
    }

    /**
     * Parses at once; bad input raises nothing here because FromJson catches every exception.
     */
    public RailwayCommandRequest(String json) {
        super();
        FromJson(json);
    }

    public int getSenderId() {
        return SenderId;
    }

    public void setSenderId(int senderId) {
        this.SenderId = senderId;
    }

    public int getSenderDepartId() {
        return SenderDepartId;
    }

    public void setSenderDepartId(int departId) {
        this.SenderDepartId = departId;
    }

    public int getTaskId() {
        return TaskId;
    }

    public void setTaskId(int taskId) {
        this.TaskId = taskId;
    }

    public int getAction() {
        return Action;
    }

    public void setAction(int action) {
        this.Action = action;
    }

    /**
     * Prints and swallows any exception from toJavaBean, so callers never see a parse failure.
     */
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
