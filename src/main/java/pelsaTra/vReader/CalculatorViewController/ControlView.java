/*
 * Builds optional left and right text labels around a wrapped control view and places them all on
 * an absolute layout, row by row. The constructor creates each label only when its width is above
 * zero and registers it with the build listener. It then runs layoutWithViewController, which lays
 * out the wrapped view and positions the labels from the listener's shared cursor. That method
 * then either closes the row or moves the cursor across it. The cursor and the current-line count
 * and height are shared with the listener, so each control's layout depends on the controls placed
 * before it.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.View.MeasureSpec;
import android.widget.AbsoluteLayout;
import android.widget.AbsoluteLayout.LayoutParams;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.ui.FMSTextView;

import org.zalvatec.component.vreader.R;

import pelsaTra.iface.vReader.VR2CalculatorDocument.Checkbox;
import pelsaTra.iface.vReader.VR2CalculatorDocument.ControlFlags;
import pelsaTra.iface.vReader.VR2CalculatorDocument.Labelbox;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

/*
Wraps a control view (button view, edit etc.) 
with optional left and right labels
*/
public class ControlView {
    /**
     * Wrapped control view; its control supplies the widths, flags and label texts, and it is laid
     * out and moved together with the labels.
     */
    public AbstractView view;
    /**
     * Each label exists only when the control gives it a width above zero and stays null
     * otherwise, which the layout and move code check.
     */
    public FMSTextView leftLabel;
    public FMSTextView rightLabel;
    
