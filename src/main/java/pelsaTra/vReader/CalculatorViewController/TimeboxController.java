/*
 * Time-of-day control: its button shows the time as h:mm aa and opens a TimePickerDialog. The
 * chosen time becomes value_, in seconds since local midnight, and observers are notified. It
 * starts at the current time and is valid from construction.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.view.View;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

public class TimeboxController extends NumericController {

	private long currentTime;
	public TimeboxController(Activity context, VR2CalculatorDocument.Control pEntity, iCalculatorBuildListener l) 
	{ 
		super(context, pEntity, l);
		
		valid_ = true;
		
		view = new ControlView(context, new CalculatorButtonView(context, pEntity, l),l);
	
		setDefaultValue();
		
		TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() 
		{
				
			public void onTimeSet(TimePicker arg0, int hour, int min) 
			{
				
				// Today's date with the picked hour and minute; the leftover seconds are trimmed
				// to the minute in updateValue.
				Date date = new Date();
				date.setHours(hour);
				date.setMinutes(min);
				updateValue(date.getTime());
				
			}
		};
		
		((CalculatorButtonView)view.view).but.setOnClickListener(new View.OnClickListener(){
			
				public void onClick(View v) 
				{
					new TimePickerDialog(context, mTimeSetListener, new Date(currentTime).getHours(), new Date(currentTime).getMinutes(), false).show();
				}
			});
	}
	
	public void updateValue(long millis)
	{
		// getTimezoneOffset counts minutes west of UTC, so subtracting it in seconds from the UTC
		// seconds of day gives local seconds. At UTC+2, 23:30 UTC gives 84600+7200=91800, and mod
		// 86400 that is 5400, or 01:30.
		int min = new Date(millis).getTimezoneOffset() * 60;
		int seconds = (int) ((millis)/1000) % 86400;
		
		seconds = seconds - (seconds % 60);
		seconds = (seconds - min) % 86400;
		
		if (seconds < 0 ) seconds += 86400;
		
		// currentTime is the instant on the epoch day whose local time of day is seconds. It
		// drives the label and the picker's start time.
		long mil = seconds - TimeZone.getDefault().getOffset(seconds * 1000L) / 1000;
		
		value_ = seconds;
		currentTime = mil * 1000;

		SimpleDateFormat sdf = new SimpleDateFormat("h:mm aa");
		((CalculatorButtonView)view.view).setText(sdf.format(currentTime));
		notifyObservers();
	}
	
	public void setDefaultValue()
	{
		updateValue(new Date().getTime());
	}

}
