package com.mivorio.dev410805.app377024;

import android.graphics.Color;

/**
 * Parses colour strings such as "#bebebe"; throws IllegalArgumentException on a bad string.
 */
public final class ColorParser {

    private ColorParser() {
    }

    public static int parseColor(String color) {
        return Color.parseColor(color);
    }
}
