/*
 * Stores chat messages and recent-contact summaries in the database that DBManager opens, and also
 * acts as one of its schema participants that creates those two tables. The static methods fetch
 * the database from DBManager on every call, so they only work after DBManager.openDB has
 * succeeded. A conversation is picked by imtype, destype and desid. For imtype 1 with destype 1,
 * rows match when the id is either the sender or the destination, so both directions of a
 * one-to-one chat are read together.
 */
package com.evrelin.im;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evrelin.db.DBManager;
import com.evrelin.db.IDBCreate;
import com.evrelin.im.entity.ImEntity;
import com.evrelin.im.packet.IMMessage;
import com.evrelin.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

public class IMDBManager implements IDBCreate
{

	/**
	 * 插入一条IM聊天记录
	 * 
	 * @param immessage
	 */
	public static void insertIMMessage(IMMessage immessage)
	{
		if (immessage == null)
		{
			return;
		}

		// The destination name is stored in the remark column, which getIMMessage reads back into
		// desName.
		ContentValues cv = new ContentValues();
		cv.put("imtype", immessage.getIMType());
		cv.put("senderid", immessage.getSenderID());
		cv.put("sendername", immessage.getSenderName());
		cv.put("desid", immessage.getDesID());
		cv.put("destype", immessage.getDesType());
		cv.put("sendtime", immessage.GetSendTimeMillis());
		cv.put("message", immessage.getMessage());
		cv.put("messagetype", immessage.getMessageType());
		cv.put("fileurl", immessage.GetFileUrl());
		cv.put("picthumbfileurl", immessage.getPicThumbnailUrl());
		cv.put("voicetimes", immessage.getVoiceTimes());
		cv.put("voiceisread", immessage.GetVoiceIsRead() ? 1 : 0);
		cv.put("isread", immessage.GetIsRead() ? 1 : 0);
		cv.put("sendstatus", immessage.GetSendStatus());
		cv.put("remark", immessage.getDesName());
		getdb().insert("immessage", "id", cv);

		// The row id comes from AUTOINCREMENT; max(id) read right after the insert gives the new
		// row's id, which is written back to the message so later updates by id reach this row.
		Cursor c = getdb().rawQuery("select max(id) from immessage", null);
		if (c.moveToNext())
		{
			immessage.SetID(c.getInt(0));
		}
		c.close();
	}

	/**
	 * 得到某个会话的未读消息数量
	 * 
	 * @param imtype
	 * @param destype
	 * @param desid
	 * @return
	 */
	public static int getUnReadMessageCount(int imtype, int destype, int desid)
	{
		// Counts only rows with isread=0 in that one conversation.
		// A single chat's incoming rows carry the peer as senderid (desid is this user), as getIMMessage matches them.
		Cursor c = (imtype == 1 && destype == 1) ? getdb().rawQuery("select count(id) from immessage where imtype=1 and destype=1 and (senderid=? or desid=?) and isread=0", new String[] { String.valueOf(desid), String.valueOf(desid) })
				: getdb().rawQuery("select count(id) from immessage where imtype=" + imtype + " and destype=" + destype + " and desid=" + desid + " and isread=0", null);
		// count() yields one row for the query, so the zero fallback only covers an empty cursor.
		if (c.moveToNext())
		{
			int count = c.getInt(0);
			c.close();
			return count;
		}
		c.close();
		return 0;
	}

	/**
	 * 得到所有超时的IM文件名
	 * 
	 * @param timeoutdays
	 * @return
	 */
	public static List<String> getTimeoutIMFile(int timeoutdays)
	{
		// The cutoff is now minus the days in milliseconds, using long arithmetic: 30 days is
		// 2,592,000,000 ms, which is beyond the int limit of 2,147,483,647. Rows with messagetype
		// 1 are never returned.
		Cursor c = getdb().rawQuery("select fileurl from immessage where messagetype!=1 and sendtime<" + (System.currentTimeMillis() - timeoutdays * 24L * 60L * 60L * 1000L), null);
		List<String> str = new ArrayList<String>();
		while (c.moveToNext())
		{
			str.add(c.getString(0));
		}
		c.close();
		return str;
	}

	/**
	 * 设置所有某个会话为已读
	 * 
	 * @param imtype
	 * @param desType
	 * @param desId
	 * @param isRead
	 */
	public static void setIMMessageIsRead(int imtype, int desType, int desId, boolean isRead)
	{
		ContentValues cv = new ContentValues();
		cv.put("isread", isRead ? 1 : 0);
		// Only rows still unread are touched, with the same filter as getUnReadMessageCount, so
		// after marking read with isRead true that count returns 0.
		if (imtype == 1 && desType == 1)
			getdb().update("immessage", cv, "destype=1 and (senderid=? or desid=?) and imtype=1 and isread=0", new String[] { String.valueOf(desId), String.valueOf(desId) });
		else
			getdb().update("immessage", cv, "destype=? and desid=? and imtype=? and isread=0", new String[] { String.valueOf(desType), String.valueOf(desId), String.valueOf(imtype) });
	}

