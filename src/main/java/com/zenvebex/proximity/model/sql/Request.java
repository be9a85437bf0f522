/*
 * Public-field record of a type, an enter flag, area and place identifiers, and ts.
 */
package com.zenvebex.proximity.model.sql;

public final class Request {
  public String _id;
  public String type;
  public boolean enter;
  public String areaId;
  public String placeId;
  public long ts;
}
