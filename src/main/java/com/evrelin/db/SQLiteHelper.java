/*
 * Adapts Android's SQLiteOpenHelper so that its create and upgrade callbacks go to one listener
 * set after construction. The listener must be set before the database is first opened, or the
 * events never reach it. Exceptions are logged instead of rethrown, so the open still completes
 * and the new version is stored.
 */
package com.evrelin.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.evrelin.util.LogHelper;

/**
 * 数据库帮助类
 * 
 */
public class SQLiteHelper extends SQLiteOpenHelper {

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing files with their
	 * stored version as oldVersion; for example, a file at 20 gets onUpgrade(db, 20, 25).
	 */
	private static final int DATABASE_VERSION = 25;

	private Context context;
	private OnSQLiteCreateListenser monDBCreateListenser;

	public void setOnDBCreateListenser(
			OnSQLiteCreateListenser onDBCreateListenser) {
		this.monDBCreateListenser = onDBCreateListenser;
	}

	public SQLiteHelper(Context context, String DATABASE_NAME) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			if (monDBCreateListenser != null) {
				monDBCreateListenser.onCreate(db);
			}
			Log.e("SqlLite", "SqlLite Table Create Success!");
			LogHelper.write("SQLiteHelper.onCreate Success!");
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.write("SQLiteHelper.onCreate Error:" + e.toString());
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			if (monDBCreateListenser != null) {
				monDBCreateListenser.onUpgrade(db, oldVersion, newVersion);
			}
			Log.e("SqlLite", "SqlLite Table onUpgrade Success!");
			LogHelper.write("SQLiteHelper.onUpgrade Success! oldVersion="
					+ oldVersion + ",newVersion=" + newVersion);
		} catch (Exception e) {
			e.printStackTrace();
			LogHelper.write("SQLiteHelper.onUpgrade Error:" + e.toString());
		}

	}

}
