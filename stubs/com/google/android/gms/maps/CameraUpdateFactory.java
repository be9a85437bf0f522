package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Google Maps' CameraUpdateFactory (see OnMapReadyCallback): the camera moves the
 * callers make, as a centre and a span for the placeholder map.
 */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    /** Zoom z shows 360/2^z degrees, as on a web map. */
    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position.target, 360 / Math.pow(2, position.zoom), 0);
    }

    /**
     * No layout check here, while Google Maps throws IllegalStateException if this update is
     * applied before the map view has a size.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        LatLng sw = bounds.southwest, ne = bounds.northeast;
        LatLng centre = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
        double span = Math.max(ne.latitude - sw.latitude, ne.longitude - sw.longitude);
        return new CameraUpdate(centre, Math.max(span, 0.001), padding);
    }
}
