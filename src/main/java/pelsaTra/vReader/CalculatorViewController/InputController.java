/*
 * Base for calculator controls that feed values into outputs. It keeps a list of OutputListener
 * observers with no duplicates, and calls subjectChanged on each of them when the value changes or
 * the control takes focus. valid_ starts false, and subclasses set it once they hold a usable
 * value. Outputs stop computing while any input is invalid.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;
import android.view.View;

import com.zalnolin.fmslib.FMSDevice;

import java.util.Vector;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

public abstract class InputController extends AbstractController {

	private Activity main;
	public iCalculatorBuildListener listener;
	public boolean valid_;
	private Vector<OutputListener> observers_;
	
	public InputController(Activity context, VR2CalculatorDocument.Control pEntity, iCalculatorBuildListener l) { 
		super(context, pEntity);
		main = context;
		listener = l;
		isInput = true;
		valid_ = false;
		observers_ = new Vector<OutputListener>();
	}
	public void addObserver(OutputListener l) 
	{
		if(!observers_.contains(l))
			observers_.add(l);
	}

	public void notifyObservers() 
	{
		for(OutputListener l : observers_)
			l.subjectChanged();
	}

	/**
	 * Moves focus to the shared content view and hides the soft keyboard before notifying, so
	 * outputs recompute with the keyboard dismissed.
	 */
	public void onFocuseController(View view)
	{
		listener.getContentView().setFocusableInTouchMode(true);
		listener.getContentView().requestFocus();
		FMSDevice.hideVirtualKeyboard(view.getContext(), view);
		notifyObservers();
	}

}
