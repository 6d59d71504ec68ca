/*
 * Lays out a numeric edit field followed by two inflated buttons on one row for a single
 * calculator control. The constructor configures the field and the two button texts, then
 * registers all three views with the build listener. layoutWithViewController gives the field half
 * the inner width and each button a quarter, and it stores the button width and both x positions.
 * changeCoordinates reuses those stored values to let one visible button fill the space of two, so
 * it must run after layout.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

import com.zalnolin.fmslib.ui.FMSEditText;
import com.zalnolin.fmslib.ui.FMSTextView;

import org.zalvatec.component.vreader.R;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

public class CalculatorEditTwoButtonView extends AbstractView {

	public RelativeLayout buttonFirst;
	public RelativeLayout buttonSecond;
	public FMSEditText edit;

	private FMSTextView buttonTextFirst;
	private FMSTextView buttonTextSecond;

	/**
	 * These are set by layoutWithViewController and read by changeCoordinates; they stay zero
	 * until layout runs.
	 */
	private int buttonsWidth;
	private int firstX;
	private int secondX;

	@SuppressLint("NewApi")
	public CalculatorEditTwoButtonView(Activity context,
			VR2CalculatorDocument.Control dControl,
			iCalculatorBuildListener calculator) {
		super(context, dControl);
		edit = new FMSEditText(context);
		edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// The hint is applied only when the cfPlaceholder bit is set and the text is non-empty; a
		// null placeholder would throw at length().
		if ((control.GetFlags() & VR2CalculatorDocument.ControlFlags.cfPlaceholder.i) != 0) {
			String placeholder = control.GetPlaceholderValue();
			if (placeholder.length() > 0) {
				edit.setHint(placeholder, false);
			}
		}
		// This is decimal input without the signed flag, so unlike the single edit box the input
		// type admits no minus sign.
		edit.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		edit.setTextColor(Color.BLACK);
		edit.setTextSize(textSize);

		// setBackground exists only from API 16, hence the older call for earlier devices and the
		// NewApi suppression on the constructor.
		if (Build.VERSION.SDK_INT < 16) {
			edit.setBackgroundDrawable(ContextCompat.getDrawable(context,
					R.drawable.vreader_edittext_bg));
		} else {
			edit.setBackground(ContextCompat.getDrawable(context,
					R.drawable.vreader_edittext_bg));
		}

		buttonFirst = (RelativeLayout) context.getLayoutInflater().inflate(
				R.layout.vreader_btn_view, null);
		buttonTextFirst = (FMSTextView) buttonFirst
				.findViewById(R.id.vreader_tv);
		buttonTextFirst.setTextSize(textSize);

		buttonSecond = (RelativeLayout) context.getLayoutInflater().inflate(
				R.layout.vreader_btn_view, null);
		buttonTextSecond = (FMSTextView) buttonSecond
				.findViewById(R.id.vreader_tv);
		// The second button's text is one size smaller than the first button's.
		buttonTextSecond.setTextSize(textSize - 1f);

		calculator.addConntrollerView(edit, dControl);
		calculator.addConntrollerView(buttonFirst, dControl);
		calculator.addConntrollerView(buttonSecond, dControl);
	}

	@Override
	public void layoutWithViewController(Activity context,
			iCalculatorBuildListener calculator) {
		int containerWidth = calculator.getContainerWidthForControl(control);
		int displayWidth = containerWidth * control.GetWidth() / 100;
		int left = displayWidth * control.GetLWidth() / 100;
		int right = displayWidth * control.GetRWidth() / 100;
		int width = displayWidth - (left + right);

		int heightEdit = calculator.getRowHeight() * control.GetHeight()
				- calculator.getBorder();
		int widthEdit = width / 2;
		edit.setLayoutParams(new AbsoluteLayout.LayoutParams(widthEdit,
				heightEdit, (calculator.getCursor().x + left), calculator
						.getCursor().y + calculator.getBorder()));

		// Each button gets a truncated quarter of the width, so the field and buttons together can
		// come to slightly less than width.
		buttonsWidth = width / 4;
		calculator.getCursor().x += calculator.getBorder();

		// The cursor has already advanced one border, which becomes the gap after the field. With
		// cursor 0, border 4, left 20 and width 160, the field sits at x 20 with width 80. firstX
		// is then 104, and after another border secondX is 148, each button 40 wide.
		firstX = calculator.getCursor().x + left + widthEdit;
		buttonFirst.setLayoutParams(new AbsoluteLayout.LayoutParams(
				buttonsWidth, heightEdit, (firstX),
				calculator.getCursor().y + calculator.getBorder()));
		calculator.getCursor().x += calculator.getBorder();

		secondX = calculator.getCursor().x + left + widthEdit + buttonsWidth;
		buttonSecond.setLayoutParams(new AbsoluteLayout.LayoutParams(
				buttonsWidth, heightEdit, (secondX), calculator.getCursor().y
						+ calculator.getBorder()));
		calculator.getCursor().x += calculator.getBorder();
	}

	@Override
	public void moveBy(int dx, int dy) {
		// All three views shift by the same offset, so the row keeps its shape.
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) edit
				.getLayoutParams();
		lp.x += dx;
		lp.y += dy;

		lp = (AbsoluteLayout.LayoutParams) buttonFirst.getLayoutParams();
		lp.x += dx;
		lp.y += dy;

		lp = (AbsoluteLayout.LayoutParams) buttonSecond.getLayoutParams();
		lp.x += dx;
		lp.y += dy;
	}

	public void setFirstText(String text) {
		buttonTextFirst.setText(text);
	}

	public void setSecondText(String text) {
		buttonTextSecond.setText(text);
	}

	// a single visible button takes the space of both
	public void changeCoordinates() {
		// If both buttons are visible, the quarter widths and the second button's x are restored.
		// If only the second is visible, it moves to firstX at double width. If only the first is
		// visible, its width doubles in place. If neither is visible, nothing changes.
		if (buttonSecond.getVisibility() == View.VISIBLE
				&& buttonFirst.getVisibility() == View.VISIBLE) {
			AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) buttonFirst
					.getLayoutParams();
			lp.width = buttonsWidth;

			lp = (AbsoluteLayout.LayoutParams) buttonSecond.getLayoutParams();
			lp.width = buttonsWidth;
			lp.x = (secondX);
		} else if (buttonSecond.getVisibility() == View.VISIBLE
				&& buttonFirst.getVisibility() != View.VISIBLE) {
			AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) buttonSecond
					.getLayoutParams();
			lp.width = buttonsWidth * 2;
			lp.x = (firstX);
		} else if (buttonSecond.getVisibility() != View.VISIBLE
				&& buttonFirst.getVisibility() == View.VISIBLE) {
			AbsoluteLayout.LayoutParams lp2 = (AbsoluteLayout.LayoutParams) buttonFirst
					.getLayoutParams();
			lp2.width = buttonsWidth * 2;
		}
	}

	public void setTextColor(int color) {
		buttonTextFirst.setTextColor(color);
		buttonTextSecond.setTextColor(color);
	}

}
