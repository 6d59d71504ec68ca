/*
 * Captures, once at construction, the device, build, storage and server settings the updater
 * needs, read from the target configuration, storage and locale services, ConfigFactory and the
 * package manager. One instance is published through a static holder that stays null until
 * setSharedUpdateProfile is called, and other updater classes read it from there. urlForRequest
 * turns the stored host and component id plus a request name and parameters into a request URL.
 */
package com.zalnolin.mobl.netUpdate;

import android.content.Context;
import android.content.pm.PackageManager;

import com.zalnolin.mobl.target.BaseTargetConfig;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.target.config.ConfigFactory;

import java.net.URL;
import java.util.Iterator;
import java.util.Map;

public class UpdateProfile {		

	private static UpdateProfile sharedUpdateProfile;

	private String componentId;
	private String serverProfileName;
	private String netUpdateVersion;
	private boolean isSLSConnection;
	private String updateHost;
	private String deviceSoftwareVersion;
	private String productFolderPath;
	private String internalStoragePath;
	private String subscriptionID;
	private int vReaderVersion;
	private String applicationBrendName;
	private String locale;
	private int newsOnDemand;
	private String dbPath;
	private int jReaderMultiIssueLibrary;
	private int build_number;
	private String model_version;
	private String git_commitid;

	/**
	 * Every value is read here and never refreshed, so later configuration changes do not reach
	 * this profile. If the package manager cannot find this package, build_number stays 0 and
	 * model_version stays null.
	 */
	public UpdateProfile(Context context, String app_compnt)
	{
		
		BaseTargetConfig config = BaseTargetFactory.getInstance().getTargetConfig();
		
		serverProfileName 		= config.getProfileName();
		netUpdateVersion 		= config.getNetUpdateVersion();
		isSLSConnection 		= config.isSLSConnection();
		updateHost 				= config.getUpdaterHost(); 				
		deviceSoftwareVersion 	= config.getDeviceSoftwareVersion(); 
		productFolderPath 		= BaseTargetFactory.getInstance().storageFactory.getBaseApplicationFolder().getAbsolutePath();
		dbPath 					= BaseTargetFactory.getInstance().storageFactory.getDatabaseFolder().getAbsolutePath();
		internalStoragePath 	= BaseTargetFactory.getInstance().storageFactory.getInternalStorageAbsolutePath();
		subscriptionID 			= config.getDeviceId();
		vReaderVersion 			= config.getvReaderVersion();
		applicationBrendName 	= config.getBrandName();
		locale 					= BaseTargetFactory.getInstance().localeManager.getLocale().toString(); 
		newsOnDemand 			= ConfigFactory.getInstance(context).getNewsOnDemand();
		jReaderMultiIssueLibrary = ConfigFactory.getInstance(context).getjReaderMultiIssueLibrary();
		try {
			build_number = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			model_version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		git_commitid 			= config.getApp_commit();
		componentId = app_compnt;
	}
	
	public static UpdateProfile getSharedUpdateProfile() {
		
		return sharedUpdateProfile;
		
	}

	public static void setSharedUpdateProfile(UpdateProfile profile) {
		
		sharedUpdateProfile = profile;
	}	
	
	/**
	 * Percent-encodes only the four characters that would break the URL's parameter syntax. The %
	 * sign is replaced first so the %xx codes added after it are not encoded again: "a;b" gives
	 * "a%3bb", whereas replacing % last would turn it into "a%253bb". A null str makes new String
	 * throw NullPointerException, and since urlForRequest calls this outside its try, that
	 * exception reaches its caller.
	 */
	private static String EscapedParamString(String str) {
		
		String escaped = new String(str);
		escaped = escaped.replace("%", "%25");
		escaped = escaped.replace(";", "%3b");
		escaped = escaped.replace("/", "%2f");
		escaped = escaped.replace("?", "%3f");

		return escaped;
	}

	public String getApplicationBrendName() {
		
		return applicationBrendName;
	}	
	
	public String getLocale() {
		
		return locale;
	}	
	
	public URL urlForRequest(String request, Map<String, String> params) {

		String urlParams = "";

		if (params != null) {

			Iterator<String> iterator = params.keySet().iterator();

			while (iterator.hasNext()) {
				String key = iterator.next();

				urlParams += (urlParams.length() > 0) ? ";" : "?";

				urlParams += EscapedParamString(key) + "=" + EscapedParamString(params.get(key));
			}
		}

		URL target = null;

		try {
			
			String comp_id_str = "";
			
			// Without a component id the "!" segment is left out, giving host + "/" + request.
			if(componentId != null)
			{
				comp_id_str = "!"+componentId;
			}
			
			target = new URL(updateHost + comp_id_str + "/"+ request + urlParams);
			
		} catch (Exception e) {
			
			target = null;
			
		}

		return target;
	}

	public String getServerProfileName() {
		return serverProfileName;
	}

	public String getDbPath() {
		return dbPath;
	}

	public String getNetUpdateVersion() {
		return netUpdateVersion;
	}

	public boolean isSLSConnection() {
		return isSLSConnection;
	}

	public String getUpdateHost() {
		return updateHost;
	}

	public String getDeviceSoftwareVersion() {
		return deviceSoftwareVersion;
	}

	public String getProductFolderPath() {
		return productFolderPath;
	}

	public String getInternalStoragePath() {
		return internalStoragePath;
	}

	public String getSubscriptionID() {
		return subscriptionID;
	}

	public int getvReaderVersion() {
		return vReaderVersion;
	}

	public int getNewsOnDemand() {
		return newsOnDemand;
	}

	public int getjReaderMultiIssueLibrary() {
		return jReaderMultiIssueLibrary;
	}

	public int getBuild_number() {
		return build_number;
	}
	
	public String getGit_commitid() {
		return git_commitid;
	}

	public String getModel_version() {
		return model_version;
	}		
	
}
