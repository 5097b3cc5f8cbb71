package com.melvodor.bm11.recoroid;

import android.provider.BaseColumns;

//一覧表示用のDB定義

   public interface FileData extends BaseColumns {
        /**
         * Table for the recording list. I1 holds the recording length in seconds and DATE the date
         * string.
         */
        public static final String TABLE_NAME = "file_tbl";
        public static final String TITLE = "title";
        public static final String S1 = "str_d1";
        public static final String S2 = "str_d2";
        public static final String I1 = "int_d1";
        public static final String I2 = "int_d2";
        
        public static final String DATE = "date";
        public static final String POS = "pos";
    }
