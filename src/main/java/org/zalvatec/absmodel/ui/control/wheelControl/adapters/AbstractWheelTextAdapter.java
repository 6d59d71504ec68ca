package org.zalvatec.absmodel.ui.control.wheelControl.adapters;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base of the wheel adapters whose items are one line of text each. Every row is a centred
 * TextView; subclasses give the text of each index.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

    private static final int TEXT_COLOR = 0xFF101010;
    private static final int DEFAULT_TEXT_SIZE = 24;

    private final Context context;
    private int textSize = DEFAULT_TEXT_SIZE;
    private final DataSetObservable dataSetObservable = new DataSetObservable();

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    /**
     * Text shown for the item at index.
     */
    public abstract CharSequence getItemText(int index);

    /**
     * Text size of the items in sp. Rows built or rebound after the call use it.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        TextView view = textView(convertView);
        view.setText(getItemText(index));
        return view;
    }

    /**
     * A blank row of the same height as an item, shown before the first and after the last item.
     */
    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        TextView view = textView(convertView);
        view.setText("");
        return view;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        dataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        dataSetObservable.unregisterObserver(observer);
    }

    private TextView textView(View convertView) {
        TextView view;
        if (convertView instanceof TextView) {
            view = (TextView) convertView;
        }
        else {
            view = new TextView(context);
            view.setGravity(Gravity.CENTER);
            // Exactly one line, so an empty row is as tall as a filled one.
            view.setLines(1);
            view.setTextColor(TEXT_COLOR);
            int padding = (int) (6 * context.getResources().getDisplayMetrics().density);
            view.setPadding(0, padding, 0, padding);
        }
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        return view;
    }
}
