/*
 * Public-field record tying a beacon identifier to a proximity, distance and ts.
 */
package com.zenvebex.proximity.model.sql;

import com.zenvebex.proximity.model.Proximity;

public final class BeaconProximity {
  public String _id;
  public String beaconId;
  public Proximity proximity;
  public double distance;
  public long ts;
}
