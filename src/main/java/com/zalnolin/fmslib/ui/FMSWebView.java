/*
 * A WebView subclass whose every constructor forwards to the matching WebView constructor. Each
 * one then calls the same debugging helper, so all construction paths share one setup step.
 */
package com.zalnolin.fmslib.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class FMSWebView extends WebView {

	private void enableDebuggingInDebugBuilds() {
		//noinspection ConstantConditions
		if ("release".equals("debug")) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
	}

	public FMSWebView(Context context) {
		super(context);
		enableDebuggingInDebugBuilds();
	}

	public FMSWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		enableDebuggingInDebugBuilds();
	}

	public FMSWebView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		enableDebuggingInDebugBuilds();
	}

	/**
	 * The four-argument WebView constructor needs a newer API level than lint may assume, so the
	 * check is suppressed here.
	 */
	@SuppressLint("NewApi")
	public FMSWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		enableDebuggingInDebugBuilds();
	}

	/**
	 * Mirrors WebView's deprecated privateBrowsing constructor, which is why this one is also
	 * marked deprecated.
	 */
	@Deprecated
	@SuppressWarnings("deprecation")
	public FMSWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
		enableDebuggingInDebugBuilds();
	}
}
