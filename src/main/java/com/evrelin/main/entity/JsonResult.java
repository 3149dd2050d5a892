/*
 * Serializable result holding a success flag and a message.
 */
package com.evrelin.main.entity;

import java.io.Serializable;

/**
 * 作用：返回错误信息实体类
 */
public class JsonResult implements Serializable {
    public boolean IsSucceess;
    public String Message;
}
