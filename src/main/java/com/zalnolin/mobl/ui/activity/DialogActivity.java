/*
 * Shows one of three things, chosen in onCreate from the launch extras: a one-button reminder
 * dialog when "reminder" is present, a crash dialog when "UncaughtException" carries a stack
 * trace, and otherwise the updates prompt if the config enables the update tab. The crash path
 * records the trace as a telemetry entry and lets the user force close or send feedback.
 * sendFeedBack writes a report file into the cache's shareable folder and opens an email chooser,
 * attaching the file or putting the trace in the body instead. sendFeedBack sets the
 * feedbackFailed flag, and the feedback button reads it to decide whether to kill the process.
 */
package com.zalnolin.mobl.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.support.v4.content.FileProvider;

import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.telemetry.FMSTelemetry;
import com.zalnolin.fmslib.ui.FMSActivity;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.target.config.ConfigFactory;
import com.zalnolin.mobl.ui.DialogHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class DialogActivity extends FMSActivity {
	
	public static final String CLASS_KEY = "org.programus.android.floatings.SourceClass";
	
	public static final String RESULT_KEY = "org.programus.android.floatings.DialogActivity.Result";
	
	public static final int RESULT_CANCEL = 0;
	
	public static final int RESULT_OK = 1;
	
	/**
	 * Set when building or starting the email chooser throws; it is never cleared, so once it is
	 * set the feedback button no longer kills the process and the failure toast stays visible.
	 */
	private boolean feedbackFailed;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ApplicationPDB.configActivity(this);
		final Bundle extras = getIntent().getExtras();
		// The reminder branch is tested first, so when both keys are present only the reminder
		// dialog is shown.
		if (extras != null && extras.containsKey("reminder")) {
			Dialog dialogReminder = new Dialog(this, R.style.DialogStyle);
			dialogReminder.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogReminder.setContentView(R.layout.lancher_one_btn_dialog);				
			TextView dialogReminderTitle = (TextView) dialogReminder.findViewById(R.id.dialog_title);
			dialogReminderTitle.setText(this.getString(R.string.reminder_title));
			dialogReminderTitle.setVisibility(View.VISIBLE);
			TextView reminderMessage = (TextView) dialogReminder.findViewById(R.id.dialog_error_msg);
			reminderMessage.setText(this.getString(R.string.reminder_content_1) + " " +
					this.getString(R.string.app_name) + " " + this.getString(R.string.reminder_content_2));
			reminderMessage.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
			final Button closeReminder_btn = (Button) dialogReminder.findViewById(R.id.dialog_Button_close);
			closeReminder_btn.setText(this.getString(R.string.reminder_btn));
			closeReminder_btn.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					DialogActivity.this.finish();
					DialogActivity.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				}
			});				
			dialogReminder.show();
		} else if (extras != null && extras.containsKey("UncaughtException")) {
			// LinkedHashMap keeps the telemetry parameters in insertion order.
			Map<String, String> params = new LinkedHashMap<String, String>();
			params.put("Error StackTrace", extras.getString("UncaughtException"));
			FMSTelemetry.addEntry("UncaughtException", params);

			final Dialog dialogErrorCatched = new Dialog(this, R.style.DialogStyle);
			dialogErrorCatched.setContentView(R.layout.lancher_yes_no_dialog);
			dialogErrorCatched.setTitle("Sorry!");
			TextView tvErrorMsg = (TextView) dialogErrorCatched.findViewById(R.id.dialog_error_msg);
			String errorMsg = "The application " + this.getResources().getString(R.string.app_name) + " has stopped unexpectly. Please try again.";
			tvErrorMsg.setText(errorMsg);
			tvErrorMsg.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
			Button close_btn = (Button) dialogErrorCatched.findViewById(R.id.dialog_Button_yes);
			Button sendRepo_btn = (Button) dialogErrorCatched.findViewById(R.id.dialog_Button_no);
			close_btn.setText("Force close");
			close_btn.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Kills this app's process at once, without finishing the activity first.
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			});
			sendRepo_btn.setText("Send feedback");
			sendRepo_btn.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flag is read right after the call returns, so the process is killed only
					// when the chooser started without an exception.
					sendFeedBack("Uncaught Exception", "", extras.getString("UncaughtException"));
					if (!feedbackFailed)
						android.os.Process.killProcess(android.os.Process.myPid());
				}
			});
			dialogErrorCatched.show();
						
		} else {
			// Reached when there are no extras or neither key is present.
			ConfigFactory configFactory = ConfigFactory.getInstance(this);
			if (configFactory.isShowUpdateTab()) 
				DialogHelper.showPromptAvalibleUpdatesFromService(this);
		}
	}

	/**
	 * Builds a plain-text report with device id, model, OS release, app version and the trace,
	 * writes it to a file, then sends it by email; a failed write only prints the error and falls
	 * back to sending the trace inside the message body.
	 */
	public void sendFeedBack(String subject, String content, String errorStackTrace) {		
		String filePath;				
		// The mail app reads the report through the file provider, which shares the cache's
		// "shareable" folder only.
		File pathDownload = new File(getCacheDir(), "shareable");
		pathDownload.mkdirs();
		
		// The current time in milliseconds keeps each report's file name distinct, as in
		// errorDeteails_<millis>.txt.
		filePath = pathDownload + "/errorDeteails_" + System.currentTimeMillis() + ".txt";
		boolean reportWritten = false;

		try {
			String serverReport = "Device id:" + FMSDevice.getSubscriptionId() + System.getProperty("line.separator");
			serverReport += "Model:" + android.os.Build.MODEL + System.getProperty("line.separator");
			serverReport += "Operating system: Android_" + android.os.Build.VERSION.RELEASE + System.getProperty("line.separator");
			// If the package lookup throws NameNotFoundException, no file is written and
			// reportWritten stays false.
			serverReport += "App version:" + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName + " / "
					+ "512940ed[" + ApplicationPDB.BUILD_MODE_APP + "]";

			serverReport += System.getProperty("line.separator") + "Error Stack Trace:" + System.getProperty("line.separator");
			serverReport += errorStackTrace;

			File file = new File(filePath);
			FileWriter fw = new FileWriter(file);
			// The finally block closes the writer even when write throws; the IOException still
			// reaches the outer catch.
			try {
				fw.write(serverReport);
			} finally {
				fw.close();
			}
			// Only reached after both write and close succeed.
			reportWritten = true;

		} catch (IOException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		try {
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			String[] mails = new String[] { this.getString(R.string.serviceEmail) };
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, mails);
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			if (reportWritten) {
				// The file goes out as a content URI from the FileProvider authority, and the
				// read-grant flag lets the chosen mail app open it.
				emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getString(R.string.share_fileprovider), new File(filePath)));
				emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			// Without an attachment the trace is appended to the body so it is not lost; with
			// content "" the body becomes a line separator followed by the trace.
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, reportWritten ? content
					: content + System.getProperty("line.separator") + errorStackTrace);
			this.startActivity(Intent.createChooser(emailIntent, this.getString(R.string.device_choose_email_client)));
		} catch (Exception e) {
			feedbackFailed = true;
			Toast.makeText(this, "Unable to send feedback.", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Finishes this activity; when doGoToUpdateTab is true it first starts LancherTabActivity with
	 * "redirectToUpdate", which that activity's onNewIntent turns into opening the updates tab.
	 */
	public void returnResult(boolean doGoToUpdateTab){
		Intent callerIntent = getIntent();
		if (doGoToUpdateTab == true) {
			Intent updateTabIntent = 
				new Intent(this, LancherTabActivity.class);
			updateTabIntent.putExtra("redirectToUpdate", true);
			startActivity(updateTabIntent);
		}
		finish();
	}
}
