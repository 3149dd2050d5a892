/*
 * Stores the app's local SQLite data through static methods: alarm records, offline GPS payloads,
 * earthquake reports, audio records, patrol scan logs with their photos, and departments with
 * their staff. Every static method gets its database from getdb(), which hands over the database
 * held by com.evrelin.db.DBManager, while the instance callbacks onCreate and onUpgrade (from
 * IDBCreate) build the tables that those methods query. Inserts that must hand a row id back to
 * the caller read max(id) right after the insert and write it onto the object. The alarm table is
 * trimmed to its 50 newest rows after every add. Patrol photos only become uploadable once their
 * parent scan log has a non-zero serverid stored by SavePatrolLogReportResult.
 */
package com.evrelin.main.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.evrelin.core.entity.DepartInfo;
import com.evrelin.core.entity.PersonInfo;
import com.evrelin.db.IDBCreate;
import com.evrelin.main.entity.EarthQuakeInfo;
import com.evrelin.main.entity.PatrolLog;
import com.evrelin.main.entity.PatrolLogMedia;
import com.evrelin.main.entity.PatrolPoint;
import com.evrelin.main.entity.RecordInfo;
import com.evrelin.main.packet.WeiLanAlarmPacket;
import com.evrelin.util.LogHelper;
import com.evrelin.util.pinyin.CharacterParser;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据库操作类
 */
public class DBManager implements IDBCreate {


	/**
	 * Shared by every alarm query and by createWarningTable, so the schema and the queries always
	 * agree on the name.
	 */
	private static final String table_warninfo = "warninfo";
	
	/*****************************************************************************************
	 *                             WeiLan预警相关方法
	 * ***************************************************************************************/	
	/**
	 * 功能描述：获取未查看的WeiLan预警数量
	 */
	public static int getNewWeiLanAlarmCount(){
		Cursor cursor = null;
		int rValue = 0;
		// The count aggregate always returns exactly one row, so the loop assigns once and an
		// empty table yields 0.
		String sql = "select count(id) from "+table_warninfo+" where status=0";
		cursor = getdb().rawQuery(sql, null);
		try {
			while (cursor.moveToNext()) {
				rValue = cursor.getInt(0);
			}
		} finally {
			cursor.close();
		}
		return rValue;
	}
	/**
	 * 功能描述：保存WeiLan预警
	 */
	public static void addWeiLanAlarm(WeiLanAlarmPacket[]alarms)
	{
		// A null array returns before anything is written, so the trimming below is skipped as
		// well.
		if(alarms==null) return;
		for (WeiLanAlarmPacket warningInfo : alarms) {
			ContentValues values = new ContentValues();
			values.put("phone", warningInfo.getUserPhone());
			values.put("name",warningInfo.getUserName());
			values.put("type", warningInfo.getType());
			values.put("typedesc", warningInfo.getTypeDesc());
			values.put("message", warningInfo.getMessage());
			// The time is written as text with the same AppDataStore formatter that getWeiLanAlarm
			// parses with, so the two must stay in step or reads throw ParseException.
			values.put("time", AppDataStore.DateFormat_yyyyMMddHHmmss.format(warningInfo.getAlarmTime()));
			values.put("status", warningInfo.GetStatus());
			// The "id" null-column hack only matters for an empty ContentValues, which never
			// happens here because seven columns are always put.
			getdb().insert(table_warninfo, "id", values);
		}
		//删除超出部分的数据
		deleteOverCountWeiLanAlarm();
		
	}
	/**
	 * 功能描述：保存WeiLan预警
	 */
	public static void addWeiLanAlarm(WeiLanAlarmPacket warningInfo)
	{
		if(warningInfo==null) return;
		ContentValues values = new ContentValues();
		values.put("phone", warningInfo.getUserPhone());
		values.put("name",warningInfo.getUserName());
		values.put("type", warningInfo.getType());
		values.put("typedesc", warningInfo.getTypeDesc());
		values.put("message", warningInfo.getMessage());
		values.put("time", AppDataStore.DateFormat_yyyyMMddHHmmss.format(warningInfo.getAlarmTime()));
		values.put("status", warningInfo.GetStatus());
		getdb().insert(table_warninfo, "id", values);
		
		//为对象设置ID
		Cursor cursor=null;
		// warninfo ids come from AUTOINCREMENT, so the row just inserted holds the largest id, as
		// long as no other insert runs on the database between these two statements.
		String sql="select max(id) from "+table_warninfo;
		cursor = getdb().rawQuery(sql, null);
		try {
			while (cursor.moveToNext()) {
				warningInfo.setID(cursor.getInt(0));
			}
		} finally {
			cursor.close();
		}		
		//删除超出部分的数据
		deleteOverCountWeiLanAlarm();
		
	}	
	
