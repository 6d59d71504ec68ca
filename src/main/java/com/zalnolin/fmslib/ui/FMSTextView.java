/*
 * AppCompatTextView subclass with no behaviour of its own; its three constructors forward
 * unchanged, so it works in code and in inflated layout XML with attributes and a style.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class FMSTextView extends AppCompatTextView {
    public FMSTextView(Context context) {
        super(context);
    }

    public FMSTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FMSTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
