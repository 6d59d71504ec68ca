/*
 * Wraps one inflated button layout for a calculator control. The constructor registers it with the
 * build listener, and layoutWithViewController places it at the listener's cursor using
 * percentages of the container width.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.ui.FMSTextView;

import org.zalvatec.component.vreader.R;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

public class CalculatorButtonView extends AbstractView {

	public RelativeLayout but;

	public CalculatorButtonView(Activity context,
			VR2CalculatorDocument.Control dControl,
			iCalculatorBuildListener calculator) {
		super(context, dControl);
		but = (RelativeLayout) context.getLayoutInflater().inflate(
				R.layout.vreader_btn_view, null);
		((FMSTextView) but.findViewById(R.id.vreader_tv)).setTextSize(textSize);
		calculator.addConntrollerView(but, dControl);
	}

	@Override
	public void layoutWithViewController(Activity context,
			iCalculatorBuildListener calculator) {
		int containerWidth = calculator.getContainerWidthForControl(control);
		// The percentages truncate through integer division: container 400 and GetWidth 50 give
		// displayWidth 200, then GetLWidth 10 and GetRWidth 5 give left 20, right 10 and width
		// 170.
		int displayWidth = containerWidth * control.GetWidth() / 100;

		int left = displayWidth * control.GetLWidth() / 100;
		int right = displayWidth * control.GetRWidth() / 100;
		int width = displayWidth - (left + right);
		// The height spans GetHeight rows less one border: rowHeight 40, GetHeight 2 and border 4
		// give 76.
		int height = calculator.getRowHeight() * control.GetHeight()
				- calculator.getBorder();

		but.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height,
				(calculator.getCursor().x + left), calculator.getCursor().y
						+ calculator.getBorder()));
		// The shared cursor moves by one border only, not by the button's width.
		calculator.getCursor().x += calculator.getBorder();
	}

	@Override
	public void moveBy(int dx, int dy) {
		// The AbsoluteLayout params are changed in place, so layoutWithViewController must have
		// installed them first.
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) but
				.getLayoutParams();
		lp.x += dx;
		lp.y += dy;
	}

	public void setText(String text) {
		((FMSTextView) but.findViewById(R.id.vreader_tv)).setText(text);
	}

	public void setTextColor(int color) {
		((FMSTextView) but.findViewById(R.id.vreader_tv)).setTextColor(color);
	}

}
