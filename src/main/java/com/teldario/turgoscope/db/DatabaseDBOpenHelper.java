/*
 * Creates the SQLite database file xueyaji.db at schema version 1 with three tables: members, plus
 * a network-readings table and a local-readings table that share one layout. Every column except
 * id is declared varchar, which gives it text affinity in SQLite.
 */
package com.teldario.turgoscope.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseDBOpenHelper extends SQLiteOpenHelper {
	public DatabaseDBOpenHelper(Context context) {
		super(context, "xueyaji.db", null, 1);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		//成员信息表
		db.execSQL("CREATE TABLE memberTable (id integer primary key autoincrement,memberid varchar(10),phonenumber varchar(20),accountid varchar(10), name varchar(50),gender varchar(10),birthday varchar(50),height varchar(50),weight varchar(50),avatar mediumtext)");
		//网络数据表
		db.execSQL("CREATE TABLE netdataTable (id integer primary key autoincrement,datetime varchar(50),accountid varchar(10), memberid varchar(10),low_press varchar(20),high_press varchar(20),heart varchar(50))");
		//本地数据表
		db.execSQL("CREATE TABLE localdataTable (id integer primary key autoincrement,datetime varchar(50),accountid varchar(10), memberid varchar(10),low_press varchar(20),high_press varchar(20),heart varchar(50))");
	}

	/**
	 * Nothing runs on a version change, so raising the version number alters no existing table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
