package com.zenvebex.proximity.model.proximity;

import com.zenvebex.proximity.model.RemoteObject;

import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class Place extends RemoteObject {
  private final String id;
  /**
   * These lists hold identifiers only, not the linked objects.
   */
  private final List<String> geofences;
  private final List<String> wifinetworks;
  private final List<String> beacons;
  private final List<String> maps;
  private final double[] coordinates;

  /**
   * Constructor.
   *
   * @param data The place json informations.
   */
  public Place(final JSONObject data) {
    super(data);

    id = super.getString("id");
    geofences = super.getStringArrayList("geofences");
    wifinetworks = super.getStringArrayList("wifinetworks");
    beacons = super.getStringArrayList("beacons");
    maps = super.getStringArrayList("maps");
    coordinates = super.getDoubleArray("coordinates");
  }

  /**
   * @return The place identifier.
   */
  public String getId() {
    return id;
  }

  /**
   * @return The geofences identifiers of the place.
   */
  public List<String> getGeofences() {
    return geofences;
  }

  /**
   * @return The wifinetworks identifiers of the place.
   */
  public List<String> getWifinetworks() {
    return wifinetworks;
  }

  /**
   * @return The beacons identifiers of the place.
   */
  public List<String> getBeacons() {
    return beacons;
  }

  /**
   * @return The maps identifiers of the place.
   */
  public List<String> getMaps() {
    return maps;
  }

  /**
   * @return The place coordinates.
   */
  public double[] getCoordinates() {
    return coordinates;
  }

  /**
   * @return The place's longitude.
   */
  public double getLongitude() {
    // The first coordinate is the longitude. It falls back to 0.0 when absent.
    return coordinates.length > 0 ? coordinates[0] : 0.0;
  }

  /**
   * @return The place's latitude.
   */
  public double getLatitude() {
    // The second coordinate is the latitude. It falls back to 0.0 when absent.
    return coordinates.length > 1 ? coordinates[1] : 0.0;
  }

  @Override
  public boolean equals(final Object obj) {
    // Equality depends on id only. Places with the same coordinates but different ids are unequal.
    return obj instanceof Place && ((Place) obj).getId().equals(getId());
  }

  @Override
  public int hashCode() {
    // A constant stays consistent with the id-based equals.
    return 0;
  }
}
