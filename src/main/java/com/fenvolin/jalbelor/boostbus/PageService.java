/*
 * Tracks the activity most recently resumed so other code can ask which one is in front. The
 * constructor registers the instance for lifecycle callbacks on the application. Only resume and
 * destroy change the stored reference; the other callbacks do nothing.
 */
package com.fenvolin.jalbelor.boostbus;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.fenvolin.jalbelor.boostbus.api.IPageService;

/**
 * The page service: follows the resumed activity through the activity lifecycle.
 */
public class PageService implements IPageService, Application.ActivityLifecycleCallbacks {
    /**
     * Last resumed activity. It is null before any resume or after that activity is destroyed, and
     * it stays set while that activity is paused or stopped.
     */
    private Activity topActivity;

    public PageService(Application app) {
        app.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public Activity getTopActivity() {
        return topActivity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        topActivity = activity;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears only when the destroyed activity is the stored one, so destroying an activity
        // behind the front one keeps the reference.
        if (topActivity == activity) {
            topActivity = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