	/**
	 * Keeps only the 50 newest alarms. It lists ids in descending order with a limit of 50, takes
	 * the last of them (the 50th newest), and deletes every row below it. With ids 1..60 the list
	 * runs 60..11, the last is 11, and "id<11" removes 1..10. With fewer than 50 rows, the last id
	 * is the smallest one, so nothing is deleted.
	 */
	private static void deleteOverCountWeiLanAlarm() {
		Cursor cursor =null;
		String sql ="select id from "+table_warninfo+" order by id desc limit 50";
		int ID=0;
		cursor = getdb().rawQuery(sql, null);
		try {
			if (cursor.moveToLast()) {
				ID=cursor.getInt(0);
			}
		} finally {
			cursor.close();
		}
		// An empty table leaves ID at 0, and the delete is skipped.
		if(ID>0){
			sql ="id<?";
			getdb().delete(table_warninfo, sql,new String[] {String.valueOf(ID)});
		}
	}
	/**
	 * 功能描述：获取最新50条WeiLan预警信息
	 */
	public static List<WeiLanAlarmPacket> getWeiLanAlarm() throws ParseException {
		List<WeiLanAlarmPacket> rValue = new ArrayList<WeiLanAlarmPacket>();
		Cursor cursor = null;
		// Returns the newest 50 alarms by id, which under AUTOINCREMENT is newest-inserted first.
		String sql = "select * from "+table_warninfo+" order by id desc limit 50";

		cursor = getdb().rawQuery(sql, null);
		try {
			while (cursor.moveToNext()) {
				WeiLanAlarmPacket warningInfo = new WeiLanAlarmPacket();
				// Columns are looked up by name because "select *" leaves their order to the table
				// definition.
				warningInfo.setID(cursor.getInt(cursor.getColumnIndex("id")));
				warningInfo.setMessage(cursor.getString(cursor.getColumnIndex("message")));
				warningInfo.setType(cursor.getInt(cursor.getColumnIndex("type")));
				warningInfo.setTypeDesc(cursor.getString(cursor.getColumnIndex("typedesc")));
				warningInfo.setUserName(cursor.getString(cursor.getColumnIndex("name")));
				warningInfo.setUserPhone(cursor.getString(cursor.getColumnIndex("phone")));
				// A stored time that doesn't match the formatter throws ParseException here. The
				// finally block still closes the cursor, and the partially filled list is
				// discarded.
				warningInfo.setAlarmTime(AppDataStore.DateFormat_yyyyMMddHHmmss.parse(cursor.getString(cursor.getColumnIndex("time"))));
				warningInfo.SetStatus(cursor.getInt(cursor.getColumnIndex("status")));
				rValue.add(warningInfo);
			}
			
		} finally {
			cursor.close();
		}
		
		sql="select count(*) from "+table_warninfo;
		cursor=getdb().rawQuery(sql, null);
		if (cursor.moveToNext()) {
			cursor.getInt(0);
		}
		cursor.close();
		return rValue;
	}
	/**
	 * 功能描述：根据ID获取WeiLan预警信息
	 */
	public static WeiLanAlarmPacket getWeiLanAlarm(int ID) throws ParseException {
		WeiLanAlarmPacket warningInfo=null;
		Cursor cursor = null;
		// id is the primary key, so at most one row matches. When none does, the method returns
		// null rather than an empty object.
		String sql = "select * from "+table_warninfo+" where id="+ID;

		cursor = getdb().rawQuery(sql, null);
		try {
			while (cursor.moveToNext()) {
				warningInfo = new WeiLanAlarmPacket();
				warningInfo.setID(cursor.getInt(cursor.getColumnIndex("id")));
				warningInfo.setMessage(cursor.getString(cursor.getColumnIndex("message")));
				warningInfo.setType(cursor.getInt(cursor.getColumnIndex("type")));
				warningInfo.setTypeDesc(cursor.getString(cursor.getColumnIndex("typedesc")));
				warningInfo.setUserName(cursor.getString(cursor.getColumnIndex("name")));
				warningInfo.setUserPhone(cursor.getString(cursor.getColumnIndex("phone")));
				warningInfo.setAlarmTime(AppDataStore.DateFormat_yyyyMMddHHmmss.parse(cursor.getString(cursor.getColumnIndex("time"))));
				warningInfo.SetStatus(cursor.getInt(cursor.getColumnIndex("status")));
			}
			
		} finally {
			cursor.close();
		}
		return warningInfo;
	}	
	/**
	 * 功能描述：修改WeiLan预警记录的状态
	 */
	public static void updateWeiLanAlarmStatus(int ID,int status)
	{
		// Wraps the single id so the list overload does the work.
		List<Integer> IDs=new ArrayList<Integer>();
		IDs.add(ID);
		updateWeiLanAlarmStatus(IDs,status);
	}	
	/**
	 * 功能描述：修改WeiLan预警记录的状态
	 */
	public static void updateWeiLanAlarmStatus(List<Integer> IDs,int status)
	{
		// Runs one UPDATE per id. Ids with no row change nothing, an empty list does nothing, and
		// a null list throws NullPointerException from the for-each.
		for (int ID : IDs) {
			ContentValues values = new ContentValues();
			values.put("status", status);
			String sql = "id=?";
			String[] condition = new String[] { String.valueOf(ID) };
			getdb().update(table_warninfo, values, sql, condition);
		}
	}
	/**
	 * 功能描述：删除WeiLan预警记录
	 */
	public static void deleteWeiLanAlarm(List<Integer> IDs)
	{
		// Runs one DELETE per id, with the same empty and null behaviour as the status update.
		for (int ID : IDs) {
			String sql = "id=?";
			String[] condition = new String[] { String.valueOf(ID) };
			getdb().delete(table_warninfo, sql, condition);
		}
	}	
	/**
	 * 功能描述：删除所有的WeiLan预警
	 */
	public static void deleteAllWeiLanAlarm()
	{
		// AUTOINCREMENT ids start at 1, so "id>0" matches every row.
		String sql = "id>0";
		String[] condition = new String[] {};
		getdb().delete(table_warninfo, sql, condition);
	}
	/*****************************************************************************************
	 *                             离线GPS相关方法
	 * ***************************************************************************************/
	public static void saveOffLineGPSInfo(String imei,String gpsData){
		// A null or empty imei or payload stores nothing.
		if (TextUtils.isEmpty(imei) ||TextUtils.isEmpty(gpsData)) {
			return;
		}
		
		ContentValues values = new ContentValues();
        // The imei is the TEXT primary key. SQLiteDatabase.insert reports a conflict by returning
        // -1 instead of throwing, so a second save for the same imei leaves the first payload in
        // place.
        values.put("id", imei);
        values.put("gpsdata", gpsData);
        values.put("remark", "");
        getdb().insert("offlinegpsinfo", null, values);
	}

