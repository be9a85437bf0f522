package com.zenvebex.proximity.model.proximity;

import com.zenvebex.proximity.model.RemoteObject;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class Wifinetwork extends RemoteObject {
  private final String id;
  private final String ssid;
  private final String place;
  private final String macaddress;

  /**
   * Constructor.
   *
   * @param data The wifinetwork json informations.
   */
  public Wifinetwork(final JSONObject data) {
    super(data);

    id = super.getString("id");
    ssid = super.getString("ssid");
    place = super.getString("place");
    macaddress = super.getString("macaddress");
  }

  /**
   * @return The wifinetwork identifier.
   */
  public String getId() {
    return id;
  }

  /**
   * @return The wifinetwork SSID.
   */
  public String getSsid() {
    return ssid;
  }

  /**
   * @return The place to which the wifinetwork is attached.
   */
  public String getPlace() {
    return place;
  }

  /**
   * @return The wifinetwork MAC address.
   */
  public String getMacaddress() {
    return macaddress;
  }

  @Override
  public boolean equals(final Object obj) {
    // Equality depends on id only. Networks with the same ssid or macaddress but different ids are
    // unequal.
    return obj instanceof Wifinetwork && ((Wifinetwork) obj).getId().equals(getId());
  }

  @Override
  public int hashCode() {
    // A constant stays consistent with the id-based equals.
    return 0;
  }
}
