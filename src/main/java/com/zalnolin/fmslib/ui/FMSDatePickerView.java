/*
 * A text view that, when clicked, opens an alert with day, month and year wheels and, on confirm,
 * stores the chosen date, writes it as text through the formatter and tags itself with the
 * Calendar. The year wheel spans minimumYear to maximumYear, and the two setters keep the minimum
 * no greater than the maximum. setText(String) parses its text back through the same formatter, so
 * date follows the shown text and becomes null when parsing fails. The alert is hosted by
 * FMSActivity's foreground activity.
 */
package com.zalnolin.fmslib.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.zalnolin.fmslib.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.zalvatec.absmodel.ui.control.wheelControl.WheelView;
import org.zalvatec.absmodel.ui.control.wheelControl.adapters.ArrayWheelAdapter;
import org.zalvatec.absmodel.ui.control.wheelControl.adapters.NumericWheelAdapter;

public class FMSDatePickerView extends AppCompatTextView {

    private Context context;
    /**
     * Used both to write the confirmed date and to parse text passed to setText(String), so a
     * replacement should be able to parse what it formats.
     */
    private DateFormat formatter = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
    private Drawable rightDrawable;
    /**
     * Makes a confirmed date center the text; dontAdjustGravityOnDateSet turns this off for good.
     */
    private boolean adjustGravityOnDateSet = true;
    private Date date;
    private int minimumYear = 1900;
    private int maximumYear = 2100;

    public int getMinimumYear() {
        return minimumYear;
    }

    /**
     * Raising the minimum above the maximum moves the maximum up too, e.g. a maximum of 2100 and
     * setMinimumYear(2200) leave both at 2200; the recursion stops because setMaximumYear then
     * finds them equal.
     */
    public void setMinimumYear(int minimumYear) {
        this.minimumYear = minimumYear;
        if (minimumYear > maximumYear) {
            setMaximumYear(minimumYear);
        }
    }

    public int getMaximumYear() {
        return maximumYear;
    }

    public void setMaximumYear(int maximumYear) {
        this.maximumYear = maximumYear;
        // Mirrors setMinimumYear: a maximum below the minimum pulls the minimum down to match.
        if (maximumYear < minimumYear) {
            setMinimumYear(maximumYear);
        }
    }

    @Deprecated
    public Date date() {
        return this.date;
    }

    public Date getDate() {
        return this.date;
    }

    public void dontAdjustGravityOnDateSet() {
        this.adjustGravityOnDateSet = false;
    }

    public FMSDatePickerView(Context context) {
        this(context, null);
    }

    public FMSDatePickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DateFormat getFormatter() {
        return formatter;
    }

    public void setFormatter(DateFormat formatter) {
        this.formatter = formatter;
    }