	public static Map<String,String> getOffLineGPSInfo(){
		Map<String,String> rValue=new HashMap<String, String>();
		// Reads at most 50 rows. Because id is the primary key, every map key is a distinct imei.
		String sql = "select * from offlinegpsinfo limit 50";
		
		Cursor cursor = getdb().rawQuery(sql, null);
		try{
			while(cursor.moveToNext()){
				String imei = cursor.getString(cursor.getColumnIndex("id"));
				String data = cursor.getString(cursor.getColumnIndex("gpsdata"));
				rValue.put(imei, data);
			}
		}finally{
			cursor.close();
		}
		return rValue;
	}		
	/**
	 * 功能描述：删除离线GPS信息
	 */
	public static void deleteOffLineGPSInfo(String imei){
		String sql = "id=?";
		// String.valueOf turns a null imei into the text "null", which is then used as the key to
		// match.
		String[] condition = new String[] { String.valueOf(imei) };
		getdb().delete("offlinegpsinfo", sql, condition);		
	}
	/*****************************************************************************************
	 *                             地震速报相关方法
	 * ***************************************************************************************/
	/**
	 * 功能描述：保存地震速报数据
	 * @param collection 地震速报的集合
	 */
	public static void saveEarthQuakeInfo(List<EarthQuakeInfo> collection){
		// A null list is ignored. Each element goes through the single-item overload, which itself
		// skips null elements.
		if(collection!=null){
			for (EarthQuakeInfo quakeInfo : collection) {
				saveEarthQuakeInfo(quakeInfo);
			}
		}
	}
	/**
	 * 功能描述：保存单条地震速报数据
	 * @param quakeInfo 地震速报
	 */
	public static void saveEarthQuakeInfo(EarthQuakeInfo quakeInfo){
		if(quakeInfo ==null)return;
		
		// "insert or replace" overwrites a row that already has the same id, so saving the same
		// report twice updates it instead of duplicating it. remark is always reset to an empty
		// string.
		String sql = "insert or replace into earthquake(id,time,address,level,lat,lng,depth,remark) values(?,?,?,?,?,?,?,'')";
		// The id is bound as-is, while every other field is converted with String.valueOf, so the
		// TEXT columns always receive strings.
		getdb().execSQL(sql, new Object[] { quakeInfo.getID(), String.valueOf(quakeInfo.getTime()), String.valueOf(quakeInfo.getAddress()),
				String.valueOf(quakeInfo.getLevel()), String.valueOf(quakeInfo.getLat()), String.valueOf(quakeInfo.getLng()),
				String.valueOf(quakeInfo.getDepth()) });
	}	
	
	public static String getMaxEarthQuakeTime()
	{
		String rValue="";
		// max() always yields one row. On an empty table that row is NULL, so getString returns
		// null and overwrites the "" default.
		String sql = "select max(time) from earthquake";
		Cursor cursor = getdb().rawQuery(sql, null);
		try{
			if(cursor.moveToNext()){
				rValue=cursor.getString(0);;
			}
		}finally{
			cursor.close();
		}
		
		return rValue;
	}
	
