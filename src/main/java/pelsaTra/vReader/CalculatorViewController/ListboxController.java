/*
 * Drop-down choice control: its button opens an AlertDialog of item texts, and the chosen item's
 * index sets value_ and the button label, then notifies observers. When the
 * cfListboxSelectedIsLabel flag is set, the document's selected item becomes the dialog title and
 * a grey placeholder rather than a choice. The index is kept in SharedPreferences under the
 * control's cache key.
 */
package pelsaTra.vReader.CalculatorViewController;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;

import java.util.Vector;

import pelsaTra.iface.vReader.VR2CalculatorDocument;
import pelsaTra.vReader.controls.iCalculatorBuildListener;

public class ListboxController extends NumericController implements OnControllerSaveRestoreCache {

	public Vector<String> texts_;
	private VR2CalculatorDocument.Listbox lb;
	private int index_;
	private AlertDialog dialog;
	
	public ListboxController(Activity context, VR2CalculatorDocument.Control pEntity, iCalculatorBuildListener l) 
	{ 
		super(context, pEntity, l);
		
		view = new ControlView(context, new CalculatorButtonView(context, pEntity, l),l);
		
		lb = (VR2CalculatorDocument.Listbox)pEntity;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(true);
		if ((lb.GetFlags() & VR2CalculatorDocument.ControlFlags.cfListboxSelectedIsLabel.i) != 0)
			builder.setTitle(new String(lb.GetText(lb.GetSelectedItem())));
		
		    
	    texts_ = new  Vector<String>();
	    
	    for (int i = 0; i < lb.GetItemCount(); i++) 
	    {
	    	// With the label flag set, the selected item is left out, so dialog positions no
	    	// longer match item indexes, and the click handler maps back by text.
	    	if ((lb.GetFlags() & VR2CalculatorDocument.ControlFlags.cfListboxSelectedIsLabel.i) == 0 || i != lb.GetSelectedItem())
	    		texts_.add(new String(lb.GetText(i)));
	    }
	    
	    // The default is set first, then any cached index overrides it; valid_ is set only after
	    // the index and value are in place.
	    setDefaultValue();
	    restoreCache(context.getApplicationContext());
	    valid_ = true;
	    
		
		builder.setItems(texts_.toArray(new String[texts_.size()]), new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface di, int i) {
				
				valid_ = true;
				String text_ = texts_.get(i);
									
				// Falls back to the document's selected item if no text matches; the first equal
				// text wins, so duplicate texts map to the lowest index.
				index_ = lb.GetSelectedItem();
		    	for (int i_ = 0; i_ < lb.GetItemCount(); i_++)
		    	{
			    	if (lb.GetText(i_).equals(text_))
					{
						index_ = i_;
						break;
					} 
				}
		    	changeIndexValue();
				return;
			}
			});
		 dialog = builder.create();
		
		((CalculatorButtonView)view.view).but.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
								
				dialog.show();
				onFocuseController(view);
			}
		});
		
		
	}
	
	public String text()
	{
		return lb.GetText(index_);
	}
	
	public void changeIndexValue()
	{
		value_ = lb.GetValue(index_);
		((CalculatorButtonView)view.view).setText(lb.GetText(index_));
		
		notifyObservers();
		
		if ((lb.GetFlags() & VR2CalculatorDocument.ControlFlags.cfListboxSelectedIsLabel.i) != 0)
		{
			// Grey marks the label placeholder, which shows only while the current index is the
			// document's selected item, as it is by default.
			if (index_ == lb.GetSelectedItem())
				((CalculatorButtonView)view.view).setTextColor(Color.GRAY);
			else
				((CalculatorButtonView)view.view).setTextColor(Color.BLACK);
		}
		else ((CalculatorButtonView)view.view).setTextColor(Color.BLACK);

	}
	
	public void setDefaultValue()
	{
		index_ = lb.GetSelectedItem();
		changeIndexValue();
	}
	
	@Override
	public void onSaveCache(Context context) {
		
		// Skipped when the control has no cache key, so such controls never persist a selection.
		if(control.getCacheValue() != null && control.getCacheValue().length() > 0)
		{
		SharedPreferences prefs = context.getSharedPreferences(SHARE_PPREFERENSE_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        
        ed.putInt(control.getCacheValue(), index_);
        ed.commit();
		}
		
	}

	@Override
	public void restoreCache(Context context) {
		
		// Restore also does nothing when no value is stored yet, leaving the default index in
		// place.
		if(control.getCacheValue() != null && control.getCacheValue().length() > 0) {
		SharedPreferences prefs = context.getSharedPreferences(SHARE_PPREFERENSE_NAME, Activity.MODE_PRIVATE);
		if(prefs.contains(control.getCacheValue())) {	        	
        	index_ = prefs.getInt(control.getCacheValue(), 0);
        	changeIndexValue();
        }
    	}
	}



}
