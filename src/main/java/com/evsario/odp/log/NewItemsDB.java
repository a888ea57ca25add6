/*
 * Keeps one integer count per group name in a small SQLite table. A static instance set by
 * initNewItemsDB holds the Context, and clear, store and getItemsCount forward to it, so init must
 * run first. store works as an upsert: it asks getItemsCount for the current value and updates the
 * group's row when one exists, otherwise inserts a new row. getItemsCount returns -1 both when the
 * group has no row and when the read fails. Each operation opens and closes its own connection.
 */
package com.evsario.odp.log;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class NewItemsDB {
	
	private static final String TAG = NewItemsDB.class.getName();
	
	// ----------------------------------------------------------------------------
	// Singleton & Init
	
	private static NewItemsDB singleton;
	
	public static void initNewItemsDB(Context context) 
	{
		singleton = new NewItemsDB(context);
	}
	
	public static void clear() 
	{
		singleton.clearInternal();
	}
	
	public static void store(String group, int count) 
	{
		singleton.storeInternal(group, count);
	}
	
	public static int getItemsCount(String group) 
	{
		return singleton.getItemsCountInternal(group);
	}
	
	// ----------------------------------------------------------------------------
	// Constructor

	private Context context;
	
	private NewItemsDB(Context context) 
	{
		this.context = context;
	}

	// ----------------------------------------------------------------------------

	private void clearInternal() 
	{
		SQLiteDatabase db = null;
		try {
			// Rows receive SQLite-assigned positive ids, so this condition matches every row and
			// empties the table.
			String where = COLUMN_ID + " >  -1";
			db = new OpenHelper(context).getWritableDatabase();
			db.delete(TABLE_NAME, where, null);
		} catch (Exception ex) {
			Log.e(TAG, Log.getStackTraceString(ex));
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	private void storeInternal(String group, int items) 
	{
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_GROUP, group);
		cv.put(COLUMN_ITEMS, items);
		SQLiteDatabase db = null;
		try {
			db = new OpenHelper(context).getWritableDatabase();
			// Goes through the static getItemsCount, which opens and closes a separate connection
			// while db stays open.
			int currentItems = getItemsCount(group);
			// -1 means no row exists, or a read failed.
			if (currentItems > -1) {
				db.update(TABLE_NAME, cv, COLUMN_GROUP + " = ?", new String[] { group });
			} else {
				// A failed read also returns -1, so a read failure leads to an insert rather than
				// an update.
				db.insert(TABLE_NAME, null, cv);
			}
		} catch (Exception ex) {
			Log.e(TAG, Log.getStackTraceString(ex));
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	private int getItemsCountInternal(String group) 
	{
		Cursor cur = null;
		SQLiteDatabase db = null;
		try {
			db = new OpenHelper(context).getReadableDatabase();
			cur = db.query(TABLE_NAME, 
					new String[] { COLUMN_ITEMS }, 
					COLUMN_GROUP + " = ?", 
					new String[] { group }, 
					null, 
					null, 
					null);
			// Only the first matching row is read; with no match the method falls through to
			// return -1.
			if (cur != null && cur.moveToFirst()) {
				return cur.getInt(0);
			}
		} catch (Exception ex) {
			Log.e(TAG, Log.getStackTraceString(ex));
		} finally {
			if (cur != null)
				cur.close();
			if (db != null)
				db.close();
		}
		return -1;
	}
	
	// ----------------------------------------------------------------------------
	// Storage
	
	private static final String TABLE_NAME = "items";
	private static final String DB_NAME = "newitems.db";
	/**
	 * onUpgrade is empty, so raising this keeps the existing table and its rows unchanged.
	 */
	private static final int DB_VERSION = 4;

	private static final String COLUMN_ID = "_id"; // BaseColumns._ID
	private static final String COLUMN_GROUP = "group_id";
	private static final String COLUMN_ITEMS = "items";
	
	private static final String CREATE_SQL = 
			"create table " + TABLE_NAME + " (" + 
						COLUMN_ID + " integer primary key, " + 
						COLUMN_GROUP + " text, " + 
						COLUMN_ITEMS + " integer" + ");"; 

	// ----------------------------------------------------------------------------
	// Open Helper
	
	private class OpenHelper extends SQLiteOpenHelper {

		public OpenHelper(Context context) 
		{
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			db.execSQL(CREATE_SQL);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
		} 
	}	
}
