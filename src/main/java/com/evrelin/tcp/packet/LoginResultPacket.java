/*
 * Holds the outcome of a login: a result code, user and department details, and a message. It is
 * filled from JSON text through the inherited toJavaBean and written back with toJSON. Text that
 * fails to parse leaves the defaults below, since FromJson only prints the exception.
 */
package com.evrelin.tcp.packet;

public class LoginResultPacket extends Packet {
    /**
     * Starts at -1, so a packet never filled from JSON reports this value rather than 0.
     */
    private int mResult = -1;
    private int mUserID = 0;
    private String mPersonName = "";
    private int mDepartmentID = 0;
    private String mDepartName = "";
    private String mMessage = "";
    private int mManageDepartID = 0;

    public LoginResultPacket() {

    }

    public LoginResultPacket(String strPacket) {
        FromJson(strPacket);
    }

    public int getResult() {
        return this.mResult;
    }

    public void setResult(int mResult) {
        this.mResult = mResult;
    }

    public int getUserID() {
        return this.mUserID;
    }

    public void setUserID(int mUserID) {
        this.mUserID = mUserID;
    }

    public String getPersonName() {
        return this.mPersonName;
    }

    public void setPersonName(String mPersonName) {
        this.mPersonName = mPersonName;
    }

    /**
     * Reads mDepartmentID, although the accessor pair is named DepartID, not DepartmentID.
     */
    public int getDepartID() {
        return this.mDepartmentID;
    }

    public void setDepartID(int mDepartID) {
        this.mDepartmentID = mDepartID;
    }

    public String getDepartName() {
        return this.mDepartName;
    }

    public void setDepartName(String mDepartName) {
        this.mDepartName = mDepartName;
    }

    /**
     * Maps a null message, which setMessage(null) can leave behind, to an empty string; the other
     * String getters return whatever is stored.
     */
    public String getMessage() {
        return this.mMessage == null ? "" : this.mMessage;
    }

    public void setMessage(String mMessage) {
        this.mMessage = mMessage;
    }

    public int getManageDepartID() {
        return this.mManageDepartID;
    }

    public void setManageDepartID(int mManageDepartID) {
        this.mManageDepartID = mManageDepartID;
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
