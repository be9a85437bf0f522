package com.zenvebex.proximity.model.proximity;

import com.zenvebex.proximity.model.RemoteObject;

import java.util.List;

import org.json.JSONObject;

/**
 * This class shares its simple name with java.util.Map. Code that uses both must qualify one of
 * them.
 */
public class Map extends RemoteObject {
  private final String id;
  private final String place;
  private final String name;
  private final String image;
  private final List<String> beaconareas;

  /**
   * Constructor.
   *
   * @param data The map json informations.
   */
  public Map(final JSONObject data) {
    super(data);

    id = super.getString("id");
    place = super.getString("place");
    name = super.getString("name");
    image = super.getString("image");
    beaconareas = super.getStringArrayList("beaconareas");
  }

  /**
   * @return The map identifier.
   */
  public String getId() {
    return id;
  }

  /**
   * @return The place identifier.
   */
  public String getPlace() {
    return place;
  }

  /**
   * @return The map name.
   */
  public String getName() {
    return name;
  }

  /**
   * @return The map image.
   */
  public String getImage() {
    return image;
  }

  /**
   * @return The beaconareas identifiers used in the map.
   */
  public List<String> getBeaconareas() {
    return beaconareas;
  }

  @Override
  public boolean equals(final Object obj) {
    // Equality depends on id only. The name, image and beaconarea list are not compared.
    return obj instanceof Map && ((Map) obj).getId().equals(getId());
  }

  @Override
  public int hashCode() {
    // A constant stays consistent with the id-based equals.
    return 0;
  }
}
