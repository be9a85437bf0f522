package com.google.android.libraries.places.compat;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for places-compat's Place (Places autocomplete is not served here): the name and
 * position of the place picked on the stand-in autocomplete screen.
 */
public final class Place {

    private final CharSequence name;
    private final LatLng latLng;

    /**
     * A class with a public constructor in this stub, while places-compat's Place is an interface.
     */
    public Place(CharSequence name, LatLng latLng) {
        this.name = name;
        this.latLng = latLng;
    }

    public CharSequence getName() {
        return name;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
