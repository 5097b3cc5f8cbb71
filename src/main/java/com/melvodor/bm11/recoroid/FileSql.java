package com.melvodor.bm11.recoroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Opens the database named by config.DB and creates file_tbl on first use.
 */
public class FileSql extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = config.DB;

	public FileSql(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		DBG.LogOut(Log.DEBUG, "FileSql", "insData:saved");
		// TITLE is NOT NULL, so a row without a title is rejected.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + FileData.TABLE_NAME + " ("
				+ FileData._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ FileData.S2 + " TEXT," 
				+ FileData.POS + " TEXT,"
				+ FileData.DATE + " TEXT," 
				+ FileData.I1 + " INTEGER,"
				+ FileData.I2 + " INTEGER," 
				+ FileData.S1 + " TEXT,"
				+ FileData.TITLE  + " TEXT NOT NULL"
				+ ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops file_tbl, losing every stored row.
		db.execSQL("DROP TABLE IF EXISTS " + FileData.TABLE_NAME);
		onCreate(db);
	}
}
