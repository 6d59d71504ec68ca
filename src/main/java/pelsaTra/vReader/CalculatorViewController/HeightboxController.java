/*
 * Height or length control: an edit field holds the number, a first button picks eighths of an
 * inch and a second button picks the unit, each button opening its own list dialog. setCoeffIndex
 * sets coefficient_ to centimetres per chosen unit and shows the eighths button only for inches.
 * renderValue parses the field and, in inches, adds the chosen eighths to value_. Both setters end
 * in renderValue, so the value and observers follow every unit or fraction change. Defaults come
 * from the document and can be replaced by a cached value, unit and eighths.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.math.BigDecimal;

import pelsaTra.iface.vReader.VR2CalculatorDocument.Control;
import pelsaTra.iface.vReader.VR2CalculatorDocument.ControlFlags;
import pelsaTra.iface.vReader.VR2CalculatorDocument.Heightbox;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

/*
Heightbox controller  
*/
public class HeightboxController  extends  NumericWithCoeffController
implements OnControllerSaveRestoreCache {
	private Heightbox hb;
	private boolean showMetres_;// Whether metres are offered as a unit.
	public int coeffIndex_;	   // Selected unit (in, cm or m).
	public int eightsIndex_; 	   // Selected eighths of an inch, used when coeffIndex_ is zero.
	private AlertDialog dialogCoeff;	   // Alert dialog for selecting the unit.
	private AlertDialog dialogEights;       // Alert dialog for select eights
	public HeightboxController(final Activity ca, Control c,
			iCalculatorBuildListener clistner) {
		super(ca, c,clistner);
		// The view must exist before setDefaultValue, which writes its text and buttons, and
		// setDefaultValue must run before the unit list is built, since it sets showMetres_.
		view=new ControlView(ca, new CalculatorEditTwoButtonView(ca, c,clistner),clistner);
		hb = (Heightbox)c;
		setDefaultValue();
		restoreCache(ca.getApplicationContext());
		((CalculatorEditTwoButtonView)view.view).edit.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus)
				{
					renderValue();
				}
			}
		});
		((CalculatorEditTwoButtonView)view.view).edit.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				renderValue();
				InputMethodManager imm = (InputMethodManager)
								ca.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				// Unlike the plain edit box, the action is consumed here and the keyboard is
				// hidden explicitly.
				return true;
			}
		});
		
		AlertDialog.Builder builderCoeff = new AlertDialog.Builder(ca);
		builderCoeff.setCancelable(true);
		builderCoeff.setTitle("Height/Length");
		// List positions match coeffIndex_: 0 inches, 1 centimetres and 2 metres, which is offered
		// only when showMetres_ is set.
		final String[] coeff = showMetres_?new String[]{"in","cm","m"}:new String[]{"in","cm"};
		builderCoeff.setItems(coeff, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
			setCoeffIndex(item);
		    }
		});
		dialogCoeff = builderCoeff.create();
		AlertDialog.Builder builderEightsIndex = new AlertDialog.Builder(ca);
		builderEightsIndex.setCancelable(true);
		builderEightsIndex.setTitle("Height/Length");
		// List positions are counts of eighths, so the picked item is eightsIndex_ directly: 1/4
		// is index 2.
		final String[] eight = new String[]{"0/8","1/8","1/4","3/8","1/2","5/8","3/4","7/8"};
		builderEightsIndex.setItems(eight, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
			setEightsIndex(item);
		    }
		});
		dialogEights = builderEightsIndex.create();
		
		
		((CalculatorEditTwoButtonView)view.view).buttonSecond.setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogCoeff.show();
						onFocuseController(v);
					}
				});
		((CalculatorEditTwoButtonView)view.view).buttonFirst.setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogEights.show();
						onFocuseController(v);
					}
				});
		((CalculatorEditTwoButtonView)view.view).setTextColor(Color.BLACK);
	}
	
	public void renderValue() {
		try {
			// value_ is rebuilt from the field on each call, so the eighths are added once per
			// call and never pile up.
			value_ = Double.parseDouble(((CalculatorEditTwoButtonView)view.view).edit.getText().toString());
			valid_ = true;
			empty_ = false;
		} catch (NumberFormatException exc) {
			value_ = 0;
			empty_ = true;
			valid_ = valid_when_empty_;
		}
		if (valid_) {
			if (coeffIndex_ == 0) {
				// Inches only: text 5 with eighths index 4 gives 5.5.
				value_ += (double)eightsIndex_ / 8;
			}

			notifyObservers();
		}
		
		((CalculatorEditTwoButtonView)view.view).changeCoordinates();
		// Observers are notified here whether or not the value is valid, so a valid value reaches
		// them twice per call.
		notifyObservers();
	}
	public void setCoeffIndex(int i) {
            int prevIndex = coeffIndex_;
            coeffIndex_ = i;
            String title;
            // Factors are centimetres per unit, and any index other than 0 or 1 selects metres.
            if (coeffIndex_ == 0) {
                    title = "in";
                    coefficient_ = 2.54;
                    // Coming back to inches from another unit restores the first button's label
                    // from the kept eighths index, written as the eighths list writes it.
                    if (prevIndex != 0) {
                    	String index;
                    	if(eightsIndex_==2)
                    	{
                        	index="1/4";
                        	
                    	}
                    	else if(eightsIndex_==4)
                    	{
                    		index="1/2";
                    	}
                    	else if(eightsIndex_==6)
                    	{
                    		index="3/4";
                    	}
                    	else
                    	{
                    		index=eightsIndex_+"/8";
                    	}

                        ((CalculatorEditTwoButtonView)view.view).setFirstText(index);
                    }
            }
            else if (coeffIndex_ == 1) {
                    title = "cm";
                    coefficient_ = 1;
            }
            else {
                    title = "m";
                    coefficient_ = 100;
            }
            ((CalculatorEditTwoButtonView)view.view).setSecondText(title);
            ((CalculatorEditTwoButtonView)view.view).buttonFirst.setVisibility(coeffIndex_ == 0? View.VISIBLE: View.INVISIBLE);
            // Recomputing makes the eighths count, or drop out, under the new unit.
            renderValue();
            ((CalculatorEditTwoButtonView)view.view).changeCoordinates();
	}
	public void setEightsIndex(int index) {
		eightsIndex_ = index;
		String str;
		// Reduced fractions for 2, 4 and 6, otherwise n/8: index 3 shows 3/8 and 0 shows 0/8.
		if(eightsIndex_==2)
    	{
        	str="1/4";
        	
    	}
    	else if(eightsIndex_==4)
    	{
    		str="1/2";
    	}
    	else if(eightsIndex_==6)
    	{
    		str="3/4";
    	}
    	else
    	{
    		str=eightsIndex_+"/8";
    	}
		((CalculatorEditTwoButtonView)view.view).setFirstText(str);
		renderValue();
	}
	public void setDefaultValue() {
		valid_when_empty_ = (hb.GetFlags()  & ControlFlags.cfValidWhenEmpty.i) != 0;
	        
		showMetres_ = (hb.GetFlags() & ControlFlags.cfHeightboxShowMeters.i) != 0;
	        
        	// Defaults carry no eighths; with coeffIndex_ zeroed first, setCoeffIndex sees a
        	// previous index of 0 and leaves the first button's label to setEightsIndex(0).
        	coeffIndex_= eightsIndex_ = 0;
        	if (!((hb.GetFlags() & ControlFlags.cfHasValue.i) != 0)) {
        		empty_ = true;
        		valid_ = valid_when_empty_;
                ((CalculatorEditTwoButtonView)view.view).edit.setText("");
        	} else {
        		valid_ = true;
        		empty_ = false;
        		value_ = hb.GetValue();
        		// A zero value leaves the field blank, so the renderValue calls in setCoeffIndex
        		// and setEightsIndex read it back as empty, and valid_ falls back to
        		// valid_when_empty_.
        		if(value_==0)
        		{

                    ((CalculatorEditTwoButtonView)view.view).edit.setText("");
        		}
        		else
        		{
                	((CalculatorEditTwoButtonView)view.view).edit.setText(BigDecimal.valueOf(value_).stripTrailingZeros().toPlainString());
        		}
        	}
        	setCoeffIndex(hb.GetUnits());
        	setEightsIndex(0);
        }
	public void changeCoordinates()
	{
		((CalculatorEditTwoButtonView)view.view).changeCoordinates();
	}

	@Override
	public void onSaveCache(Context context) {
		if(control.getCacheValue()!=null&&control.getCacheValue().length()>0)
		{
			String key = control.getCacheValue();
			SharedPreferences pref = context.getSharedPreferences(SHARE_PPREFERENSE_NAME, 0);
			Editor edit = pref.edit();
			// A zero value is not saved. In inches the value is floored, so the eighths survive
			// only as their index: 5.5 inches with index 4 is stored as "5.0" and 4.
			if(value_!=0)
			{
				edit.putString(key, String.valueOf(coeffIndex_ == 0 ? Math.floor(value_) : value_));
				edit.putInt(key+"_vr2_coeffIndex", coeffIndex_);
				edit.putInt(key+"_vr2_eighthsIndex", eightsIndex_);
				edit.commit();
			}
		}
		
	}
	
	@Override
	public void redrowControllerView(Activity ca,
			iCalculatorBuildListener clistner) {
		super.redrowControllerView(ca, clistner);
		// After the superclass redraws, the value is re-read from the field and the view's
		// coordinates are recomputed.
		renderValue();
	}

	@Override
	public void restoreCache(Context context) {
		if(control.getCacheValue()!=null&&control.getCacheValue().length()>0)
		{
			String key = control.getCacheValue();
			SharedPreferences pref = context.getSharedPreferences(SHARE_PPREFERENSE_NAME, 0);
			if(pref.contains(control.getCacheValue()))
			{
			    // Indexes missing from the cache default to 0, meaning inches and no eighths.
			    value_=Double.valueOf(pref.getString(key, ""));
			    coeffIndex_=pref.getInt(key+"_vr2_coeffIndex", 0);
			    eightsIndex_=pref.getInt(key+"_vr2_eighthsIndex", 0);
			    if(value_==0)
			    {
				((CalculatorEditTwoButtonView)view.view).edit.setText("");
			    }
			    else
			    {
			    	((CalculatorEditTwoButtonView)view.view).edit.setText(BigDecimal.valueOf(value_).stripTrailingZeros().toPlainString());
			    }
			    // setCoeffIndex sees the same previous index, so for inches the first button's
			    // label comes from setEightsIndex, whose renderValue adds the eighths back: a
			    // stored 5.0 with index 4 becomes 5.5.
			    setCoeffIndex(coeffIndex_);
		        setEightsIndex(eightsIndex_);
			}
		}
	}
}
