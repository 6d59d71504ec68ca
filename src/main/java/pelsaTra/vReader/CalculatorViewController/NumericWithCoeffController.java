/*
 * Editable numeric control with an extra coefficient_, which OutputController passes instead of
 * the value for number parameters with property 2.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

public class NumericWithCoeffController extends EditableNumericController {

	public double coefficient_;
	
	public NumericWithCoeffController(Activity context, VR2CalculatorDocument.Control pEntity, iCalculatorBuildListener l) { 
		super(context, pEntity, l);
	}

}
