/*
 * Stores push-to-talk data in SQLite through static methods that all use the database from
 * DBManager. Groups go in pttgroup, organisations in organizetree, people in personinfo2 with
 * their group membership in pttgroup2person, and talk records in ptttalkrecord. The save methods
 * use insert or replace, so saving an entity whose primary key already exists overwrites that row
 * instead of failing. The instance methods onCreate and onUpgrade, reached through IDBCreate,
 * create the tables that the static methods expect to exist. Talk records are read in pages,
 * newest first, and can be selected by time for deletion.
 */
package com.evrelin.ptt;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evrelin.core.entity.GroupOrg;
import com.evrelin.core.entity.PTTGroup;
import com.evrelin.core.entity.PersonInfo;
import com.evrelin.db.DBManager;
import com.evrelin.db.IDBCreate;
import com.evrelin.ptt.entity.GroupTalkRecord;
import com.evrelin.util.LogHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * PTT群组数据库管理对象
 *
 */
public class PTTDBManager implements IDBCreate {
    /**
     * A null time is ignored. The update only touches an existing row with that id, so an unknown
     * id changes nothing.
     */
    public static void savePttGroupSyncTime(int pttGroupID, String lastSyncTime) {
        if (lastSyncTime == null)
            return;
        ContentValues values = new ContentValues();
        values.put("psynctime", lastSyncTime);
        getdb().update("pttgroup", values, "id=?", new String[]{String.valueOf(pttGroupID)});
    }

    /**
     * 获取群组列表
     */
    public static List<PTTGroup> getMyPttGroup() {
        List<PTTGroup> entities = new ArrayList<PTTGroup>();
        // Rows come back in ascending sort order; the status column is not read.
        Cursor cr = getdb().rawQuery("select * from pttgroup order by sort",
                                     null);
        try {
            while (cr.moveToNext()) {
                PTTGroup entity = new PTTGroup();
                // Columns are looked up by name, so the column order of select * does not matter.
                entity.setID(cr.getInt(cr.getColumnIndex("id")));
                entity.setName(cr.getString(cr.getColumnIndex("name")));
                entity.setType(cr.getInt(cr.getColumnIndex("type")));
                entity.setOrgID(cr.getInt(cr.getColumnIndex("orgid")));
                entity.setSort(cr.getInt(cr.getColumnIndex("sort")));
                entity.setSyncTime(cr.getString(cr.getColumnIndex("psynctime")));
                entities.add(entity);
            }
        } finally {
            cr.close();
        }
        return entities;
    }

    /**
     * 保存群组列表
     */
    public static void saveMyPttGroup(List<PTTGroup> list) {
        // A null list is ignored. Each element goes through the single-entity overload, which
        // skips null elements.
        if (list == null)
            return;
        for (int i = 0; i < list.size(); i++) {
            saveMyPttGroup(list.get(i));
        }
    }

    /**
     * 保存群组
     */
    public static void saveMyPttGroup(PTTGroup entity) {
        if (entity == null)
            return;
        // The replace is keyed on id, so a group saved twice keeps only the latest values, and
        // status is always written as 1. Name and sync time are bound as parameters, while the
        // numeric fields are written into the SQL text.
        String sql = "insert or replace into pttgroup(id,name,type,status,orgid,psynctime,sort) values("
                + entity.getID()
                + ",?,"
                + entity.getType()
                + ",1,"
                + entity.getOrgID()
                + ",?,"
                + entity.getSort() + ")";
        getdb().execSQL(sql, new Object[]{entity.getName(),
                entity.getSyncTime()});
    }

    /**
     * Removes the group and all its membership links; the people in personinfo2 stay.
     */
    public static void deletePttGroup(int gid) {
        getdb().delete("pttgroup", "id=?", new String[]{String.valueOf(gid)});
        getdb().delete("pttgroup2person", "gid=?", new String[]{String.valueOf(gid)});
    }

    public static void clearPttGroups() {
        // An empty where clause deletes every row of each table.
        getdb().delete("pttgroup", "", null);
        getdb().delete("pttgroup2person", "", null);
    }

