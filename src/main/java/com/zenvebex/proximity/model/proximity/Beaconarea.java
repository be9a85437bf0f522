package com.zenvebex.proximity.model.proximity;

import com.zenvebex.proximity.model.RemoteObject;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Beaconarea extends RemoteObject {
  private final String id;
  private final String map;
  private final String name;
  private final double[][] area;
  private final List<String> beacons;

  /**
   * Constructor.
   *
   * @param data The beaconarea json informations.
   */
  public Beaconarea(final JSONObject data) {
    super(data);

    id = super.getString("id");
    map = super.getString("map");
    name = super.getString("name");

    final JSONArray values = super.getArray("area");
    // Each point gets exactly two slots, whatever the source length.
    area = new double[values.length()][2];

    for (int index = 0; index < values.length(); index++) {
      // Each entry of "area" is expected to be a JSON array of numbers.
      final JSONArray point = values.optJSONArray(index);

      // Only the first two values of a point are read. A shorter point leaves 0.0 in the unread
      // slots.
      for (int jndex = 0; jndex < point.length() && jndex < 2; jndex++) {
        // optDouble yields NaN for a non-numeric value.
        area[index][jndex] = point.optDouble(jndex);
      }
    }

    beacons = super.getStringArrayList("beacons");
  }

  /**
   * @return The beaconarea identifier.
   */
  public String getId() {
    return id;
  }

  /**
   * @return The map identifier.
   */
  public String getMap() {
    return map;
  }

  /**
   * @return The beaconarea name.
   */
  public String getName() {
    return name;
  }

  /**
   * @return The beaconarea's polygon area, where each point has two values.
   */
  public double[][] getArea() {
    return area;
  }

  /**
   * @return The beacons identifiers included in the beaconarea.
   */
  public List<String> getBeacons() {
    return beacons;
  }

  @Override
  public boolean equals(final Object obj) {
    // Equality depends on id only, so hashCode returns a constant to stay consistent.
    return obj instanceof Beaconarea && ((Beaconarea) obj).getId().equals(getId());
  }

  @Override
  public int hashCode() {
    return 0;
  }
}
