// Stand-in for a Mapbox marker image: holds the drawable, draws nothing.
package com.mapbox.mapboxsdk.annotations;

import android.graphics.drawable.Drawable;

public final class Icon {
    private final Drawable drawable;

    Icon(Drawable drawable) {
        this.drawable = drawable;
    }
}
