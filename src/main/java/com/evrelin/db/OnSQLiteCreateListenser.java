/*
 * Package-private callback that receives SQLiteHelper's create and upgrade events.
 */
package com.evrelin.db;

import android.database.sqlite.SQLiteDatabase;

interface OnSQLiteCreateListenser {

	public void onCreate(SQLiteDatabase db);

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

}
