/*
 * Reads and writes the member, network-reading and local-reading tables that DatabaseDBOpenHelper
 * defines. Each data method asks the helper for a writable database and runs one insert, query,
 * update or delete on one table. The insert methods and the list queries close that database
 * afterwards. Queries read columns by position, so the indexes must follow the column order of the
 * CREATE TABLE statements. The local and network tables share one layout, so rows of both come
 * back as LocalData, while members come back as MemberBean.Params.
 */
package com.teldario.turgoscope.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.teldario.turgoscope.bean.LocalData;
import com.teldario.turgoscope.bean.MemberBean;

import java.util.ArrayList;

public class DatabaseDao {
    private DatabaseDBOpenHelper helper;
    // 1、进行初始化
    public DatabaseDao(Context context) {
        // 需要先把数据库创建出来
        helper = new DatabaseDBOpenHelper(context);
        // 调用getWritableDatabase 就回去创建数据库，如果存在，就不常见，不存在就创建数据库
        helper.getWritableDatabase();
    }

    /**
     * 增加数据
     */
    public void addMember(MemberBean.Params params,String accountid,String phonenumber) {
        SQLiteDatabase writableDatabase = helper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("accountid", accountid);
        contentValues.put("phonenumber", phonenumber);
        contentValues.put("name", params.getName());
        contentValues.put("memberid", params.getMemberid());
        contentValues.put("gender", params.getGender());
        contentValues.put("birthday", params.getBirthday());
        contentValues.put("height", params.getHeight());
        contentValues.put("weight", params.getWeight());
        contentValues.put("avatar", params.getAvatar());
        writableDatabase.insert("memberTable", null, contentValues);
        writableDatabase.close();
    }
    /**
     * No memberid is put in this overload, so the row stores NULL there, and the memberid-based
     * update and delete below never match it.
     */
    public void addMember(String accountid,String phonenumber,String name,String gender,String birthday,int height,int weight,String avatar) {
        SQLiteDatabase writableDatabase = helper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("accountid", accountid);
        contentValues.put("phonenumber", phonenumber);
        contentValues.put("name", name);
        contentValues.put("gender", gender);
        contentValues.put("birthday", birthday);
        contentValues.put("height", height);
        contentValues.put("weight", weight);
        contentValues.put("avatar", avatar);
        writableDatabase.insert("memberTable", null, contentValues);
        writableDatabase.close();
    }

	/**
	 * Returns every member row stored under the given phone number, in cursor order, or an empty
	 * list when none match.
	 */
	public ArrayList<MemberBean.Params> findMemberByNumber(String phonenumber) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ArrayList<MemberBean.Params> memberList = new ArrayList<>();
		Cursor cursor = db.rawQuery("select * from memberTable where phonenumber=?",new String[] { phonenumber });
		// The loop runs getCount() times and advances once per pass from before the first row, so
		// each row is visited exactly once.
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToNext();

