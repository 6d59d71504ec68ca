/*
 * Base class for calculator controllers. It keeps the document control, the isInput/isOutput
 * flags, and a ControlView that each subclass must assign. Layout and move calls are forwarded to
 * that ControlView.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;

import com.zalnolin.mobl.component.pelsaTra_2;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

public abstract class AbstractController {

	public final String SHARE_PPREFERENSE_NAME;
	protected VR2CalculatorDocument.Control control;
	public ControlView view;

	public boolean isInput = false;
	public boolean isOutput = false;

	public AbstractController(Activity context,
			VR2CalculatorDocument.Control dControl) {
		control = dControl;
		// The prefix is pelsaTra_2's bookName_ plus an underscore, and it is fixed when the
		// controller is built.
		SHARE_PPREFERENSE_NAME = pelsaTra_2.getInstance().bookName_ + "_";
	}

	public abstract void setDefaultValue();

	public abstract void redrowControllerView(Activity context,
                                              iCalculatorBuildListener calculator);

	/**
	 * Both delegating methods use view without a null check, so a subclass must assign it in its
	 * constructor before either one is called.
	 */
	public void layoutWithViewController(Activity context,
			iCalculatorBuildListener calculator) {
		view.layoutWithViewController(context, calculator);
	}

	public void moveBy(int dx, int dy) {
		view.moveBy(dx, dy);
	}
}
