package com.evrelin.main.entity;

/** @Description: 条目对象 */
public class ListItem {
    /**
     * No initializers here: the strings start null, while code and size start at 0.
     */
    public String path;//完整的PATH
    public String label;//显示名称
    public String detail;//说明
    public int code;    //编号
    public int size;    //数量
}
