/*
 * Stores timestamped request records (type, enter flag, place id, area id) in an SQLite table.
 * Callers add records, read the one with the earliest ts through findFirst, and delete a record by
 * its _id. count reports how many rows exist, and cleanup drops rows older than an hour.
 */
package com.zenvebex.proximity.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenvebex.proximity.model.sql.Request;
import com.zenvebex.proximity.util.Logger;

final class RequestDbHelper extends SQLiteOpenHelper implements RequestRepository {

	RequestDbHelper(Context context) {
		super(context, "adv.sqlite", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS requests ( _id INTEGER PRIMARY KEY, ts INTEGER NOT NULL, type TEXT, enter INTEGER, place_id TEXT, area_id TEXT )");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version change drops and recreates the table, losing its rows.
		db.execSQL("DROP TABLE IF EXISTS requests");
		onCreate(db);
	}

	@Override
	public void add(Request request) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("ts", request.ts);
			values.put("type", request.type);
			// The boolean is stored as 1 or 0 and read back as true only for 1.
			values.put("enter", request.enter ? 1 : 0);
			values.put("place_id", request.placeId);
			values.put("area_id", request.areaId);
			db.insertOrThrow("requests", null, values);
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	@Override
	public void delete(Request request) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			// Matches the row by the _id string that findFirst fills in; nothing is deleted when
			// no row matches.
			db.delete("requests", "_id = ?", new String[] { request._id } );
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	@Override
	public Request findFirst() {
		// Returns null when the table is empty or the query fails.
		Request firstRequest = null;
		try {
			SQLiteDatabase db = getWritableDatabase();
			Cursor c = db.rawQuery("SELECT * FROM requests ORDER BY ts ASC LIMIT 1", null);
			// LIMIT 1 means the loop body runs at most once, on the row with the smallest ts.
			while (c.moveToNext()) {
				firstRequest = new Request();
				firstRequest._id = c.getString(c.getColumnIndex("_id"));
				firstRequest.ts = c.getLong(c.getColumnIndex("ts"));
				firstRequest.type = c.getString(c.getColumnIndex("type"));
				firstRequest.enter = c.getInt(c.getColumnIndex("enter")) == 1;
				firstRequest.placeId = c.getString(c.getColumnIndex("place_id"));
				firstRequest.areaId = c.getString(c.getColumnIndex("area_id"));
			}
			c.close();
		} catch (Exception e) {
			Logger.e(e);
		}
		return firstRequest;
	}

	@Override
	public int count() {
		int count = 0;
		try {
			SQLiteDatabase db = getWritableDatabase();
			Cursor c = db.rawQuery("SELECT COUNT(*) FROM requests", null);
			if (c.moveToFirst()) {
				count = c.getInt(0);
			}
			c.close();
		} catch (Exception e) {
			Logger.e(e);
		}
		return count;
	}

	@Override
	public void cleanup() {
		try {
			// The same one-hour cutoff of 3 600 000 ms as the other helpers.
			final long ts = System.currentTimeMillis() - (60 * 60 * 1000); // 1 hour of data
			SQLiteDatabase db = getWritableDatabase();
			db.beginTransaction();
			try {
				db.delete("requests", "ts < ?", new String[]{String.valueOf(ts)});
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			Logger.e(e);
		}
	}

}
