/*
 * Base class for the widget wrapper of one calculator control: it holds the document control and
 * the text size that subclasses apply to their text.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;

import com.zalnolin.fmslib.bll.ApplicationPDB;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

public abstract class AbstractView {

	protected float textSize;
	public VR2CalculatorDocument.Control control;

	public AbstractView(Activity context,
			VR2CalculatorDocument.Control dControl) {
		control = dControl;
		// The size is 14 when isPohone() is true, otherwise 12.
		textSize = ApplicationPDB.getInstance().isPohone() ? 14f : 12f;
	}

	public void layoutWithViewController(Activity context,
			iCalculatorBuildListener calculator) {
	}

	public abstract void moveBy(int dx, int dy);

}
