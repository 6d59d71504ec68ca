/*
 * Drives FMSDatePickerView through its wheel dialog. Text set in MM/dd/yyyy form appears on the
 * day, month and year wheels once the picker is tapped, and the first horizontal button writes the
 * wheels' choice back, both as text and as a Date. The wheels count from zero: day items start at
 * the 1st, month items follow Calendar's month constants, and year items count from 1900.
 */
package com.zalnolin.fmslib.ui;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import com.zalnolin.fmslib.R;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.zalvatec.absmodel.ui.control.wheelControl.WheelView;

@RunWith(RobolectricTestRunner.class)
public class FMSDatePickerViewTest {

    @Test
    public void wheelsShowTheDateSetAndGiveTheDatePicked() {
        FMSActivity activity = Robolectric.buildActivity(FMSActivity.class).setup().get();
        FMSDatePickerView picker = new FMSDatePickerView(activity);
        activity.setContentView(picker);
        // The wheels are checked against this text after the tap, so it is set before
        // performClick.
        picker.setText("03/14/2021");

        picker.performClick();
        FMSAlertController dialog = (FMSAlertController) ShadowDialog.getLatestDialog();
        WheelView day = dialog.findViewById(R.id.dayListView);
        WheelView month = dialog.findViewById(R.id.monthListView);
        WheelView year = dialog.findViewById(R.id.yearListView);

        // Worked through: "03/14/2021" gives day item 14 - 1 = 13, month Calendar.MARCH, and year
        // item 2021 - 1900 = 121.
        assertEquals(13, day.getCurrentItem());
        assertEquals(Calendar.MARCH, month.getCurrentItem());
        assertEquals(2021 - 1900, year.getCurrentItem());

        // Day item 4 is the 5th, so together with November and year item 122 the result should
        // read 11/05/2022.
        day.setCurrentItem(4);
        month.setCurrentItem(Calendar.NOVEMBER);
        year.setCurrentItem(2022 - 1900);
        Button ok = dialog.findViewById(R.id.button_0_horizontal);
        ok.performClick();

        assertEquals("11/05/2022", picker.getText().toString());
        // getDate must agree with the text: same year, the zero-based month, and the day of the
        // month.
        Calendar picked = Calendar.getInstance();
        picked.setTime(picker.getDate());
        assertEquals(2022, picked.get(Calendar.YEAR));
        assertEquals(Calendar.NOVEMBER, picked.get(Calendar.MONTH));
        assertEquals(5, picked.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void dayPastTheEndOfTheMonthGivesTheMonthsLastDay() {
        FMSActivity activity = Robolectric.buildActivity(FMSActivity.class).setup().get();
        FMSDatePickerView picker = new FMSDatePickerView(activity);
        activity.setContentView(picker);
        picker.setText("05/31/2022");

        picker.performClick();
        FMSAlertController dialog = (FMSAlertController) ShadowDialog.getLatestDialog();
        ((WheelView) dialog.findViewById(R.id.monthListView)).setCurrentItem(Calendar.JUNE);
        dialog.findViewById(R.id.button_0_horizontal).performClick();

        assertEquals("06/30/2022", picker.getText().toString());
    }
}
