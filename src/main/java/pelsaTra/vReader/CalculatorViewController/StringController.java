/*
 * Input control holding a text value_. Like NumericController, it creates no view and leaves
 * valid_ false, and redraw goes to the view when one exists.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

public class StringController extends InputController {

	public String value_;
	
	public StringController(Activity context, VR2CalculatorDocument.Control pEntity, iCalculatorBuildListener l) 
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
