package com.zenvebex.proximity.model.proximity;

import com.zenvebex.proximity.model.RemoteObject;

import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class Beacon extends RemoteObject {
  private final String id;
  private final String name;
  private final String uuid;
  private final int major;
  private final int minor;
  private final String place;
  private final List<String> beaconareas;
  private final double[] position;

  /**
   * Constructor.
   *
   * @param data The beacon json informations.
   */
  public Beacon(final JSONObject data) {
    super(data);

    id = super.getString("id");
    name = super.getString("name");
    uuid = super.getString("uuid");
    major = super.getInt("major");
    minor = super.getInt("minor");
    place = super.getString("place");
    beaconareas = super.getStringArrayList("beaconareas");
    position = super.getDoubleArray("position");
  }

  /**
   * @return The beacon identifier.
   */
  public String getId() {
    return id;
  }

  /**
   * @return The beacon name.
   */
  public String getName() {
    return name;
  }

  /**
   * @return The beacon uuid.
   */
  public String getUuid() {
    return uuid;
  }

  /**
   * @return The beacon major.
   */
  public int getMajor() {
    return major;
  }

  /**
   * @return The beacon minor.
   */
  public int getMinor() {
    return minor;
  }

  /**
   * @return The place identifier where is the beacon.
   */
  public String getPlace() {
    return place;
  }

  /**
   * @return The beaconareas where is the beacon.
   */
   public List<String> getBeaconareas() {
    return beaconareas;
  }

  /**
   * @return The beacon position.
   */
  public double[] getPosition() {
    return position;
  }

  /**
   * @return The beacon x position.
   */
  public double getX() {
    // Returns -1 when position has no first value.
    return position.length > 0 ? position[0] : -1;
  }

  /**
   * @return The beacon y position.
   */
  public double getY() {
    // Returns -1 when position has fewer than two values.
    return position.length > 1 ? position[1] : -1;
  }

  /**
   * @return A hash used to compare beacons.
   */
  public String getHash() {
    // Combines uuid, major and minor, e.g. uuid "U", major 1, minor 2 gives "U_1_2". This differs
    // from equals, which compares id only.
    return uuid + "_" + major + "_" + minor;
  }

  /**
   * Two beacons are equal when their ids match, even if uuid, major or minor differ.
   */
  @Override
  public boolean equals(final Object obj) {
    return obj instanceof Beacon && ((Beacon) obj).getId().equals(getId());
  }

  @Override
  public int hashCode() {
    // A constant stays consistent with the id-based equals.
    return 0;
  }
}
