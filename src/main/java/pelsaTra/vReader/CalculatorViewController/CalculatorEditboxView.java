/*
 * Wraps one numeric edit field for a calculator control. It registers the field with the build
 * listener and places it at the listener's cursor, sized from the control's width, margins and
 * rows.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsoluteLayout;

import com.zalnolin.fmslib.ui.FMSEditText;

import org.zalvatec.component.vreader.R;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

public class CalculatorEditboxView extends AbstractView {
	public FMSEditText edit;

	@SuppressLint("NewApi")
	public CalculatorEditboxView(Activity context,
			VR2CalculatorDocument.Control dControl,
			iCalculatorBuildListener calculator) {
		super(context, dControl);
		edit = new FMSEditText(context);
		edit.setTextColor(Color.BLACK);
		edit.setTextSize(textSize);
		// The hint is used only when the cfPlaceholder bit is set and the text is non-empty;
		// GetPlaceholderValue must not return null here.
		if ((control.GetFlags() & VR2CalculatorDocument.ControlFlags.cfPlaceholder.i) != 0) {
			String placeholder = control.GetPlaceholderValue();
			if (placeholder.length() > 0) {
				edit.setHint(placeholder, false);
			}
		}
		edit.setImeOptions(EditorInfo.IME_ACTION_DONE);

		// This is signed decimal input, so negative values can be typed.
		edit.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_DECIMAL
				| InputType.TYPE_NUMBER_FLAG_SIGNED);

		// setBackground needs API 16, so older devices take the setBackgroundDrawable branch; the
		// NewApi suppression covers the newer call.
		if (Build.VERSION.SDK_INT < 16) {
			edit.setBackgroundDrawable(ContextCompat.getDrawable(context,
					R.drawable.vreader_edittext_bg));
		} else {
			edit.setBackground(ContextCompat.getDrawable(context,
					R.drawable.vreader_edittext_bg));
		}
		calculator.addConntrollerView(edit, dControl);
	}

	@Override
	public void layoutWithViewController(Activity context,
			iCalculatorBuildListener calculator) {
		int containerWidth = calculator.getContainerWidthForControl(control);
		int displayWidth = containerWidth * control.GetWidth() / 100;

		int left = displayWidth * control.GetLWidth() / 100;
		int right = displayWidth * control.GetRWidth() / 100;
		int width = displayWidth - (left + right);
		// The border is taken off the height and added to y, so the field ends at the bottom of
		// its rows. For example, rowHeight 40, GetHeight 1 and border 4 give y offset 4 and height
		// 36, ending 40 below the cursor.
		int height = calculator.getRowHeight() * control.GetHeight()
				- calculator.getBorder();

		edit.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height,
				(calculator.getCursor().x + left), calculator.getCursor().y
						+ calculator.getBorder()));
		calculator.getCursor().x += calculator.getBorder();
	}

	@Override
	public void moveBy(int dx, int dy) {
		// The params are changed in place, so layout must have installed AbsoluteLayout params
		// first.
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) edit
				.getLayoutParams();
		lp.x += dx;
		lp.y += dy;
	}
}