			MemberBean.Params info = new MemberBean.Params();
			// Indexes follow memberTable's declaration: 1 memberid, 3 accountid, then 4 name
			// through 9 avatar. Index 0 (id) and index 2 (phonenumber) are not read. Text holding
			// digits is converted by getInt, getLong and getFloat.
			info.setMemberid(cursor.getInt(1));
			info.setAccountid(cursor.getInt(3));
			info.setName(cursor.getString(4));
			info.setGender(cursor.getInt(5));
			info.setBirthday(cursor.getLong(6));
			info.setHeight(cursor.getFloat(7));
			info.setWeight(cursor.getFloat(8));
			info.setAvatar(cursor.getString(9));
			memberList.add(info);
		}
		cursor.close();
		db.close();
		return memberList;
	}
	/**
	 * 根据memberid 刪除d数据
	 */
	public void deleteMemberByNumberid(int memberid) {
		// Removes every member row carrying this memberid; rows whose memberid is NULL are left in
		// place.
		SQLiteDatabase db = helper.getWritableDatabase();
		// execSQL 直接执行SQL
		db.execSQL("delete from memberTable where memberid =?", new String[] { String.valueOf(memberid)});
	}
    /**
     * 根据phonenumber 刪除d数据
     */
    public void clearMemberByNumber(String phonenumber) {
        // Removes every member row with this phone number, whatever its memberid.
        SQLiteDatabase db = helper.getWritableDatabase();
        // execSQL 直接执行SQL
        db.execSQL("delete from memberTable where phonenumber =?", new String[] { phonenumber });
    }
	/**
	 * 根据memberid修改成员信息
	 */
	public void updateMember(int memberid,String name,String gender,String birthday,int height,int weight,String avatar) {
		// Overwrites the profile fields of every row with this memberid. memberid, accountid and
		// phonenumber keep their values, and nothing changes if no row matches.
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("gender", gender);
		values.put("birthday", birthday);
		values.put("height", height);
		values.put("weight", weight);
		values.put("avatar", avatar);
		// 根据某个情况下进行修改值,   第一个参数：表名，   第二个：修改的字段值，   第三个，修改的条件字段，  第四个参数：修改条件字段的跟新值
		db.update("memberTable", values, "memberid=?", new String[] {String.valueOf(memberid) });
	}
	/**
	 * 增加本地数据
	 */
	public void addLocalData(String accountid,int memberid,int low_press,int high_press,int heart,long datetime) {
		// Stores one local reading; its datetime is what selectlocalDatatime and deleteLocal match
		// on.
		SQLiteDatabase writableDatabase = helper.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("accountid", accountid);
		contentValues.put("memberid", memberid);
		contentValues.put("low_press", low_press);
		contentValues.put("high_press", high_press);
		contentValues.put("heart", heart);
		contentValues.put("datetime", datetime);
		writableDatabase.insert("localdataTable", null, contentValues);
		writableDatabase.close();
	}

	/**
	 * Returns every local reading for all accounts and members, with no filter and no ordering.
	 */
	public ArrayList<LocalData> findlocalData() {
		SQLiteDatabase db =helper.getWritableDatabase();
		ArrayList<LocalData> Lists=new ArrayList<>();
		Cursor cursor=db.rawQuery("select * from localdataTable",null);
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToNext();

			LocalData info=new LocalData();
			// Index 0 is id; then 1 datetime, 2 accountid, 3 memberid, 4 low_press, 5 high_press
			// and 6 heart, as declared for both readings tables.
			info.setDatetime(cursor.getLong(1));
			info.setAccountid(cursor.getString(2));
			info.setMemberid(cursor.getInt(3));
			info.setLow_press(cursor.getInt(4));
			info.setHigh_press(cursor.getInt(5));
			info.setHeart(cursor.getInt(6));
			Lists.add(info);
		}
		cursor.close();
		db.close();
		return Lists;

	}
	/**
	 * 根据datetime 刪除d数据
	 */
	public void deleteLocal(long datetime) {
		// Deletes every local row with this datetime. The bound Long has no affinity, so the
		// column's text affinity converts it to text before the comparison.
		SQLiteDatabase db = helper.getWritableDatabase();
		// execSQL 直接执行SQL
		db.execSQL("delete from localdataTable where datetime=?", new Object[] { datetime});
	}
	/**
	 * 增加网络数据表
	 */
	public void addNetData(String accountid,int memberid,float low_press,float high_press,float heart,long datetime) {
		// Network values arrive as floats, unlike the ints of addLocalData, and go into the same
		// kind of text columns.
		SQLiteDatabase writableDatabase = helper.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("accountid", accountid);
		contentValues.put("memberid", memberid);
		contentValues.put("low_press", low_press);
		contentValues.put("high_press", high_press);
		contentValues.put("heart", heart);
		contentValues.put("datetime", datetime);
		writableDatabase.insert("netdataTable", null, contentValues);
		writableDatabase.close();
	}

	/**
	 * 判断本地数据表是否有重复数据
	 */
	public boolean selectlocalDatatime(long datetime) {
		// Returns true when at least one local row has exactly this datetime, compared as text.
		// The loop keeps only the last value read, which is non-null whenever a row matched,
		// because the WHERE clause cannot match NULL.
		SQLiteDatabase db = helper.getWritableDatabase();
		String datatime = null;
		Cursor cursor = db.rawQuery("select datetime from localdataTable where datetime=?",new String[] { String.valueOf(datetime) });
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToNext();
			datatime = cursor.getString(0);
		}
		cursor.close();
		return datatime != null;

	}

	/**
	 * 判断网络数据表是否有重复数据
	 */

	public boolean selectnetDatatime(long datetime) {
		// Same check as selectlocalDatatime, but against netdataTable.
		SQLiteDatabase db = helper.getWritableDatabase();
		String datatime = null;
		Cursor cursor = db.rawQuery("select datetime from netdataTable where datetime=?",new String[] {String.valueOf(datetime) });
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToNext();
			datatime = cursor.getString(0);
		}
		cursor.close();
		return datatime != null;

	}

	/**
	 * 根据指定的时间，返回时间段内的所有数据（网络数据）
	 */
	public ArrayList<LocalData> findNetDataById(String accountid,int memberid, long starttime, long endtime) {
		// Returns the network readings of one account and member whose datetime lies in
		// [starttime, endtime], with both ends included. All four arguments are bound as strings
		// and datetime is a text column, so the range compares text. That follows numeric order
		// only while the timestamps have equal digit counts; for example, "999" sorts after
		// "1000".
		SQLiteDatabase db = helper.getWritableDatabase();
		ArrayList<LocalData> Lists = new ArrayList<>();
		Cursor cursor = db.rawQuery(
				"select * from netdataTable where accountid=? and memberid = ?  and datetime >= ? and datetime <= ?",
				new String[] {accountid,String.valueOf(memberid), String.valueOf(starttime), String.valueOf(endtime) });
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToNext();
			LocalData info = new LocalData();
			info.setDatetime(cursor.getLong(1));
			info.setAccountid(cursor.getString(2));
			info.setMemberid(cursor.getInt(3));
			info.setLow_press(cursor.getInt(4));
			info.setHigh_press(cursor.getInt(5));
			info.setHeart(cursor.getInt(6));
			Lists.add(info);
		}
		cursor.close();
		db.close();
		return Lists;

	}


	/**
	 * 网络数据表刪除指定账户和成员的数据
	 */

	public void deleteNetData(String accountid,int memberid) {
		// Removes all network readings of one account and member, whatever their datetime.
		SQLiteDatabase db = helper.getWritableDatabase();
		// execSQL 直接执行SQL
		db.execSQL("delete from netdataTable where accountid=? and memberid=?", new Object[] { accountid,memberid });

	}
}
