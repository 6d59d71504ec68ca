/*
 * Keeps the install time and the last update time as millisecond strings in a shared-preferences
 * file named after the brand string, and uses them to decide when to ask NetUpdateService to check
 * for updates. startCheckingLastUpdatesTime is the entry point: with no recorded update it shows a
 * one-time download dialog and checks at once; otherwise it picks the first-period or base
 * frequency by days since install. The single instance is built by the first getInstance(Context)
 * call and keeps that context, which the casts require to be a LancherTabActivity for the dialog
 * button and an Activity for the reminder message.
 */
package com.zalnolin.mobl.reminder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.netUpdate.service.NetUpdateService;
import com.zalnolin.mobl.target.config.ConfigFactory;
import com.zalnolin.mobl.ui.activity.DialogActivity;
import com.zalnolin.mobl.ui.activity.LancherTabActivity;

public class ReminderManager {

	private static final String KEY_SHOWED_DOWNLOAD = "key_showedContentDownload";
	/**
	 * Set only by getInstance(Context); getInstance() returns null until that has run.
	 */
	private static ReminderManager mInstance;
	public String PREF_FILE_NAME;
	private Context mContext;
	public Dialog dialogContentDownlod;

	public ReminderManager(Context context) {
		this.mContext = context;
		// The Brand_Name resource doubles as the preferences file name, read once here.
		this.PREF_FILE_NAME = context.getResources().getString(R.string.Brand_Name);
	}

	/**
	 * Later calls ignore their argument and return the first instance; setmContext is the way to
	 * switch the stored context.
	 */
	public static ReminderManager getInstance(Context context) {
		if (mInstance == null)
			mInstance = new ReminderManager(context);
		return mInstance;
	}

	public Context getmContext() {
		return mContext;
	}

	public void setmContext(Context mContext) {
		this.mContext = mContext;
	}

	public static ReminderManager getInstance() {
		return mInstance;
	}

