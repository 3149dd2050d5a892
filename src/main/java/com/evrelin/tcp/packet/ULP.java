/*
 * Login request packet holding user account, password, device identifier and device type,
 * converted to and from JSON through the inherited JSONConvert methods.
 */
package com.evrelin.tcp.packet;

public class ULP extends Packet {
    public ULP() {

    }

    /**
     * Arguments map in order: un to UA, pwd to Psw and imei to Imei; the device type keeps its
     * default.
     */
    public ULP(String un, String pwd, String imei) {
        this.setImei(imei);
        this.setPsw(pwd);
        this.setUA(un);
    }

    private String mUA = "";//用户ID
    private String mPsw = "";//密码
    private String mImei = "";//移动电话串号
    /**
     * Defaults to Android and stays so unless setDeviceType or parsed JSON replaces it.
     */
    private String mDeviceType = "Android";//设备类型

    public String getUA() {
        return mUA;
    }

    public void setUA(String mUA) {
        this.mUA = mUA;
    }

    public String getPsw() {
        return mPsw;
    }

    public void setPsw(String mPsw) {
        this.mPsw = mPsw;
    }

    public String getImei() {
        return mImei;
    }

    public void setImei(String mImei) {
        this.mImei = mImei;
    }

    public String getDeviceType() {
        return mDeviceType;
    }

    public void setDeviceType(String mDeviceType) {
        this.mDeviceType = mDeviceType;
    }

    @Override
    public void FromJson(String jsonPacket) {
        try {
            toJavaBean(this, jsonPacket);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toJson() {
        return toJSON(this).toString();
    }
}
