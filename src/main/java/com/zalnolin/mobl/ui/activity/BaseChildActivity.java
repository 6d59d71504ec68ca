/*
 * Base for screens shown inside a BaseActivityStack: new screens are pushed into that parent
 * instead of being started normally, and search requests go to the parent.
 */
package com.zalnolin.mobl.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.zalnolin.fmslib.ui.FMSActivity;

import java.util.Random;

public abstract class BaseChildActivity extends FMSActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		getWindow().peekDecorView().setFocusableInTouchMode(true);
		getWindow().peekDecorView().requestFocus();
	}
	
	public void hideVirtualKayBord(View curentView)
	{
		((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(curentView.getApplicationWindowToken(), 0);
	}

	/**
	 * Each push uses a random id, so the same screen can be pushed twice; a parent that is not a
	 * BaseActivityStack fails the cast.
	 */
	@Override
	public void startActivity(Intent intent)
	{
		((BaseActivityStack)getParent()).push(String.valueOf(new Random().nextInt()), intent);
	}
	
	@Override
	public boolean onSearchRequested() {
		return getParent().onSearchRequested();
	}
}
