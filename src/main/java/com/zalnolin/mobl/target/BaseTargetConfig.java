/*
 * Holds the target's settings and device facts, loaded once from string resources, the package
 * manager and a brand-named SharedPreferences file when the object is built. A few flags (first
 * load, TOS shown, updater first send) are written back through FMSPreferences under the name set
 * in initApplicationInformation, so that method must run before those setters. The class also
 * reads help pages from assets, checks the network on a worker thread and works out an icon size
 * from the screen.
 */
package com.zalnolin.mobl.target;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.target.config.ConfigFactory;

import java.io.IOException;
import java.io.InputStream;

public class BaseTargetConfig {

	/**
	 * These are preference keys for the first-load flag. kDidAcceptTOS is not read by the code
	 * here.
	 */
	private static final String kFirstLoad = "firstLoad";
	private static final String kDidAcceptTOS = "isTosAccepted";

	private boolean applicationFirstLoad = true;
	private boolean updaterFirstSend = false;
	private boolean applicationUpdateWasCall = false;
	private boolean isShowTos = true;
	/**
	 * The value 13 holds only until initApplicationInformation overwrites it from READER_VERSION.
	 */
	private  int vReaderVersion = 13;
	private String brandName = "";
	
	private String app_name = "";
	private String app_commit;
	private String softwareVersion;
	private String updateUrl;
	private int verionCode ;
	private boolean isPohone;
	/**
	 * Zero means "not yet computed". getWidthIcon fills it in on first use.
	 */
	private int widthIcon = 0;

	private boolean allowAccountInSystem = false;
	private boolean allowSoftwareActivation = false;
	private boolean allowCatalog = false;
	
	private Context mContext = null;

	@SuppressWarnings("deprecation")
	public BaseTargetConfig(Context conext) {
		super();

		mContext = conext;
		initApplicationInformation(mContext);
	}

