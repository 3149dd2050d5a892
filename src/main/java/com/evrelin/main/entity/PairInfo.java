package com.evrelin.main.entity;

public class PairInfo {
    /**
     * Label starts null, while count starts at 0.
     */
    public String label;
    public int count = 0;
    /** 通道 id 与名称（getRailwayChannelList 的回复；扫到的通道条码按名称匹配） */
    public int id;
    public String name;
}
