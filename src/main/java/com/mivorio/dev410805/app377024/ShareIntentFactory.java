package com.mivorio.dev410805.app377024;

import android.content.Context;
import android.content.Intent;

/**
 * Builds and sends plain-text share intents.
 */
public final class ShareIntentFactory {

    private ShareIntentFactory() {
    }

    public static Intent createShareIntent(Context context) {
        return createShareIntent(context.getString(R.string.app_name));
    }

    /** Offers the text to the apps that take a plain-text share. */
    public static void share(Context context, String text) {
        Intent chooser = Intent.createChooser(createShareIntent(text), null);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    private static Intent createShareIntent(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }
}
