package com.db.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database once and shares it; DBManager.close closes it, and the next
 * getDatabase opens it again.
 */
public class DBHelper extends SQLiteOpenHelper {
	private static SQLiteDatabase database;

	private DBHelper(Context context) {
		super(context, DBConstants.DB_NAME, null, DBConstants.DB_VERSION);
	}

	public static synchronized SQLiteDatabase getDatabase(Context context) {
		if (database == null || !database.isOpen())
			database = new DBHelper(context.getApplicationContext()).getWritableDatabase();
		return database;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DBManager.CREATE_TABLE);
	}

	// There is only version 1 so far.
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
