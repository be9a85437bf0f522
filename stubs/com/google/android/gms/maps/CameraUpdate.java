package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Maps' CameraUpdate: where the placeholder map looks, a centre and the span
 * (degrees) that fits the view less a padding in pixels. Made by CameraUpdateFactory.
 */
public final class CameraUpdate {
    final LatLng target;
    final double span;
    final int padding;

    CameraUpdate(LatLng target, double span, int padding) {
        this.target = target;
        this.span = span;
        this.padding = padding;
    }
}
