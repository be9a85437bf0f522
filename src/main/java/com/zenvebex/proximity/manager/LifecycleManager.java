package com.zenvebex.proximity.manager;

import android.app.Application;

/**
 * Follows the application's activities to tell foreground from background.
 */
public interface LifecycleManager extends Application.ActivityLifecycleCallbacks {

    /**
     * @return true while no activity of the application is started
     */
    boolean inBackground();
}
