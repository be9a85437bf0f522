/*
 * Maps a proximity reading to one of four levels, either from its stored integer value or from a
 * distance. Any unknown value or negative distance falls back to GONE.
 */
package com.zenvebex.proximity.model;

public enum Proximity {

    GONE("Gone", 0),
    IMMEDIATE("Immediate", 1),
    NEAR("Near", 2),
    FAR("Far", 3);

    public final String label;

    public final int value;

    Proximity(String label, int value) {
        this.label = label;
        this.value = value;
    }

    public static Proximity fromInt(int value) {
        for (Proximity proximity : Proximity.values()) {
            if (proximity.value == value) {
                return proximity;
            }
        }
        return GONE;
    }

    /**
     * Ranges are: below 0 is GONE, [0, 0.5) is IMMEDIATE, [0.5, 4.0] is NEAR, and above 4.0 is
     * FAR. So 4.0 itself gives NEAR, and NaN fails every test and gives FAR.
     */
    public static Proximity fromDistance(double distance) {
        if (distance < 0.0) {
            return GONE;
        } else if (distance < 0.5) {
            return IMMEDIATE;
        } else if (distance <= 4.0) {
            return NEAR;
        } else {
            return FAR;
        }
    }
}
