/*
 * Stores traces in a local SQLite table named traces, with an auto-assigned _id, an integer state,
 * a ts timestamp and the trace text, indexed on ts and on state. Callers add rows, fetch the
 * oldest rows in a given state, move a batch to another state or delete it by _id, and
 * periodically call cleanup to drop rows older than a day. Each method catches any exception and
 * logs it, so a failure shows up as a no-op, a zero count or an empty list rather than a thrown
 * error. Each write runs in its own transaction on the helper's writable database.
 */
package com.zenvebex.proximity.repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenvebex.proximity.model.sql.Trace;
import com.zenvebex.proximity.util.Logger;

import java.util.ArrayList;
import java.util.List;

final class SqliteTraceRepository extends SQLiteOpenHelper implements TraceRepository {

    /**
     * Raising this number makes the platform call onUpgrade on existing installs, which discards
     * every stored trace.
     */
    private static final int DB_VERSION = 1;
    private static final String DB_FILE = "proximity-traces.sql";
    private static final long CLEANUP_THRESHOLD_TIME = 86400000L; //24h in ms

    /**
     * Initialize the class
     * @param context Context
     */
    SqliteTraceRepository(Context context) {
        super(context, DB_FILE, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // _id INTEGER PRIMARY KEY aliases the SQLite rowid, so the database assigns it on insert
        // and add never supplies it; state falls back to 0 when not given.
        database.execSQL("CREATE TABLE traces ( _id INTEGER PRIMARY KEY, state INTEGER DEFAULT 0, ts INTEGER NOT NULL, trace TEXT NOT NULL)");
        database.execSQL("CREATE INDEX IF NOT EXISTS traces_ts_idx ON traces(ts)");
        database.execSQL("CREATE INDEX IF NOT EXISTS traces_state_idx ON traces(state)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Drop the whole table and recreate it
        database.execSQL("DROP TABLE IF EXISTS traces");
        // Rebuilds the table and both indexes from scratch, so no row survives a schema version
        // change.
        onCreate(database);
    }

    @Override
    public void add(Trace trace) {
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("ts", trace.ts);
            contentValues.put("trace", trace.trace);
            // The enum is stored as its integer value, and fetch maps it back with
            // Trace.State.from.
            contentValues.put("state", trace.state.value);
            SQLiteDatabase database = this.getWritableDatabase();
            database.beginTransaction();
            // The generated row id is not copied back into the passed Trace, so its _id stays
            // unset after add.
            database.insert("traces", null, contentValues);
            database.setTransactionSuccessful();
            database.endTransaction();
        }
        catch (Exception ex) {
            Logger.e(ex);
        }
    }

    @Override
    public void delete(List<Trace> traces) {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            database.beginTransaction();
            try {
                for (Trace trace : traces) {
                    // Deletes one row per trace inside a single transaction, so the whole batch
                    // commits or rolls back together; an empty list commits nothing.
                    database.execSQL("DELETE FROM traces WHERE _id = ?", new Object[]{ trace._id });
                }
                database.setTransactionSuccessful();
            } finally {
                // Commits only if setTransactionSuccessful was reached; an exception partway
                // through rolls back every delete already made in the batch.
                database.endTransaction();
            }
        }
        catch (Exception ex) {
            Logger.e(ex);
        }
    }

    @Override
    public int count() {
        int result = 0;
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            // Yields a single row holding the total; if the query fails, the method returns 0.
            Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM traces", null);
            if (cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        }
        catch (Exception ex) {
            Logger.e(ex);
        }
        return result;
    }

    @Override
    public void updateState(List<Trace> traces, Trace.State state) {
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            database.beginTransaction();
            try {
                for (Trace trace : traces) {
                    // The state value is written into the SQL text while _id is bound as a
                    // parameter; every row shares the same target state.
                    database.execSQL("UPDATE traces SET state = " + state.value + " WHERE _id = ?", new Object[]{ trace._id });
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
        catch (Exception ex) {
            Logger.e(ex);
        }
    }

    @Override
    public List<Trace> fetch(Trace.State state, int limit) {
        ArrayList<Trace> result = new ArrayList<>();
        try {
            SQLiteDatabase database = this.getWritableDatabase();
            // Example: state value 1 and limit 50 build "SELECT * FROM traces WHERE state = 1
            // ORDER BY ts ASC LIMIT 50", which returns up to 50 of the oldest rows in that state.
            Cursor cursor = database.rawQuery("SELECT * FROM traces WHERE state = " + state.value + " ORDER BY ts ASC LIMIT " + limit, null);
            while (cursor.moveToNext()) {
                Trace trace = new Trace();
                // _id is read as a string, so the integer key comes back as its text form, which
                // delete and updateState then bind.
                trace._id = cursor.getString(cursor.getColumnIndex("_id"));
                trace.state = Trace.State.from(cursor.getInt(cursor.getColumnIndex("state")));
                trace.ts = cursor.getLong(cursor.getColumnIndex("ts"));
                trace.trace = cursor.getString(cursor.getColumnIndex("trace"));
                result.add(trace);
            }
            cursor.close();
        }
        catch (Exception ex) {
            Logger.e(ex);
        }
        return result;
    }

    @Override
    public void cleanup() {
        try {
            // Example: if the clock reads 100,000,000 ms, the threshold is 13,600,000 and rows
            // with ts below it are removed; this assumes ts uses the same millisecond clock.
            long threshold = System.currentTimeMillis() - CLEANUP_THRESHOLD_TIME;
            SQLiteDatabase database = this.getWritableDatabase();
            database.beginTransaction();
            try {
                database.delete("traces", "ts < ?", new String[]{ String.valueOf(threshold) });
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
        catch (Exception ex) {
            Logger.e(ex);
        }
    }
}