	@SuppressWarnings("deprecation")
	public void initApplicationInformation(Context conext) {
		this.mContext = conext;
		// set default preferences container
		FMSPreferences.DEFAULT_PREFERENCES_NAME = mContext.getString(R.string.Brand_Name) + "_Preferences";
		SharedPreferences pref= mContext.getApplicationContext().getSharedPreferences(FMSPreferences.DEFAULT_PREFERENCES_NAME, 0);
		applicationFirstLoad = pref.getBoolean(kFirstLoad, true);
		applicationUpdateWasCall = pref.getBoolean("updateCall", false);
		isShowTos = pref.getBoolean("showTos",true);

		allowAccountInSystem = Boolean.parseBoolean(mContext.getString(R.string.allowAccountInSystem));
		allowSoftwareActivation = Boolean.parseBoolean(mContext.getString(R.string.allowSoftwareActivation));
		allowCatalog  = Boolean.parseBoolean(mContext.getString(R.string.allowCatalog));
		vReaderVersion = Integer.parseInt( mContext.getString(R.string.READER_VERSION));
		brandName = mContext.getString(R.string.Brand_Name);
		app_name = mContext.getString(R.string.app_name);
		app_commit = "512940ed";
		// If the package is not found, the exception is printed and verionCode stays 0 and
		// softwareVersion stays null.
		try {
			verionCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0 ).versionCode;
			softwareVersion = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0 ).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		isPohone = isPhoneDevice();
		// The updater URL is captured once here. isSLSConnection reads this copy, while
		// getUpdaterHost asks ConfigFactory again.
		updateUrl = ConfigFactory.getInstance(mContext).getUpdaterUrl();
	}

	/**
	 * The base is (shorter screen side − 20) / 4. For example, 480 px at density 1.0 gives 115,
	 * which is capped to 114, and 320 px gives 75. Densities of 1.5 and up ignore the base: 1.5
	 * gives 112; 2.0 gives 130 on phones and 200 otherwise; 2.5 and up give 170 on phones and 200
	 * otherwise.
	 */
	private void setWidthIcon(Context context){

		DisplayMetrics mDisplayMetrics = context.getResources().getDisplayMetrics();
		int widthPxels = mDisplayMetrics.widthPixels < mDisplayMetrics.heightPixels ? mDisplayMetrics.widthPixels : mDisplayMetrics.heightPixels;
		float density = context.getResources().getDisplayMetrics().density;
		widthIcon = (widthPxels -20)/4;

		if(density >= 2.5f){
			widthIcon = MOBL.deviceClass() == MOBL.DeviceClass.DeviceClassPhone ?  170 : 200 ;
		}else if(density >= 2.0f){
			widthIcon = MOBL.deviceClass() == MOBL.DeviceClass.DeviceClassPhone ? 130 : 200;
		}else if(density >= 1.5){
			widthIcon = 112;
		}else if(widthIcon > 114){
			widthIcon = 114;

		}
	}

	public String getApp_commit() {
		return app_commit;
	}

	/**
	 * The size bits of screenLayout are compared with 4 and with SCREENLAYOUT_SIZE_LARGE. Any
	 * layout matching neither counts as a phone.
	 */
	private boolean isPhoneDevice(){
		boolean xlarge=((mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
		boolean large=((mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return !(xlarge || large);
	}

	/**
	 * id must be a valid index into application_errors, or the array access throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getError(int id){
		return mContext.getResources().getStringArray(R.array.application_errors)[id];		
	}
	
	public String[] getArrayString(int resouces){
		if(mContext == null){
			return null;
		}
		return mContext.getResources().getStringArray(resouces);
	}

	/**
	 * The size is computed only once, with the first Context passed in. Later calls return the
	 * cached value.
	 */
	public int getWidthIcon(Context context){
		if(widthIcon == 0){
			setWidthIcon(context);
		}
		return widthIcon;
	}

	public String getBrandName() {
		return brandName;
	}

	public int getvReaderVersion() {
		return vReaderVersion;
	}

	public void setvReaderVersion(int vReaderVersion) {
		this.vReaderVersion = vReaderVersion;
	}

	public boolean isAllowCatalog() {
		return allowCatalog;
	}

	public String getSoftwareVersion() {
		return softwareVersion;
	}

	public int getVerionCode() {
		return verionCode;
	}

	public boolean isApplicationFirstLoad() {
		return applicationFirstLoad;
	}

	public String getDeviceSoftwareVersion(){
		return Build.VERSION.RELEASE;
	}
	public String getApplicationName() {
		return app_name;
	}

	public boolean isApplicationUpdateWasCall() {
		return applicationUpdateWasCall;
	}
	public void setApplicationUpdateWasCall(boolean applicationUpdateWasCall) {
		this.applicationUpdateWasCall = applicationUpdateWasCall;
	}
	public  String getDeviceId(){
		return FMSDevice.getSubscriptionId();
	}
	public boolean isUpdaterFirstSend() {
		return updaterFirstSend;
	}
	public boolean isPohone() {
		return isPohone;
	}
	
	public String getServiceEmail(){
		return mContext.getString(R.string.serviceEmail);
	}
	
	public String getSupportEmail(){
		return mContext.getString(R.string.supportEmail);
	}
	
	public boolean isShowTos() {
		return isShowTos;
	}
	
	/**
	 * The value goes into both the field and the preference file, so it is still there after the
	 * app restarts.
	 */
	public void setShowTos(boolean isShowTos) {
		this.isShowTos = isShowTos;
		FMSPreferences.setPreferenceBoolean(
				FMSPreferences.DEFAULT_PREFERENCES_NAME, "showTos", isShowTos);
	}
	/**
	 * The catalog URL must contain "/catalog/". The result runs from there to the end, so
	 * "/app/catalog/news" gives "/catalog/news".
	 */
	public String getProfileName() {
		String catalogUrl = ConfigFactory.getInstance(mContext).getCatalogUrl();
		
		return catalogUrl.substring(catalogUrl.indexOf("/catalog/"));
	}
	public String getUpdaterHost() {
	  return ConfigFactory.getInstance(mContext).getUpdaterUrl();
	}

	/**
	 * The check uses the updater URL saved during initApplicationInformation, not the current
	 * ConfigFactory value.
	 */
	public boolean isSLSConnection() {
		return updateUrl.startsWith("https://");
	}
	public String getNetUpdateVersion() {
		return mContext.getResources().getString(R.string.NETUPDATE_VERSION);
	}

	public void setFirstLoad(boolean firstLoad) {
		applicationFirstLoad = firstLoad;
		FMSPreferences.setPreferenceBoolean(
				FMSPreferences.DEFAULT_PREFERENCES_NAME, kFirstLoad, firstLoad);
	}
	
	/**
	 * The key is prefixed with the subscription id, so each subscription keeps its own flag. This
	 * getter reloads the field from preferences, while isUpdaterFirstSend only returns the cached
	 * field.
	 */
	public boolean getUpdaterFirstSend() {
		updaterFirstSend =  FMSPreferences.preferenceBoolean(FMSPreferences.DEFAULT_PREFERENCES_NAME, FMSDevice.getSubscriptionId() + "_updaterFirstSend");
		return updaterFirstSend;
	}

	public void setUpdaterFirstSend(boolean firstSend) {
		updaterFirstSend = firstSend;
		FMSPreferences.setPreferenceBoolean(FMSPreferences.DEFAULT_PREFERENCES_NAME, FMSDevice.getSubscriptionId() + "_updaterFirstSend", firstSend);
	}

	public boolean isAllowAccountInSystem() {
		return allowAccountInSystem;
	}
	
	/**
	 * A language starting with "fr" uses files/fr/tos.html if the files/fr asset folder has any
	 * entries. Otherwise it uses files/tos.html. Both list and open may throw IOException.
	 */
	public InputStream getInputStramOfTermOfService() throws IOException {
    	String postfixPath = "";
    	String language = BaseTargetFactory.getInstance().localeManager.getLocale().getLanguage();
    	if (language.startsWith("fr")) {
    		String mask = "/fr";
    		if (mContext.getAssets().list("files" + mask).length > 0) {
    			postfixPath = mask;
    		}        	
    	}
		return mContext.getAssets().open("files" + postfixPath + "/tos.html");
	}
     public boolean isAllowSoftwareActivation() {
 		return allowSoftwareActivation;
 	}
     
     /**
      * The check runs on a new thread, and the result arrives as a Message on the handler's
      * thread. arg1 is 1 when a network is connected or connecting. Otherwise arg1 is −1 and obj
      * holds the error_connection text. A null handler gets no message.
      */
     public void isEvalibleInterNetConnection(final Handler handler) {
    	 
    		Runnable runnable= new Runnable() {
    			
    			@Override
    			public void run() {

    				 Message msg = new Message();
					 msg.arg1 = 1;
    		        if (mContext != null) {
    		        	 ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    		         NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
	    		         if (activeNetInfo != null &&  activeNetInfo.isConnectedOrConnecting()) {
	    		             if (handler != null) {
	    		         		handler.sendMessage(msg);
	    		            }
	    		             // This return stops the failure message from also being sent after a
	    		             // success.
	    		             return;
	    		         }

		    		}
    	 			msg.arg1 = -1;
    	 			msg.obj =mContext.getString(R.string.error_connection);
    	 			if (handler != null) {
    	         		handler.sendMessage(msg);
    	            }
    			}
    		};
    		Thread task = new Thread(runnable);
    		task.start();
	}
     
     /**
      * Only the top-level files asset folder is searched for whatsnew.html. A listing error is
      * printed and counts as not found.
      */
     public boolean isWhatNewExist() {
  		try {
  			String[] arr = mContext.getAssets().list("files");
  			for (String string : arr) {
  				if (string.equals("whatsnew.html")) {
  					return true;
  				}
  			}
  		} catch (Exception e) {
  			e.printStackTrace(); 
  		}
  		return false;
	}
     /**
      * This picks the folder with the same French rule as getInputStramOfTermOfService, but opens
      * whatsnew.html.
      */
     public InputStream getInputStramOfWhatNew() throws IOException {
     	String postfixPath = "";
     	String language = BaseTargetFactory.getInstance().localeManager.getLocale().getLanguage();
     	if (language.startsWith("fr")) {
     		String mask = "/fr";
     		if (mContext.getAssets().list("files" + mask).length > 0) {
     			postfixPath = mask;
     		}        	
     	}
 		return mContext.getAssets().open("files" + postfixPath + "/whatsnew.html");
 	}

     /**
      * Returns true when this is the first load or uid_Id is 0, but only if ConfigFactory says the
      * update tab is not shown. For example, first load true with the tab shown gives false.
      */
     public boolean isNeedToBootUpdateActivity(long uid_Id){
    	if((isApplicationFirstLoad() || uid_Id==0) && !ConfigFactory.getInstance(mContext).isShowUpdateTab()){
               return true;
          }
        return false;
 	}

	
  
}
