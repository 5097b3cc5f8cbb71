package com.melvodor.bm11.recoroid;

import android.provider.BaseColumns;

/**
 * Column names for table chk_tbl. The _ID column comes from BaseColumns.
 */
public interface CfgData extends BaseColumns {
	        public static final String TABLE_NAME = "chk_tbl";
	        public static final String ln = "timerL";
	        public static final String chk1 = "chk1";
	        public static final String chk2 = "chk2";
	        
	        public static final String S1 = "str_d1";
	        public static final String S2 = "str_d2";
	        public static final String I1 = "int_d1";
	        public static final String I2 = "int_d2";
	    }
