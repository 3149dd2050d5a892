/*
 * Command response naming receiver, task, action and the command text, moved as JSON by the Packet
 * helpers and marked Serializable. If Packet is not Serializable, only these four fields are
 * written by Java serialization and Packet's no-argument constructor runs on read.
 */
package com.evrelin.main.packet;

import com.evrelin.tcp.packet.Packet;

import java.io.Serializable;

// 指令响应数据包
public class RailwayCommandResponse extends Packet implements Serializable {

    private int ReceiverId;         // 接受者的ID
    private int TaskId;             // 指令的ID
    private int Action;             // 操作类型
    /**
     * Unlike the int fields beside it, this String has no initializer, so getCommand() returns
     * null until it is set.
     */
    private String Command;         // 指令的内容

    public RailwayCommandResponse() {
        super();
    }

    public RailwayCommandResponse(String json) {
        super();
        FromJson(json);
    }

    public int getReceiverId() {
        return ReceiverId;
    }

    public void setReceiverId(int receiverId) {
        this.ReceiverId = receiverId;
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

    public String getCommand() {
        return Command;
    }

    public void setCommand(String command) {
        this.Command = command;
    }

    @Override
    public void FromJson(String json) {
        // Any exception from toJavaBean is printed and swallowed, leaving the caller no failure
        // signal.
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
