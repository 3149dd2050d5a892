package com.evrelin.main.entity;

/**
 * 天窗/机具作业任务（getMachineToolTask 的回复，Gson 按字段名解析；saveMachineToolTask 的参数）。
 * status 为当前步骤 0..7；railway 为行别（铁路方向）id，railDirection 为其名称；
 * start/end 为新建任务时提交的开始、结束里程。
 */
public class MachineTask {
    public int id;
    public int status;
    public String workDepartment;
    public int railway;
    public String railDirection;
    public String startKilometer;
    public String endKilometer;
    public String content;
    public String inCommand;
    public String outCommand;
    public String start;
    public String end;
    public String uuid;
}
