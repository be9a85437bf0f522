package com.zenvebex.proximity.model.proximity;

import android.location.Location;

import com.zenvebex.proximity.model.RemoteObject;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class Geofence extends RemoteObject {
  private final String id;
  private final String place;
  private final double[] coordinates;
  private final int radius;

  /**
   * Constructor.
   *
   * @param data The geofence json informations.
   */
  public Geofence(final JSONObject data) {
    super(data);

    id = super.getString("id");
    place = super.getString("place");
    coordinates = super.getDoubleArray("coordinates");
    radius = super.getInt("radius");
  }

  /**
   * @return The geofence identifier.
   */
  public String getId() {
    return id;
  }

  /**
   * @return The place to which the geofence is attached.
   */
  public String getPlace() {
    return place;
  }

  /**
   * @return The geofence coordinates.
   */
  public double[] getCoordinates() {
    return coordinates;
  }

  /**
   * @return The geofence's longitude.
   */
  public double getLongitude() {
    // The first coordinate is the longitude. It falls back to 0.0 when absent.
    return coordinates.length > 0 ? coordinates[0] : 0.0;
  }

  /**
   * @return The geofence's latitude.
   */
  public double getLatitude() {
    // The second coordinate is the latitude. It falls back to 0.0 when absent.
    return coordinates.length > 1 ? coordinates[1] : 0.0;
  }

  /**
   * @return The geofence radius.
   */
  public int getRadius() {
    return radius;
  }

  /**
   * @return A location to represent the geofence.
   */
  public Location getLocation() {
    // A new Location is built on each call. Changes to the returned object do not affect the
    // geofence.
    final Location location = new Location("ProximitySDK");

    location.setLatitude(getLatitude());
    location.setLongitude(getLongitude());
    // The accuracy is fixed and does not come from the geofence data.
    location.setAccuracy(100);

    return location;
  }

  /**
   * Allows to know if the given location is contained in the geofence.
   *
   * @param location The location to test.
   * @return <code>true</code> if the location is in the geofence radius or <code>false</code>.
   */
  public boolean contains(final Location location) {
    // distanceTo measures in meters, so radius is compared as meters. The test is strict, so a
    // point exactly at the radius counts as outside.
    return getLocation().distanceTo(location) < radius;
  }

  @Override
  public boolean equals(final Object obj) {
    // Equality depends on id only, so hashCode returns a constant to stay consistent.
    return obj instanceof Geofence && ((Geofence) obj).getId().equals(getId());
  }

  @Override
  public int hashCode() {
    return 0;
  }
}
