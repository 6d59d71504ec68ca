/*
 * Input control with a double value_, which OutputController reads for number parameters with
 * property 0. It creates no view and leaves valid_ false for subclasses to set.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

public class NumericController extends InputController {

	public double value_;
	
	public NumericController(Activity context, VR2CalculatorDocument.Control pEntity, iCalculatorBuildListener l) 
	{ 
		super(context, pEntity, l);
	
	}	
	
	@Override
	public void redrowControllerView(Activity context, iCalculatorBuildListener l)
	{
		if (view != null)
			view.layoutWithViewController(context, l);
	}
	
	@Override
	public void setDefaultValue()
	{
		
	}
	
}
