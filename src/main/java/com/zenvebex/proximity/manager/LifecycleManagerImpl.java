/*
 * Counts started activities to tell the proximity SDK about foreground and background. It calls
 * onStart only on the zero-to-one transition and onStop only on one-to-zero. Example: A starts (1,
 * onStart), B starts (2), A stops (1), B stops (0, onStop).
 */
package com.zenvebex.proximity.manager;

import android.app.Activity;
import android.os.Bundle;

import com.zenvebex.proximity.ProximitySDK;

/**
 * Counts the started activities: the first start is the SDK's onStart, the last stop its onStop.
 */
final class LifecycleManagerImpl implements LifecycleManager {

    /**
     * Number of started and not yet stopped activities; it never goes negative because a stop at
     * zero is ignored.
     */
    private int started;

    @Override
    public boolean inBackground() {
        return started == 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (started++ == 0 && ProximitySDK.isInitialized()) {
            ProximitySDK.getInstance().onStart();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (started > 0 && --started == 0 && ProximitySDK.isInitialized()) {
            ProximitySDK.getInstance().onStop();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityResumed(Activity activity) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) { }
}
