/*
 * Reports each activity lifecycle callback to the FMSApplication singleton so the application is
 * told about this activity's state changes.
 */
package org.zalvatec.absmodel.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zalnolin.fmslib.FMSApplication;

public class BaseAppletFragmentActivity extends FragmentActivity {
	protected FMSApplication application;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// application is assigned only here, so the other callbacks rely on onCreate having run
		// first, which the Android lifecycle ensures.
		application = FMSApplication.getInstance();
		application.onActivityCreated(this, savedInstanceState);
	}

	/**
	 * Apart from onCreate, every callback notifies the application before calling super.
	 */
	protected void onResume() {
		application.onActivityResumed(this);
		super.onResume();
	}

	protected void onPause() {
		application.onActivityPaused(this);
		super.onPause();
	}

	protected void onDestroy() {
		application.onActivityDestroyed(this);
		super.onDestroy();
	}

	protected void onStart() {
		application.onActivityStarted(this);
		super.onStart();
	}

	protected void onStop() {
		application.onActivityStopped(this);
		super.onStop();
	}

	protected void onSaveInstanceState(Bundle outState) {
		application.onActivitySaveInstanceState(this, outState);
		super.onSaveInstanceState(outState);
	}
}