	/**
	 * Returns 0 when nothing is stored or the stored string does not parse as a number, and
	 * callers treat 0 as never updated.
	 */
	public long getLastUpdatesTime() {
		final SharedPreferences prefs = mContext.getApplicationContext().getSharedPreferences(this.PREF_FILE_NAME, Context.MODE_PRIVATE);
		long lastUpdatesTime = 0;
		try {
			if (prefs.contains("lastUpdatesTime")) {
				lastUpdatesTime = Long.valueOf(prefs.getString("lastUpdatesTime", "0"));

			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return lastUpdatesTime;// Value in millis
	}

	/**
	 * Stored as a string rather than a long, matching how getLastUpdatesTime parses it back;
	 * commit writes synchronously.
	 */
	public void setLastUpdatesTime(long dateMilis) {
		final SharedPreferences prefs = mContext.getApplicationContext().getSharedPreferences(this.PREF_FILE_NAME, Context.MODE_PRIVATE);
		Log.v(FMSApplication.APP_LOG_TAG, ApplicationPDB.LOG_TAG + ": set new updated date = " + dateMilis);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("lastUpdatesTime", String.valueOf(dateMilis));
		editor.commit();

	}

	public void showDialogDownloadContent(final Context context) {
		// The shown flag lives in the default FMS preferences, not the brand file, and once set
		// the dialog is never built again.
		boolean showedContentDownload = FMSPreferences.preferenceBoolean(FMSPreferences.DEFAULT_PREFERENCES_NAME, KEY_SHOWED_DOWNLOAD);

		if (!showedContentDownload) {
			dialogContentDownlod = new Dialog(context, R.style.DialogStyle);
			dialogContentDownlod.setTitle(context.getString(R.string.dialog_dwn_title));
			dialogContentDownlod.setContentView(R.layout.lancher_one_btn_dialog);

			TextView text = (TextView) dialogContentDownlod.findViewById(R.id.dialog_error_msg);
			text.setText(context.getString(R.string.dialog_dwn_msg));
			text.setGravity(Gravity.CENTER);

			Button button = (Button) dialogContentDownlod.findViewById(R.id.dialog_Button_close);
			button.setText(context.getString(R.string.dialog_dwn_btn));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the update screen through the manager's stored context, not the
					// context passed in, so the stored context has to be a LancherTabActivity.
					dialogContentDownlod.dismiss();
					((LancherTabActivity) ReminderManager.this.mContext).startUpdateActivity(2);
				}
			});
			dialogContentDownlod.show();

			// Marked as shown right after show(), whether or not the user ever taps the button.
			FMSPreferences.setPreferenceBoolean(FMSPreferences.DEFAULT_PREFERENCES_NAME, KEY_SHOWED_DOWNLOAD, true);
		}
	}

	public void checkNeedReminderShow() {

		showMessageNeedUpdate(mContext);

	}

	public void startCheckingLastUpdatesTime() {

		// Nothing at all happens when the target config hides the update tab.
		if (ConfigFactory.getInstance(FMSApplication.appContext()).isShowUpdateTab()) {

			long lastedUserUpdate = getLastUpdatesTime();
			if (lastedUserUpdate != 0) {

				long currentTime = System.currentTimeMillis();
				// daysFromInstallation is whole days, while daysFromLastedUpdate holds
				// milliseconds and is compared against DaysToMillis of a frequency. With no stored
				// install date the install time reads as 0, so the day count is huge and the base
				// frequency applies. If notification_first_period were 7 and the app was installed
				// 3 days ago, frequency_first would be used instead.
				long daysFromInstallation = MillisToDays(currentTime - getFirstAppInstallData());
				long daysFromLastedUpdate = currentTime - lastedUserUpdate;

				if (daysFromInstallation >= Integer.parseInt(mContext.getString(R.string.notification_first_period))) {
					if (daysFromLastedUpdate >= DaysToMillis(Integer.parseInt(mContext.getString(R.string.frequency_base)))) {
						startCheckForUpdates();
					}
				} else {
					if (daysFromLastedUpdate >= DaysToMillis(Integer.parseInt(mContext.getString(R.string.frequency_first)))) {
						startCheckForUpdates();
					}
				}
			} else {

				// No update recorded yet: show the one-time download dialog and check immediately.
				showDialogDownloadContent(mContext);
				startCheckForUpdates();
			}
		}
	}

	private void startCheckForUpdates() {
		Intent serviceWs = new Intent(mContext, NetUpdateService.class);
		serviceWs.putExtra("event", NetUpdateService.ServiceEvent.START_CHECK_UPDATE);
		mContext.startService(serviceWs);
	}

	private long MillisToDays(long millis) {
		// Integer division truncates, so 47 hours gives 1 day.
		return (int) (millis / (1000 * 60 * 60 * 24));
	}

	/**
	 * Posts to the UI thread through the Activity cast, then opens DialogActivity in a new task
	 * with reminder set to 1.
	 */
	private void showMessageNeedUpdate(final Context context) {
		((Activity) context).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(context, DialogActivity.class);

				intent.putExtra("reminder", 1);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);

			}
		});

	}

	public interface onNeedUpdates {
		public void showMessageNeedUpdate(Context context);
	}

	/**
	 * Overwrites any earlier value with the current time, so calling it again resets the install
	 * date.
	 */
	public void setFirstAppInstallData() {
		final SharedPreferences prefs = mContext.getApplicationContext().getSharedPreferences(this.PREF_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("firstAppInstallDate", String.valueOf(System.currentTimeMillis()));
		editor.commit();
	}

	public long getFirstAppInstallData() {
		final SharedPreferences prefs = mContext.getApplicationContext().getSharedPreferences(this.PREF_FILE_NAME, Context.MODE_PRIVATE);
		long firstAppInstallDate = 0;

		if (prefs.contains("firstAppInstallDate")) {
			// The default here is never reached because contains() was checked first; a missing
			// key yields 0.
			firstAppInstallDate = Long.valueOf(prefs.getString("firstAppInstallDate", String.valueOf(System.currentTimeMillis())));
		}
		return firstAppInstallDate;
	}

	private long DaysToMillis(int days) {
		// Casting to long before multiplying keeps the product from overflowing int: 30 days is
		// 2,592,000,000 ms, past Integer.MAX_VALUE.
		return (long) days * 1000 * 60 * 60 * 24;
	}
}
