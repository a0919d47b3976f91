/*
 * Stores vehicle tickets in a local SQLite table, with a ticket number, an online number, a
 * position, a type, a registration, timestamps, four photo slots and comments. The database comes
 * from DBHelper, which is created in open(), and every query method uses that handle, so open()
 * must run first and close() last. createVPT inserts a row through createContentValues, and later
 * updates find rows by TicketNo to fill in the online number, photo info or photo coordinates.
 * fetchAllTickets reads every stored row back, and deleteVPT removes rows by online number.
 */
package com.gi.vpt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class DBAdapter {

	public static final String KEY_TICKETNO = "TicketNo";
	public static final String KEY_ONLINENO = "OnlineNo";
	public static final String KEY_LAT = "lat";
	public static final String KEY_LON = "lon";
	public static final String KEY_TICKETTYPE = "TicketType";
	public static final String KEY_REGNO = "RegNo";
	public static final String KEY_DATETIMELOGGED = "DateTimeLogged";
	//Photo info
	public static final String KEY_PHOTO1INFO = "photo1info";
	public static final String KEY_PHOTO2INFO = "photo2info";
	public static final String KEY_PHOTO3INFO = "photo3info";
	public static final String KEY_PHOTO4INFO = "photo4info";
	//Photo time stamps
	public static final String KEY_DATETIMEPHOTO1 = "DateTimePhoto1";
	public static final String KEY_DATETIMEPHOTO2 = "DateTimePhoto2";
	public static final String KEY_DATETIMEPHOTO3 = "DateTimePhoto3";
	public static final String KEY_DATETIMEPHOTO4 = "DateTimePhoto4";
	//GPS for Photos
	public static final String KEY_LATPHOTO1 = "latPhoto1";
	public static final String KEY_LONPHOTO1 = "lonPhoto1";
	public static final String KEY_LATPHOTO2 = "latPhoto2";
	public static final String KEY_LONPHOTO2 = "lonPhoto2";
	public static final String KEY_LATPHOTO3 = "latPhoto3";
	public static final String KEY_LONPHOTO3 = "lonPhoto3";
	public static final String KEY_LATPHOTO4 = "latPhoto4";
	public static final String KEY_LONPHOTO4 = "lonPhoto4";

	//Extras
	public static final String KEY_COMMENTS = "comments";
	
	/**
	 * Autoincrement key set by SQLite on insert, so createVPT never supplies it, while
	 * fetchAllTickets returns it as the first column.
	 */
	private static final String KEY_ROWID = "_id";

	private static final String DATABASE_TABLE_VPTData = "VPTData";
	
	/**
	 * Kept only so open() can build a fresh DBHelper on each call.
	 */
	private Context context; 

	private DBHelper dbHelper;
	private SQLiteDatabase database;
	
	public DBAdapter(Context ctx) 
	{
		this.context = ctx;
	}

	/**
	 * Must run before any insert, query, update or delete, since database stays null until this
	 * assigns it.
	 */
	public void open() throws SQLException
	{
		dbHelper = new DBHelper(context);
		database = dbHelper.getWritableDatabase();
	}
	
	public void close() 
	{
		dbHelper.close();
	}

	/**
	 * Returns the new row id from SQLiteDatabase.insert, or -1 if the insert fails. The eight
	 * photo latitude and longitude columns are not set here and stay NULL until updatePhotoGPS
	 * runs for this ticket.
	 */
	public long createVPT(String TicketNo, String OnlineNo, String lat, String lon, String TicketType, String RegNo, String DateTimeLogged,
						  String photo1info, String photo2info, String photo3info, String photo4info,
						  String DateTimePhoto1, String DateTimePhoto2, String DateTimePhoto3, String DateTimePhoto4, String comments)
	{
		ContentValues initialValues = createContentValues(TicketNo, OnlineNo, lat, lon, TicketType, RegNo, DateTimeLogged, photo1info, photo2info, photo3info, photo4info,
														  DateTimePhoto1, DateTimePhoto2, DateTimePhoto3, DateTimePhoto4, comments);
		return database.insert(DATABASE_TABLE_VPTData, null, initialValues);
	}
	
	private ContentValues createContentValues(String TicketNo, String OnlineNo, String lat, String lon, String TicketType, String RegNo, String DateTimeLogged,
		String photo1info, String photo2info, String photo3info, String photo4info, String DateTimePhoto1, String DateTimePhoto2, String DateTimePhoto3, String DateTimePhoto4,
		String comments)
	{
		ContentValues values = new ContentValues();
		values.put(KEY_TICKETNO, TicketNo);
		values.put(KEY_ONLINENO, OnlineNo);
		values.put(KEY_LAT, lat);
		values.put(KEY_LON, lon);
		values.put(KEY_TICKETTYPE, TicketType);
		values.put(KEY_REGNO, RegNo);
		values.put(KEY_DATETIMELOGGED, DateTimeLogged);
		values.put(KEY_PHOTO1INFO, photo1info);
		values.put(KEY_PHOTO2INFO, photo2info);
		values.put(KEY_PHOTO3INFO, photo3info);
		values.put(KEY_PHOTO4INFO, photo4info);
		values.put(KEY_DATETIMEPHOTO1, DateTimePhoto1);
		values.put(KEY_DATETIMEPHOTO2, DateTimePhoto2);
		values.put(KEY_DATETIMEPHOTO3, DateTimePhoto3);
		values.put(KEY_DATETIMEPHOTO4, DateTimePhoto4);
		values.put(KEY_COMMENTS, comments);
		return values;
	}

	/**
	 * Returns all rows with no filter or order, with _id plus the other 24 columns of the table.
	 * Callers read by these names, and they must close the cursor themselves.
	 */
	public Cursor fetchAllTickets() 
	{
		return database.query(DATABASE_TABLE_VPTData,
				new String[] { KEY_ROWID, KEY_TICKETNO, KEY_ONLINENO, KEY_LAT, KEY_LON, KEY_TICKETTYPE, KEY_REGNO, KEY_DATETIMELOGGED,
							   KEY_DATETIMEPHOTO1, KEY_DATETIMEPHOTO2, KEY_DATETIMEPHOTO3, KEY_DATETIMEPHOTO4,
							KEY_PHOTO1INFO, KEY_PHOTO2INFO, KEY_PHOTO3INFO, KEY_PHOTO4INFO, KEY_COMMENTS,
							   KEY_LATPHOTO1, KEY_LONPHOTO1, KEY_LATPHOTO2, KEY_LONPHOTO2, KEY_LATPHOTO3, KEY_LONPHOTO3, KEY_LATPHOTO4, KEY_LONPHOTO4}, 
				null, null, null, null, null);
	}

	/**
	 * Sets the online number on every row whose TicketNo matches. If no row matches, nothing
	 * changes and no error is raised.
	 */
	public void updateOnline(String TicketNo, String OnlineNo)
	{
		String query="UPDATE VPTData SET OnlineNo = ? WHERE TicketNo=?";
		String[] selectArgs = {OnlineNo, TicketNo};
		database.execSQL(query, selectArgs);
	}

	/**
	 * The photono text is placed into the column name, so "3" targets photo3info. Any value
	 * outside 1 to 4 names a column the table lacks, and execSQL then throws.
	 */
	public void updatePicinfo(String TicketNo, String picinfo, String photono)
	{
		String query="UPDATE VPTData SET photo"+photono+"info = ? WHERE TicketNo=?";
		String[] selectArgs = {picinfo, TicketNo};
		database.execSQL(query, selectArgs);
	}

	/**
	 * Writes all four photo positions at once, in the order lat1, lon1 to lat4, lon4, for each row
	 * with this TicketNo.
	 */
	public void updatePhotoGPS(String TicketNo, String lat1, String lon1, String lat2, String lon2, String lat3, String lon3, String lat4, String lon4)
	{
		String query="UPDATE VPTData SET latPhoto1 = ?, lonPhoto1 = ?, latPhoto2 = ?, lonPhoto2 = ?, latPhoto3 = ?, lonPhoto3 = ?, latPhoto4 = ?, lonPhoto4 = ?  WHERE TicketNo=?";
		String[] selectArgs = {lat1, lon1, lat2, lon2, lat3, lon3, lat4, lon4, TicketNo};
		database.execSQL(query, selectArgs);
	}

	/**
	 * Returns true when at least one row matched, and every row that shares this OnlineNo is
	 * removed.
	 */
	public boolean deleteVPT(String OnlineNo) 
	{
		return database.delete(DATABASE_TABLE_VPTData, KEY_ONLINENO + "=?", new String[] { OnlineNo }) > 0;
	}

}