    /**
     * 获取组织列表
     */
    public static List<GroupOrg> getPttGroupOrg(List<Integer> ids) {
        // Builds the IN list by appending each id followed by a comma, then dropping the last
        // comma: ids [3, 8] give "3,8". ids must not be empty, because with none deleteCharAt(-1)
        // throws.
        List<GroupOrg> orgs = new ArrayList<GroupOrg>();
        StringBuffer sb = new StringBuffer();
        Iterator<Integer> it = ids.iterator();
        while (it.hasNext()) {
            Integer id = it.next();
            sb.append(String.valueOf(id));
            sb.append(',');
        }
        sb.deleteCharAt(sb.length() - 1);

        Cursor cr = getdb().rawQuery(
                "select * from organizetree where id in (" + sb.toString()
                        + ") order by sort", null);
        try {
            while (cr.moveToNext()) {
                GroupOrg entity = new GroupOrg();
                entity.setID(cr.getInt(cr.getColumnIndex("id")));
                entity.setName(cr.getString(cr.getColumnIndex("name")));
                entity.setCode(cr.getString(cr.getColumnIndex("code")));
                entity.setPID(cr.getInt(cr.getColumnIndex("pid")));
                entity.setSort(cr.getInt(cr.getColumnIndex("sort")));
                orgs.add(entity);
            }
        } finally {
            cr.close();
        }
        return orgs;
    }

    /**
     * 保存组织列表
     */
    public static void saveGroupOrg(List<GroupOrg> orgs) {
        if (orgs == null)
            return;
        for (int i = 0; i < orgs.size(); i++) {
            saveGroupOrg(orgs.get(i));
        }
    }

    /**
     * 保存组织
     */
    public static void saveGroupOrg(GroupOrg org) {
        if (org == null)
            return;
        // The replace is keyed on id, as in the group save; pid and sort are written into the SQL
        // text.
        String sql = "insert or replace into organizetree(id,name,code,pid,sort) values("
                + org.getID()
                + ",?,?,"
                + org.getPID()
                + "," + org.getSort() + ")";
        getdb().execSQL(sql, new Object[]{String.valueOf(org.getName()),
                String.valueOf(org.getCode())});
    }

    public static void clearGroupOrg() {
        // Empties organizetree only; groups and people are left in place.
        getdb().delete("organizetree", "", null);
    }

    /**
     * 获取群组关联人员
     */
    public static List<PersonInfo> getPttGroupPerson(int groupID) {
        List<PersonInfo> entities = new ArrayList<PersonInfo>();

        // Returns only people who have a link row for groupID, each with that gid and the link's
        // psortindex. The query has no ORDER BY, so the row order is whatever SQLite returns.
        String sql = "select u.*,gu.gid,gu.psortindex from personinfo2 u"
                + " inner join pttgroup2person gu on gu.pid=u.id where gu.gid="
                + String.valueOf(groupID);

        Cursor cr = getdb().rawQuery(sql, null);
        try {
            while (cr.moveToNext()) {
                PersonInfo entity = new PersonInfo();
                entity.setID(cr.getInt(cr.getColumnIndex("id")));
                entity.setName(cr.getString(cr.getColumnIndex("name")));
                entity.setUserAccount(cr.getString(cr.getColumnIndex("phone")));
                // A NULL departid is read as 0.
                entity.setDepartID(cr.isNull(cr.getColumnIndex("departid")) ? 0
                        : cr.getInt(cr.getColumnIndex("departid")));
                entity.setGroupID(cr.getInt(cr.getColumnIndex("gid")));
                entity.setSortIndex(cr.getInt(cr.getColumnIndex("psortindex")));
                entities.add(entity);
            }
        } finally {
            cr.close();
        }

        return entities;
    }

    /**
     * 保存PTT用户信息
     */
    public static void savePersonInfo(List<PersonInfo> list) {
        if (list == null)
            return;
        for (int i = 0; i < list.size(); i++) {
            savePersonInfo(list.get(i));
        }
    }

    /**
     * 保存PTT用户信息
     */
    public static void savePersonInfo(PersonInfo personInfo) {
        if (personInfo == null)
            return;
        // Writes two rows: the person, replaced by id, and the link, replaced by the (gid, pid)
        // key. A person saved for two groups therefore has one personinfo2 row and two links, and
        // the person row keeps the values from the last save.
        String sql = "insert or replace into personinfo2(id,name,phone,departid,sortindex) values("
                + personInfo.getID()
                + ",?,?,"
                + personInfo.getDepartID()
                + "," + personInfo.getSortIndex() + ")";
        getdb().execSQL(sql, new Object[]{String.valueOf(personInfo.getName()),
                String.valueOf(personInfo.getUserAccount())});

        // 群组与人员的关联
        String sql2 = "insert or replace into pttgroup2person(gid,pid,psortindex) values("
                + personInfo.getGroupID()
                + ","
                + personInfo.getID()
                + ","
                + personInfo.getSortIndex() + ")";
        // Nothing is bound here; every value in this statement is numeric.
        getdb().execSQL(sql2);

    }

