/*
 * Serializable result holding a success flag and a message.
 */
package com.evrelin.main.entity;

import java.io.Serializable;

/**
 * 作用：返回结果
 */
public class GsonResult implements Serializable {
    public boolean IsSucceesed;//是否成功
    public String Message;//返回信息
}
