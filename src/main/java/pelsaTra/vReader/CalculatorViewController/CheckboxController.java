/*
 * Boolean controller backed by a checkbox. It creates the checkbox view, marks itself valid, and
 * copies each checked change into value_ before notifying observers.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;
import android.widget.CompoundButton;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

public class CheckboxController extends BooleanController {

	private CalculatorCheckboxView content;

	public CheckboxController(Activity context,
			VR2CalculatorDocument.Control dControl,
			iCalculatorBuildListener calculator) {
		super(context, dControl, calculator);
		content = new CalculatorCheckboxView(context, dControl, calculator);
		view = new ControlView(context, content, calculator);

		valid_ = true;

		((CalculatorCheckboxView) view.view).check
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						value_ = isChecked;
						notifyObservers();
					}
				});
	}

	@Override
	public void setDefaultValue() {
		// Unchecking fires the listener only if the box was checked, which then resets value_ and
		// notifies observers.
		content.check.setChecked(false);
	}

}
