package com.mivorio.dev410805.app377024;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the app's boolean settings from the default shared preferences.
 */
public class PreferenceHelper {

    public boolean getBoolean(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }
}
