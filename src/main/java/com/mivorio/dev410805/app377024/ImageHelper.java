package com.mivorio.dev410805.app377024;

import android.content.res.Resources;
import android.widget.ImageView;

/**
 * Loads a drawable resource into an image view.
 */
public final class ImageHelper {

    private ImageHelper() {
    }

    public static void setImageResource(ImageView imageView, Resources resources, int resId) {
        imageView.setImageDrawable(resources.getDrawable(resId));
    }
}
