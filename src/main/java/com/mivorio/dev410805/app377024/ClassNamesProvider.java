package com.mivorio.dev410805.app377024;

import android.content.Context;

/**
 * Gives the class names that the launcher buttons open, in button order.
 */
public interface ClassNamesProvider {

    String[] getClassNamesArray(Context context);
}
