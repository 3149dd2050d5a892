/*
 * Upgrade package description with version number, file size, notes, a forced-upgrade flag and a
 * download address, read from and written to JSON through JSONConvert.
 */
package com.evrelin.main.entity;

import com.evrelin.util.JSONConvert;

/**
 * 作用：Ptt升级的版本信息
 */
public class PTTVersonInfo extends JSONConvert {
    public PTTVersonInfo(){}
    public PTTVersonInfo(String json){
        this.FromJson(json);
    }

    /**
     * Stored as a float rather than a string.
     */
    private float VersonCode;//版本号
    public float getVersonCode() {
        return VersonCode;
    }
    public void setVersonCode(float versonCode) {
        VersonCode = versonCode;
    }

    //升级包的大小
    private String FileSize="";
    public String getFileSize() {
        return FileSize;
    }
    public void setFileSize(String fileSize) {
        FileSize = fileSize;
    }

    //版本升级的说明
    private String Explain="";
    public String getExplain() {
        return Explain;
    }
    public void setExplain(String explain) {
        Explain = explain;
    }

    //是否强制升级
    private boolean IsForce=false;
    public boolean getIsForce() {
        return IsForce;
    }
    public void setIsForce(boolean isForce) {
        IsForce = isForce;
    }

    //下载地址
    private String URL="";
    public String getURL() {
        return URL;
    }
    public void setURL(String url) {
        URL = url;
    }

    @Override
    public void FromJson(String json) {
        // Errors are printed and swallowed, so the caller gets no signal that parsing failed.
        try{
            this.toJavaBean(this, json);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public String toJson() {
        // Serializes the current field values through JSONConvert.
        return this.toJSON(this).toString();
    }
}
