package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps' Marker (play-services-maps is not a dependency): a marker on the
 * placeholder map; showInfoWindow makes the map draw its title.
 */
public final class Marker {
    private final MarkerOptions options;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public void showInfoWindow() {
        // Never cleared and never hiding other markers' windows, unlike Google Maps, which shows
        // one info window at a time.
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }
}
