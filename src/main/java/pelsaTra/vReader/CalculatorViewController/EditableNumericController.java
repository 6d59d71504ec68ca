/*
 * Adds empty and valid-when-empty flags to NumericController for editable number controls; the
 * constructor only passes its arguments on, and subclasses set the flags.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;

import pelsaTra.iface.vReader.VR2CalculatorDocument.Control;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

/*
Numeric controller for calculator views
*/
public class EditableNumericController  extends NumericController{
    public boolean empty_;
    public boolean  valid_when_empty_;
    public EditableNumericController(Activity ca, Control c,
		iCalculatorBuildListener clistner) {
	super(ca, c,clistner);
    }
}