	/**
	 * 设置IM聊天记录已读的状态
	 * 
	 * @param messageid
	 * @param isRead
	 */
	public static void setIMMessageIsRead(int messageid, boolean isRead)
	{
		// AUTOINCREMENT ids start at 1, so zero or a negative id cannot match a row and the call
		// returns early.
		if (messageid <= 0)
		{
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("isread", isRead ? 1 : 0);
		getdb().update("immessage", cv, "id=?", new String[] { String.valueOf(messageid) });
	}

	/**
	 * 设置IM聊天记录发送状态
	 * 
	 * @param messageid
	 * @param sendstatus
	 */
	public static void updateIMMessageSendStatus(int messageid, int sendstatus)
	{
		if (messageid <= 0)
		{
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("sendstatus", sendstatus);
		getdb().update("immessage", cv, "id=?", new String[] { String.valueOf(messageid) });
	}

	/**
	 * 重置所有发送中记录为发送失败
	 */
	public static void resetSendingIMMessage()
	{
		ContentValues cv = new ContentValues();
		cv.put("sendstatus", -1);
		// Every row whose status is 1 is set to -1 in one statement, whatever conversation it
		// belongs to.
		getdb().update("immessage", cv, "sendstatus=?", new String[] { String.valueOf(1) });
	}

	/**
	 * 设置语音的播放状态
	 * 
	 * @param messageid
	 * @param isRead
	 */
	public static void setIMMessageVioceIsRead(int messageid, boolean isRead)
	{
		if (messageid <= 0)
		{
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("voiceisread", isRead ? 1 : 0);
		getdb().update("immessage", cv, "id=?", new String[] { String.valueOf(messageid) });
	}

	/**
	 * 保存上传成功后的文件路径
	 * 
	 * @param immessage
	 */
	public static void setIMMessageUploadFileURL(IMMessage immessage)
	{
		if (immessage == null)
		{
			return;
		}
		// Only the message column is rewritten, keyed by the message's own id, so the object must
		// carry the id set by insertIMMessage or by a query.
		ContentValues cv = new ContentValues();
		cv.put("message", immessage.getMessage());
		getdb().update("immessage", cv, "id=?", new String[] { String.valueOf(immessage.GetID()) });
	}

	/**
	 * 更新本地文件名称
	 * 
	 * @param immessage
	 */
	public static void setIMMessageLocalFileName(IMMessage immessage)
	{
		if (immessage == null)
		{
			return;
		}
		ContentValues cv = new ContentValues();
		// Both local paths are rewritten together; a null thumbnail path on the object clears the
		// stored one.
		cv.put("fileurl", immessage.GetFileUrl());
		cv.put("picthumbfileurl", immessage.getPicThumbnailUrl());
		getdb().update("immessage", cv, "id=?", new String[] { String.valueOf(immessage.GetID()) });
	}

	/**
	 * 删除IM聊天记录
	 * 
	 * @param messageid
	 */
	public static void deleteIMMessage(int messageid)
	{
		if (messageid <= 0)
		{
			return;
		}
		// Only the message row is removed; a recent-contact row holding its text is left as it is.
		getdb().delete("immessage", "id=?", new String[] { String.valueOf(messageid) });
	}

	/**
	 * 得到该组之间最后一次IM聊天记录
	 * 
	 * @param imtype
	 * @param destype
	 * @param desid
	 * @return
	 */
	public static IMMessage getLastIMMessage(int imtype, int destype, int desid)
	{
		// For imtype 1 the filter narrows to one conversation; for any other imtype only imtype is
		// matched, so the newest message of that type overall is returned. Example: (1, 2, 7)
		// gives where imtype=1 and destype=2 and desid=7 order by id desc limit 1.
		String strsql = "select id,imtype,senderid,sendername,desid,destype,sendtime,message,messagetype,fileurl,voicetimes, voiceisread,isread,sendstatus,picthumbfileurl from immessage " + " where imtype=" + imtype + (imtype == 1 ? " and destype=" + destype + ((destype == 1) ? (" and (senderid=" + desid + " or desid=" + desid + ")") : (" and desid=" + desid)) : "") + " order by id desc limit 1";
		Cursor c = getdb().rawQuery(strsql, null);
		if (c.moveToNext())
		{
			// The remark column is not selected here, so desName stays at the IMMessage default.
			IMMessage immessage = new IMMessage();
			immessage.SetID(c.getInt(c.getColumnIndex("id")));
			immessage.setIMType(c.getInt(c.getColumnIndex("imtype")));
			immessage.setSenderID(c.getInt(c.getColumnIndex("senderid")));
			immessage.setSenderName(c.getString(c.getColumnIndex("sendername")));
			immessage.setDesID(c.getInt(c.getColumnIndex("desid")));
			immessage.setDesType(c.getInt(c.getColumnIndex("destype")));
			immessage.SetSendTimeMillis(c.getLong(c.getColumnIndex("sendtime")));
			immessage.setMessage(c.getString(c.getColumnIndex("message")));
			immessage.setMessageType(c.getInt(c.getColumnIndex("messagetype")));
			immessage.SetFileUrl(c.getString(c.getColumnIndex("fileurl")));
			immessage.setPicThumbnailUrl(c.getString(c.getColumnIndex("picthumbfileurl")));
			immessage.setVoiceTimes(c.getInt(c.getColumnIndex("voicetimes")));
			immessage.SetVoiceIsRead(c.getInt(c.getColumnIndex("voiceisread")) == 1 ? true : false);
			immessage.SetIsRead(c.getInt(c.getColumnIndex("isread")) == 1 ? true : false);
			immessage.SetSendStatus(c.getInt(c.getColumnIndex("sendstatus")));
			c.close();
			return immessage;
		}
		c.close();
		return null;
	}

	/**
	 * 得到该组之间的IM聊天记录
	 * 
	 * @param imtype
	 * @param destype
	 * @param desid
	 * @param fromMessageID
	 *            从这个MessageID开始，每次得到下count个message
	 * @param count
	 * @return
	 */
	public static List<IMMessage> getIMMessage(int imtype, int destype, int desid, int fromMessageID, int count)
	{
		List<IMMessage> lst = new ArrayList<IMMessage>();
		// Rows are read newest first below fromMessageID, then inserted at the list head, so the
		// result comes out oldest first. With ids 1 to 50, fromMessageID 41 and count 10, rows 40
		// down to 31 are read and returned as 31 to 40; passing 31 next fetches 21 to 30. A
		// fromMessageID of 0 or less starts from the newest row.
		String strsql = "select id,imtype,senderid,sendername,desid,destype,sendtime,message,messagetype,fileurl,voicetimes, voiceisread,isread,sendstatus,picthumbfileurl,remark from immessage " + " where imtype=" + imtype + (imtype == 1 ? " and destype=" + destype + ((destype == 1) ? (" and (senderid=" + desid + " or desid=" + desid + ")") : (" and desid=" + desid)) : "") + (fromMessageID > 0 ? " and id<" + fromMessageID : "") + " order by id desc limit " + count;
		Cursor c = getdb().rawQuery(strsql, null);
		try
		{
			while (c.moveToNext())
			{
				IMMessage immessage = new IMMessage();
				immessage.SetID(c.getInt(c.getColumnIndex("id")));
				immessage.setIMType(c.getInt(c.getColumnIndex("imtype")));
				immessage.setSenderID(c.getInt(c.getColumnIndex("senderid")));
				immessage.setSenderName(c.getString(c.getColumnIndex("sendername")));
				immessage.setDesID(c.getInt(c.getColumnIndex("desid")));
				immessage.setDesType(c.getInt(c.getColumnIndex("destype")));
				immessage.SetSendTimeMillis(c.getLong(c.getColumnIndex("sendtime")));
				immessage.setMessage(c.getString(c.getColumnIndex("message")));
				immessage.setMessageType(c.getInt(c.getColumnIndex("messagetype")));
				immessage.SetFileUrl(c.getString(c.getColumnIndex("fileurl")));
				immessage.setPicThumbnailUrl(c.getString(c.getColumnIndex("picthumbfileurl")));
				immessage.setVoiceTimes(c.getInt(c.getColumnIndex("voicetimes")));
				immessage.SetVoiceIsRead(c.getInt(c.getColumnIndex("voiceisread")) == 1 ? true : false);
				immessage.SetIsRead(c.getInt(c.getColumnIndex("isread")) == 1 ? true : false);
				immessage.SetSendStatus(c.getInt(c.getColumnIndex("sendstatus")));
				immessage.setDesName(c.getString(c.getColumnIndex("remark")));
				lst.add(0, immessage);
			}
		}
		finally
		{
			c.close();
		}
		return lst;
	}

	/**
	 * 保存最近联系人实体
	 * 
	 * @param entity
	 */
	public static void saveLastContactEntity(ImEntity entity)
	{
		if (entity == null)
		{
			return;
		}
		// The table key is (id, imtype, destype), so saving the same contact again replaces its
		// whole row, including topindex taken from getPriority.
		String sql = "insert or replace into imlastcontactentity(id,imtype,destype,name,sendtime,message,topindex) values(?,?,?,?,?,?,?)";
		getdb().execSQL(sql, new Object[] { entity.getEntityId(), entity.getImType(), entity.getDestType(), entity.getName(), entity.getTime(), entity.getLastMessage(), entity.getPriority() });
	}

	/**
	 * 得到最近联系人的单个实体
	 * 
	 * @param imtype
	 * @param desType
	 * @param desId
	 * @return
	 */
	public static ImEntity getLastContactEntity(int imtype, int desType, int desId)
	{
		String sql = "select id,imtype,destype,name,sendtime,message,topindex from imlastcontactentity " + " where imtype=" + imtype + " and destype=" + desType + " and id=" + desId;
		ImEntity entity = null;
		Cursor c = getdb().rawQuery(sql, null);
		if (c.moveToNext())
		{
			// Only id, message and time are filled from the row; null is returned when no row
			// matches.
			entity = new ImEntity();
			entity.setEntityId(c.getInt(c.getColumnIndex("id")));
			entity.setLastMessage(c.getString(c.getColumnIndex("message")));
			entity.setTime(c.getLong(c.getColumnIndex("sendtime")));
		}
		c.close();
		return entity;
	}

	/**
	 * 得到某个类型的最近联系人的实体
	 * 
	 * @param imtype
	 * @param desType
	 * @return
	 */
	public static List<ImEntity> getLastContactEntity(int imtype, int desType)
	{
		// No ORDER BY is given, so the list follows whatever order SQLite returns the rows in.
		Cursor c = getdb().rawQuery("select id,imtype,destype,name,sendtime,message,topindex from imlastcontactentity " + " where imtype=" + imtype + " and destype=" + desType, null);
		List<ImEntity> clist = new ArrayList<ImEntity>();
		while (c.moveToNext())
		{
			ImEntity entity = new ImEntity();
			entity.setEntityId(c.getInt(c.getColumnIndex("id")));
			entity.setImType(c.getInt(c.getColumnIndex("imtype")));
			entity.setDestType(c.getInt(c.getColumnIndex("destype")));
			entity.setName(c.getString(c.getColumnIndex("name")));
			entity.setLastMessage(c.getString(c.getColumnIndex("message")));
			entity.setTime(c.getLong(c.getColumnIndex("sendtime")));
			entity.setPriority(c.getInt(c.getColumnIndex("topindex")));
			clist.add(entity);
		}
		c.close();
		return clist;
	}

	/**
	 * Every static method goes through this, so each call sees whichever database DBManager
	 * currently holds, or null before it opens.
	 */
	private static SQLiteDatabase getdb()
	{
		return DBManager.getdb();
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		try
		{
			createIMMessageTable(db);
			createLatContactEntityTable(db);
			Log.e("SqlLite", "IMDBManager onCreate Success!");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogHelper.writeException("IMDBManager.onCreate Error", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		try
		{
			// Each step runs when the stored version predates that table, and CREATE IF NOT EXISTS
			// makes repeats harmless: upgrading from 15 creates only the contact table, while
			// upgrading from 10 creates both.
			if (oldVersion < 12)
			{
				createIMMessageTable(db);
			}
			if (oldVersion < 20)
			{
				createLatContactEntityTable(db);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogHelper.writeException("IMDBManager.onUpgrade", e);
		}
	}

	/**
	 * destype has TEXT affinity; when it is compared with a numeric literal, SQLite applies text
	 * affinity to the literal, so destype=1 still matches values stored from an int.
	 */
	private void createIMMessageTable(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE IF NOT EXISTS immessage"
						+ "("
						+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ "imtype INTEGER,"
						+ " senderid INTEGER,"
						+ " sendername TEXT,"
						+ " desid INTEGER,"
						+ " destype TEXT,"
						+ " sendtime Long,"
						+ "message TEXT,"
						+ "messagetype INTEGER,"
						+ "fileurl TEXT,"
						+ "picthumbfileurl TEXT,"
						+ "voicetimes INTEGER,"
						+ "voiceisread INTEGER,"
						+ "isread INTEGER,"
						+ "sendstatus INTEGER,"
						+ "remark TEXT"
						+ ")");
	}

	/**
	 * Recent-contact table keyed by (id, imtype, destype), one row per contact and chat kind.
	 */
	private void createLatContactEntityTable(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE IF NOT EXISTS imlastcontactentity"
						+ "("
						+ "id INTEGER,"
						+ "imtype INTEGER,"
						+ " destype INTEGER,"
						+ " name TEXT,"
						+ "sendtime Long,"
						+ "message TEXT,"
						+ "topindex INTEGER,"
						+ "intremark1" + " INTEGER,"
						+ "intremark2" + " INTEGER,"
						+ "remark1" + " TEXT,"
						+ "remark2" + " TEXT,"
						+ "PRIMARY KEY(id,imtype,destype))");
	}

}
