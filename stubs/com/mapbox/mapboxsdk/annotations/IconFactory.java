// Stand-in for the Mapbox marker image factory.
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class IconFactory {
    private static final IconFactory INSTANCE = new IconFactory();

    private IconFactory() {
    }

    public static IconFactory getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Keeps the drawable unrendered, where Mapbox draws it into a bitmap.
     */
    public Icon fromDrawable(Drawable drawable) {
        return new Icon(drawable);
    }
}
