/*
 * Holds storage settings and static helpers that read and write two SQLite tables: the settings
 * row in chk_tbl through ChkSql and the recording list in file_tbl through FileSql. The public
 * entry points getData, getFile and getID first build their helper into a static field, and the
 * private readers and writers then use that field. So getData must run before InData or insData
 * can reach Cevents. It also offers a stream-based file copy and a date formatter.
 */
package com.melvodor.bm11.recoroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class config {
	public static String FILE1 = "/.recoroid/";
	public static String FILE2 = "/recoroid/";
	public static String DB = "fileDB12.db";
	private static ChkSql Cevents;
	private static FileSql Fevents;
	/**
	 * Default auto timer in seconds, 10 × 60 = 600. It is used both for the defaults returned on
	 * an empty table and for the row inserted at that point.
	 */
	public static int off_time = 10*60;//10min
	
	// 第1引数受け取った元のコピー
	public static void copyFile(String srcFilePath, String dstFilePath) {
		// Copies in 4 KB chunks. If either file cannot be opened, the stack trace is printed and
		// nothing is copied.
		int DEFAULT_BUFFER_SIZE = 1024 * 4;
		File srcFile = new File(srcFilePath);   
		File dstFile = new File(dstFilePath);  
		
		InputStream input=null;
		OutputStream output=null;
		try {
			input = new FileInputStream(srcFile);
			output = new FileOutputStream(dstFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		} 
		
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		try {
			while (true) {
				int n = input.read(buffer);
				if (-1 == n) {
					break;
				}
				output.write(buffer, 0, n); 
			}
			input.close();
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the next id as text: the current row count of file_tbl plus one, so 3 rows give "4".
	 * It counts rows and does not look at the largest _id.
	 */
	static String getID(Context ctx){
		
		Fevents = new FileSql(ctx);
		Cursor cursorTR = getFileData();
		int i = cursorTR.getCount();
		cursorTR.close();
		
		return Integer.toString(i+1);
	}
	
	public static int[] getData(Context ctx){
		
		// Five settings in a fixed order: level, auto mode, auto timer in seconds, then two extra
		// ints. They match chk_tbl columns 1 to 5, since column 0 is _id.
		int[] cfg = new int[5];
		Cevents = new ChkSql(ctx);
		Cursor cursorTR = getCfgData();
		
		DBG.LogOut(Log.DEBUG,"ChkSql", ":getData:" + cursorTR.getCount());
		cursorTR.moveToFirst();
		
		// On an empty table, returns the defaults 1, 0, 600, 0, 0 and inserts the same values, so
		// later reads and the update in InData find a row.
		if(cursorTR.getCount() == 0){
			cfg[0] = 1;//Level
			cfg[1] = 0;//Auto mode
			cfg[2] = off_time;//Auto timer
			cfg[3] = 0;
			cfg[4] = 0;
			insData();
		}
		else{
			// Only the first row is read; any further rows are ignored.
			cfg[0] = cursorTR.getInt(1);
			cfg[1] = cursorTR.getInt(2);
			cfg[2] = cursorTR.getInt(3);
			cfg[3] = cursorTR.getInt(4);
			cfg[4] = cursorTR.getInt(5);
		}
		cursorTR.close();
		
		return cfg;
	}

	public static Cursor getFile (Context ctx){
		Fevents = new FileSql(ctx);

		Cursor cursorTR = getFileData();
		DBG.LogOut(Log.DEBUG,"FileSql", ":getFile:" + cursorTR.getCount());
		cursorTR.moveToFirst();

		return cursorTR;
	}

	private static Cursor getFileData(){

		SQLiteDatabase db = Fevents.getWritableDatabase(); 
		Fevents.onCreate(db);

		// Rows come newest first by _id, so the cursor from getFile starts at the highest id.
		String ORDER="_id DESC";
		String FROM [] = new String [] {
				"_id",
				"title",
				"date",
				"pos",
				"int_d1"};
		Cursor cursor = db.query(
				"file_tbl",
				FROM,null,null,null,null,
				ORDER);

		DBG.LogOut(Log.DEBUG,"getTrackData", ":"+cursor.getCount());
		db.close();
		return cursor;
	}
	
	private static void insData(){
		SQLiteDatabase db = Cevents.getWritableDatabase(); 
		ContentValues values = new ContentValues();
		values.put("chk1",1);
		values.put("chk2",0);
		values.put("timerL",off_time);
		values.put("int_d1",0);
		values.put("int_d2",0);
		db.insert("chk_tbl", null, values);
		db.close();
		DBG.LogOut(Log.DEBUG,"insData", "insData:saved");
	}
	
	private static Cursor getCfgData(){
		
		SQLiteDatabase db = Cevents.getWritableDatabase(); 
		Cevents.onCreate(db);
		
		String FROM [] = new String [] {
				"_id",
				"chk1",
				"chk2",
				"timerL",
				"int_d1",
				"int_d2"};
		Cursor cursor = db.query(
				"chk_tbl",
				FROM,null,null,null,null,null);
		
		DBG.LogOut(Log.DEBUG,"getTrackData", ":"+cursor.getCount());
		db.close();
		return cursor;
	}
	
	public static void InData(ConfigWindow configWindow, int[] cdata) {
		SQLiteDatabase db = Cevents.getWritableDatabase(); 
		DBG.LogOut(Log.DEBUG,"InData",":"+cdata.toString());
		
		ContentValues values = new ContentValues();
		values.put("chk1",cdata[0]);
		values.put("chk2",cdata[1]);
		values.put("timerL",cdata[2]);
		values.put("int_d1",cdata[3]);
		values.put("int_d2",cdata[4]);
		// Overwrites only the row whose _id is 1; if that row does not exist, nothing is saved.
		db.update("chk_tbl", values, "_id=1", null);
		db.close();
		DBG.LogOut(Log.DEBUG,"insData", "insData:saved");
	}

	public static String makeDateStr(Date date) {
		String datestr;

		// The Date getters count the year from 1900 and the month from 0, hence the +1900 and the
		// +1.
		int yi = date.getYear();
		datestr = Integer.toString(yi+1900)+"/";
		int mimi = date.getMonth();
		datestr += Integer.toString(mimi+1)+"/";
		// Day, hour and minute are zero-padded to two digits, but the month is not. For example,
		// month index 0, day 5, hour 9 and minute 7 give ".../1/ 05 09:07".
		if (date.getDate() < 10) {
			datestr += " 0";
		} else {
			datestr += " ";
		}
		datestr += date.getDate();
		if (date.getHours() < 10) {
			datestr += " 0";
		} else {
			datestr += " ";
		}
		datestr += date.getHours();
		if (date.getMinutes() < 10) {
			datestr += ":0";
		} else {
			datestr += ":";
		}
		datestr += date.getMinutes();

		return datestr;
	}
}