	/**
	 * 功能描述：根据指定的编号返回指定条数的地震速报列表,id=0表示取最后指定的数据
	 */
	public static List<EarthQuakeInfo> getEarthQuakeInfo(int lastID,int count){
		List<EarthQuakeInfo> rValue = new ArrayList<EarthQuakeInfo>();
		// lastID is spliced into the SQL so that 0 turns the filter into "0=0" and returns the
		// newest rows. Any other value pages backwards: lastID 120 with count 20 gives up to 20
		// rows with ids 119 and below, newest first. SQLite treats a negative LIMIT as no limit,
		// and LIMIT 0 returns nothing.
		String sql = "select id,time,address,level,lat,lng,depth,remark from earthquake" +
				"  where ("+lastID+"=0 or id<"+lastID+") order by id desc limit "+count;
		Cursor cursor = getdb().rawQuery(sql, null);
		try{
			while(cursor.moveToNext()){
				EarthQuakeInfo quakeInfo = new EarthQuakeInfo();
				quakeInfo.setID(cursor.getInt(cursor.getColumnIndex("id")));
				quakeInfo.setAddress(cursor.getString(cursor.getColumnIndex("address")));
				quakeInfo.setTime(cursor.getString(cursor.getColumnIndex("time")));
				quakeInfo.setLevel(cursor.getString(cursor.getColumnIndex("level")));
				quakeInfo.setLat(cursor.getString(cursor.getColumnIndex("lat")));
				quakeInfo.setLng(cursor.getString(cursor.getColumnIndex("lng")));
				quakeInfo.setDepth(cursor.getString(cursor.getColumnIndex("depth")));
				
				rValue.add(quakeInfo);
			}
		}finally{
			cursor.close();
		}
		
		return rValue;
	}	
	/**
	 * 功能描述：根据时间返回指定条数的地震速报列表
	 */
	public static List<EarthQuakeInfo> getEarthQuakeInfo(String time,int count){
		// An empty or null time returns null, not an empty list, so callers must check for null.
		if(TextUtils.isEmpty(time)) return null;
		List<EarthQuakeInfo> rValue = new ArrayList<EarthQuakeInfo>();
		String sql = "select id,time,address,level,lat,lng,depth,remark from earthquake" +
				"  where time>? order by time desc ";
		// A count of 0 or less leaves out the limit and returns every row newer than time.
		if(count>0)
			sql+=" limit "+count;
		Cursor cursor = getdb().rawQuery(sql, new String[] { time });
		try{
			while(cursor.moveToNext()){
				EarthQuakeInfo quakeInfo = new EarthQuakeInfo();
				quakeInfo.setID(cursor.getInt(cursor.getColumnIndex("id")));
				quakeInfo.setAddress(cursor.getString(cursor.getColumnIndex("address")));
				quakeInfo.setTime(cursor.getString(cursor.getColumnIndex("time")));
				quakeInfo.setLevel(cursor.getString(cursor.getColumnIndex("level")));
				quakeInfo.setLat(cursor.getString(cursor.getColumnIndex("lat")));
				quakeInfo.setLng(cursor.getString(cursor.getColumnIndex("lng")));
				quakeInfo.setDepth(cursor.getString(cursor.getColumnIndex("depth")));
				
				rValue.add(quakeInfo);
			}
		}finally{
			cursor.close();
		}
		
		return rValue;
	}		
	/*****************************************************************************************
	 *                             语音记录相关方法
	 * ***************************************************************************************/
	/**
	 * 功能描述：从数据库中插入一条音频记录
	 */
	public static void insertAudioRecord(RecordInfo recordInfo){
		if(recordInfo==null) return;

        ContentValues values = new ContentValues();

        // RecordInfo fields are reused for audio columns: content→time, author→fileurl,
        // title→name, level→duration, source→lat and url→lng. getAudioRecord reads them back
        // through the same mapping, so the two methods must change together.
        values.put("time", recordInfo.getContent());
        values.put("fileurl", recordInfo.getAuthor());
        values.put("name", recordInfo.getTitle());
        values.put("duration", recordInfo.getLevel());
        values.put("lat", recordInfo.getSource());
        values.put("lng",recordInfo.getUrl());
        getdb().insert("audiorecord", "id", values);
		
		//为对象设置ID
		Cursor cursor=null;
		// The new row's id is read back as max(id) and stored in the record's status field, which
		// is where getAudioRecord also puts the id.
		String sql="select max(id) from audiorecord";
		cursor = getdb().rawQuery(sql, null);
		try {
			while (cursor.moveToNext()) {
				recordInfo.setStatus(cursor.getInt(0));
			}
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * 功能描述：从数据库中删除一条音频记录
	 */
	public static void deleteAudioRecord(int id){
		String sql = "id=?";
		String[] condition = new String[] { String.valueOf(id) };
		getdb().delete("audiorecord", sql, condition);		
	}	

	public static List<RecordInfo> getAudioRecord(){
		List<RecordInfo> rValue=new ArrayList<RecordInfo>();
		// Returns the 100 newest audio records, highest id first.
		String sql = "select id,time,fileurl,name,duration,lat,lng from audiorecord order by id desc limit 100";
		
		Cursor cursor = getdb().rawQuery(sql, null);
		try{
			while(cursor.moveToNext()){
				RecordInfo recordInfo=new RecordInfo();
				recordInfo.setStatus(cursor.getInt(cursor.getColumnIndex("id")));
				recordInfo.setAuthor(cursor.getString(cursor.getColumnIndex("fileurl")));
				recordInfo.setContent(cursor.getString(cursor.getColumnIndex("time")));
				recordInfo.setTitle(cursor.getString(cursor.getColumnIndex("name")));
				recordInfo.setSource(cursor.getString(cursor.getColumnIndex("lat")));
				recordInfo.setUrl(cursor.getString(cursor.getColumnIndex("lng")));
				recordInfo.setLevel(cursor.getInt(cursor.getColumnIndex("duration")));
				rValue.add(recordInfo);
			}
		}finally{
			cursor.close();
		}
		return rValue;		
	}
	
	/*****************************************************************************************
	 *                             巡更相关方法
	 * ***************************************************************************************/
	/**
	 * 功能描述：根据时间段获得在此时间段中已经巡更到的检查点
	 */
	public static List<PatrolPoint> getCheckedPatrolPoint(int planID,int timeID,String startTime,String endTime){
		List<PatrolPoint> rValue=new ArrayList<PatrolPoint>();
		// distinct reports each checkpoint once, however many scans it has in the window. Both
		// time bounds are inclusive and compared as text.
		String sql="select distinct pointid from patrolscanlog where planid="+planID+" and timeid="+timeID+" and logtime>=? and logtime<=?";
		// 查询数据
		Cursor cursor = getdb().rawQuery(sql, new String[] { String.valueOf(startTime), String.valueOf(endTime) });
		try {
			while (cursor.moveToNext()) {
				PatrolPoint patrolPoint=new PatrolPoint();
				patrolPoint.setID(cursor.getInt(cursor.getColumnIndex("pointid")));
				rValue.add(patrolPoint);
			}
		} finally {
			cursor.close();
		}			
		return rValue;
	}
	/**
	 * 功能描述根据巡更计划编号、巡更检查点编号，巡更时间编号 时间段获取上传数据ID
	 */
	public static PatrolLog getPatrolLogID(int planID,int timeID,int pointID, String startTime, String endTime){
		PatrolLog rValue=null;
		// Only the first matching scan is read. The method returns null when no scan for this
		// plan, time slot and point falls in the window.
		String sql="select * from patrolscanlog where planid="+planID+" and timeid="+timeID+" and pointid="+pointID+" and logtime>=? and logtime<=?";
		// 查询数据
		Cursor cursor = getdb().rawQuery(sql, new String[] { String.valueOf(startTime), String.valueOf(endTime) });
		try {
			if (cursor.moveToNext()) {
				rValue=new PatrolLog();
				rValue.SetID(cursor.getInt(cursor.getColumnIndex("id")));
				rValue.setLng(cursor.getString(cursor.getColumnIndex("lng")));
				rValue.setLat(cursor.getString(cursor.getColumnIndex("lat")));
				rValue.setLogTime(cursor.getString(cursor.getColumnIndex("logtime")));
				rValue.setTimeID(cursor.getInt(cursor.getColumnIndex("timeid")));
				rValue.setPlanID(cursor.getInt(cursor.getColumnIndex("planid")));
				rValue.setPointID(cursor.getInt(cursor.getColumnIndex("pointid")));
				rValue.setCheckState(cursor.getInt(cursor.getColumnIndex("checkstate")));
				rValue.setServerID(cursor.getInt(cursor.getColumnIndex("serverid")));
			}
		} finally {
			cursor.close();
		}			
		return rValue;
	}	
	
	/**
	 * 功能描述保存巡更的刷卡记录
	 */
	public static void insertPatrolLog(PatrolLog patrolLog){
		if(patrolLog ==null)return;
		ContentValues values = new ContentValues();
        values.put("logtime", patrolLog.getLogTime());
        values.put("planid", patrolLog.getPlanID());
        values.put("timeid",patrolLog.getTimeID());
        values.put("pointid", patrolLog.getPointID());
        values.put("checkstate", patrolLog.getCheckState());
        values.put("lat", patrolLog.getLat());
        values.put("lng", patrolLog.getLng());
        // The upload flag is stored as 1 or 0. serverid is bound as a string, and SQLite's INTEGER
        // affinity stores numeric text as an integer.
        values.put("uploadresult", patrolLog.GetUploadResult()?1:0);
        values.put("serverid",String.valueOf(patrolLog.getServerID()));
        getdb().insert("patrolscanlog", "id", values);
        
		//为对象设置ID
		String sql="select max(id) from patrolscanlog";
		// 查询数据
		Cursor cursor = getdb().rawQuery(sql, null);
		try {
			while (cursor.moveToNext()) {
				// patrolscanlog ids are AUTOINCREMENT, so max(id) read straight after the insert
				// is the new row's id.
				patrolLog.SetID(cursor.getInt(0));
			}
		} finally {
			cursor.close();
		}			
	}
	/**
	 * 功能描述从数据库中获取一条未上传服务器的巡更记录
	 */
	public static List<PatrolLog> getUnReportPatrolLog() {
		List<PatrolLog> rValue=new ArrayList<PatrolLog>();
		// Selects every scan that has not been uploaded.
		String sql = "select * from patrolscanlog where uploadresult=0";
		Cursor cursor = getdb().rawQuery(sql, null);
		try{
			// Uses if rather than while, so at most one log is returned per call. With no ORDER
			// BY, the query does not fix which pending row comes first.
			if(cursor.moveToNext()){
				PatrolLog patrolLog=new PatrolLog();
				patrolLog.SetID(cursor.getInt(cursor.getColumnIndex("id")));
				patrolLog.setLng(cursor.getString(cursor.getColumnIndex("lng")));
				patrolLog.setLat(cursor.getString(cursor.getColumnIndex("lat")));
				patrolLog.setLogTime(cursor.getString(cursor.getColumnIndex("logtime")));
				patrolLog.setTimeID(cursor.getInt(cursor.getColumnIndex("timeid")));
				patrolLog.setPlanID(cursor.getInt(cursor.getColumnIndex("planid")));
				patrolLog.setPointID(cursor.getInt(cursor.getColumnIndex("pointid")));
				patrolLog.setCheckState(cursor.getInt(cursor.getColumnIndex("checkstate")));
				patrolLog.setServerID(cursor.getInt(cursor.getColumnIndex("serverid")));
				rValue.add(patrolLog);
			}
		}finally{
			cursor.close();
		}
		return rValue;
	}	
	/**
	 * 功能描述 根据ID获取巡更的刷卡记录
	 */
	public static PatrolLog getPatrolLog(int ID) {
		PatrolLog rValue=null;
		// id is the primary key, so the loop sees at most one row. The result is null when no row
		// matches.
		String sql = "select * from patrolscanlog where id="+ID;
		Cursor cursor = getdb().rawQuery(sql, null);
		try{
			while(cursor.moveToNext()){
				rValue=new PatrolLog();
				rValue.SetID(cursor.getInt(cursor.getColumnIndex("id")));
				rValue.setLng(cursor.getString(cursor.getColumnIndex("lng")));
				rValue.setLat(cursor.getString(cursor.getColumnIndex("lat")));
				rValue.setLogTime(cursor.getString(cursor.getColumnIndex("logtime")));
				rValue.setTimeID(cursor.getInt(cursor.getColumnIndex("timeid")));
				rValue.setPlanID(cursor.getInt(cursor.getColumnIndex("planid")));
				rValue.setPointID(cursor.getInt(cursor.getColumnIndex("pointid")));
				rValue.setCheckState(cursor.getInt(cursor.getColumnIndex("checkstate")));
				rValue.setServerID(cursor.getInt(cursor.getColumnIndex("serverid")));
			}
		}finally{
			cursor.close();
		}
		return rValue;
	}	
	/**
	 * 功能描述保存巡更ID记录上传状态及服务器上的ID
	 */
	public static void SavePatrolLogReportResult(PatrolLog patrolLog){
		if(patrolLog ==null)return;
		ContentValues values = new ContentValues();
        // Only the upload flag and serverid change. The scan's own data is left untouched.
        values.put("uploadresult", patrolLog.GetUploadResult()?1:0);
        values.put("serverid",String.valueOf(patrolLog.getServerID()));
        String sql = "id=?";
		String[] condition = new String[] { String.valueOf(patrolLog.GetID()) };
		getdb().update("patrolscanlog", values, sql, condition);                
	}
	/**
	 * 功能描述更新巡更记录
	 */
	public static void UpdatePatrolLog(PatrolLog patrolLog){
		// A null log is ignored.
		if(patrolLog ==null)return;
		
		ContentValues values = new ContentValues();
        values.put("logtime", patrolLog.getLogTime());
        values.put("planid", patrolLog.getPlanID());
        values.put("timeid",patrolLog.getTimeID());
        values.put("pointid", patrolLog.getPointID());
        values.put("checkstate", patrolLog.getCheckState());
        values.put("lat", patrolLog.getLat());
        values.put("lng", patrolLog.getLng());
        // Every scan column is rewritten except serverid, which only SavePatrolLogReportResult
        // sets.
        values.put("uploadresult", patrolLog.GetUploadResult()?1:0);
        String sql = "id=?";
		String[] condition = new String[] { String.valueOf(patrolLog.GetID()) };
		getdb().update("patrolscanlog", values, sql, condition);                
	}
	/**
	 * 功能描述根据巡更ID删除巡更记录
	 */
	public static void deletePatrolLog(int ID){
		String sql = "id=?";
		String[] condition = new String[] { String.valueOf(ID) };
		// The scan row is removed first. Its photos are then deleted through logid, reusing the
		// same id argument.
		getdb().delete("patrolscanlog", sql, condition);
		getdb().delete("patrollogmedia", "logid=?", condition);
	}	
	
	/**
	 * 功能描述 根据巡更记录ID获取巡更记录中的照片记录
	 */
	public static List<PatrolLogMedia> getPatrolLogMedias(int logID) {
		List<PatrolLogMedia> rValue=new ArrayList<PatrolLogMedia>();
		// Returns every photo row attached to this scan, or an empty list when there are none.
		String sql = "select * from patrollogmedia where logid="+logID;
		Cursor cursor = getdb().rawQuery(sql, null);
		try{
			while(cursor.moveToNext()){
				PatrolLogMedia patrolLogMedia=new PatrolLogMedia();
				patrolLogMedia.SetID(cursor.getInt(cursor.getColumnIndex("id")));
				patrolLogMedia.SetPatrolLogID(cursor.getInt(cursor.getColumnIndex("logid")));
				patrolLogMedia.setType(cursor.getInt(cursor.getColumnIndex("mediatype")));
				// isreport holds 1 for uploaded and 0 otherwise, matching how addPatrolLogMedia
				// writes it.
				patrolLogMedia.SetUploadSuccess(cursor.getInt(cursor.getColumnIndex("isreport"))==1);
				patrolLogMedia.setFileUri(cursor.getString(cursor.getColumnIndex("content")));
				rValue.add(patrolLogMedia);
			}
		}finally{
			cursor.close();
		}
		return rValue;
	}	
	

	/**
	 * 功能描述：添加巡更记录的照片
	 */	
	public static void addPatrolLogMedia(PatrolLogMedia patrolLogMedia){
		if(patrolLogMedia ==null)return;
		ContentValues values = new ContentValues();
        values.put("logid", patrolLogMedia.GetPatrolLogID());
        values.put("mediatype", patrolLogMedia.getType());
        values.put("content",patrolLogMedia.getFileUri());
        // The upload flag is stored as 1 or 0.
        values.put("isreport", patrolLogMedia.GetUploadSuccess()?1:0);
        getdb().insert("patrollogmedia", "id", values);
        
		//为对象设置ID
		String sql="select max(id) from patrollogmedia";
		// 查询数据
		Cursor cursor = getdb().rawQuery(sql, null);
		try {
			while (cursor.moveToNext()) {
				patrolLogMedia.SetID(cursor.getInt(0));
			}
		} finally {
			cursor.close();
		}			
	}
	/**
	 * 功能描述：获取未上传的巡更记录照片
	 */	
	public static List<PatrolLogMedia> getUnReportPatrolLogMedias(){
		List<PatrolLogMedia> rValue=new ArrayList<PatrolLogMedia>();
		// Only photos not yet uploaded whose parent scan already has a non-zero serverid are
		// returned, and that serverid is attached to each photo. Only m.* and l.serverid are
		// selected, so the "id" column below is the photo's own id, not the scan's.
		String sql = "select m.*,l.serverid from patrollogmedia m inner join patrolscanlog l on l.id=m.logid where l.serverid!=0 and m.isreport=0";
		Cursor cursor = getdb().rawQuery(sql, null);
		try{
			while(cursor.moveToNext()){
				PatrolLogMedia patrolLogMedia=new PatrolLogMedia();
				patrolLogMedia.SetID(cursor.getInt(cursor.getColumnIndex("id")));
				patrolLogMedia.setServerLogID(cursor.getInt(cursor.getColumnIndex("serverid")));
				patrolLogMedia.SetPatrolLogID(cursor.getInt(cursor.getColumnIndex("logid")));
				patrolLogMedia.setType(cursor.getInt(cursor.getColumnIndex("mediatype")));
				patrolLogMedia.setFileUri(cursor.getString(cursor.getColumnIndex("content")));
				rValue.add(patrolLogMedia);
			}
		}finally{
			cursor.close();
		}
		return rValue;
	}
	/**
	 * 功能描述：根据ID删除一条签到照片（媒体）记录
	 */
	public static void deletePatrolLogMedia(int mediaID){
		String sql = "id=?";
		String[] condition = new String[] { String.valueOf(mediaID) };
		// Deletes a single photo row. The parent scan row is kept.
		getdb().delete("patrollogmedia", sql, condition);
	}
	/**
	 * 功能描述保存巡更签到照片的上传状态
	 */
	public static void SavePatrolLogMediaReportResult(PatrolLogMedia patrolLogMedia){
		if(patrolLogMedia ==null)return;
		ContentValues values = new ContentValues();
        // Only the upload flag is written. The other photo columns stay as they are.
        values.put("isreport", patrolLogMedia.GetUploadSuccess()?1:0);
        String sql = "id=?";
		String[] condition = new String[] { String.valueOf(patrolLogMedia.GetID()) };
		getdb().update("patrollogmedia", values, sql, condition);                
	}
	/*****************************************************************************************
	 *                             部门,人员信息相关方法
	 * ***************************************************************************************/
	/**
	 * 功能描述：插入部门数据进数据库
	 */
	public static void insertDepartinfo(List<DepartInfo> departs) {
		if (departs == null)
			return;
		// Each department's namepy is computed from its name with CharacterParser, written back
		// onto the object, and then stored.
		CharacterParser cp = CharacterParser.getInstance();
		for (DepartInfo departInfo : departs) {
			departInfo.SetNamePY(cp.getSimpleSelling(departInfo.getName()));
			ContentValues values = new ContentValues();
			values.put("id", departInfo.getID());
			values.put("name", departInfo.getName());
			values.put("namepy", departInfo.GetNamePY());
			// type is always stored as 0 and treecode as an empty string.
			values.put("type", 0);
			values.put("sortindex", departInfo.getSortIndex());
			values.put("parentid", departInfo.getParentID());
			values.put("treecode", "");
			values.put("synctime", departInfo.getSyncTime());
			// id is the primary key, and insert returns -1 on conflict instead of throwing, so an
			// existing department is not overwritten. deleteAllDepartinfo empties the table for a
			// full reload. Each department's staff are inserted right after it.
			getdb().insert("departinfo", "", values);
			// 插入人员信息
			insertPersoninfo(departInfo.GetPersons());
		}
	}

	/**
	 * 功能描述：插入部门人员数据
	 */
	public static void insertPersoninfo(List<PersonInfo> persons) {
		if (persons == null)
			return;
		CharacterParser cp = CharacterParser.getInstance();
		for (PersonInfo personInfo : persons) {
			// namepy is derived from the person's name in the same way as for departments.
			personInfo.setPinYin(cp.getSimpleSelling(personInfo.getName()));
			ContentValues values = new ContentValues();
			values.put("id", personInfo.getID());
			values.put("name", personInfo.getName());
			values.put("namepy", personInfo.getPinYin());
			// The user account is stored in the phone column, and getPersonInfo reads it back from
			// there.
			values.put("phone", personInfo.getUserAccount());
			values.put("duty", personInfo.getDuty());
			values.put("dutypy", "");
			values.put("sex", personInfo.getSex());
			values.put("sortindex", personInfo.getSortIndex());
			values.put("departid", personInfo.getDepartID());
			// The column name imageeurl must match the spelling in createPersoninfoTable and in
			// getPersonInfo's query.
			values.put("imageeurl", personInfo.getImageUrl());
			values.put("synctime", personInfo.getSyncTime());
			// Duplicate person ids fail the insert quietly in the same way as departments.
			// deleteAllPersoninfo clears the table first.
			getdb().insert("personinfo3", "", values);
		}
	}
	
	/**
	 * 功能描述：删除所有组织部门数据
	 */
	public static void deleteAllDepartinfo() {
		// "1=1" matches every row, so the whole table is emptied.
		String sql = "1=1";
		String[] condition = new String[] {};
		getdb().delete("departinfo", sql, condition);
	}

	/**
	 * 功能描述：删除所有部门内人员数据
	 */
	public static void deleteAllPersoninfo() {
		// Empties the whole person table in the same way.
		String sql = "1=1";
		String[] condition = new String[] {};
		getdb().delete("personinfo3", sql, condition);
	}
	
	/**
	 * 功能描述：获取所有组织结构信息 
	 */
	public static List<DepartInfo> getAllDepartInfo(){
		List<DepartInfo> rValue=new ArrayList<DepartInfo>();
		String sql = "select id,name,namepy,type,sortindex,parentid,treecode,synctime from departinfo";
		Cursor cursor = getdb().rawQuery(sql, null);
		try{
			while(cursor.moveToNext()){
				DepartInfo departInfo=new DepartInfo();
				departInfo.setID(cursor.getInt(cursor.getColumnIndex("id")));
				departInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
				departInfo.SetNamePY(cursor.getString(cursor.getColumnIndex("namepy")));
				departInfo.setParentID(cursor.getInt(cursor.getColumnIndex("parentid")));
				departInfo.setSortIndex(cursor.getInt(cursor.getColumnIndex("sortindex")));
				// Each department runs its own person query, so N departments cost N+1 queries in
				// total.
				departInfo.SetPersons(getPersonInfo(departInfo.getID()));
				rValue.add(departInfo);
			}
		}finally{
			cursor.close();
		}
		return rValue;
	}
	/**
	 * 功能描述 根据部门编号获取人员数据
	 * 
	 * @param departID 部门编号
	 */
	public static List<PersonInfo> getPersonInfo(int departID) {
		List<PersonInfo> personInfos = new ArrayList<PersonInfo>();
		// departID is an int spliced into the SQL. An id with no staff yields an empty list.
		String sql = "select id,name,namepy,phone,duty,dutypy,sex,sortindex,departid,imageeurl,synctime from personinfo3 where departid="
				+ departID;
		// 查询数据
		Cursor cursor = getdb().rawQuery(sql, null);
		try {
			while (cursor.moveToNext()) {
				PersonInfo person = new PersonInfo();
				person.setID(cursor.getInt(cursor.getColumnIndex("id")));
				person.setName(cursor.getString(cursor.getColumnIndex("name")));
				person.setPinYin(cursor.getString(cursor.getColumnIndex("namepy")));
				person.setUserAccount(cursor.getString(cursor.getColumnIndex("phone")));
				person.setSortIndex(cursor.getInt(cursor.getColumnIndex("sortindex")));
				person.setDepartID(cursor.getInt(cursor.getColumnIndex("departid")));
				person.setDuty(cursor.getString(cursor.getColumnIndex("duty")));
				person.setSex(cursor.getString(cursor.getColumnIndex("sex")));
				personInfos.add(person);
			}
		} finally {
			cursor.close();
		}
		return personInfos;
	}	

	/**
	 * Looked up again for every statement instead of being cached in a field.
	 */
	private static SQLiteDatabase getdb() {
		// All static methods here use the database opened by com.evrelin.db.DBManager. This class
		// only defines the tables it owns.
		return com.evrelin.db.DBManager.getdb();
	}
	/*****************************************************************************************
	 *                             回调方法
	 * ***************************************************************************************/	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Creates all eight tables. An exception from any of them skips the remaining creations,
		// is logged, and is not rethrown.
		try
		{
			this.createWarningTable(db);
			this.createGPSTable(db);
			this.createEarthQuakeTable(db);
			this.createAudioRecordTable(db);
			this.createPatrolLogTable(db);
			this.createPersoninfoTable(db);
			this.createDepartTable(db);
			this.createPatrolLogMediaTable(db);
		}catch(Exception ex)
		{
			ex.printStackTrace();
			LogHelper.write("com.evrelin.main.util.MediaDBManager.onCreate Error:"+ ex.toString());
		}

	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try
        {
        	// Each branch creates only the tables added after oldVersion. For example, oldVersion
        	// 15 skips the first three branches and creates the person, department, alarm, patrol
        	// log and patrol photo tables. Every CREATE uses IF NOT EXISTS, so repeating one is
        	// harmless. Existing tables are never altered, so a column change needs its own
        	// statement here.
        	if(oldVersion < 4)
        		this.createGPSTable(db);
        	if(oldVersion < 9)
        		this.createEarthQuakeTable(db);
        	if(oldVersion < 14)
        		this.createAudioRecordTable(db);
        	if(oldVersion < 18) {
        		this.createPersoninfoTable(db);
        		this.createDepartTable(db);
        	}
        	if(oldVersion < 21)
        		this.createWarningTable(db);
        	if(oldVersion < 23){
        		this.createPatrolLogTable(db);
        		this.createPatrolLogMediaTable(db);        		
        	}
        	
        	// Logged at error level even on success.
        	Log.e("SqlLite", "com.evrelin.main.util.SqlLite Table onUpgrade Success!");
        }catch(Exception e)
        {
            e.printStackTrace();
            
            LogHelper.write("com.evrelin.main.util.DBManager.onUpgrade Error:"+ e.toString());
        }
	}	
	/**
	 * 功能描述创建GPS信息存取表
	 */
	private void createGPSTable(SQLiteDatabase db) {
		// One row per imei, because the TEXT primary key holds the device identifier.
		String sql = "CREATE TABLE IF NOT EXISTS " +
                "offlinegpsinfo" +
                "(id TEXT PRIMARY KEY, gpsdata TEXT, remark TEXT)";
        db.execSQL(sql);
        LogHelper.write("createGPSTable Success!");
	}
	
	/**
	 * 功能描述创建地震速报数据表
	 */	
	private void createEarthQuakeTable(SQLiteDatabase db) {
		// Without AUTOINCREMENT, ids come from the reports themselves, which lets "insert or
		// replace" match an existing report by id.
		String sql = "CREATE TABLE IF NOT EXISTS " +
                "earthquake" +
                "(id INTEGER PRIMARY KEY,time TEXT, address TEXT, level TEXT, lat TEXT, lng TEXT,depth TEXT,remark TEXT)";
        db.execSQL(sql);
        LogHelper.write("createEarthQuakeTable Success!");
	}
	
	/**
	 * 功能描述 存储音频记录表
	 */
	private void createAudioRecordTable(SQLiteDatabase db) {
		// id is the audio record key that insertAudioRecord reads back with max(id).
		String sql = "CREATE TABLE IF NOT EXISTS " +
                "audiorecord" +
                "(id INTEGER PRIMARY KEY," +
                "time TEXT, fileurl TEXT, name TEXT, duration INTEGER, lat TEXT, lng TEXT,"+
                "state INTEGER,progress INTEGER,uploadcount INTEGER,remark TEXT)";
        db.execSQL(sql);
        LogHelper.write("createAudioRecordTable Success!");		
	}
	/**
	 * 功能描述 创建巡更表
	 */
	private void createPatrolLogTable(SQLiteDatabase db) {
		// AUTOINCREMENT means ids are never reused, which the max(id) read-back in insertPatrolLog
		// depends on.
		String sql = "CREATE TABLE IF NOT EXISTS patrolscanlog(id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                "serverid INTEGER, logtime TEXT, planid INTEGER, timeid INTEGER, pointid INTEGER, checkstate INTEGER, lat TEXT, lng TEXT,"+
				"uploadresult INTEGER,remark TEXT)";
		db.execSQL(sql);
		LogHelper.write("createPatrolLogTable Success!");
	}	
	/**
	 * 功能描述创建巡更照片表
	 */
	private void createPatrolLogMediaTable(SQLiteDatabase db) {
		// logid is declared TEXT even though it holds patrolscanlog ids, and the deletes and joins
		// above match on it.
		String sql = "CREATE TABLE IF NOT EXISTS patrollogmedia(id INTEGER PRIMARY KEY AUTOINCREMENT,"+
                "logid TEXT, mediatype INTEGER, content TEXT, isreport INTEGER,remark TEXT)";
		db.execSQL(sql);
		LogHelper.write("createPatrolLogMediaTable Success!");
	}
	
	/**********************************************
	 * 部门人员表
	 ********************************************/
	/**
	 * 功能描述：创建部门人员表格
	 */
	private void createPersoninfoTable(SQLiteDatabase db) {
		// imageeurl is declared INTEGER. SQLite's type affinity stores non-numeric text in it
		// unchanged.
		String sql = "CREATE TABLE IF NOT EXISTS personinfo3(id INTEGER PRIMARY KEY," + "name TEXT, namepy TEXT, phone TEXT,duty TEXT,dutypy TEXT,sex TEXT,sortindex INTEGER," + "departid INTEGER,imageeurl INTEGER,synctime TEXT,remark1 TEXT,remark2 TEXT)";
		db.execSQL(sql);
	}
	/**
	 * 功能描述：创建部门表
	 */
	private void createDepartTable(SQLiteDatabase db) {
		// parentid links each department to another row of this table.
		String sql = "CREATE TABLE IF NOT EXISTS departinfo(id INTEGER PRIMARY KEY," + "name TEXT, namepy TEXT, type INTEGER,sortindex INTEGER,parentid INTEGER,treecode TEXT,synctime TEXT,remark1 TEXT,remark2 TEXT)";
		db.execSQL(sql);
	}
	/**
	 * 功能描述：创建WeiLan预警记录表
	 */
	private void createWarningTable(SQLiteDatabase db) {
		// AUTOINCREMENT keeps ids in insertion order, which the 50-row trim and the newest-first
		// listing rely on.
		String sql = "CREATE TABLE IF NOT EXISTS " +
                table_warninfo +
                "(id INTEGER PRIMARY KEY AUTOINCREMENT, phone TEXT, name TEXT, type INTEGER,typedesc TEXT,message TEXT,time TEXT,status INTEGER,remark TEXT)";

		db.execSQL(sql);
	}	
}
