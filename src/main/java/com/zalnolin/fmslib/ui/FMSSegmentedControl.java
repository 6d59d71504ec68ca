/*
 * A horizontal row of buttons, one per text item, of which at most one is selected at a time.
 * Segments come from the item0–item4 layout attributes, from a string array, or from
 * insertSegment, which keeps the text list, the button list and the child views in step. After
 * each insertion, updateSegmentStyles restyles every button, and setSelectedSegmentIndex then
 * marks the selected one as disabled with white text. A tap selects the tapped button and notifies
 * the listener. In momentary mode the selection is cleared 100 ms after the tap.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.zalnolin.fmslib.R;

import java.util.ArrayList;

public class FMSSegmentedControl extends LinearLayout {

    /**
     * Sentinel meaning no segment is selected; setSelectedSegmentIndex turns any out-of-range
     * index into this value.
     */
    public static final int FMSSegmentedControlNoSegment = -1;

    private int selectedSegmentIndex = FMSSegmentedControlNoSegment;
    private boolean isMomentary = false;

    /**
     * buttons and items are parallel lists: insertSegment adds to both at the same index, so
     * position i in each is segment i.
     */
    private ArrayList<FMSButton> buttons;
    private ArrayList<String> items;

    public interface OnValueChangedListener {
        public void valueChanged(FMSSegmentedControl sender);
    }

    private OnValueChangedListener onValueChangedListener;

    /**
     * Finds the tapped button by reference. The selected button is disabled, so a tap normally
     * arrives only for an unselected segment, and the listener hears only real changes.
     */
    private View.OnClickListener onClickListener = (sender) -> {
        boolean clickedButton = false;

        for (int i = 0; i < buttons.size(); i++) {
            if (buttons.get(i) == sender) {
                setSelectedSegmentIndex(i);
                clickedButton = true;
                break;
            }
        }

        if (!clickedButton) {
            setSelectedSegmentIndex(FMSSegmentedControlNoSegment);
        }
        else if (onValueChangedListener != null) {
            onValueChangedListener.valueChanged(this);
        }

        // Momentary controls clear their selection shortly after a tap
        if (isMomentary) {
            // The listener has already seen the new index before this reset, which runs on the
            // looper of the thread that handled the click.
            new Handler().postDelayed(() -> setSelectedSegmentIndex(FMSSegmentedControlNoSegment), 100);
        }
    };

    public FMSSegmentedControl(Context context) {
        this(context, null);
    }

    public FMSSegmentedControl(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FMSSegmentedControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(LinearLayout.HORIZONTAL);

        items = new ArrayList<String>();
        buttons = new ArrayList<FMSButton>();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FMSSegmentedControl, defStyleAttr, 0);

        String temp;

        // Nested so reading stops at the first missing attribute: item2 without item1 is ignored,
        // and at most five segments come from XML.
        if ((temp = a.getString(R.styleable.FMSSegmentedControl_item0)) != null) {
            insertSegment(temp, 0);

            if ((temp = a.getString(R.styleable.FMSSegmentedControl_item1)) != null) {
                insertSegment(temp, 1);

                if ((temp = a.getString(R.styleable.FMSSegmentedControl_item2)) != null) {
                    insertSegment(temp, 2);

                    if ((temp = a.getString(R.styleable.FMSSegmentedControl_item3)) != null) {
                        insertSegment(temp, 3);

                        if ((temp = a.getString(R.styleable.FMSSegmentedControl_item4)) != null) {
                            insertSegment(temp, 4);
                        }
                    }
                }
            }
        }

        // Applied after the segments exist, so the index is checked against the real count; with
        // two items, a value of 4 becomes no selection.
        setSelectedSegmentIndex(a.getInteger(R.styleable.FMSSegmentedControl_selectedSegmentIndex, FMSSegmentedControlNoSegment));
        setIsMomentary(a.getBoolean(R.styleable.FMSSegmentedControl_isMomentary, false));

        a.recycle();
    }

    /**
     * Inserting at increasing indices appends each string, so the segments keep the array's order.
     */
    public FMSSegmentedControl(String[] segments, Context context) {
        this(context);

        for (int i = 0; i < segments.length; i++) {
            insertSegment(segments[i], i);
        }
    }

    public int numberOfSegments() {
        return items.size();
    }

    @Deprecated
    public int selectedSegmentIndex() { return selectedSegmentIndex; }

    public int getSelectedSegmentIndex() { return selectedSegmentIndex; }

    public void setSelectedSegmentIndex(int selectedSegmentIndex) {
        // With three segments, both 3 and -2 fall outside 0..2 and become
        // FMSSegmentedControlNoSegment.
        if (selectedSegmentIndex < 0 || selectedSegmentIndex >= numberOfSegments()) {
            selectedSegmentIndex = FMSSegmentedControlNoSegment;
        }

        this.selectedSegmentIndex = selectedSegmentIndex;

        for (int i = 0; i < items.size(); i++) {
            FMSButton button = buttons.get(i);

            if (i == selectedSegmentIndex) {
                button.setEnabled(false);
                button.setTextColor(Color.WHITE);
            }
            else {
                button.setEnabled(true);
                button.setTextColor(getResources().getColor(R.color.fmsSegmentedControlTint));
            }
        }
    }

    private void updateSegmentStyles() {
        for (int i = 0; i < buttons.size(); i++) {
            FMSButton button = buttons.get(i);

            // One button uses the single shape; otherwise the first is left, the last is right and
            // the rest are middle. Three buttons give left, middle, right.
            int resId = buttons.size() == 1 ? R.drawable.fmssegmentedcontrol_single :
                    i == 0 ? R.drawable.fmssegmentedcontrol_left :
                            i == buttons.size() - 1 ? R.drawable.fmssegmentedcontrol_right :
                                    R.drawable.fmssegmentedcontrol_middle;

            LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);

            // Weight 1 on every button shares the row's spare width equally.
            parms.weight = 1;
            parms.height = getResources().getDimensionPixelSize(R.dimen.fmsSegmentedControlHeight);

            button.setBackgroundResource(resId);
            button.setLayoutParams(parms);
            button.setText(items.get(i));
            button.setAllCaps(false);
            // Ids and tags follow each button's current position, because this runs again after
            // every insertion.
            button.setId(R.id.segment0 + i);
            // Resets every button, so any selection styling is lost until setSelectedSegmentIndex
            // runs again, as insertSegment does.
            button.setEnabled(true);
            button.setPadding(2, 2, 2, 2);
            button.setTextColor(getResources().getColor(R.color.fmsSegmentedControlTint));
            button.setTypeface(Typeface.SANS_SERIF);
            button.setTag(i);
            button.setOnClickListener(onClickListener);
        }
    }

    public void insertSegment(String text, int index) {
        // Clamps to 0..size: with two items, 7 becomes 2 (append) and -1 becomes 0.
        if (index < 0) {
            index = 0;
        }
        else if (index > items.size()) {
            index = items.size();
        }

        // Keeps the same segment selected: with index 1 selected, inserting at 0 moves it to 2,
        // while inserting at 2 leaves it at 1.
        if (selectedSegmentIndex != FMSSegmentedControlNoSegment && index <= selectedSegmentIndex) {
            selectedSegmentIndex++;
        }

        items.add(index, text);

        FMSButton button = new FMSButton(getContext());
        buttons.add(index, button);
        addView(button, index);

        updateSegmentStyles();
        // Reapplies the disabled state and white text that updateSegmentStyles just cleared.
        setSelectedSegmentIndex(selectedSegmentIndex);
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        onValueChangedListener = listener;
    }

    public void setIsMomentary(boolean isMomentary) { this.isMomentary = isMomentary; }

    public boolean getIsMomentary() { return isMomentary; }
}
