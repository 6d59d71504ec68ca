/*
 * Runs the startup sequence: it drops duplicate instances, checks external storage, then uses a
 * background task to wipe storage on a first load and refresh components. When the task ends,
 * either the terms dialog shows or startLaunchApplication runs at once, and that method picks the
 * next screen. A "login" link in the launch intent triggers token authentication first. Otherwise
 * an invalid session leads to LoginActivity, and a valid one passes the expiration reminder check
 * before the launcher or update activity starts. The launch intent's data string is kept in a
 * field, cleared once used for login, and otherwise forwarded in a bundle.
 */
package org.zalnorix.dynamed.lancher.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.mobl.reminder.ReminderManager;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.DialogHelper;
import com.zalnolin.mobl.utils.TosManager;

import org.json.JSONObject;
import org.zalvatec.absmodel.ui.activity.BaseAppletActivity;
import org.zalvatec.component.vreader.R;
import org.zalnorix.dynamed.bll.membersOnly_SP_helper.AuthSession;

public class SplashScreenActivity extends BaseAppletActivity {

	private FirstRunAsynkTask firstRunAsynkTask;
	private Dialog dialogBoxTOS;
	
	private TextView textViewStatus;

	public boolean isDialogTOSShow = false;
	/**
	 * Data URI of the launch intent as a string; null or empty when the app was started without a
	 * link.
	 */
	private String dataString;
	AuthSession authSession;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.lancher_loading);
		AuthSession.getInstance(this).getHandler();
		
		final Intent intent = getIntent();
		dataString = intent.getDataString();
		
		// A non-root instance started without a link finishes at once, leaving the earlier
		// instance to carry on; one started with a link is still processed.
		if (!this.isTaskRoot() && (dataString == null || dataString.length() == 0)) { // Second time run
		    // If not root, skip process for old instance
		    finish();
		    return;
		}
		
		ApplicationPDB.configActivity(this);
		
		ApplicationPDB.getInstance(this);
		
		authSession = AuthSession.getInstance(getApplicationContext());
		textViewStatus = (TextView)findViewById(R.id.TextViewStatus);

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// Starts the task only when no terms dialog is showing and this instance has not
			// created a task yet.
			if ((dialogBoxTOS == null || !dialogBoxTOS.isShowing()) && firstRunAsynkTask == null) {
				firstRunAsynkTask = new FirstRunAsynkTask();
				// From API 11 the task runs on the thread pool executor explicitly; older versions
				// use execute with a dummy argument.
				if (Build.VERSION.SDK_INT >= 11) firstRunAsynkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				else firstRunAsynkTask.execute("");
			}
		}
		else {
			// Without mounted external storage no task runs and only the no-SD-card message
			// appears.
			DialogHelper.showMessageNoSDCard(this);
		}
	}

    @Override
	protected void onStart() {
		super.onStart();
		textViewStatus.setText(R.string.splash_screen_loading);
		
	}

	/**
	 * Shows the terms dialog (TosManager). Accept goes on with the launch; cancel marks the next
	 * start as a first load and ends the app.
	 */
	public void showTermOfService(Context context) {

		dialogBoxTOS = TosManager.showTermOfService(this, new TosManager.OnTosDialogPostback() {

			@Override
			public void onTosAgree() {
				startLaunchApplication();
			}

			@Override
			public void onTosCancel() {
				// Marks the next start as a first load, so FirstRunAsynkTask wipes storage then.
				BaseTargetFactory.getInstance().getTargetConfig().setFirstLoad(true);
				System.exit(0);
				BaseTargetFactory.getInstance().storageFactory.cleanApplicationStorage();
			}
		});
	}

	class FirstRunAsynkTask extends AsyncTask<String, Void, Void> {

		@Override
		protected synchronized Void doInBackground(String... params) {
			Log.e(FMSApplication.APP_LOG_TAG, "AsynkTask: ============================");
			// On a first load storage is cleared before the component refresh, so the refresh
			// works on the cleaned state.
			if (BaseTargetFactory.getInstance().getTargetConfig().isApplicationFirstLoad()) {
				BaseTargetFactory.getInstance().storageFactory
						.cleanApplicationStorage();
			}

			BaseTargetFactory.getInstance()
					.refreshComponentManagerComponents();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after the background work; with terms enabled, the dialog's
			// accept path calls the same startLaunchApplication.
			if (BaseTargetFactory.getInstance().getTargetConfig().isShowTos() == false) {
				startLaunchApplication();
			} else {
				showTermOfService(SplashScreenActivity.this);
			}
		}
	}

	private void startLaunchApplication() {
		if (dataString != null && dataString.length() > 0 && "login".equals(Uri.parse(dataString).getHost())) {
			Uri uri = Uri.parse(dataString);
			if (uri.getHost().equals("login")) {
				authSession.authenticateWithToken( uri.getLastPathSegment(), new AuthSession.AuthenticationPostBack() {
					
					@Override
					public void startAuthenticate() {
						textViewStatus.setText("Authenticating...");
					}
					
					@Override
					public void authenticationSuccess(JSONObject obj) {

						textViewStatus.setText("Success!");
						// Clearing dataString before calling startLaunchApplication again makes
						// the second pass take the session branch instead of authenticating again.
						dataString = null;
						startLaunchApplication();
					}
					
					@Override
					public void authenticationError(String errorMessage, String errorTitle) {
						DialogHelper.showErrorWindow(errorMessage, errorTitle, SplashScreenActivity.this, new Handler() {
							@Override
							public void handleMessage(Message msg) {
								// On failure the link is dropped and the login screen opens once
								// the error window's handler fires.
								dataString = null;
								startLoginActivity();
							}
						});
					}
				});
			}
		}
		else {
			if (!authSession.isValid(this)) {
				startLoginActivity();
			}
			else {
				// The launcher starts only when the reminder check calls this handler back.
				authSession.checkExpirationReminder(this, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						startLauncherActivity();
					}
				});
			}
		}
		
	}
 
	private void startLoginActivity() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	private void startLauncherActivity() {
		ReminderManager reminderManager = ReminderManager.getInstance(this);
		long lastUpdatesTime = reminderManager.getLastUpdatesTime();
		// A last update time of 0, or a first load, sends the user through the update activity
		// before the launcher.
		if (BaseTargetFactory.getInstance().getTargetConfig().isApplicationFirstLoad() == false && lastUpdatesTime != 0) {
			// Any other link goes on to the launcher, which opens the component it names.
			Bundle b = new Bundle();
			if (dataString != null && dataString.length() > 0) b.putString("dataString",dataString);
			BaseTargetFactory.getInstance().getDelegateStartApplicationModules().startLauncherActivityInNewTask(getApplicationContext(),b);
			finish();
		} else {
			startUpdateActivity();
		}
	}
	
	private void startUpdateActivity() {
		Bundle b = new Bundle();
		if (dataString != null && dataString.length() > 0) b.putString("dataString",dataString);
		// Passes false for this key, while LoginActivity passes true.
		b.putBoolean("startLauncherInNewTask", false);
		BaseTargetFactory.getInstance().getDelegateStartApplicationModules().startUpdateActivity(this,b);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back asks for exit confirmation instead of closing the activity.
		DialogHelper.ShowMessageWindowExit(SplashScreenActivity.this, getString(R.string.splash_screen_Do_you_exit));
	}

}
