/*
 * Public-field record holding a beaconarea identifier with an x, y pair and ts.
 */
package com.zenvebex.proximity.model.sql;

public final class Beaconarea {
  public String _id;
  public String beaconareaId;
  public double x;
  public double y;
  public long ts;
}
