/*
 * Hosts an output web view that grows with its content. Each draw compares the scaled content
 * height with the last known height. When the content is taller, the view is enlarged, and each
 * control after the matching output controller is moved down by the same amount. Layout stretches
 * the view to the parent's width and places it at the cursor, or at the top border when isPohone()
 * is false.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.widget.AbsoluteLayout;

import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.ui.FMSWebView;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

public class CalculatorWebView extends AbstractView {

	public class resizedWebView extends FMSWebView {
		/**
		 * This is the last known height in pixels; onSizeChanged and setMyHeight reset it, and
		 * onDraw only ever raises it.
		 */
		public int heighttmp;

        public resizedWebView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// For example, heighttmp 300 and content height 400 at scale 1 give delta 100: the
			// view grows by 100 and every later control moves down by 100.
			int webHeight = (int) (view.getContentHeight() * view.getScale());
			int delta = webHeight - heighttmp;
			// grow to the content height and shift the controls after this output down
			if (delta > 0) {
				heighttmp += delta;
				resizeBy(0, delta);
				boolean moveNeed = false;
				// Controls before this output stay where they are: moveNeed turns on at the output
				// controller whose view wraps this object, so only the controls after it move.
				for (int i = 0; i < listener.controlCount(); i++) {
					if (moveNeed) {
						listener.controlAtIndexOnPage(i, 0).moveBy(0, delta);
					} else {
						if (listener.controlAtIndexOnPage(i, 0).isOutput) {
							if (((OutputController) listener.controlAtIndexOnPage(
									i, 0)).view.view == CalculatorWebView.this) {
								moveNeed = true;
							}
						}
					}
				}
			}
		}

		@Override
		protected void onSizeChanged(int w, int h, int ow, int oh) {
			super.onSizeChanged(w, h, ow, oh);
			heighttmp = h;
		}
	}

	public resizedWebView view;

	private iCalculatorBuildListener listener;

	public CalculatorWebView(Activity context,
			VR2CalculatorDocument.Control dControl,
			iCalculatorBuildListener calculator) {
		super(context, dControl);
		listener = calculator;

		view = new resizedWebView(context);
		view.setBackgroundColor(android.graphics.Color.WHITE);
		view.setFocusable(false);
		calculator.addConntrollerView(view, dControl);
	}

	public void setMyHeight() {
		view.heighttmp = view.getHeight();
	}

	@Override
	public void layoutWithViewController(Activity context,
			iCalculatorBuildListener calculator) {
		int containerWidth = calculator.getContainerWidthForControl(control);
		int displayWidth = containerWidth * control.GetWidth() / 100;

		int left = displayWidth * control.GetLWidth() / 100;
		int right = displayWidth * control.GetRWidth() / 100;

		boolean isPh = ApplicationPDB.getInstance().isPohone();
		int y = calculator.getCursor().y + calculator.getBorder();
		if (!isPh) {
			y = calculator.getBorder();
		}
		// The height is GetHeight rows less two borders, and x adds one border beyond the left
		// margin; the cursor is not advanced here.
		view.setLayoutParams(new AbsoluteLayout.LayoutParams(
				AbsoluteLayout.LayoutParams.MATCH_PARENT, calculator.getRowHeight()
                * control.GetHeight() - calculator.getBorder() * 2, (calculator
                .getCursor().x + left + calculator.getBorder()), y));
	}

	@Override
	public void moveBy(int dx, int dy) {
		android.widget.AbsoluteLayout.LayoutParams lp = (android.widget.AbsoluteLayout.LayoutParams) view
                .getLayoutParams();
		lp.x += dx;
		lp.y += dy;
	}

	public void resizeBy(int dw, int dh) {
		android.widget.AbsoluteLayout.LayoutParams lp = (android.widget.AbsoluteLayout.LayoutParams) view
                .getLayoutParams();
		lp.width += dw;
		lp.height += dh;
		view.setLayoutParams(lp);
	}

}
