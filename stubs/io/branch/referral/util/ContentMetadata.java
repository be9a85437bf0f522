package io.branch.referral.util;

/**
 * Stand-in for Branch's ContentMetadata (Branch's link server can't be had here): the custom
 * key/value pairs of a shared content, which the stand-in's links do not carry.
 */
public class ContentMetadata {
    /**
     * Drops the pair; Branch's ContentMetadata stores it as custom metadata.
     */
    public ContentMetadata addCustomMetadata(String key, String value) {
        return this;
    }
}
