/*
 * Opens the database file named by config.DB and creates the settings table on first use. When the
 * version number rises, onUpgrade drops that table and rebuilds it empty, so its stored rows are
 * lost.
 */
package com.melvodor.bm11.recoroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database named by config.DB and creates chk_tbl on first use.
 */
public class ChkSql extends SQLiteOpenHelper {
	/**
	 * Raising this number makes the next open run onUpgrade and its table rebuild.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = config.DB;

	public ChkSql(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + CfgData.TABLE_NAME + " ("
				+ CfgData._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ CfgData.chk1 + " INTEGER,"
				+ CfgData.chk2 + " INTEGER,"
				+ CfgData.ln + " INTEGER,"
				+ CfgData.I1 + " INTEGER,"
				+ CfgData.I2 + " INTEGER,"
				+ CfgData.S1 + " TEXT,"
				+ CfgData.S2 + " TEXT"
				+ ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + CfgData.TABLE_NAME);
		onCreate(db);
	}
}
