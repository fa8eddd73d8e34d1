/*
 * Names the database file, its schema version, the camera table and its column keys; BaseColumns
 * adds _ID as "_id". The strings match the names DBManager writes out literally in its SQL.
 */
package com.db.sqlite;

import android.provider.BaseColumns;

/**
 * --------------------------------------------
 * @Description: 
 * 資料常數個體
 * (這裏主要是用接口(interface)的方式來做)
 * --------------------------------------------
 */
public interface DBConstants extends BaseColumns{
	public static final int DB_VERSION = 1;
	public static final String DB_NAME = "ez_see.db";
	public static final String TABLE_NAME = "cameras";
	public static final String KEY_CAM_ID = "cam_id";
	public static final String KEY_ACCOUNT = "acc";
	public static final String KEY_PASSWORD = "pwd";
	public static final String KEY_NAME = "name";
	public static final String KEY_NOTI = "notification";
	public static final String KEY_LOCA = "location";
	public static final String KEY_RES = "reserved";
}
