/*
 * Static label control: it wraps a CalculatorLabelView in a ControlView and holds no value. It has
 * nothing to restore, so setDefaultValue does nothing and redraw just lays out the view again.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

public class LabelController extends AbstractController {

	public LabelController(Activity context, VR2CalculatorDocument.Control pEntity, iCalculatorBuildListener l) {
		super(context, pEntity);
		
		view = new ControlView(context, new CalculatorLabelView(context, pEntity, l),l);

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
