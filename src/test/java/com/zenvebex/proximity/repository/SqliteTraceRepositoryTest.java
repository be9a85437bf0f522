/*
 * Checks two SQLite stores under Robolectric. The trace repository takes rows from READY to QUEUED
 * and then to deletion, with an age-based cleanup in between. A batch insert of beacon samples
 * that fails must not leave the helper's writable database inside a transaction.
 */
package com.zenvebex.proximity.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zenvebex.proximity.model.sql.BeaconProximity;
import com.zenvebex.proximity.model.sql.Trace;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SqliteTraceRepositoryTest {

    /**
     * Builds an unsaved READY trace with only its text and timestamp set, so the timestamp alone
     * decides the fetch order and what cleanup removes.
     */
    private static Trace trace(String text, long ts) {
        Trace trace = new Trace();
        trace.trace = text;
        trace.ts = ts;
        trace.state = Trace.State.READY;
        return trace;
    }

    @Test
    public void readyTracesAreQueuedThenDeletedAndOldOnesCleanedUp() {
        SqliteTraceRepository repository = new SqliteTraceRepository(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();
        repository.add(trace("new", now));
        repository.add(trace("older", now - 1000));
        // This row is two days old, so it is the only one past the 24-hour cutoff that the cleanup
        // assertion relies on; the other two are within a second of now.
        repository.add(trace("stale", now - 2 * 86400000L));

        List<Trace> ready = repository.fetch(Trace.State.READY, 2);
        assertEquals("oldest first, at most the limit", "stale", ready.get(0).trace);
        assertEquals(2, ready.size());

        // The two fetched rows, the stale one and one recent one, become QUEUED and one READY row
        // remains. The count of 2 after cleanup then shows that cleanup removes a queued row
        // purely by its age.
        repository.updateState(ready, Trace.State.QUEUED);
        assertEquals(1, repository.fetch(Trace.State.READY, 10).size());
        assertEquals(2, repository.fetch(Trace.State.QUEUED, 10).size());

        repository.cleanup();
        assertEquals("only the row older than 24 h is gone", 2, repository.count());

        // Only one queued row survives cleanup, so deleting the fetched QUEUED list takes the
        // count from 2 to 1.
        repository.delete(repository.fetch(Trace.State.QUEUED, 10));
        assertEquals(1, repository.count());
    }

    @Test
    public void aBatchOfBeaconSamplesThatFailsLeavesNoTransactionOpen() {
        BeaconProximityDbHelper samples = new BeaconProximityDbHelper(RuntimeEnvironment.getApplication());
        BeaconProximity noProximity = new BeaconProximity();
        noProximity.beaconId = "b1";
        // The sample has a beacon id but no proximity values, which is what makes this batch fail.
        // The assertion holds only if addAll also closes its transaction on the failure path.
        samples.addAll(Collections.singletonList(noProximity));

        assertFalse(samples.getWritableDatabase().inTransaction());
    }
}
