/*
 * Records timestamped beacon-area ids, with optional x and y coordinates, in two SQLite tables of
 * identical shape: current_beaconareas, fed by addCurrent, and average_beaconareas, fed by
 * addAverage. getCurrentAfter reports the most frequent area among the latest current rows, the
 * count methods report table sizes, and cleanup prunes both tables to the last hour. Failures are
 * logged and turned into null or 0 instead of being thrown.
 */
package com.zenvebex.proximity.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenvebex.proximity.model.sql.Beaconarea;
import com.zenvebex.proximity.util.Logger;

final class BeaconareaDbHelper extends SQLiteOpenHelper implements BeaconareaRepository {

  BeaconareaDbHelper(Context context) {
    super(context, "beaconareas.sqlite", null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // x and y are the only nullable data columns; the ts index serves the time filter and the
    // deletes.
    db.execSQL("CREATE TABLE IF NOT EXISTS current_beaconareas ( _id INTEGER PRIMARY KEY, beaconarea_id TEXT NOT NULL, ts INTEGER NOT NULL, x REAL, y REAL)");
    db.execSQL("CREATE INDEX IF NOT EXISTS current_beaconareas_ts_idx ON current_beaconareas(ts)");
    db.execSQL("CREATE TABLE IF NOT EXISTS average_beaconareas ( _id INTEGER PRIMARY KEY, beaconarea_id TEXT NOT NULL, ts INTEGER NOT NULL, x REAL, y REAL)");
    db.execSQL("CREATE INDEX IF NOT EXISTS average_beaconareas_ts_idx ON average_beaconareas(ts)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Upgrading drops both tables and loses their rows.
    db.execSQL("DROP TABLE IF EXISTS current_beaconareas");
    db.execSQL("DROP TABLE IF EXISTS average_beaconareas");
    onCreate(db);
  }

  @Override
  public void addCurrent(Beaconarea beaconarea) {
    try {
      SQLiteDatabase db = getWritableDatabase();
      ContentValues values = new ContentValues();
      values.put("beaconarea_id", beaconarea.beaconareaId);
      values.put("ts", beaconarea.ts);
      values.put("x", beaconarea.x);
      values.put("y", beaconarea.y);
      // insertOrThrow raises an exception on a failed insert, and the catch below only logs it, so
      // the caller never learns the row was not stored.
      db.insertOrThrow("current_beaconareas", null, values);
    } catch (Exception e) {
      Logger.e(e);
    }
  }

  @Override
  public void addAverage(Beaconarea beaconarea) {
    try {
      SQLiteDatabase db = getWritableDatabase();
      ContentValues values = new ContentValues();
      values.put("beaconarea_id", beaconarea.beaconareaId);
      values.put("ts", beaconarea.ts);
      values.put("x", beaconarea.x);
      values.put("y", beaconarea.y);
      db.insertOrThrow("average_beaconareas", null, values);
    } catch (Exception e) {
      Logger.e(e);
    }
  }

  @Override
  public String getCurrentAfter(long ts) {
    // Stays null when no row is newer than ts or the query fails.
    String beaconareaId = null;
    try {
      SQLiteDatabase db = getWritableDatabase();
      // Keeps the five newest rows strictly after ts, ordered by timestamp; moveToLast then
      // reaches the oldest of those five.
      Cursor c1 = db.rawQuery(
          "SELECT _id FROM current_beaconareas " +
              "WHERE ts > ? " +
              "ORDER BY ts DESC LIMIT 5",
          new String[] { String.valueOf(ts) });
      if (c1.moveToLast()) {
        // The id is read as an int and turned back into a string for the bind argument.
        final String lastId = String.valueOf(c1.getInt(0));
        // Counts area ids over every row from that _id onward, with no time filter, and takes the
        // first, most frequent one. Example: if the five newest rows have _ids 40 to 44 and area A
        // appears three times and B twice from _id 40 on, A is returned. Ties come out in SQLite's
        // order.
        Cursor c2 = db.rawQuery(
            "SELECT beaconarea_id, COUNT(*) as count FROM current_beaconareas " +
                "WHERE _id >= ? " +
                "GROUP BY beaconarea_id ORDER BY count DESC",
            new String[] { lastId });
        if (c2.moveToFirst()) {
          beaconareaId = c2.getString(0);
        }
        c2.close();
      }
      c1.close();
    } catch (Exception e) {
      Logger.e(e);
    }
    return beaconareaId;
  }

  @Override
  public int currentCount() {
    // Returns 0 if the query fails.
    int count = 0;
    try {
      SQLiteDatabase db = getWritableDatabase();
      Cursor c = db.rawQuery("SELECT COUNT(*) FROM current_beaconareas", null);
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
  public int averageCount() {
    int count = 0;
    try {
      SQLiteDatabase db = getWritableDatabase();
      Cursor c = db.rawQuery("SELECT COUNT(*) FROM average_beaconareas", null);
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
      // The cutoff is one hour (3 600 000 ms). Both deletes run in one transaction, so either both
      // commit or neither does.
      final long ts = System.currentTimeMillis() - (60 * 60 * 1000); // 1 hour of data
      SQLiteDatabase db = getWritableDatabase();
      db.beginTransaction();
      try {
        db.delete("current_beaconareas", "ts < ?", new String[]{String.valueOf(ts)});
        db.delete("average_beaconareas", "ts < ?", new String[]{String.valueOf(ts)});
        db.setTransactionSuccessful();
      } finally {
        db.endTransaction();
      }
    } catch (Exception e) {
      Logger.e(e);
    }
  }

}
