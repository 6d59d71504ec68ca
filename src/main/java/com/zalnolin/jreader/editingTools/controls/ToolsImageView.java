/*
 * An ImageView that turns one image resource into a state list: a copy tinted for pressed or
 * focused, a second tint for disabled, and the unchanged image for every other state. The
 * two-argument constructor, used when inflating from XML, reads the android:src attribute and
 * routes it through the overridden setImageResource.
 */
package com.zalnolin.jreader.editingTools.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.ImageView;

import com.zalnolin.jreader.R;

public class ToolsImageView extends ImageView { 

    public ToolsImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ToolsImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
       
        // 0 is the default when the attribute is absent, and then no image is set.
        final int imgId = 
        	attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
        setClickable(true);
        if(imgId != 0){        	
    		setImageResource(imgId);
    	}

    }

    public ToolsImageView(final Context context) {
        super(context);
    }
	@Override
	public void setImageResource(final int imgId) {
		final StateListDrawable backroundDrawable = new StateListDrawable();
		// With id 0 nothing is set and the current image stays.
		if(imgId != 0) {
		    final Bitmap imgBitMap = BitmapFactory.decodeResource(getResources(), imgId);
		    // The copies are mutable ARGB_8888 bitmaps so a Canvas can draw onto them; the decoded
		    // original is recycled once both copies exist.
		    final Bitmap pressedImage = imgBitMap.copy(Bitmap.Config.ARGB_8888, true);
		    final Bitmap disableImage = imgBitMap.copy(Bitmap.Config.ARGB_8888, true);
		    imgBitMap.recycle();
		    setColorFilter(pressedImage, getResources().getColor(R.color.btnLight));
		    setColorFilter(disableImage, Color.rgb(255,23,255));
		    final BitmapDrawable pressedDrawble = new BitmapDrawable(getResources(), pressedImage);
		    final BitmapDrawable disableDrawble = new BitmapDrawable(getResources(), disableImage);
		    // StateListDrawable uses the first matching entry, so the wildcard default must be
		    // added last or it would hide the other states.
		    backroundDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawble);
	    	backroundDrawable.addState(new int[] { android.R.attr.state_focused } , pressedDrawble);
	    	
	    	backroundDrawable.addState(new int[] { -android.R.attr.state_enabled } , disableDrawble);
	    	final Drawable defaultDrawble = getResources().getDrawable(imgId);
	    	backroundDrawable.addState(StateSet.WILD_CARD , defaultDrawble);
	    	setImageDrawable(backroundDrawable);
	    }
	 
	}

    /**
     * Draws the bitmap onto itself with a MULTIPLY filter, which scales each channel by the tint's
     * channel: white pixels take the tint color and black stays black.
     */
    private void setColorFilter(Bitmap original, int color) {
        Canvas canvas = new Canvas(original);
        Paint paint = new Paint();
        paint.setColor(color);
        PorterDuffColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
        paint.setColorFilter(filter);
        canvas.drawBitmap(original, 0, 0, paint);
    }

}
