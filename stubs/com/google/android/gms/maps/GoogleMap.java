package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps' GoogleMap (see OnMapReadyCallback): it keeps the markers and the camera
 * that the callers give it, and its SupportMapFragment draws them on a plain placeholder.
 */
public final class GoogleMap {
    final List<Marker> markers = new ArrayList<>();
    CameraUpdate camera = new CameraUpdate(null, 360, 0);
    View view;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        redraw();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
        redraw();
    }

    /** No animation on the placeholder: the camera just moves. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    private void redraw() {
        if (view != null) view.invalidate();
    }
}
