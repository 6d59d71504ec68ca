/*
 * Date control shown as a button: pressing it opens a date picker seeded from the held time. A
 * chosen date goes through updateValue, which stores the time, turns it into a whole-day count as
 * the numeric value, writes the button text and notifies observers. The constructor marks the
 * value valid and starts it at the current time.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.DatePicker;

import java.text.SimpleDateFormat;
import java.util.Date;

import pelsaTra.iface.vReader.VR2CalculatorDocument.Control;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

/*
Datebox controller  
*/
public class DateboxController extends NumericController {

    /**
     * Milliseconds of the date shown; the picker opens on it.
     */
    private long current;

    public DateboxController(final Activity main,Control c,
                    iCalculatorBuildListener clistner) {
	    super(main, c,clistner);
	    valid_=true;
	    view=new ControlView(main, new CalculatorButtonView(main, c,clistner),clistner);
	    // The view must exist first, because updateValue writes the button text.
	    updateValue((new Date()).getTime());
	    OnDateSetListener mDateSetListener = new OnDateSetListener() {
		    @SuppressWarnings("deprecation")
		    @Override
		    public void onDateSet(DatePicker picker, int year, int month,
			    int day) {
			// DatePicker months are 0-based like Date's, and Date years count from 1900. Noon
			// keeps the whole-day count in updateValue right under daylight time.
			Date d = new Date(year-1900, month, day, 12, 0);
			updateValue(d.getTime());
		    }
	    };
	    ((CalculatorButtonView)view.view).but.setOnClickListener(new OnClickListener() {
            @SuppressWarnings("deprecation")
		@Override
		    public void onClick(View v) {
			// getYear counts from 1900, so 1900 is added back for the picker; the month stays
			// 0-based as the picker expects.
			Date d=new Date(current);
			DatePickerDialog pick=new DatePickerDialog(main, 
			    mDateSetListener, d.getYear()+1900,d.getMonth(),d.getDate() );
			pick.show();
		    }
	    });
    }
    @Override
    public void setDefaultValue() {
            super.setDefaultValue();
    }
    @SuppressLint("SimpleDateFormat") 
    public void updateValue(long n) {
	    // Integer division drops any part day: noon on 2 January 1904 is 1.5 days after the start
	    // and gives 1.
	    Date d=new Date(n);
	    // Value is the number of days since 1 January 1904
	    value_= (d.getTime() - new Date(4,0,1).getTime())/(1000*60*60*24);
	    current = n;
	    ((CalculatorButtonView)view.view).setText(new SimpleDateFormat("yyyy MMMMM d").format(current));
	    notifyObservers();
    }
}
