/*
 * Owns one process-wide SQLite database per user account and server, opened through SQLiteHelper.
 * openDB loads the IDBCreate classes named in a raw resource and gives the helper a listener that
 * passes each create or upgrade event on to them. It then opens the database for writing, which is
 * when those callbacks run. All state is static and shared: getdb returns null until openDB
 * succeeds, and closeDB must run before another account or server can be opened.
 */
package com.evrelin.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.evrelin.util.LogHelper;

import dalvik.system.DexFile;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import evrelin.talkback.R;

/**
 * 数据库操作
 * 
 */
public class DBManager
{
	/**
	 * Schema participants; each gets create and upgrade calls in list order, and the list is
	 * rebuilt on every openDB.
	 */
	private static List<IDBCreate> IDBCreates = new ArrayList<IDBCreate>();
	private static Context mcontext;
	private static SQLiteHelper dbhelper;
	private static SQLiteDatabase db;
	private static OnSQLiteCreateListenser onSQLiteCreateListenser = new OnSQLiteCreateListenser()
	{
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			if (IDBCreates != null && IDBCreates.size() > 0)
			{
				for (IDBCreate onDBCreateListenser : IDBCreates)
				{
					// Each participant runs in its own try block, so one failing table setup is
					// logged and the rest still run.
					try
					{
						onDBCreateListenser.onCreate(db);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						LogHelper.writeException(onDBCreateListenser.toString() + ".onCreate error", e);
					}
				}
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			if (IDBCreates != null && IDBCreates.size() > 0)
			{
				for (IDBCreate onDBCreateListenser : IDBCreates)
				{
					try
					{
						onDBCreateListenser.onUpgrade(db, oldVersion, newVersion);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						LogHelper.writeException(onDBCreateListenser.toString() + ".onUpgrade error", e);
					}
				}
			}
		}
	};

	/**
	 * 打开数据库
	 * 
	 * @param context
	 * @param userId
	 *            需要打开的当前用户的账号
	 * @param serverIP
	 *            当前登录的服务器IP地址
	 */
	public static void openDB(Context context, String userId, String serverIP)
	{
		try
		{
			if (context == null || TextUtils.isEmpty(userId) || TextUtils.isEmpty(serverIP))
			{
				throw new IllegalArgumentException("context,useraccount,serverip can not be null");
			}
			// An open database is kept even if the account or server differ, so switching needs
			// closeDB first.
			if (getIsOpened())
			{
				return;
			}

			mcontext = context;
			// The file name joins account and server with underscores, so each pair gets its own
			// database file.
			String databasename = userId + "_" + serverIP + "_tideenptt.db";
			getAllOnDBCreateListenserClassFromConfigFile();

			dbhelper = new SQLiteHelper(context, databasename);
			dbhelper.setOnDBCreateListenser(onSQLiteCreateListenser);
			// Opening for writing creates or upgrades the file and calls back through the listener
			// into the participants loaded above, so they must be loaded before this line.
			db = dbhelper.getWritableDatabase();
			Log.e("SqlLite", "DBManager[" + databasename + "] new Success!");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogHelper.writeException("DBManager.openDB Error", e);
		}
	}

	public static SQLiteDatabase getdb()
	{
		return db;
	}

	/**
	 * 关闭数据库
	 */
	public static void closeDB()
	{
		try
		{
			if (db != null)
			{
				db.close();
			}
			// Clearing the participants means the next openDB reloads them from the resource.
			IDBCreates.clear();

			Log.e("SqlLite", "SqlLite Table Close Success!");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogHelper.writeException("DBManager.closeDB Error", e);
		}
	}

	public static boolean getIsOpened()
	{
		if (db != null && db.isOpen())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * openDB clears this list before loading from the resource, so entries added before openDB do
	 * not survive it.
	 */
	public static void addDBCreater(IDBCreate onDBCreateListenser)
	{
		IDBCreates.add(onDBCreateListenser);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void getAllOnDBCreateListenserClass()
	{
		try
		{
			IDBCreates.clear();
			String packageCodePath = mcontext.getPackageCodePath();
			DexFile df = new DexFile(packageCodePath);

			Enumeration enumeration = df.entries();
			while (enumeration.hasMoreElements())
			{
				try
				{
					String className = (String) enumeration.nextElement();
					if (className.startsWith("com.evrelin"))
					{
						ConvertClassName2IDBCreateInstance(className);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					LogHelper.writeException("DBManager.getOnDBCreateListenserClass.eachclass Error", e);
				}
			}
			df.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogHelper.writeException("DBManager.getOnDBCreateListenserClass Error", e);
		}
	}

	private static void getAllOnDBCreateListenserClassFromConfigFile()
	{
		try
		{
			IDBCreates.clear();
			// Each line of the raw resource is read as one fully qualified class name; a line that
			// names no loadable class is logged and skipped.
			InputStream inputStream = mcontext.getResources().openRawResource(R.raw.dblistensername);
			DataInputStream in = new DataInputStream(inputStream);
			String className = null;
			while ((className = in.readLine()) != null)
			{
				ConvertClassName2IDBCreateInstance(className);
			}
			in.close();
			inputStream.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogHelper.writeException("DBManager.getAllOnDBCreateListenserClassFromConfigFile Error", e);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void ConvertClassName2IDBCreateInstance(String className)
	{
		try
		{
			// The class needs a public no-argument constructor. Interfaces are skipped, and
			// abstract classes or constructor failures end in the catch below and are only logged.
			// A name listed twice yields two instances whose callbacks both run.
			Class onDBCreateListenser = Class.forName(className);
			if (!onDBCreateListenser.isInterface())
			{
				if (IDBCreate.class.isAssignableFrom(onDBCreateListenser))
				{
					IDBCreates.add((IDBCreate) onDBCreateListenser.newInstance());
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			LogHelper.writeException("DBManager.ConvertClassName2IDBCreateInstance Error", e);
		}
	}

}
