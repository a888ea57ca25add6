/*
 * Records user navigation and action events in a local SQLite table and hands them out for
 * dispatch. A single static instance, created by initLogDB, holds the Context and the current
 * region. Every public static method forwards to that instance, so initLogDB must run before any
 * of them. The path helpers build "scheme:value" strings and call storeEvent, which inserts a row
 * and, once the table holds 50 or more rows, starts a dispatch service that can read entries with
 * getNextEntry or getEntries and remove them with deleteEntry or clear. Each operation opens and
 * closes its own database connection through OpenHelper.
 */
package com.evsario.odp.log;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LogDB {
	
	private static final String TAG = LogDB.class.getName();
	
	// ----------------------------------------------------------------------------
	// Singleton & Init
	
	private static LogDB singleton;
	
	/**
	 * Replaces any earlier instance, and the constructor also purges rows older than ONE_MONTH, so
	 * each init trims the table.
	 */
	public static void initLogDB(Context context, String region) 
	{
		singleton = new LogDB(context, region);
	}
	
	// ----------------------------------------------------------------------------
	// Public interface

	public static void storeEvent(String path, String action) 
	{
		// storeEventInternal returns 0 for a skipped duplicate or a failed insert, so those calls
		// never trigger dispatch; otherwise it returns the row count after the insert.
		int logsCount = singleton.storeEventInternal(path, action);
		// The check is not one-shot: each event stored while 50 or more rows exist starts the
		// service again until entries are deleted.
		if (logsCount >= MAX_LOGS_STORE_COUNT) {
			Log.e("LogDB.storeEvent", "logs count >= 50, sending logs");
			Context c = singleton.context;
			Intent i = new Intent();
			// The service is addressed by explicit class name inside this app's own package, so it
			// must be declared there.
			i.setComponent(new ComponentName(c.getPackageName(), "com.evsario.services.LogsDispatchService"));
			c.startService(i);
		}
	}
	
	public static void cabinetView(String clientPN) 
	{
		storeEvent(String.format(FORMAT_PERSONAL, clientPN), "");
	}	

	public static void lentaView(String clientPN) 
	{
		storeEvent(String.format(FORMAT_LENTAVIEW, clientPN), "");
	}
	
	public static void search(String query) 
	{
		storeEvent(String.format(FORMAT_SEARCH, query), "");
	}
	
	public static void pageView(String page) 
	{
		storeEvent(page, "");
	}
	
	public static void newsListView() 
	{
		// An empty id yields the list path "news:/", while newsItemView("7") yields "news:/7".
		storeEvent(String.format(FORMAT_NEWS, ""), "");
	}
	
	public static void newsItemView(String id) 
	{
		storeEvent(String.format(FORMAT_NEWS, id), "");
	}
	
	public static void offerItemView(String uniqueName) 
	{
		storeEvent(String.format(FORMAT_OFFER, uniqueName), "");
	}
	
	public static void openLink(String page, String url) 
	{
		storeEvent(page, String.format(FORMAT_LINK, url));
	}

	public static void sendUSSD(String page, String code) 
	{
		storeEvent(page, String.format(FORMAT_USSD, code));
	}
	
	public static void executeService(String page, String code) 
	{
		storeEvent(page, String.format(FORMAT_EXECUTESERVICE, code));
	}
	
	public static void sendSMS(String page, String number, String msg) 
	{
		// Both values go into the action, for example number "123" and msg "hi" give "sms:123:hi".
		storeEvent(page, String.format(FORMAT_SMS, number, msg));
	}
	
	public static void callPhone(String page, String number) 
	{
		storeEvent(page, String.format(FORMAT_PHONE, number));
	}
	
	/**
	 * Returns the row with the highest id, that is the most recently inserted one, or null if the
	 * table is empty or the read fails.
	 */
	public static LogEntry getNextEntry() 
	{
		return singleton.getNextEventInternal();
	}

	public static void deleteEntry(long id) 
	{
		singleton.deleteLogEntryInternal(id);
	}
	
	public static void clear() 
	{
		singleton.clearDbInternal();
	}
	
	/**
	 * Returns null, not an empty list, when the read fails.
	 */
	public static List<LogEntry> getEntries()
	{
		return singleton.getEntriesInternal();
	}
	
	// ----------------------------------------------------------------------------
	
	private Context context;
	/**
	 * Copied into the region column of each row inserted afterwards, so changing it through
	 * setRegion affects only later rows.
	 */
	private String region;
	
	private LogDB(Context context, String region) {
		this.context = context;
		this.region = region;
		purgeOldEntries();
	}

	// ----------------------------------------------------------------------------

	private int getLogsCount(SQLiteDatabase db) {
		// count(*) always yields exactly one row, so moveToFirst lands on the count whenever the
		// cursor exists.
		Cursor c = db.rawQuery("select count(*) from " + TABLE_NAME, null);
		int result = 0;
		if (c != null) {
			c.moveToFirst();
			result = c.getInt(0);
			c.close();
		}
		return result;
	}
	
	public void setRegion(String region) {
		this.region = region;
	}
	
	private void purgeOldEntries() {
		SQLiteDatabase db = null;
		try {
			// Cutoff example: at 3,000,000,000 ms this deletes rows with timestamp below
			// 408,000,000, that is rows older than 30 days.
			String where = COLUMN_TIMESTAMP + " < " + Long.toString(System.currentTimeMillis() - ONE_MONTH);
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
	
	private void clearDbInternal() {
		SQLiteDatabase db = null;
		try {
			db = new OpenHelper(context).getWritableDatabase();
			// The where clause "1" matches every row; passing it instead of null makes delete
			// report how many rows it removed, which is then logged.
			int count = db.delete(TABLE_NAME, "1", null);
			Log.i(TAG, String.format("%d deleted", count));
		} catch (Exception ex) {
			Log.e(TAG, Log.getStackTraceString(ex));
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	// returns logs count
	private int storeEventInternal(String path, String what) {

		// Suppresses consecutive duplicates: when the newest row has the same path, ignoring case,
		// and this event has no action, nothing is stored and 0 is returned, so repeated views of
		// one page collapse into one row. Events that carry an action are always stored.
		LogEntry lastEntry = getNextEventInternal();
		if (lastEntry != null && lastEntry.path.equalsIgnoreCase(path) && TextUtils.isEmpty(what)) {
			return 0;
		}

		ContentValues cv = new ContentValues();
		cv.put(COLUMN_PATH, path);
		cv.put(COLUMN_ACTION, what);
		// Epoch milliseconds, the same unit as the cutoff computed in purgeOldEntries.
		cv.put(COLUMN_TIMESTAMP, Calendar.getInstance().getTimeInMillis());
		cv.put(COLUMN_REGION, region);
		SQLiteDatabase db = null;
		int result = 0;
		try {
			db = new OpenHelper(context).getWritableDatabase();
			db.insert(TABLE_NAME, null, cv);
			// Counted on the same connection right after the insert, so the new row is included in
			// the total.
			result = getLogsCount(db);
		} catch (Exception ex) {
			Log.e(TAG, Log.getStackTraceString(ex));
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return result;
	}

	// Получить след. запись
	private LogEntry getNextEventInternal() {
		
		LogEntry result = null;
		Cursor cur = null;
		SQLiteDatabase db = null;
		try {
			db = new OpenHelper(context).getReadableDatabase();
			// Ordering by id descending with limit "1" picks the newest row.
			cur = db.query(TABLE_NAME, null, null, null, null, null, COLUMN_ID + " desc", "1");
			// The getters read columns by position, relying on the CREATE_SQL order: id, path,
			// action, timestamp, region.
			if (cur != null && cur.moveToFirst())
			result = new LogEntry(
					cur.getLong(0), 
					cur.getString(1), 
					cur.getString(2), 
					cur.getLong(3), 
					cur.getString(4));
		} catch (Exception ex) {
			Log.e(TAG, Log.getStackTraceString(ex));
		} finally {
			if (cur != null)
				cur.close();
			if (db != null)
				db.close();
		}
		return result;
	}
	
	private List<LogEntry> getEntriesInternal() {
		
		List<LogEntry> result = new ArrayList<LogEntry>();
		Cursor cur = null;
		SQLiteDatabase db = null;
		try {
			db = new OpenHelper(context).getReadableDatabase();
			// No ordering is requested, so the list follows whatever order SQLite returns.
			cur = db.query(TABLE_NAME, null, null, null, null, null, null);
			while (cur.moveToNext()) {
				result.add(new LogEntry(
						cur.getLong(0), 
						cur.getString(1), 
						cur.getString(2), 
						cur.getLong(3), 
						cur.getString(4)));
			}
		} catch (Exception ex) {
			Log.e(TAG, Log.getStackTraceString(ex));
			return null;
		} finally {
			if (cur != null)
				cur.close();
			if (db != null)
				db.close();
		}
		return result;
	}


	private void deleteLogEntryInternal(long id) {
		SQLiteDatabase db = null;
		try {
			db = new OpenHelper(context).getWritableDatabase();
			// The id is passed as a bound argument, so only the row with exactly that id is
			// removed; an unknown id deletes nothing.
			db.delete(TABLE_NAME, COLUMN_ID + " = ?", new String[] { String.valueOf(id) });
			db.close();
		} catch (Exception ex) {
			Log.e(TAG, Log.getStackTraceString(ex));
		} finally {
			if (db != null)
				db.close();
		}
	}

	// ----------------------------------------------------------------------------
	// Storage

	private static final int MAX_LOGS_STORE_COUNT = 50; 
	
	private static final String TABLE_NAME = "log";
	private static final String DB_NAME = "userlog.db";
	/**
	 * Raising this makes onUpgrade drop and recreate the table on existing installs.
	 */
	private static final int DB_VERSION = 5;

	private static final String COLUMN_ID = "_id"; // BaseColumns._ID
	private static final String COLUMN_PATH = "path";
	private static final String COLUMN_ACTION = "action";
	private static final String COLUMN_TIMESTAMP = "timestamp";
	private static final String COLUMN_REGION = "region";

	private static final String CREATE_SQL = 
			"create table " + TABLE_NAME + " (" + 
						COLUMN_ID + " integer primary key, " + 
						COLUMN_PATH + " text, " + 
						COLUMN_ACTION + " text, " + 
						COLUMN_TIMESTAMP + " integer, " + 
						COLUMN_REGION + " text" + ");"; 
	
	/**
	 * The 30L long literal keeps the product from overflowing int: 2,592,000,000 ms exceeds
	 * Integer.MAX_VALUE.
	 */
	static final long ONE_MONTH = 30L * 24 * 60 * 60 * 1000;

	// ----------------------------------------------------------------------------
	// Paths

	public static final String FORMAT_NEWS = "news:/%s";
	public static final String FORMAT_OFFER = "offer:/%s";
	private static final String FORMAT_PERSONAL = "personal:/%s";
	private static final String FORMAT_LENTAVIEW = "lenta:/%s";
	private static final String FORMAT_SEARCH = "search:/%s";
	private static final String FORMAT_LINK = "link:%s";
	private static final String FORMAT_RBT = "rbt:%s";
	private static final String FORMAT_USSD = "ussd:%s";
	private static final String FORMAT_EXECUTESERVICE = "service:%s";
	private static final String FORMAT_SMS = "sms:%s:%s";
	private static final String FORMAT_PHONE = "call:%s";

	// ----------------------------------------------------------------------------
	// Open Helper
	
	private class OpenHelper extends SQLiteOpenHelper {

		public OpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_SQL);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion == newVersion) {
				return;
			}
			// Upgrades keep no data: the table is dropped and rebuilt empty from CREATE_SQL,
			// discarding every stored event.
			db.execSQL("drop table " + TABLE_NAME + ";");
			db.execSQL(CREATE_SQL);
		} 
	}	
}
