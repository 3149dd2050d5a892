package com.evrelin.media;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evrelin.core.entity.UploadPicType;
import com.evrelin.db.DBManager;
import com.evrelin.db.IDBCreate;
import com.evrelin.media.item.MediaItem;
import com.evrelin.media.item.PictureItem;
import com.evrelin.media.item.VideoItem;
import com.evrelin.util.LogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Owns the uploadmedia table, one row per queued photo or video. The row id becomes the item's
 * itemId, so every queued item has its own id. The columns keep MediaUploadService's meanings:
 * state is getUploadStatus(), uploadcount getUploadCount(), filepath getFilePath() and message
 * getFailReason(). The static helpers use DBManager's database, which is open only after login.
 */
public class MediaDBManager implements IDBCreate {

	private static final String TABLE = "uploadmedia";

	private static SQLiteDatabase getdb() {
		return DBManager.getdb();
	}

	public static void insertUploadPhotoInfo(PictureItem item) {
		ContentValues cv = toValues(item);
		cv.put("filename", item.getAudioFilePath());
		cv.put("caption", item.getCaption());
		if (item.getPicType() != null) {
			cv.put("pictypeid", item.getPicType().getId());
			cv.put("pictypename", item.getPicType().toString());
		}
		item.setItemId((int) getdb().insert(TABLE, null, cv));
	}

	public static void insertUploadVideoInfo(VideoItem item) {
		item.setItemId((int) getdb().insert(TABLE, null, toValues(item)));
	}

	private static ContentValues toValues(MediaItem item) {
		ContentValues cv = new ContentValues();
		cv.put("mediatype", item.getMediaType());
		cv.put("title", item.getUploadTime());
		cv.put("filepath", item.getFilePath());
		cv.put("state", item.getUploadStatus());
		cv.put("uploadcount", item.getUploadCount());
		cv.put("message", item.getFailReason());
		return cv;
	}

	/**
	 * Saves the state, attempt count and message after an upload attempt.
	 */
	public static void saveUploadMediaIsSuccess(MediaItem item) {
		ContentValues cv = new ContentValues();
		cv.put("state", item.getUploadStatus());
		cv.put("uploadcount", item.getUploadCount());
		cv.put("message", item.getFailReason());
		getdb().update(TABLE, cv, "id=?", new String[]{String.valueOf(item.getItemId())});
	}

	public static void deleteUploadMediaInfo(int id) {
		getdb().delete(TABLE, "id=?", new String[]{String.valueOf(id)});
	}

	/**
	 * All stored items, newest first.
	 */
	public static List<MediaItem> getUploadMediaInfo() {
		List<MediaItem> items = new ArrayList<MediaItem>();
		Cursor c = getdb().query(TABLE, null, null, null, null, null, "id desc");
		try {
			while (c.moveToNext()) {
				MediaItem item;
				if (c.getInt(c.getColumnIndex("mediatype")) == 1) {
					PictureItem pic = new PictureItem();
					pic.setAudioFilePath(c.getString(c.getColumnIndex("filename")));
					pic.setCaption(c.getString(c.getColumnIndex("caption")));
					if (!c.isNull(c.getColumnIndex("pictypeid")))
						pic.setPicType(new UploadPicType(c.getInt(c.getColumnIndex("pictypeid")), c.getString(c.getColumnIndex("pictypename"))));
					item = pic;
				} else {
					item = new VideoItem();
				}
				item.setItemId(c.getInt(c.getColumnIndex("id")));
				item.setUploadTime(c.getString(c.getColumnIndex("title")));
				item.setFilePath(c.getString(c.getColumnIndex("filepath")));
				item.setUploadStatus(c.getInt(c.getColumnIndex("state")));
				item.setUploadCount(c.getInt(c.getColumnIndex("uploadcount")));
				item.setFailReason(c.getString(c.getColumnIndex("message")));
				items.add(item);
			}
		} finally {
			c.close();
		}
		return items;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createUploadMediaTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// IF NOT EXISTS makes this safe on databases that already have the table.
		createUploadMediaTable(db);
	}

	private void createUploadMediaTable(SQLiteDatabase db) {
		try {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + "(id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "mediatype INTEGER, title TEXT, filepath TEXT, filename TEXT, caption TEXT,"
					+ "pictypeid INTEGER, pictypename TEXT, state INTEGER, uploadcount INTEGER, message TEXT)");
			LogHelper.write("createUploadMediaTable Success!");
		} catch (Exception ex) {
			ex.printStackTrace();
			LogHelper.write("com.evrelin.media.MediaDBManager.onCreate Error:" + ex.toString());
		}
	}
}
