/*
 * Position report for one person: id, name, account, latitude, longitude and a time kept as text,
 * mapped to and from JSON by the Packet helpers.
 */
package com.evrelin.main.packet;

import com.evrelin.tcp.packet.Packet;

public class PersonGPSPacket extends Packet {

    /**
     * Coordinates start at 0 and every String at empty, so a packet built with the no-argument
     * constructor has no nulls to guard against.
     */
    private double mLatitude = 0;
    private double mLongitude = 0;

    private int      mID = 0;
    private String   mName = "";
    private String   mUserAccount = "";
    private String   mGpsTime   = "";


    public PersonGPSPacket() {
        super();
    }

    public PersonGPSPacket(String json) {
        super();
        FromJson(json);
    }

    public int getID() {
        return mID;
    }

    public void setID(int id) {
        this.mID = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getUserAccount()
    {
        return mUserAccount;
    }

    public void setUserAccount(String account)
    {
        mUserAccount = account;
    }

    public double getLat() {
        return mLatitude;
    }

    public void setLat(double lat) {
        this.mLatitude = lat;
    }

    public double getLng() {
        return mLongitude;
    }

    public void setLng(double lng) {
        this.mLongitude = lng;
    }

    public String getGpsTime() { return mGpsTime; }

    public void setGpsTime(String time) { mGpsTime=time; }

    /**
     * Exceptions from toJavaBean are printed and swallowed, so the String constructor returns an
     * object even for unparseable input.
     */
    @Override
    public void FromJson(String json) {
        try {
            toJavaBean(this, json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toJson() {
        return toJSON(this).toString();
    }
}
