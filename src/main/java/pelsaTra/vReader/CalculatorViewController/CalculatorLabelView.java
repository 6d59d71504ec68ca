/*
 * Shows a control's static text as a vertically centred label, sized and placed like the other
 * calculator views. A static helper measures how tall a given text would be at a given width.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.zalnolin.fmslib.ui.FMSTextView;

import org.zalvatec.component.vreader.R;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

public class CalculatorLabelView extends AbstractView {

	private FMSTextView label;

	public CalculatorLabelView(Activity context,
			VR2CalculatorDocument.Control dControl,
			iCalculatorBuildListener calculator) {
		super(context, dControl);
		// The control must be a Labelbox, or this cast throws ClassCastException.
		VR2CalculatorDocument.Labelbox labelbox = (VR2CalculatorDocument.Labelbox) dControl;
		label = new FMSTextView(context);
		label.setText(labelbox.GetValue());
		label.setGravity(Gravity.CENTER_VERTICAL);
		label.setTextColor(0xff000000);
		// The text is bold only when the cfLeftLabelBold bit is set in the flags.
		if ((labelbox.GetFlags() & VR2CalculatorDocument.ControlFlags.cfLeftLabelBold.i) != 0) {
			label.setTypeface(Typeface.DEFAULT_BOLD);
		}
		label.setTextSize(textSize);
		// There is one text line per row of control height, so a two-row control shows two lines.
		label.setLines(dControl.GetHeight());
		label.setBackgroundColor(context.getResources().getColor(
				R.color.vreader_label_bg));

		calculator.addConntrollerView(label, dControl);
	}

	/**
	 * Builds a throwaway text view and measures it with width as an upper bound and an unbounded
	 * height. It returns the wrapped height in pixels, and size goes through setTextSize like the
	 * label's own size does.
	 */
	public static int getHeight(Context context, String text, int size, int width) {
		FMSTextView label = new FMSTextView(context);
		label.setText(text);
		label.setTextSize(size);
		label.measure(
				View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return label.getMeasuredHeight();
	}

	@Override
	public void layoutWithViewController(Activity context,
			iCalculatorBuildListener calculator) {
		int containerWidth = calculator.getContainerWidthForControl(control);
		int displayWidth = containerWidth * control.GetWidth() / 100;

		int left = displayWidth * control.GetLWidth() / 100;
		int right = displayWidth * control.GetRWidth() / 100;
		int width = displayWidth - (left + right);
		int height = calculator.getRowHeight() * control.GetHeight()
				- calculator.getBorder();

		label.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height,
				(calculator.getCursor().x + left), calculator.getCursor().y
						+ calculator.getBorder()));
		calculator.getCursor().x += calculator.getBorder();
		// The label gets 7 pixels of padding on the left only, applied on every layout.
		label.setPadding(7, 0, 0, 0);
	}

	@Override
	public void moveBy(int dx, int dy) {
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) label
                .getLayoutParams();
		lp.x += dx;
		lp.y += dy;
	}
}
