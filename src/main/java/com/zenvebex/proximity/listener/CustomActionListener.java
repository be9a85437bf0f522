package com.zenvebex.proximity.listener;

/**
 * Implemented by the application to receive the custom contents of the ADV notifications.
 */
public interface CustomActionListener {

    /**
     * @param action the source of the tapped custom content
     */
    void onCustomAction(String action);
}
