// Stand-in for the company's shared library (com.technorides.common): a form text field.
package com.technorides.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextWithTextView extends EditText {
    public EditTextWithTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
