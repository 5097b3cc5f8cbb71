package com.melvodor.bm11.recoroid;

import android.database.sqlite.SQLiteOpenHelper;

/**
 * LogOut and traceTable have empty bodies, so calls to them produce no output.
 */
public class DBG {
	public static void LogOut(int i, String com, String str) {
	}

	public static final boolean debug_flg = true;

	public static void traceTable(SQLiteOpenHelper events, String tbl_name) {

	}
}
