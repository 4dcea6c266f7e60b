// Stand-in for the me.android.tools helper library: a profile picture view (drawn as a plain ImageView).
package me.android.tools.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircleImageView extends ImageView {
    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