    /**
     * Removes one membership only; the person row stays.
     */
    public static void deletePttGroupPerson(int gid, int pid) {
        getdb().delete("pttgroup2person", "gid=? and pid=?",
                new String[]{String.valueOf(gid), String.valueOf(pid)});
    }

    /**
     * 删除群组关联人员
     */
    public static void deletePttGroupPerson(int gid) {
        getdb().delete("pttgroup2person", "gid=?", new String[]{String.valueOf(gid)});

    }

    /**
     * 增加群组对讲记录
     */
    public static void addGroupTalkRecord(GroupTalkRecord talkRecord) {
        if (talkRecord == null)
            return;
        // Talk records travel in GroupTalkRecord fields: GroupID goes to pttgroupid, UserID to userid,
        // UserAccount to useraccount, UserName to username, DateTime to datetime, TimeCount to timecount,
        // URL to url and IsMe to isme. getGroupTalkRecord reads them back the same way, with
        // the row id in ID.
        ContentValues values = new ContentValues();
        values.put("pttgroupid", talkRecord.getGroupID());
        values.put("userid", talkRecord.getUserID());
        values.put("useraccount", talkRecord.getUserAccount());
        values.put("username", talkRecord.getUserName());
        values.put("datetime", talkRecord.getDateTime());
        values.put("timecount", talkRecord.getTimeCount());
        values.put("url", talkRecord.getURL());
        // isme is stored as 1 or 0, and the readers treat only 1 as true.
        values.put("isme", talkRecord.getIsMe() ? 1 : 0);
        values.put("remark", "");

        // id is left out of the values, so AUTOINCREMENT assigns it.
        getdb().insert("ptttalkrecord", "id", values);
    }

    /**
     * 获取群组对讲记录
     */
    public static List<GroupTalkRecord> getGroupTalkRecord(int pttGroupID,
                                                      int beginID, int count) {
        List<GroupTalkRecord> entities = new ArrayList<GroupTalkRecord>();

        // Pages backwards through one group's records. beginID 0 takes the newest count rows; any
        // other value takes only ids below beginID. With ids 1 to 50 and count 20, beginID 0 reads
        // 50 down to 31, and passing 31 next reads 30 down to 11.
        String sql = "select id,pttgroupid,userid,useraccount,username,datetime,timecount,url,isme "
                + " from ptttalkrecord "
                + " where pttgroupid="
                + String.valueOf(pttGroupID)
                + " and ("
                + String.valueOf(beginID)
                + "=0 or id<"
                + String.valueOf(beginID)
                + ")"
                + " order by id desc "
                + " limit "
                + String.valueOf(count);
        Cursor cr = getdb().rawQuery(sql, null);
        try {
            while (cr.moveToNext()) {
                GroupTalkRecord entity = new GroupTalkRecord();
                entity.setID(cr.getInt(cr.getColumnIndex("id")));
                entity.setGroupID(cr.getInt(cr.getColumnIndex("pttgroupid")));
                entity.setUserID(cr.getInt(cr.getColumnIndex("userid")));
                entity.setUserAccount(cr.getString(cr.getColumnIndex("useraccount")));
                entity.setUserName(cr.getString(cr.getColumnIndex("username")));
                entity.setDateTime(cr.getString(cr.getColumnIndex("datetime")));
                entity.setTimeCount(cr.getInt(cr.getColumnIndex("timecount")));
                entity.setURL(cr.getString(cr.getColumnIndex("url")));
                int isMe = cr.getInt(cr.getColumnIndex("isme"));
                entity.setIsMe(isMe == 1);
                // Inserting at index 0 reverses the descending read, so each page comes back
                // oldest first: 31 to 50 in the example above.
                entities.add(0, entity);
            }
        } finally {
            cr.close();
        }

        return entities;
    }

