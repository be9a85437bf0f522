package com.zenvebex.proximity.manager;

/**
 * This the entry point for all beacon area management using the Android BLE connectivity.
 */
public interface BeaconareaManager {

    /**
     * Refresh all settings from storage and restart any active service.
     */
    void refresh();

    /**
     * Update the background / foreground mode according to the current application state.
     */
    void updateBackgroundMode();

    /**
     * Enabled or disable forced foreground mode.
     *
     * @param foreground true, to force foreground mode false otherwise
     */
    void forceForeground(boolean foreground);

    /**
     * @return true if the beacon area manager is started, false otherwhise
     */
    boolean isStarted();

    /**
     * Computation modes
     */
    enum Mode {

        /**
         * Current mode : the best area entry is always the currently nearest area.
         */
        MODE_CURRENT("current"),

        /**
         * Average mode : the best area to enter is computed from the latest areas found.
         */
        MODE_AVERAGE("average");

        /**
         * Wire value of the mode, as compared by fromString.
         */
        private String value;

        Mode(String value) {
            this.value = value;
        }

        /**
         * Matches the exact, case-sensitive wire value. Null or any unknown string falls back to
         * MODE_CURRENT, so callers never get null back.
         */
        public static Mode fromString(String value) {
            for (Mode mode : Mode.values()) {
                if (mode.value.equals(value)) {
                    return mode;
                }
            }
            return MODE_CURRENT;
        }
    }

}
