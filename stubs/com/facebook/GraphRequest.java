package com.facebook;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's GraphRequest (the Facebook Graph API cannot be had here): the
 * "me" request answers, on the main thread, with the profile (id, name, email, and picture when
 * one was chosen) that the stand-in login screen, FacebookActivity, saved on this machine for the
 * token's user.
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    static final String PROFILES = "com.facebook.standin.profiles";

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /**
     * Returns nothing and reads the saved profile on the calling thread; the SDK's executeAsync
     * returns a GraphRequestAsyncTask and fetches the profile from the Graph API.
     */
    public void executeAsync() {
        JSONObject me = null;
        String saved = FacebookSdk.getApplicationContext().getSharedPreferences(PROFILES, Context.MODE_PRIVATE)
                .getString(accessToken.getUserId(), null);
        try {
            me = saved == null ? null : new JSONObject(saved);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final JSONObject object = me;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onCompleted(object, new GraphResponse());
            }
        });
    }
}
