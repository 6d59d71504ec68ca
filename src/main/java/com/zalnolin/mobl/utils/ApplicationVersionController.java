/*
 * Detects whether the installed app version differs from the version name last saved in shared
 * preferences. The single instance is built lazily and reads both values once. isVersionChanged
 * stays fixed until the process restarts. Callers check for a change, do their work, then call
 * saveNewVersionName so that the next launch sees no change.
 */
package com.zalnolin.mobl.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;

public class ApplicationVersionController {
	
	private static ApplicationVersionController applicationVersionController = null;
	private boolean isVersionChanged = false;
	
	private final static String preferenceName 		= "ApplicationVersionController";
	
	private static final String keyPrefVersionName = "currentVersionName";
	
	private String previousVersionName = null;
	private String versionName         = null;

	
	/**
	 * Synchronized so that concurrent first calls create and initialise only one instance, using
	 * the application context.
	 */
	public static synchronized ApplicationVersionController getInstance() {
		if(applicationVersionController == null) {
			applicationVersionController = new ApplicationVersionController();
			applicationVersionController.initApplicationVersionController(FMSApplication.appContext());
		}
		return applicationVersionController;
	}
	
	public void initApplicationVersionController(Context context) {
		Log.d(preferenceName, "initApplicationVersionController");
		SharedPreferences settings = (SharedPreferences) context.getApplicationContext().getSharedPreferences(preferenceName, 0);
		// The default is "" for a first run, so a first install counts as a version change.
		previousVersionName = settings.getString(keyPrefVersionName, "");
		
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName( ), 0).versionName;
			Log.d(preferenceName, "versionName is "+versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}		
		
		// Compares the previous name against the current one, so a stored "1.2" and an installed
		// "1.3" give true.
		isVersionChanged = previousVersionName.equals(versionName) ? false : true;
	}
	
	public String getCurrentVersionName() {
		return versionName;
	}
	public String getPreviousVersionName() {
		return previousVersionName;
	}
	public boolean isVersionChanged() {
		return isVersionChanged;
	}
	
	public void saveNewVersionName( Context context) {
		Log.d(preferenceName, "saveNewVersionName: "+versionName);
		SharedPreferences settings = (SharedPreferences) context.getApplicationContext().getSharedPreferences(preferenceName, 0);
		SharedPreferences.Editor editor = settings.edit();
		// Stores the current name, which after this is what the next initialisation treats as the
		// previous version.
		editor.putString(keyPrefVersionName, versionName);
		editor.commit();
	}

}
