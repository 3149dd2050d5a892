/*
 * Lets a class create and migrate its own tables when the database opens.
 */
package com.evrelin.db;

import android.database.sqlite.SQLiteDatabase;

public interface IDBCreate
{
	public void onCreate(SQLiteDatabase db);

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
