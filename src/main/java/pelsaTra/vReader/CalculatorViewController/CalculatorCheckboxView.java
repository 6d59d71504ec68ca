/*
 * Wraps a CheckBox for a calculator control and places it like the other views. Its height is
 * always the listener's checkbox side, and its width is widened to at least that side.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;
import android.widget.AbsoluteLayout;
import android.widget.CheckBox;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

public class CalculatorCheckboxView extends AbstractView {
	public CheckBox check;

	public CalculatorCheckboxView(Activity context,
			VR2CalculatorDocument.Control dControl,
			iCalculatorBuildListener calculator) {
		super(context, dControl);
		check = new CheckBox(context);
		calculator.addConntrollerView(check, dControl);
	}

	@Override
	public void layoutWithViewController(Activity context,
			iCalculatorBuildListener calculator) {
		int containerWidth = calculator.getContainerWidthForControl(control);
		int displayWidth = containerWidth * control.GetWidth() / 100;

		int left = displayWidth * control.GetLWidth() / 100;
		int right = displayWidth * control.GetRWidth() / 100;
		int width = displayWidth - (left + right);

		// widen to the checkbox size, taking the extra space from the right margin
		if (width < calculator.getCheckboxSide()) {
			int delta = calculator.getCheckboxSide() - width;
			width += delta;
			// The reduced right margin is written back to the control as a percentage:
			// displayWidth 200, right 40, width 140 and side 160 give delta 20 and rightNew 10.
			int rightNew = (int) (100 * (right - delta) / displayWidth);
			control.SetRWidth(rightNew);
		}

		check.setLayoutParams(new AbsoluteLayout.LayoutParams(width, calculator
				.getCheckboxSide(), (calculator.getCursor().x + left),
				calculator.getCursor().y + calculator.getBorder()));
		calculator.getCursor().x += calculator.getBorder();
	}

	@Override
	public void moveBy(int dx, int dy) {
		// This needs the params set by layoutWithViewController.
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) check
				.getLayoutParams();
		lp.x += dx;
		lp.y += dy;
	}
}
