package com.zenvebex.proximity.manager;

/**
 * This the entry point for all permission processing.
 */
public interface ConsentManager {

    /**
     * Enabled or disable the ConsentManager
     * @param enabled
     */
    void setEnabled(boolean enabled);

    /**
     * @return true if the ConsentManager is enabled, otherwise false
     */
    boolean isEnabled();

    /**
     * Adds the listener to call when the consent status changes
     *
     * @param listener to add
     */
    void addConsentStatusListener(ConsentStatusListener listener);

    /**
     * Removes the listener from the list of listeners for the
     * consent status change event
     *
     * @param listener to remove
     */
    void removeConsentStatusListener(ConsentStatusListener listener);

    /**
     * Consent status listener
     */
    interface ConsentStatusListener {

        /**
         * Invoked when consent status changes
         */
        void onConsentChange();

    }

    /**
     * Returns true if monitoring of the user is allowed
     *
     * @return boolean
     */
    boolean isMonitoringAllowed();

    /**
     * Returns true if the eea GDPR subject flag is set, otherwise false
     *
     * @return boolean
     */
    boolean isSubjectToGDPR();

    /**
     * Returns true if the vendorId flag is set, otherwise false
     *
     * @param vendorId
     * @return boolean true if the vendor consent is given, otherwise false
     */
    boolean isVendorConsentGiven(int vendorId);

    /**
     * Set or remove the consent of vendor.
     *
     * @param vendorId
     * @param value
     */
    void setVendorConsentGiven(int vendorId, boolean value);

}
