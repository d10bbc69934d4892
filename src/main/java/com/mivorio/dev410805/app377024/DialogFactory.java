/*
 * Builds the About dialog for any screen: the app name as its title and the about text as its
 * message.
 */
package com.mivorio.dev410805.app377024;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Builds the About dialog (dialog id 0 of every screen).
 */
public final class DialogFactory {

    private DialogFactory() {
    }

    public static Dialog create(Activity activity) {
        // The null listener on the OK button leaves the dialog to close itself.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(R.string.about_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
