package com.zenvobex.android.genericpassenger.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The band at the top of a screen that tells the connection is lost (id dropdownAlert).
 * UserFragmentActivity shows it with a text and hides it again.
 */
public class DropdownAlertView extends TextView {

    public DropdownAlertView(Context context) {
        this(context, null);
    }

    public DropdownAlertView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFC62828);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
    }
}