    public ControlView(Activity ca, AbstractView v, 
		iCalculatorBuildListener clistner) {
	view=v;
	if(view.control.GetLWidth()>0)
	{
	    leftLabel = new FMSTextView(ca);
	    leftLabel.setGravity(Gravity.CENTER_VERTICAL);
	    leftLabel.setText(view.control.GetLLabel());
	    leftLabel.setTextColor(Color.BLACK);
	    leftLabel.setPadding(5,0,0,0);
	    leftLabel.setBackgroundColor(ca.getResources().getColor(R.color.vreader_label_bg));
	    if((view.control.GetFlags() & ControlFlags.cfLeftLabelBold.i)!=0)
	    {
		leftLabel.setTypeface(Typeface.DEFAULT_BOLD);
	    }
	    // Right alignment here replaces the vertical centring set above, whereas the right label
	    // combines both.
	    if((view.control.GetFlags() & ControlFlags.cfLeftLabelAlignRight.i)!=0)
	    {
		leftLabel.setGravity(Gravity.RIGHT);
	    }
	    leftLabel.setTextSize(view.textSize);
	    clistner.addConntrollerView(leftLabel,null);
	}
	if(view.control.GetRWidth()>0)
	{
	    rightLabel = new FMSTextView(ca);
	    rightLabel.setGravity(Gravity.CENTER_VERTICAL);
	    rightLabel.setText(view.control.GetRLabel());
	    rightLabel.setTextColor(Color.BLACK);
	    rightLabel.setPadding(5,0,0,0);
	    rightLabel.setBackgroundColor(ca.getResources().getColor(R.color.vreader_label_bg));
	    if((view.control.GetFlags() & ControlFlags.cfRightLabelBold.i)!=0)
	    {
		rightLabel.setTypeface(Typeface.DEFAULT_BOLD);
	    }
	    if((view.control.GetFlags() & ControlFlags.cfRightLabelAlignRight.i)!=0)
	    {
		rightLabel.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
	    }
	    rightLabel.setTextSize(view.textSize);
	    clistner.addConntrollerView(rightLabel,null);
	}
	layoutWithViewController(ca,clistner);
    }
    /**
     * Returns the height a throwaway text view needs for the text at this size when wrapped to at
     * most measureW pixels, with no height limit; the view is never added to the screen.
     */
    public static int  getHeight( Context ca,String text,int textSize,int measureW)
    {
	FMSTextView tv = new FMSTextView(ca);
	tv.setText(text);
	tv.setTextSize(textSize);
	tv.measure(MeasureSpec.makeMeasureSpec(measureW,MeasureSpec.AT_MOST),
		 MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	return tv.getMeasuredHeight();
    }
    public void layoutWithViewController(Activity ca,
		iCalculatorBuildListener clistner)
    {
	int maxHeight=0;
	view.layoutWithViewController(ca,clistner);
	// Width of this control's span: GetWidth is a percentage of the container, so an 800 px
	// container at 50 gives 400.
	int containerWidthFroControl=clistner.getContainerWidthForControl(null);
	containerWidthFroControl*=view.control.GetWidth();
	containerWidthFroControl/=100;
	if(leftLabel!=null)
	{
	    // The label width is a percentage of the span, so 30 of 400 gives 120; the height is the
	    // wrapped text's height but never less than one row.
	    int widthPercent=view.control.GetLWidth()*containerWidthFroControl/100;
	    maxHeight=getHeight(ca, leftLabel.getText().toString(),(int) view.textSize, widthPercent);
	    
	    Log.i(FMSApplication.APP_LOG_TAG,"maxHeight: "+maxHeight+"; roqHeight: "+	clistner.getRowHeight());
	    if(maxHeight<clistner.getRowHeight())
	    {
		maxHeight=clistner.getRowHeight();
	    }
	    // Both sizes lose one border, x is pulled left one border from the cursor and y is pushed
	    // down one border.
	    leftLabel.setLayoutParams(new LayoutParams(widthPercent-clistner.getBorder(),
		    maxHeight-clistner.getBorder(),
		    clistner.getCursor().x-clistner.getBorder(),
		    clistner.getCursor().y+clistner.getBorder()));
	}
	if(rightLabel!=null)
	{
	    int widthPercent=view.control.GetRWidth()*containerWidthFroControl/100;
	    maxHeight=getHeight(ca, rightLabel.getText().toString(),(int) view.textSize, widthPercent);
	    Log.i(FMSApplication.APP_LOG_TAG,"maxHeight: "+maxHeight+"; roqHeight: "+	clistner.getRowHeight());
	    if(maxHeight<clistner.getRowHeight())
	    {
		maxHeight=clistner.getRowHeight();
	    }
	    // The right label ends at the span's right edge: with cursor.x 10, span 400 and width 120,
	    // x is 290 minus the border. When both labels exist, maxHeight ends as this label's
	    // height, and with no labels it stays 0.
	    rightLabel.setLayoutParams(new LayoutParams(widthPercent-clistner.getBorder(),
		    maxHeight-clistner.getBorder(),
		    clistner.getCursor().x+containerWidthFroControl-widthPercent-clistner.getBorder(),
		    clistner.getCursor().y+clistner.getBorder()));
	}
	Log.e(FMSApplication.APP_LOG_TAG,"LinesCount: "+view.control.GetType()+"; "+view.control.GetLLabel()+" f: "+view.control.GetHeight());
	// A new-line control reports GetHeight rows of rowHeight each, unless a control earlier on the
	// row recorded a taller line; then that line's count and height are used and the records are
	// cleared.
	if((view.control.GetFlags() & ControlFlags.cfNewLine.i)!=0)
	{
	    int linesCount=view.control.GetHeight();
	    int linesHeight=clistner.getRowHeight()*view.control.GetHeight();
	    if(clistner.getCurrenttLineHeight()>linesHeight)
	    {
		linesHeight=clistner.getCurrenttLineHeight();
		linesCount=clistner.getCurrentLineCount();
		clistner.setCurrentLinesCount(0);
		clistner.setCurrentLinesHeight(0);
	    }
	    Log.e(FMSApplication.APP_LOG_TAG,"LinesCount: "+view.control.GetType()+"; "+view.control.GetLLabel()+" f:"+view.control.GetHeight());

	    clistner.handleNewline(linesCount,linesHeight);
	    // For a checkbox taller than one row, cursor.y loses GetHeight()*rowHeight and gains
	    // maxHeight plus two borders: with rowHeight 40, height 3, maxHeight 50 and border 2 it
	    // moves back 120 and forward 54.
	    if(view.control instanceof Checkbox)
	    {
		if(view.control.GetHeight()>1)
		{
		    clistner.getCursor().y -=view.control.GetHeight()*clistner.getRowHeight();
		    clistner.getCursor().y +=maxHeight+clistner.getBorder()*2;
		}
	    }
	}
	else
	{
	    // Otherwise the control stays on the row: the cursor moves right by its span and the
	    // line's count and height are recorded for the next new-line control to compare against.
	    clistner.getCursor().x+=containerWidthFroControl;
	    clistner.setCurrentLinesCount(view.control.GetHeight());
	    if(view.control instanceof Labelbox)
	    {
		// A label box records its text's measured height at the span width; other controls record
		// their rows minus two borders.
		int height = getHeight(ca, ((Labelbox)view.control).GetValue()
			, (int)view.textSize, 
			containerWidthFroControl);
		clistner.setCurrentLinesHeight(height);
	    }
	    else
	    {
		clistner.setCurrentLinesHeight(
		    clistner.getRowHeight()*view.control.GetHeight()-clistner.getBorder()*2);
	    }
	}
	
    }
    /**
     * Adds the offset in place to the labels' AbsoluteLayout params, so it relies on
     * layoutWithViewController having set them, then moves the wrapped view too.
     */
    public void moveBy(int offsetX, int offsetY)
    {
	    if(leftLabel!=null)
	    {
		AbsoluteLayout.LayoutParams lp=(LayoutParams) leftLabel.getLayoutParams();
		lp.x+=offsetX;
		lp.y+=offsetY;
	    }
	    if(rightLabel!=null)
	    {
		AbsoluteLayout.LayoutParams lp=(LayoutParams) rightLabel.getLayoutParams();
		lp.x+=offsetX;
		lp.y+=offsetY;
	    }
	    view.moveBy(offsetX, offsetY);
    }
}
