package com.zenvebex.proximity.model.appmanager;

import com.zenvebex.proximity.manager.BeaconareaManager;
import com.zenvebex.proximity.model.RemoteObject;

/**
 * Holds the service settings. The constructor and loadFrom must use the same defaults, so a fresh
 * instance matches one loaded from an object that has none of the keys.
 */
public class Configurations {
  protected boolean enabled;
  protected boolean bluetoothEnabled;
  protected boolean beaconareasEnabled;
  protected boolean advertisingEnabled;
  protected boolean foregroundService;
  protected int minimumLocationUpdateInterval;
  protected int minimumLocationUpdateDistance;
  protected int minimumPlacesUpdateDistance;
  protected int tracesSendInterval;
  protected int placesUpdateRadius;
  protected BeaconareaManager.Mode beaconareasMode;
  protected int beaconareasTimeout;
  protected boolean beaconareasPositionEnabled;

  /**
   * These defaults mirror the fallbacks in loadFrom. Change both together.
   */
  public Configurations() {
    enabled = false;
    bluetoothEnabled = false;
    beaconareasEnabled = true;
    advertisingEnabled = false;
    foregroundService = false;
    minimumLocationUpdateInterval = 600;
    minimumLocationUpdateDistance = 200;
    minimumPlacesUpdateDistance = 5000;
    // 5 * 60 = 300, the same fallback used for "traces_send_interval" in loadFrom.
    tracesSendInterval = 5 * 60;
    placesUpdateRadius = 20000;
    // Matches the "average" string fallback parsed in loadFrom.
    beaconareasMode = BeaconareaManager.Mode.MODE_AVERAGE;
    beaconareasTimeout = 30;
    beaconareasPositionEnabled = true;
  }

  /**
   * Load configurations from the given setting object
   * <p>
   * @param data The object containing the configurations.
   */
  public void loadFrom(final RemoteObject data) {
    // Every field is reassigned here. A key absent from data resets its field to the default
    // rather than keeping the previous value.
    enabled = data.getBoolean("enabled", false);
    bluetoothEnabled = data.getBoolean("bluetooth_enabled", false);
    beaconareasEnabled = data.getBoolean("beaconareas_enabled", true);
    advertisingEnabled = data.getBoolean("advertising_enabled", false);
    foregroundService = data.getBoolean("foreground_service", false);
    minimumLocationUpdateInterval = data.getInt("minimum_location_update_interval", 600);
    minimumLocationUpdateDistance = data.getInt("minimum_location_update_distance", 200);
    minimumPlacesUpdateDistance = data.getInt("minimum_places_update_distance", 5000);
    tracesSendInterval = data.getInt("traces_send_interval", 5 * 60);
    placesUpdateRadius = data.getInt("places_update_radius", 20000);
    // The mode is stored as a string, so it goes through fromString. An absent key falls back to
    // "average".
    beaconareasMode = BeaconareaManager.Mode.fromString(data.getString("beaconareas_mode", "average"));
    beaconareasTimeout = data.getInt("beaconareas_timeout", 30);
    beaconareasPositionEnabled = data.getBoolean("beaconareas_position_enabled", true);
  }

  /**
   * @return <code>true</code> if the service is enabled, <code>false</code> otherwise.
   */
  public boolean isEnabled() {
    return enabled;
  }

  /**
   * @return <code>true</code> if the bluetooth is enabled, <code>false</code> otherwise.
   */
  public boolean isBluetoothEnabled() {
    return bluetoothEnabled;
  }

  /**
   * @return <code>true</code> if the beaconareas are enabled, <code>false</code> otherwise.
   */
  public boolean isBeaconareasEnabled() {
    return beaconareasEnabled;
  }

  /**
   * @return <code>true</code> if the advertising is enabled, <code>false</code> otherwise.
   */
  public boolean isAdvertisingEnabled() {
    return advertisingEnabled;
  }

  /**
   * @return <code>true</code> if a foreground service is needed, <code>false</code> otherwise.
   */
  public boolean hasForegroundService() {
    return foregroundService;
  }

  /**
   * @return The minimum interval between two location updates.
   */
  public int getMinimumLocationUpdateInterval() {
    return minimumLocationUpdateInterval;
  }

  /**
   * @return The minimum distance between two location updates.
   */
  public int getMinimumLocationUpdateDistance() {
    return minimumLocationUpdateDistance;
  }

  /**
   * @return The minimum distance between two place updates.
   */
  public int getMinimumPlacesUpdateDistance() {
    return minimumPlacesUpdateDistance;
  }

  /**
   * @return The interval between two traces sends.
   */
  public int getTracesSendInterval() {
    return tracesSendInterval;
  }

  /**
   * @return The radius used when updating places.
   */
  public int getPlacesUpdateRadius() {
    return placesUpdateRadius;
  }

  /**
   * @return The beaconareas detection mode.
   */
  public BeaconareaManager.Mode getBeaconareasMode() {
    return beaconareasMode;
  }

  /**
   * @return The beaconareas timeout.
   */
  public int getBeaconareasTimeout() {
    return beaconareasTimeout;
  }

  /**
   * @return <code>true</code> if the beaconareas position is enabled, <code>false</code> otherwise.
   */
  public boolean isBeaconareasPositionEnabled() {
    return beaconareasPositionEnabled;
  }

}
