/*
 * Static logging sink for lifecycle calls: each hook writes one debug line under a fixed tag, and
 * the hooks that get an activity add its simple class name.
 */
package com.mivorio.dev410805.app377024;

import android.app.Activity;
import android.util.Log;

/**
 * Receives the lifecycle calls of the dashboard and the screens and logs them.
 */
public final class LifecycleHooks {

    private static final String TAG = "LifecycleHooks";

    private LifecycleHooks() {
    }

    private static void log(String event, Activity activity) {
        // For example "onPause Dashboard_000".
        Log.d(TAG, event + " " + activity.getClass().getSimpleName());
    }

    /**
     * This hook and onRestart get no activity, so they log only the event name.
     */
    public static void onRootViewCreated() {
        Log.d(TAG, "onRootViewCreated");
    }

    public static void onRestart() {
        Log.d(TAG, "onRestart");
    }

    public static void onStart(Activity activity) {
        log("onStart", activity);
    }

    public static void onResume(Activity activity) {
        log("onResume", activity);
    }

    public static void onPause(Activity activity) {
        log("onPause", activity);
    }

    public static void onStop(Activity activity) {
        log("onStop", activity);
    }

    public static void onDestroy(Activity activity) {
        log("onDestroy", activity);
    }

    public static void onBackPressed(Activity activity) {
        log("onBackPressed", activity);
    }
}
