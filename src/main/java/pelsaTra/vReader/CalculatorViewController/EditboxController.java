/*
 * Numeric edit box controller. The constructor builds the edit view, loads the document's default,
 * then lets a value cached under the control's cache key replace it. Losing focus or an editor
 * action parses the text into value_ through renderValue. onSaveCache stores a valid, non-empty
 * value back in shared preferences.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.math.BigDecimal;

import pelsaTra.iface.vReader.VR2CalculatorDocument.Control;
import pelsaTra.iface.vReader.VR2CalculatorDocument.ControlFlags;
import pelsaTra.iface.vReader.VR2CalculatorDocument.Editbox;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

/*
Editbox controller for calculator views
*/
public class EditboxController extends EditableNumericController implements 
				OnControllerSaveRestoreCache {

    private Editbox eb;

    public EditboxController(Activity ca, Control c,
		    iCalculatorBuildListener clistner) {
	    super(ca, c,clistner);
	    // The view is built before setDefaultValue and restoreCache because both write its text;
	    // restoring last lets a cached value win over the default.
	    view=new ControlView(ca, new CalculatorEditboxView(ca, c,clistner),clistner);
	    eb = (Editbox)c;
	    setDefaultValue();
	    restoreCache(ca.getApplicationContext());
	    ((CalculatorEditboxView)view.view).edit.setOnFocusChangeListener(new OnFocusChangeListener() {

		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
			    if(!hasFocus)
			    {
				    renderValue();
			    }
		    }
	    });
	    ((CalculatorEditboxView)view.view).edit.setOnEditorActionListener(new OnEditorActionListener() {
		    
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    renderValue();
			    // Returning false leaves the action unconsumed, so the editor's own handling still
			    // runs.
			    return false;
		    }
	    });
    }

    @Override
    public void setDefaultValue() {
            // Without the has-value flag the field starts blank, and its validity is the
            // valid-when-empty flag.
            valid_when_empty_ = (eb.GetFlags() & ControlFlags.cfValidWhenEmpty.i)!= 0;
            if (!((eb.GetFlags() & ControlFlags.cfHasValue.i) != 0)) {
                    empty_ = true;
                    valid_ = valid_when_empty_;
                    ((CalculatorEditboxView)view.view).edit.setText("");
            } else {
                    empty_ = false;
                    valid_ = true;
                    // The shown text drops trailing zeros and never uses an exponent: 5.0 shows as
                    // 5 and 1.0E7 as 10000000.
                    value_ =eb.GetValue();
                    ((CalculatorEditboxView)view.view).edit.setText(BigDecimal.valueOf(value_).stripTrailingZeros().toPlainString());
            }
    }

    private void renderValue() {
	    try {
		    // Any text that does not parse, blank text included, counts as empty and sets the
		    // value to zero.
		    value_=Double.valueOf(((CalculatorEditboxView)view.view).edit.getText().toString()).doubleValue();
		    valid_ = true;
		    empty_ = false;
	    } catch (NumberFormatException exc) {
		    value_ = 0.0f;
		    empty_ = true;
		    valid_ = valid_when_empty_;
	    }
	    // Observers hear only of valid values.
	    if (valid_) {
		    notifyObservers();
	    }
    }

    @Override
    public void onSaveCache(Context context) {
	if(control.getCacheValue()!=null&&control.getCacheValue().length()>0)
	{
	    if(valid_&& !empty_) { 
		Editor pref = context.getSharedPreferences(SHARE_PPREFERENSE_NAME, 0).edit();
		// Stored as the double's string form, which restoreCache parses back with Double.valueOf.
		pref.putString(control.getCacheValue(), String.valueOf(value_));
		pref.commit(); 
	    }
	}
	    
    }

    @Override
    public void restoreCache(Context context) {
	if(control.getCacheValue()!=null&&control.getCacheValue().length()>0)
	{
	    SharedPreferences pref = context.getSharedPreferences(SHARE_PPREFERENSE_NAME, 0);
	    if(pref.contains(control.getCacheValue()))
	    {
		value_=Double.valueOf(pref.getString(control.getCacheValue(), ""));
		empty_ = false;
		valid_ = true;
		((CalculatorEditboxView)view.view).edit.setText(BigDecimal.valueOf(value_).stripTrailingZeros().toPlainString());

	    }
	}
    }
}
