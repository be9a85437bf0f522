/*
 * Stores timed beacon readings (beacon id, proximity value, distance, timestamp) in a local SQLite
 * table and answers queries over them. Readings arrive in batches through addAll. getDistance
 * returns a beacon's latest distance, getAverageBeaconProximityAfter picks the most frequent
 * proximity among recent rows, and cleanup removes rows older than an hour. Each method catches
 * and logs its own exceptions and returns a fallback value instead of throwing.
 */
package com.zenvebex.proximity.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenvebex.proximity.model.Proximity;
import com.zenvebex.proximity.model.sql.BeaconProximity;
import com.zenvebex.proximity.util.Logger;

import java.util.List;

final class BeaconProximityDbHelper extends SQLiteOpenHelper implements BeaconProximityRepository {

	BeaconProximityDbHelper(Context context) {
		super(context, "proximity-beacons.sqlite", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The indexes on beacon_id and ts serve the per-beacon lookups and the age-based delete in
		// cleanup.
		db.execSQL("CREATE TABLE IF NOT EXISTS beacons_proximities ( _id INTEGER PRIMARY KEY, ts INTEGER NOT NULL, beacon_id TEXT NOT NULL, proximity INTEGER NOT NULL, distance REAL NOT NULL)");
		db.execSQL("CREATE INDEX IF NOT EXISTS beacons_proximities_beacon_id_idx ON beacons_proximities(beacon_id)");
		db.execSQL("CREATE INDEX IF NOT EXISTS beacons_proximities_ts_idx ON beacons_proximities(ts)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops and recreates the table, discarding the stored readings.
		db.execSQL("DROP TABLE IF EXISTS beacons_proximities");
		onCreate(db);
	}

	@Override
	public void addAll(List<BeaconProximity> beaconProximities) {
		try {
			SQLiteDatabase db = getWritableDatabase();
			// db.insert reports a failed row by returning -1 rather than throwing, so that row is
			// skipped while the rest commit. An exception that escapes the loop ends the
			// transaction without setTransactionSuccessful, which rolls back the whole batch.
			db.beginTransaction();
			try {
				for (BeaconProximity beaconProximity : beaconProximities) {
					ContentValues values = new ContentValues();
					values.put("beacon_id", beaconProximity.beaconId);
					values.put("distance", beaconProximity.distance);
					// Stores the enum's numeric value, which is read back through
					// Proximity.fromInt.
					values.put("proximity", beaconProximity.proximity.value);
					values.put("ts", beaconProximity.ts);
					db.insert("beacons_proximities", null, values);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	@Override
	public int count() {
		// Returns 0 if the query fails.
		int count = 0;
		try {
			SQLiteDatabase db = getWritableDatabase();
			Cursor c = db.rawQuery("SELECT COUNT(*) FROM beacons_proximities", null);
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
	public double getDistance(String beaconId) {
		// -1 means this beacon has no reading or the query failed.
		double distance = -1;
		try {
			SQLiteDatabase db = getWritableDatabase();
			// The newest row by timestamp wins.
			Cursor c = db.rawQuery("SELECT distance FROM beacons_proximities WHERE beacon_id = ? ORDER BY ts DESC LIMIT 1", new String[] { beaconId });
			if (c.moveToFirst()) {
				distance = c.getDouble(0);
			}
			c.close();
		} catch (Exception e) {
			Logger.e(e);
		}
		return distance;
	}

	@Override
	public Proximity getAverageBeaconProximityAfter(String beaconId, final long ts, final int limit) {
		// GONE is returned when no row for the beacon has a ts at or after the given time.
		Proximity proximity = Proximity.GONE;
		try {
			SQLiteDatabase db = getWritableDatabase();
			// Selects up to limit rows with the highest _id whose ts is at or after the given
			// time. moveToLast then lands on the smallest _id among them.
			Cursor c1 = db.rawQuery(
					"SELECT _id FROM beacons_proximities WHERE beacon_id = ? AND ts >= ? ORDER BY _id DESC LIMIT " + limit,
					new String[] { beaconId, String.valueOf(ts) });
			if (c1.moveToLast()) {
				// Counts proximity values across every row of this beacon from that _id onward and
				// ranks them by count, so the first row holds the most frequent value. Example:
				// with limit 5 and selected _ids 20, 18, 17, 15 and 12, if the rows from 12 on
				// hold value 1 three times and value 2 twice, Proximity.fromInt(1) is returned.
				// Ties come out in whatever order SQLite yields.
				Cursor c2 = db.rawQuery(
						"SELECT proximity, COUNT(*) as count FROM beacons_proximities " +
								"WHERE beacon_id = ? AND _id >= ? " +
								"GROUP BY proximity ORDER BY count DESC",
						new String[] { beaconId, c1.getString(0) });
				if (c2.moveToFirst()) {
					proximity = Proximity.fromInt(c2.getInt(0));
				}
				c2.close();
			}
			c1.close();
		} catch (Exception e) {
			Logger.e(e);
		}
		return proximity;
	}

	@Override
	public void cleanup() {
		try {
			// 60 * 60 * 1000 = 3 600 000 ms, so rows stamped more than one hour before now are
			// deleted.
			final long ts = System.currentTimeMillis() - (60 * 60 * 1000); // 1 hour of data
			SQLiteDatabase db = getWritableDatabase();
			db.beginTransaction();
			try {
				db.delete("beacons_proximities", "ts < ?", new String[]{String.valueOf(ts)});
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		} catch (Exception e) {
			Logger.e(e);
		}
	}

}
