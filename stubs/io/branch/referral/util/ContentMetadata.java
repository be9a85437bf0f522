package io.branch.referral.util;

import java.util.HashMap;

/**
 * Stand-in for Branch's ContentMetadata (Branch's link server can't be had here): the custom
 * key/value pairs of a shared content.
 */
public class ContentMetadata {
    private final HashMap<String, String> customMetadata = new HashMap<>();

    public ContentMetadata addCustomMetadata(String key, String value) {
        customMetadata.put(key, value);
        return this;
    }
}
