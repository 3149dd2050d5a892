/*
 * Holds one step of a work plan as a packet: its id, a plan id (exposed as WPID), a work type, a
 * numeric work way, content text, a finished flag and a list of results. Conversion to and from
 * JSON is handed to the inherited toJavaBean and toJSON helpers, which fill or read this object's
 * fields. The JSONObject constructor simply runs that fill on a fresh instance that starts from
 * the defaults below.
 */
package com.evrelin.main.packet;

import com.evrelin.tcp.packet.Packet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WorkPlanStep extends Packet {
    private int mID = 0;
    private String mPlanID = "";
    private String mWorkType = "";
    private int mWorkWay = 0;
    private String mContent = "";
    private boolean mIsOver = false;
    /**
     * getResult hands out this list itself, so a caller that adds to it changes the step's results
     * directly.
     */
    private List<Object> mresult = new ArrayList<Object>();

    public WorkPlanStep() {
    }

    public WorkPlanStep(JSONObject json) {
        FromJson(json);
    }

    public int getID() {
        return mID;
    }

    public void setID(int value) {
        mID = value;
    }

    /**
     * getWPID and setWPID read and write mPlanID.
     */
    public String getWPID() {
        return mPlanID;
    }

    public void setWPID(String value) {
        mPlanID = value;
    }

    public String getWorkType() {
        return mWorkType;
    }

    public void setWorkType(String value) {
        mWorkType = value;
    }

    public int getWorkWay() {
        return mWorkWay;
    }

    public void setWorkWay(int value) {
        mWorkWay = value;
    }

    /**
     * Codes 1 to 5 map to the picture, video, audio, text and NFC labels; any other code,
     * including the default 0, gives an empty string.
     */
    public String getWorkWayDes() {
        switch (mWorkWay) {
            case 1:
                return "图片";
            case 2:
                return "录像";
            case 3:
                return "录音";
            case 4:
                return "文字";
            case 5:
                return "NFC";
        }
        return "";
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String value) {
        mContent = value;
    }

    public boolean getIsOver() {
        return mIsOver;
    }

    public void setIsOver(boolean value) {
        mIsOver = value;
    }

    public List<Object> getResult() {
        return mresult;
    }

    public void setResult(List<Object> value) {
        mresult = value;
    }

    /**
     * Any exception from the fill is printed and swallowed, so a bad string raises nothing the
     * caller can see.
     */
    @Override
    public void FromJson(String json) {
        try {
            super.toJavaBean(this, json);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void FromJson(JSONObject json) {
        try {
            super.toJavaBean(this, json);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public String toJson() {
        return super.toJSON(this).toString();
    }
}
