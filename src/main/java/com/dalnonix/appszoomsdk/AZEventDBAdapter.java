package com.dalnonix.appszoomsdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The events that could not be sent, as their full URLs, kept until a later start sends them.
 */
class AZEventDBAdapter {

	private static final String TABLE = "events";
	private final SQLiteOpenHelper dbHelper;
	private SQLiteDatabase db;

	AZEventDBAdapter(Context context) {
		dbHelper = new SQLiteOpenHelper(context, "dalnonix_events.db", null, 1) {

			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE
						+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	void open() {
		db = dbHelper.getWritableDatabase();
	}

	void openRead() {
		db = dbHelper.getReadableDatabase();
	}

	void close() {
		dbHelper.close();
	}

	void createEvent(String url) {
		ContentValues values = new ContentValues();
		values.put("url", url);
		db.insert(TABLE, null, values);
	}

	/**
	 * The stored URLs, oldest first. They are removed as they are handed over, so each is sent once.
	 */
	List<String> getAllEvents() {
		List<String> events = new ArrayList<String>();
		Cursor cursor = db.query(TABLE, new String[] { "_id", "url" }, null,
				null, null, null, "_id");
		long lastId = 0;
		while (cursor.moveToNext()) {
			lastId = cursor.getLong(0);
			events.add(cursor.getString(1));
		}
		cursor.close();
		db.delete(TABLE, "_id <= ?", new String[] { String.valueOf(lastId) });
		return events;
	}
}
