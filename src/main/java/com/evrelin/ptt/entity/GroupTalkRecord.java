/*
 * Mutable record of one group talk entry: the group, the speaker's ID, account and name, a date
 * string, a duration, a URL and a flag for whether the speaker is the current user. Fields start
 * at 0, empty strings or false, so an unset record never holds null unless a setter stores it.
 * Every accessor passes its value straight through except getTimeCount, which adjusts what it
 * returns.
 */
package com.evrelin.ptt.entity;

public class GroupTalkRecord {

    /**
     * 记录ID
     */
    private int ID = 0;
    /**
     * 组ID
     */
    private int GroupID = 0;
    /**
     * 发言人ID
     */
    private int UserID = 0;
    /**
     * UserAccount
     */
    private String UserAccount = "";

    /**
     * UserName
     */
    private String UserName = "";
    /**
     * 日期
     */
    private String DateTime = "";
    /**
     * 时长
     */
    private int TimeCount = 0;
    /**
     * URL
     */
    private String URL = "";
    /**
     * 是否是我
     */
    private boolean IsMe = false;


    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public int getGroupID() {
        return GroupID;
    }

    public void setGroupID(int groupID) {
        GroupID = groupID;
    }


    public int getUserID() {
        return UserID;
    }

    public void setUserID(int userID) {
        UserID = userID;
    }

    public String getUserAccount() {
        return UserAccount;
    }

    public void setUserAccount(String userAccount) {
        UserAccount = userAccount;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public String getDateTime() {
        return DateTime;
    }

    public void setDateTime(String dateTime) {
        DateTime = dateTime;
    }

    public int getTimeCount() {
        // Any zero or negative duration, including the unset default 0, reads back as 1, so
        // callers never see less than 1. For example, setTimeCount(-5) then getTimeCount() gives
        // 1, while a stored 7 gives 7. The field itself keeps whatever value was set.
        if (TimeCount <= 0) {
            return 1;
        }

        return TimeCount;
    }

    public void setTimeCount(int timeCount) {
        TimeCount = timeCount;
    }

    public String getURL() {
        return URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }

    public boolean getIsMe() {
        return IsMe;
    }

    public void setIsMe(boolean isMe) {
        IsMe = isMe;
    }
}
