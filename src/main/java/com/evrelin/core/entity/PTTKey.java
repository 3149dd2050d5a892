package com.evrelin.core.entity;

import com.evrelin.util.JSONConvert;

/**
 * A hardware PTT key setting from the server: Type 1 key down, 2 key up, 3 other; KeyName is the broadcast action, ParamName its boolean extra.
 */
public class PTTKey extends JSONConvert {
    private int mType;
    private String mKeyName = "";
    private String mParamName = "";

    public PTTKey() {
    }

    public PTTKey(String json) {
        FromJson(json);
    }

    public int getType() {
        return mType;
    }

    public void setType(int value) {
        mType = value;
    }

    public String getKeyName() {
        return mKeyName;
    }

    public void setKeyName(String value) {
        mKeyName = value;
    }

    public String getParamName() {
        return mParamName;
    }

    public void setParamName(String value) {
        mParamName = value;
    }

}
