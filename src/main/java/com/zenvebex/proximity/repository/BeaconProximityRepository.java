/*
 * Declares the storage operations for beacon readings. BeaconProximityDbHelper implements them
 * over SQLite, and Repositories hands out that implementation or one installed in its place.
 */
package com.zenvebex.proximity.repository;

import com.zenvebex.proximity.model.Proximity;
import com.zenvebex.proximity.model.sql.BeaconProximity;

import java.util.List;

public interface BeaconProximityRepository {

	void addAll(List<BeaconProximity> beaconProximities);

	int count();

	double getDistance(String beaconId);

	Proximity getAverageBeaconProximityAfter(String beaconId, final long ts, final int limit);

	void cleanup();

}
