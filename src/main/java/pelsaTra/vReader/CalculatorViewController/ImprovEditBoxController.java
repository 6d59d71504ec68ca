/*
 * Free-text edit box controller: the constructor switches the field to plain text input and loads
 * the document's default text. Losing focus or an editor action copies the field into value_
 * through renderValue. Blank text is the only empty case and is valid only when the
 * valid-when-empty flag is set, and observers hear only of valid values.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import pelsaTra.iface.vReader.VR2CalculatorDocument.Control;
import pelsaTra.iface.vReader.VR2CalculatorDocument.ControlFlags;
import pelsaTra.iface.vReader.VR2CalculatorDocument.ImprovedEditbox;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

/*
Improved Editbox controller for calculator views
*/
public class ImprovEditBoxController extends EditStringController {

    public ImprovEditBoxController(Activity ca, Control c,
		iCalculatorBuildListener clistner) {
	super(ca, c,clistner);
	view=new ControlView(ca, new CalculatorEditboxView(ca, c,clistner),clistner);
	
	((CalculatorEditboxView)view.view).edit.setInputType(InputType.TYPE_CLASS_TEXT);
	ImprovedEditbox eb =(ImprovedEditbox)c;
	valid_when_empty_ = (eb.GetFlags() & ControlFlags.cfValidWhenEmpty.i)!= 0;
        if (!((eb.GetFlags() & ControlFlags.cfHasValue.i) != 0)) {
		empty_ = true;
		valid_ = valid_when_empty_;
		// Without a default the value is an empty string and the field's text is left untouched.
		value_="";
	} else {
		empty_ = false;
		valid_ = true;
		value_ = eb.GetValue();
		((CalculatorEditboxView)view.view).edit.setText(value_);
	}
		((CalculatorEditboxView)view.view).edit.setOnFocusChangeListener(
			new OnFocusChangeListener() {

		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
			    if(!hasFocus)
			    {
				    renderValue();
			    }
		    }
	    });
	    ((CalculatorEditboxView)view.view).edit.setOnEditorActionListener(
		    new OnEditorActionListener() {
		    
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			    renderValue();
			    // Returning false lets the editor's own action handling go on.
			    return false;
		    }
	    });
    }



    private void renderValue() {
	value_=((CalculatorEditboxView)view.view).edit.getText().toString();
	if (value_.equals("")) {
		empty_ = true;
		valid_ = valid_when_empty_;
	} else {
		valid_ = true;
		empty_ = false;
	}
	if (valid_) {
		notifyObservers();
	}
    }
}
