/*
 * AppCompatEditText subclass whose constructors forward unchanged; it adds only a two-argument
 * setHint that passes the text to the standard setHint.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class FMSEditText extends AppCompatEditText {
    public FMSEditText(Context context) {
        super(context);
    }

    public FMSEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FMSEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Every caller passes localize false: the hint is shown as given.
     */
    public void setHint(String hint, boolean localize) {
        // The boolean is not consulted.
        setHint(hint);
    }
}
