/*
 * Prepares the application process at startup and answers a few app-wide questions. It first moves
 * a "Components" directory from the app's private files area into the documents path, but only
 * when the target does not yet hold a directory of that name. It then builds the target factory
 * singleton, keeps it as the instance factory and installs the delegate launcher config. It also
 * turns on single-instance book targets and sets the log tag. Other overrides supply the telemetry
 * extra (the customer id), the splash activity as start class and a fixed flavor string.
 */
package org.zalnorix.dynamed.lancher.activity;

import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.MOBLApplication;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.target.config.ConfigFactory;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.zalnorix.dynamed.bll.membersOnly_SP_helper.AuthSession;
import org.zalnorix.dynamed.bll.target.DynaMedDelegateLauncherConfig;

public class DynaMedApplication extends MOBLApplication {

	@Override
	public void onCreate() {
		super.onCreate();
		
		File oldDirectory = new File(FMSApplication.appContext().getFilesDir(), "Components");
		File newDirectory = new File(MOBL.pathForDocuments());
		File needMove = new File(newDirectory, "Components");

		// Move components from the old files location into the documents folder
		if (oldDirectory.exists() && oldDirectory.isDirectory() && (!needMove.exists() || !needMove.isDirectory())) {
			// mkdirs runs first so the rename has an existing parent; the boolean result of
			// renameTo is not checked, so if the move fails the old directory simply stays where
			// it was.
			newDirectory.mkdirs();
			oldDirectory.renameTo(needMove);
		}
		
		// createInstance must run before the getInstance calls below, which all read the instance
		// it builds.
		BaseTargetFactory.createInstance(getApplicationContext());

		instanceFactory = BaseTargetFactory.getInstance();

		BaseTargetFactory.getInstance().setDelegatLauncherConfig( new DynaMedDelegateLauncherConfig());
		
		ConfigFactory.getInstance(getApplicationContext()).setSingleInstanceBookTarget(true);
		setAppLogTag(getPackageName());
	}
	
	@Override
	public JSONObject getAdditionalTelemetryInformation() {
		AuthSession as = AuthSession.getInstance(this);
		// With a session, the returned object holds only "custid"; a JSONException is printed and
		// the object is still returned, while no session gives null.
		if (as != null) {
			JSONObject js = new JSONObject();
			try {
				js.put("custid", AuthSession.getInstance(this).getCustid());
				Log.i(APP_LOG_TAG, "get additional info: js:"+js);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return js;
		}
		
		
		return null;
	}
	

	@Override
	public Class getApplicationStartClass() {
		return SplashScreenActivity.class;
	}

	@Override
	public String getApplicationFLAVOR() {		
		return "production";
	}

}
