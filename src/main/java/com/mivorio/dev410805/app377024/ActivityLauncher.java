package com.mivorio.dev410805.app377024;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * Opens what a launcher button names: an activity class is started, any other class (a Website*)
 * is created and has its runIntent(Context) run.
 */
public final class ActivityLauncher {

    private static final String TAG = "ActivityLauncher";

    private ActivityLauncher() {
    }

    public static void launch(Activity activity, String className, String title) {
        try {
            Class<?> target = Class.forName(className);
            if (Activity.class.isAssignableFrom(target)) {
                activity.startActivity(new Intent(activity, target));
            } else {
                target.getMethod("runIntent", android.content.Context.class)
                        .invoke(target.newInstance(), activity);
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to open " + title + " (" + className + ")", e);
        }
    }
}
