package com.facebook;

/**
 * Stand-in for the Facebook SDK's GraphResponse (the Facebook Graph API cannot be had here): it
 * only fills the callback's signature, the answer itself is the JSONObject handed over with it.
 */
public class GraphResponse {

    GraphResponse() {
    }
}
