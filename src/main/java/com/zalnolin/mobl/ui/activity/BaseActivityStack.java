/*
 * Hosts a stack of child activities inside one activity group, keyed by the string ids kept in
 * stack. push starts a child through the LocalActivityManager and shows its window; pop destroys
 * the top child and restarts the one below with its own intent. Back presses and finishing
 * children both pop, and at the root the back press goes to the parent.
 */
package com.zalnolin.mobl.ui.activity;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.mobl.R;

import java.util.Stack;

public class BaseActivityStack extends ActivityGroup {
	protected Stack<String> stack;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(FMSApplication.APP_LOG_TAG, "BaseActivityStack: onCreate");
		if (stack == null) {
			stack = new Stack<String>();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void finishFromChild(Activity child) {
		pop();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		stack = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		pop();
	}

	public void push(final String id, final Intent intent) {
		Window window = null;
		try {
			// A failed start is only logged, and the stack and content view stay unchanged.
			window = getLocalActivityManager().startActivity(id, intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		} catch (Exception f) {
			f.printStackTrace();
		}

		if (window != null) {
			stack.push(id);
			// The parent's title follows the visible child.
			getParent().setTitle(getLocalActivityManager().getActivity(id).getTitle());
			final View view = window.getDecorView();
			// Only views after the first slide in.
			if (stack.size() != 1) {
				view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.lancher_slide_to_right));
			}
			setContentView(view);
		}
	}

	public void pop() {
		// With one entry or none left, nothing is destroyed and the parent handles back, so the
		// root child stays.
		if (stack.size() > 1) {
			final LocalActivityManager manager = getLocalActivityManager();
			manager.destroyActivity(stack.pop(), true);
			if (stack.size() > 0) {
				//just for back
				Activity activity = manager.getActivity(stack.peek());
				Intent intent = activity.getIntent();
				Window window = manager.startActivity(stack.peek(), intent);
				final View view = window.getDecorView();
				view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.lancher_slide_to_left));
				setContentView(view);
				getParent().setTitle(activity.getTitle());
			}
		} else {
			//for close activity
			getParent().onBackPressed();
		}
	}

	@Override
	public boolean onSearchRequested() {
		return getParent().onSearchRequested();
	}
}
