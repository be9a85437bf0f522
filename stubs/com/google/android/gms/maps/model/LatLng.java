package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' LatLng (play-services-maps is not a dependency): a point in degrees.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    /**
     * Both values are kept as given, unlike Google Maps, which clamps latitude to ±90 and wraps
     * longitude into [-180, 180).
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