    public FMSDatePickerView(Context context, AttributeSet attrs, int defStyle) {
        // A defStyle of 0 falls back to the platform text view style so the view looks like a
        // plain TextView.
        super(context, attrs, defStyle != 0 ? defStyle : android.R.attr.textViewStyle);
        this.context = context;
        // Field initializers run before this constructor body, so onClickListener is already
        // assigned here.
        setOnClickListener(onClickListener);
    }

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The layout and wheels are rebuilt on every click, so changes to the year range apply
            // the next time the picker opens.
            LinearLayout fmsDatePickerLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.fms_date_picker, null, false);

            final WheelView dayListView = (WheelView)fmsDatePickerLayout.findViewById(R.id.dayListView);
            // The day wheel is always 1 to 31. A day past the end of the chosen month is
            // clamped to that month's last day when confirmed.
            final NumericWheelAdapter dayWheelAdapter = new NumericWheelAdapter(context, 1, 31);
            dayWheelAdapter.setTextSize(18);
            dayListView.setViewAdapter(dayWheelAdapter);
            dayListView.setWheelBackground(0);
            dayListView.setWheelForeground(R.drawable.fms_wheel_val);
            dayListView.setShadowColor(0,0,0);

            final WheelView monthListView = (WheelView)fmsDatePickerLayout.findViewById(R.id.monthListView);
            DateFormat format = new SimpleDateFormat("MMMM", Locale.US);
            String months[] = new String[12];
            // Formats the first of each month in a fixed year, so index 0 is January, matching the
            // zero-based Calendar.MONTH used by the wheel.
            for (Integer i = 0; i < 12; i ++) {
                Calendar theCal = Calendar.getInstance();
                theCal.clear();
                theCal.set(1900,i,1);
                months[i] = format.format(theCal.getTime());
            }
            final ArrayWheelAdapter monthWheelAdapter = new ArrayWheelAdapter(context, months);
            monthWheelAdapter.setTextSize(18);
            monthListView.setViewAdapter(monthWheelAdapter);
            monthListView.setWheelBackground(0);
            monthListView.setWheelForeground(R.drawable.fms_wheel_val);
            monthListView.setShadowColor(0,0,0);

            final WheelView yearListView = (WheelView)fmsDatePickerLayout.findViewById(R.id.yearListView);
            final NumericWheelAdapter yearWheelAdapter = new NumericWheelAdapter(context, minimumYear, maximumYear);
            yearWheelAdapter.setTextSize(18);
            yearListView.setViewAdapter(yearWheelAdapter);
            yearListView.setWheelBackground(0);
            yearListView.setWheelForeground(R.drawable.fms_wheel_val);
            yearListView.setShadowColor(0,0,0);

            if (date != null) {
                Calendar theCal = Calendar.getInstance();
                theCal.setTime(date);
                // Wheel indexes are zero-based offsets: day 1 is index 0 and the year index is the
                // year minus minimumYear, e.g. 2000 with a minimum of 1900 is index 100.
                dayListView.setCurrentItem(theCal.get(Calendar.DAY_OF_MONTH) - 1);
                monthListView.setCurrentItem(theCal.get(Calendar.MONTH));
                yearListView.setCurrentItem(theCal.get(Calendar.YEAR) - minimumYear);
            }
            else {
                // With no date, the wheels start on day 16 (index 15), July (index 6) and the
                // middle year, e.g. (2100 - 1900) / 2 = 100, which is 2000.
                dayListView.setCurrentItem(15);
                monthListView.setCurrentItem(6);
                yearListView.setCurrentItem((maximumYear - minimumYear) / 2);
            }

            FMSAlertController vc = new FMSAlertController(FMSActivity.foregroundActivity(),null,fmsDatePickerLayout, FMSAlertController.FMSAlertControllerStyle.FMSAlertControllerStyleAlert);

            FMSAlertAction okAction = new FMSAlertAction(context.getString(R.string.fms_ok),FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleDefault,
                    fmsAlertAction -> {
                        // Reverses the index mapping used when the wheels were positioned.
                        int year = yearListView.getCurrentItem() + minimumYear;
                        int month = monthListView.getCurrentItem();
                        int day = dayListView.getCurrentItem() +1;
                        Calendar c = Calendar.getInstance();
                        // clear() zeroes the time fields, and setting day 1 first makes
                        // getActualMaximum report the chosen month's length.
                        c.clear();
                        c.set(year,month,1);
                        // Clamps the day to the month, e.g. day 31 in a 30-day month becomes 30.
                        c.set(Calendar.DAY_OF_MONTH, Math.min(day, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
                        FMSDatePickerView.this.date = c.getTime();
                        // This resolves to the setText(String) overload below, which parses the
                        // text back into date.
                        setText(formatter.format(FMSDatePickerView.this.date));
                        if (adjustGravityOnDateSet) {
                            setGravity(Gravity.CENTER);
                        }
                        // The tag carries the confirmed Calendar for code that reads it later.
                        setTag(c);
                        setCompoundDrawables(null, null, null, null);
                    });
            vc.addAction(okAction);
            // The cancel action has no handler, so the current date and text stay as they were.
            FMSAlertAction cancelAction = new FMSAlertAction(R.string.fms_cancel,FMSAlertAction.FMSAlertActionStyle.FMSAlertActionStyleCancel,null);
            vc.addAction(cancelAction);

            vc.show();
        }
    };


    public void setRightCompoundDrawablesVisible() {
        if (rightDrawable != null) {
            setCompoundDrawables(null, null, rightDrawable, null);
        }
    }

    /**
     * Only calls with a String argument reach this overload; calls through a CharSequence-typed
     * setText bypass it and leave date unchanged.
     */
    public void setText(String text) {
        try {
            // Any exception from parsing, including unparseable text, clears date while the text
            // is still shown.
            this.date = this.formatter.parse(text);
        }
        catch (Exception e) {
            this.date = null;
        }
        super.setText(text);
    }
}
