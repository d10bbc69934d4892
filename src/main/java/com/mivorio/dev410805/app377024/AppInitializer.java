package com.mivorio.dev410805.app377024;

import android.app.Activity;
import android.util.Log;

/**
 * Runs once per process, at the end of the first screen's onCreate.
 */
public final class AppInitializer {

    private static boolean initialized = false;

    private AppInitializer() {
    }

    public static void initialize(Activity activity) {
        if (!initialized) {
            initialized = true;
            Log.i("AppInitializer", activity.getString(R.string.app_name) + " started from "
                    + activity.getClass().getSimpleName());
        }
    }
}
