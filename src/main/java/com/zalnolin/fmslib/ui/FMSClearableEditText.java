/*
 * An edit text that shows a clear icon at its right edge while it is focused and holds text;
 * tapping the icon empties the text and notifies one listener, and tapping the left compound
 * drawable hides the keyboard and notifies another. The view registers itself as its own touch and
 * focus listener and overrides the public setters, so listeners set from outside are stored and
 * called after its own handling instead of replacing it. A text watcher and the focus callback
 * both recompute whether the icon is shown.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.R;

public class FMSClearableEditText extends FMSEditText implements View.OnTouchListener,
        View.OnFocusChangeListener {
    // Indices into getCompoundDrawables()
    private static final int DRAWABLE_LEFT = 0;
    private static final int DRAWABLE_TOP = 1;
    private static final int DRAWABLE_RIGHT = 2;
    private static final int DRAWABLE_BOTTOM = 3;

    /**
     * Taken from the right drawable given in XML, or a default resource when there is none.
     */
    private Drawable clearDrawable;
    private View.OnTouchListener touchListener;
    private View.OnFocusChangeListener focusChangeListener;
    private ListenerRightButtonClick listenerRight;
    private ListenerLeftButtonClick listenerLeft;

    public void setListenerRight(ListenerRightButtonClick listenerRight) {
        this.listenerRight = listenerRight;
    }

    public void setListenerLeft(ListenerLeftButtonClick listenerLeft) {
        this.listenerLeft = listenerLeft;
    }

    public void setListenerLeft(View.OnClickListener listenerLeft) {
        // Wraps the click listener through a method reference so both setter overloads feed the
        // same field.
        this.listenerLeft = listenerLeft::onClick;
    }

    public FMSClearableEditText(Context context) {
        super(context);
        init();
    }
    public FMSClearableEditText(final Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FMSClearableEditText(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public interface ListenerRightButtonClick {
        void didClearText();
    }
    public interface ListenerLeftButtonClick {
        void onClick(View view);
    }

    private void init() {
        // Read before setClearIconVisible(false) removes the right drawable, otherwise the XML
        // icon would be lost.
        clearDrawable = getCompoundDrawables()[2];
        if (clearDrawable == null) {
            clearDrawable = getResources().getDrawable(R.drawable.ic_cancel_black_24dp);
        }
        // setCompoundDrawables uses each drawable's own bounds, so without this the icon would
        // have zero size and not appear.
        clearDrawable.setBounds(0, 0, clearDrawable.getIntrinsicWidth(), clearDrawable.getIntrinsicHeight());
        setClearIconVisible(false);
        // Calls go to super because this class's overrides only store the listener.
        super.setOnTouchListener(this);
        super.setOnFocusChangeListener(this);

        super.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only a focused field shows the icon, so text set programmatically on an
                // unfocused field does not bring it up.
                if (isFocused()) {
                    setClearIconVisible(isNotEmpty(getText()));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        this.touchListener = l;
    }

    @Override
    public void setOnFocusChangeListener(View.OnFocusChangeListener f) {
        this.focusChangeListener = f;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The right slot is non-null only while the clear icon is visible.
        if (getCompoundDrawables()[DRAWABLE_RIGHT] != null) {
            // Hit zone is the icon width inside the right padding, e.g. width 300, padding 16 and
            // icon 24 give x greater than 260.
            if (event.getX() > getWidth() - getPaddingRight() - clearDrawable.getIntrinsicWidth()) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setText("");
                    if (listenerRight != null) {
                        listenerRight.didClearText();
                    }
                }
                // Every event in the zone, including down and move, is consumed so the cursor does
                // not move; clearing happens only on the up event.
                return true;
            }
        }
        if (getCompoundDrawables()[DRAWABLE_LEFT] != null) {
            // The left zone starts at x 0 and ignores left padding, spanning the left drawable's
            // intrinsic width.
            if (event.getX() < getCompoundDrawables()[DRAWABLE_LEFT].getIntrinsicWidth()) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    FMSDevice.hideVirtualKeyboard(getContext(), this);
                    if (listenerLeft != null) {
                        listenerLeft.onClick(this);
                    }
                }
                return true;
            }
        }

        // Touches outside both zones go to the outside listener, and returning false lets the edit
        // text handle them normally.
        if (touchListener != null) {
            return touchListener.onTouch(v, event);
        }
        return false;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            // Regaining focus restores the icon only when there is text.
            setClearIconVisible(isNotEmpty(getText()));
        } else {
            setClearIconVisible(false);
        }

        if (focusChangeListener != null) {
            focusChangeListener.onFocusChange(view, hasFocus);
        }
    }

    private boolean isNotEmpty(Editable text) {
        return text.length() > 0;
    }

    protected void setClearIconVisible(boolean visible) {
        Drawable right = visible ? clearDrawable : null;
        // Rebuilds the drawables, keeping the left, top and bottom slots and swapping only the
        // right one.
        setCompoundDrawables(getCompoundDrawables()[DRAWABLE_LEFT], getCompoundDrawables()[DRAWABLE_TOP], right,
                getCompoundDrawables()[DRAWABLE_BOTTOM]);
    }
}
