/*
 * AppCompatButton subclass with no behaviour of its own; its three constructors forward unchanged,
 * so it can be built in code or inflated from layout XML with attributes and a style.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

public class FMSButton extends AppCompatButton {
    public FMSButton(Context context) {
        super(context);
    }

    public FMSButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FMSButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
