/*
 * Creates and versions the SQLite database file that DBAdapter opens. On first use it runs the
 * create statement for the single VPTData table. When the stored version is older than
 * DATABASE_VERSION, it drops the table and builds it again, so stored tickets are lost.
 */
package com.gi.vpt;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "TicketData";
	/**
	 * Raising this number makes the next open run onUpgrade, which erases all rows.
	 */
	private static final int DATABASE_VERSION = 26;

	/**
	 * The column names must match the KEY_ constants in DBAdapter, or its queries fail.
	 */
	private static final String DATABASE_CREATE_VPTData = "CREATE TABLE VPTData (_id INTEGER PRIMARY KEY AUTOINCREMENT, TicketNo TEXT, OnlineNo TEXT, lat TEXT, lon TEXT, TicketType TEXT, RegNo TEXT, DateTimeLogged TEXT, DateTimePhoto1 TEXT, DateTimePhoto2 TEXT, DateTimePhoto3 TEXT, DateTimePhoto4 TEXT, photo1info TEXT, photo2info TEXT, photo3info TEXT, photo4info TEXT, latPhoto1 TEXT, lonPhoto1 TEXT, latPhoto2 TEXT, lonPhoto2 TEXT, latPhoto3 TEXT, lonPhoto3 TEXT, latPhoto4 TEXT, lonPhoto4 TEXT, comments TEXT);";

	public DBHelper(Context context) 
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		try
		{
			// Any exception here is caught and dropped, so a failed create leaves no table, and
			// later DBAdapter calls fail instead.
			db.execSQL(DATABASE_CREATE_VPTData);
		}
		catch (Exception exception)
		{
			exception.getMessage();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		Log.w(DBHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which may destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS VPTData");
		onCreate(db);
	}
}
