/*
 * Input controller for a true/false control: it keeps the current state in value_ and lays out its
 * view again when asked to redraw.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

public class BooleanController extends InputController {

	public boolean value_ = false;

	public BooleanController(Activity context,
			VR2CalculatorDocument.Control dControl,
			iCalculatorBuildListener calculator) {
		super(context, dControl, calculator);
	}

	@Override
	public void setDefaultValue() {
	}

	@Override
	public void redrowControllerView(Activity context,
			iCalculatorBuildListener calculator) {
		// Nothing is laid out until a subclass has assigned view, since this class never creates
		// one.
		if (view != null) {
			view.layoutWithViewController(context, calculator);
		}
	}

}
