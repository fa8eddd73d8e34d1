/*
 * Runs create, read, update and delete on the cameras table through one SQLiteDatabase obtained
 * from DBHelper in the constructor. insert and update copy a CameraItem's fields into
 * ContentValues. getAll and getItem turn cursor rows back into items through getRecord and close
 * the cursor before returning. Rows are matched by _id.
 */
package com.db.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DBManager {
	/**
	 * The column order here fixes the indexes getRecord reads, from _id at 0 to location at 6;
	 * reserved, at 7, is never read.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS cameras (_id INTEGER " + 
			   "PRIMARY KEY AUTOINCREMENT, cam_id CHAR(8), acc VARCHAR(16), pwd VARCHAR(12), " + 
			   "name VARCHAR(16), notification INT, location TEXT, reserved NULL);";
	
	private SQLiteDatabase db;
	
	public DBManager(Context context){
		db = DBHelper.getDatabase(context);
	}
	
	public void close(){
		db.close();
	}
	
	public long insert(CameraItem item){
		ContentValues cv = new ContentValues();
		cv.put("cam_id", item.getCam_id());
		cv.put("acc", item.getAccount());
		cv.put("pwd", item.getPassword());
		cv.put("name", item.getCam_name());
		cv.put("notification", item.getNoti());
		cv.put("location", item.getLocation());
		
		// Returns the new row's _id, or -1 if the insert fails.
		return db.insert("cameras", null, cv);
	}
	
	public boolean update(CameraItem item){
		ContentValues cv = new ContentValues();
		cv.put("cam_id", item.getCam_id());
		cv.put("acc", item.getAccount());
		cv.put("pwd", item.getPassword());
		cv.put("name", item.getCam_name());
		cv.put("notification", item.getNoti());
		cv.put("location", item.getLocation());
		
		String where = "_id=" + item.getId();
		// True only when at least one row with that _id changed.
		return db.update("cameras", cv, where, null) > 0;
	}
	
	public boolean delete(long id){
		String where = "_id=" + id;
		return db.delete("cameras", where, null) > 0;
	}
	
	public List<CameraItem> getAll(){
		List<CameraItem> result = new ArrayList<CameraItem>();
		Cursor cursor = 
			db.query("cameras", null, null, null, null,
				null, null);
		
		while(cursor.moveToNext()){
			result.add(getRecord(cursor));
		}
		
		cursor.close();
		return result;
	}
	
	public CameraItem getItem(long id){
		CameraItem item = null;
		String where = "_id=" + id;
		Cursor cursor =
			db.query("cameras", null, where, null, null, null, null);
		
		// With no matching row, item stays null and null is returned.
		if(cursor.moveToFirst()){
			item = getRecord(cursor);
		}
		cursor.close();
		return item;
	}
	
	/**
	 * Reads by position, not by name, so it relies on the query selecting every column in table
	 * order.
	 */
	public CameraItem getRecord(Cursor cursor){
		CameraItem result = new CameraItem();
		
		result.setId(cursor.getLong(0));
		result.setCam_id(cursor.getString(1));
		result.setAccount(cursor.getString(2));
		result.setPassword(cursor.getString(3));
		result.setCam_name(cursor.getString(4));
		result.setNoti(cursor.getInt(5));
		result.setLocation(cursor.getString(6));
		
		return result;
	}
	
	public void updateSeq(){
		// Resets the AUTOINCREMENT counter, so on an empty table the next insert gets _id 1.
		String sql = "UPDATE SQLITE_SEQUENCE SET seq = 0 WHERE NAME = 'cameras'";
		db.execSQL(sql);
	}
	
	public int getCount(){
		int rst = 0;
		String sql = "SELECT COUNT(*) FROM cameras";
		Cursor c = db.rawQuery(sql, null);
		// COUNT(*) without GROUP BY returns one row; rst stays 0 only if none comes back.
		if(c.moveToNext()){
			rst = c.getInt(0);
		}
		c.close();
		return rst;
	}
}
