/*
 * A LinearLayout that stays invisible when it is first attached to a window. After a delay of
 * `time` milliseconds it plays the grid-wave scale animation and becomes visible. The adapter
 * passes a delay that grows with the cell position, so cells appear one after another.
 */
package com.zalnolin.mobl.graggableGridView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.zalnolin.mobl.R;

@SuppressLint("ViewConstructor")
public class AnimatedLinearLayout extends LinearLayout {
	int counter = 0;
	Context context;
	long time = 10;
	public AnimatedLinearLayout(Context context,long time) {
		super(context);
		this.context = context;
		this.time = time;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The counter makes the hide-and-animate step run only on the first attach; later attaches
		// leave visibility as it is.
		if(counter==0){
			counter++;
			setVisibility(View.INVISIBLE);
			postDelayed(new Runnable() {
				@Override
				public void run() {
					Animation anim = AnimationUtils.loadAnimation(context, R.anim.lancher_gridwave_scale);
					startAnimation(anim);
					setVisibility(View.VISIBLE);
				}
			}, time);
		}
	}
}
