/*
 * Declares the storage operations for current and average beacon-area rows, which
 * BeaconareaDbHelper implements.
 */
package com.zenvebex.proximity.repository;

import com.zenvebex.proximity.model.sql.Beaconarea;

public interface BeaconareaRepository {

    void addCurrent(Beaconarea beaconarea);

    void addAverage(Beaconarea beaconarea);

    String getCurrentAfter(final long ts);

    int currentCount();

    int averageCount();

    void cleanup();
}
