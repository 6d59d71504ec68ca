/*
 * Abstract Android application base that, on creation, puts a crash handler that reports to
 * telemetry in front of the system's default handler. It then sets the library build mode from the
 * flavor that the concrete subclass supplies. It keeps the app's chosen locale applied across
 * configuration changes. It supplies push-notification registration settings and payload, and
 * builds the notifications registration URL. On each return to the foreground it starts the net
 * update service if the last successful update is more than an hour old.
 */
package com.zalnolin.mobl;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.net.webservice.FMSWebservice;
import com.zalnolin.fmslib.push.FMSGCMManager;
import com.zalnolin.fmslib.telemetry.FMSTelemetry;
import com.zalnolin.mobl.netUpdate.Updater;
import com.zalnolin.mobl.netUpdate.service.NetUpdateService;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.target.config.ConfigFactory;
import com.zalnolin.mobl.ui.activity.SplashScreenActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class MOBLApplication extends FMSApplication {
	public final static String INSTALL_UPDATE_IN_BACKGROUND = "INSTALL_UPDATE_IN_BACKGROUND";

	protected BaseTargetFactory instanceFactory;

	@Override
	public void onCreate() {
		super.onCreate();
		// The handler records the message and full stack trace as an UncaughtException telemetry
		// entry, then hands the throwable to the handler that was installed before it, so the
		// platform's normal crash handling still runs.
		Thread.UncaughtExceptionHandler _unCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {

				Log.e(APP_LOG_TAG, "crashe message: " + ex.getMessage());
				Map<String, String> additionalMap = new LinkedHashMap<String, String>();
				additionalMap.put("Error message", ex.getMessage());
				StringWriter errors = new StringWriter();
				ex.printStackTrace(new PrintWriter(errors));
				additionalMap.put("Error StackTrace", errors.toString());

				FMSTelemetry.addEntry("UncaughtException", additionalMap);

				// re-throw critical exception further to the os (important)
				defaultUEH.uncaughtException(thread, ex);
			}
		};

		// The previous default must be read before the new handler is installed; reading it
		// afterwards would return the new handler, which would then call itself.
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(_unCaughtExceptionHandler);

		initConfogBuildMode();
	}

	public void initConfogBuildMode() {
		// Only the "qa" flavor maps to "debug"; every other flavor maps to "release".
		ApplicationPDB.BUILD_MODE_APP = (getApplicationFLAVOR()
				.equals("qa") ? "debug" : "release");
	}

	private Thread.UncaughtExceptionHandler defaultUEH;

	abstract public String getApplicationFLAVOR();

	/**
	 * Returns "release" for every flavor, unlike BUILD_MODE_APP, which depends on the flavor in
	 * initConfogBuildMode.
	 */
	public String getBuildType() {
		return "release";

	}

	public Class getApplicationStartClass() {
		return SplashScreenActivity.class;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// When the system reports a locale other than the one the locale manager holds, the
		// resources are updated back to the manager's locale, so a device language change does not
		// replace the app's chosen language.
		if (!newConfig.locale.equals(BaseTargetFactory
				.getInstance().localeManager.getLocale())) {
			Configuration config = new Configuration();
			config.locale = BaseTargetFactory
					.getInstance().localeManager.getLocale();

			getApplicationContext().getResources().updateConfiguration(config,
					getApplicationContext().getResources().getDisplayMetrics());
		}
	}

	public FMSGCMManager.GCMConfig getGCMConfig() {
		FMSGCMManager.GCMConfig gcmConfig = new FMSGCMManager.GCMConfig();

		gcmConfig.SENDER_ID = getString(R.string.senderID);
		gcmConfig.serverUrl = ConfigFactory.getInstance(this)
				.getNotificationRegistrationURL();
		gcmConfig.classStartAppOnNotification = getApplicationStartClass();
		return gcmConfig;

	}

	public void registerLocalBroadcastReceivers() {
		// Each call registers a new receiver instance, so calling it twice delivers each
		// notification broadcast to two receivers.
		LocalBroadcastManager.getInstance(appContext()).registerReceiver(
				new MOBLNotificationReceiver(), new IntentFilter(
						MOBLNotificationReceiver.notificationAction()));
	}

	public JSONObject getAdditionalTelemetryInformation() {
		return null;
	}

	@Override
	public JSONObject getPushNotificationAppData() {
		JSONObject jsonAppData = new JSONObject();
		String subscriptionId = FMSDevice.getSubscriptionId();
		// A failure while filling the object is only printed, and the partly filled object is
		// still returned.
		try {
			jsonAppData.put("mobl-device-identifier", subscriptionId);
			jsonAppData.put("touchpoint-account-identifier", subscriptionId);
			jsonAppData.put("support-refresh-content", "1");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonAppData;
	}

	public String getNotificationsListURL() {
		return new Uri.Builder().scheme(FMSWebservice.FMSWebserviceProtocol())
				.authority(FMSWebservice.FMSWebserviceHostname())
				.appendPath("notifications").appendPath(getAppId())
				.appendPath("1").appendPath("register").build().toString();
	}

	@Override
	protected void applicationDidEnterForeground() {
		super.applicationDidEnterForeground();
		// The threshold is 1000 * 60 * 60 = 3,600,000 ms after the stored time of the last
		// successful net update; for example, after a success at 10:00 a return at 10:30 skips the
		// update check and a return at 11:01 starts it.
		long lastNetUpdateSuccessfulTime = FMSPreferences.preferenceLong(
				FMSPreferences.DEFAULT_PREFERENCES_NAME,
				Updater.kLastSuccessfulNetUpdateDate);
		// call net update only if pass one hour from last net update
		if (Calendar.getInstance().getTimeInMillis() > (lastNetUpdateSuccessfulTime + 1000 * 60 * 60)) {
			try {
				Intent netUpdateIntent = new Intent(appContext(),
						NetUpdateService.class);
				netUpdateIntent.putExtra("event",
						NetUpdateService.ServiceEvent.START_CHECK_UPDATE_AND_INSTALL);
				appContext().startService(netUpdateIntent);
			} catch (Throwable ex) {
				// Any Throwable from starting the service is caught and logged at verbose level,
				// so coming to the foreground does not fail because of the update.
				FMSLog.v("Caught an exception while trying to startService from applicationDidEnterForeground.");
			}
		}
	}

	@Override
	protected void applicationDidEnterBackground() {
		super.applicationDidEnterBackground();
	}

}