    public static int getTotalTalkRecordCount() {
        int totalCount = 0;
        // Counts records across all groups.
        String sql = "select count(id) from ptttalkrecord ";
        Cursor cursor = getdb().rawQuery(sql, null);
        try {
            // count always yields one row, so totalCount stays 0 only when the table is empty.
            if (cursor.moveToNext()) {
                totalCount = cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }
        return totalCount;
    }

    public static List<GroupTalkRecord> getGroupTalkRecordForDelete(
            String lastTalkTime) {
        List<GroupTalkRecord> entities = new ArrayList<GroupTalkRecord>();

        // datetime is TEXT, so the <= comparison uses string order; results come back oldest id
        // first.
        String sql = "select id,pttgroupid,userid,useraccount,username,datetime,timecount,url,isme "
                + " from ptttalkrecord "
                + " where datetime <=?"
                + " order by id";
        Cursor cr = getdb().rawQuery(sql, new String[]{String.valueOf(lastTalkTime)});
        try {
            while (cr.moveToNext()) {
                GroupTalkRecord entity = new GroupTalkRecord();
                entity.setID(cr.getInt(cr.getColumnIndex("id")));
                entity.setGroupID(cr.getInt(cr.getColumnIndex("pttgroupid")));
                entity.setUserID(cr.getInt(cr.getColumnIndex("userid")));
                entity.setUserAccount(cr.getString(cr.getColumnIndex("useraccount")));
                entity.setUserName(cr.getString(cr.getColumnIndex("username")));
                entity.setDateTime(cr.getString(cr.getColumnIndex("datetime")));
                entity.setTimeCount(cr.getInt(cr.getColumnIndex("timecount")));
                entity.setURL(cr.getString(cr.getColumnIndex("url")));
                int isMe = cr.getInt(cr.getColumnIndex("isme"));
                entity.setIsMe(isMe == 1);
                entities.add(entity);
            }
        } finally {
            cr.close();
        }

        return entities;
    }

    public static void deleteGroupTalkRecord(int id) {
        getdb().delete("ptttalkrecord", "id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Every static method fetches the database here, so none of them holds its own handle.
     */
    private static SQLiteDatabase getdb() {
        return DBManager.getdb();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Errors are logged and not rethrown, so the caller sees no failure.
        try {
            // 组织架构
            db.execSQL("CREATE TABLE IF NOT EXISTS organizetree(id INTEGER PRIMARY KEY, name TEXT, code TEXT,pid INTEGER,sort INTEGER)");
            // PTT群组
            db.execSQL("CREATE TABLE IF NOT EXISTS pttgroup(id INTEGER PRIMARY KEY, name TEXT, type INTEGER,status INTEGER,orgid INTEGER,psynctime TEXT,sort INTEGER)");

            createPersoninfoTable(db);
            createPerson2groupTable(db);

            // 群组对讲记录
            createPttTalkRecordTable(db);

        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("PTTDBManager.onCreate Error", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // The steps add up, and each uses CREATE TABLE IF NOT EXISTS, so an existing table is
            // left as it is. Upgrading from 4 creates all three tables, from 7 only
            // pttgroup2person and personinfo2, and from 12 only personinfo2.
            if (oldVersion < 5) {
                createPttTalkRecordTable(db);
            }
            if (oldVersion < 10) {
                createPerson2groupTable(db);
            }
            if (oldVersion < 13) {
                createPersoninfoTable(db);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogHelper.writeException("PTTDBManager.onUpgrade", e);
        }
    }

    private void createPttTalkRecordTable(SQLiteDatabase db) {
        // AUTOINCREMENT never reuses ids, so paging by id keeps insertion order even after rows
        // are deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS ptttalkrecord(id INTEGER PRIMARY KEY AUTOINCREMENT,pttgroupid INTEGER, userid INTEGER, useraccount TEXT, username TEXT, datetime TEXT,timecount INTEGER,url TEXT,isme INTEGER,remark TEXT)");
        LogHelper.write("createPttTalkRecordTable Success!");

    }

    private void createPersoninfoTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS personinfo2(id INTEGER PRIMARY KEY, name TEXT, phone TEXT,sortindex INTEGER,departid INTEGER,remark1 TEXT,remark2 TEXT)");
    }

    private void createPerson2groupTable(SQLiteDatabase db) {
        // The (gid, pid) key makes savePersonInfo's replace update an existing membership instead
        // of adding a duplicate.
        db.execSQL("CREATE TABLE IF NOT EXISTS pttgroup2person(gid INTEGER, pid INTEGER,psortindex INTEGER,remark TEXT,constraint pk_g2u primary key (gid,pid))");
    }
}
