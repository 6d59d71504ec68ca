package com.zalnolin.mobl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.xml.plist.PListFile;
import com.zalnolin.fmslib.xml.plist.domain.Dict;
import com.zalnolin.mobl.catalog.AccountClass;
import com.zalnolin.mobl.target.BaseTargetFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MOBL {
	private static MOBLConfig config;

	public static enum DeviceClass
	{
		DeviceClassPhone,
		DeviceClassTablet,
		DeviceClassUnknown;
	}
	private static DeviceClass deviceClass = DeviceClass.DeviceClassUnknown;
	
	public static enum MOBLMode {
		MOBLModeStandalone,
		MOBLModeComponent,
		MOBLModeBakerContainer,
		MOBLModeRainierContainer,
		MOBLModeUnknown,
	};
	private static MOBLMode moblMode = MOBLMode.MOBLModeUnknown;
	
	// Application string. Specifically, the name of the brand value.
	static public String product() {
		return FMSApplication.appContext().getResources().getString(R.string.Brand_Name);
	}
	
	// The URL scheme the application claims for itself, read from the resources.
	static public String currentURLScheme() {
		return FMSApplication.appContext().getResources().getString(R.string.MOBL_URL_SCHEME);
	}
	
	// A device identifier (the subscription id of the device)
	static public String deviceIdentifier() {
		return FMSDevice.getSubscriptionId();
	}
	
	// Returns the class of the device. Phone, tablet, etc.
	static public DeviceClass deviceClass() {
		// Unknown always resolves to phone. Tablet is never chosen here.
		if(deviceClass == DeviceClass.DeviceClassUnknown) {
			deviceClass = DeviceClass.DeviceClassPhone;
		}
		return deviceClass;
	}
	
	// What mode MOBL is running in. Baker, framework, etc.
	static public MOBLMode moblMode() {
		// Cached after the first call. Baker is set before reading, so a missing asset, parse
		// error or absent key all leave Baker, and no later call retries.
		if (moblMode == MOBLMode.MOBLModeUnknown) {
			try {
				moblMode = MOBLMode.MOBLModeBakerContainer;
				Dict plistRoot = (Dict) PListFile.PList(MOBL.inputStreamForURL(Uri.parse("file:///android_asset/files/config.plist"))).getRootElement();
				
				//default = BakerMode
				
				com.zalnolin.fmslib.xml.plist.domain.Integer modeInteger = plistRoot.getConfigurationInteger("MOBLMode");
				if (modeInteger != null) {
					int modeValue = modeInteger.getValue();
					// The plist integer is matched against enum ordinals: 0 standalone, 1
					// component, 3 Rainier. 2 or any other value keeps Baker. Reordering MOBLMode
					// changes what the config means.
					if(modeValue == MOBLMode.MOBLModeStandalone.ordinal()) {
						moblMode = MOBLMode.MOBLModeStandalone;
						
					} else if(modeValue == MOBLMode.MOBLModeComponent.ordinal()) {
						moblMode = MOBLMode.MOBLModeComponent;
						
					} else if(modeValue == MOBLMode.MOBLModeRainierContainer.ordinal()) {
						moblMode = MOBLMode.MOBLModeRainierContainer;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return moblMode;
	}

	// What language the application UI has
	static public String interfaceLanguage() {
		return "en";
	}
	
	// What language the user wants their interface language to be
	static public String userLanguage() {
		return "en";
	}
	
	// Does this framework support Netupdate?
	static public boolean doesSupportNetupdate() {
		return true;
	}
	
	// The ratio between pixel measurements and dp measurements.
	static public float screenDensity() {
		return FMSApplication.appContext().getResources().getDisplayMetrics().density;
	}
		
	// Parses a color, accepting a "0x" prefix in place of "#".
	// Returns transparent if the color can't be parsed.
	public static int parseColor(String colorString) {
		if (colorString.startsWith("0x")) {
			// Every "0x" is replaced, e.g. "0xFF0000" becomes "#FF0000".
			colorString = colorString.replace("0x", "#");
		}
		
		try {
			return Color.parseColor(colorString);
		} catch (Exception e) {
			return Color.TRANSPARENT;
		}
	}
	
    private static File fileForComponentLicenses() {
      return new File(fileForDocuments(), "Licenses");
    }
	
	// On devices which have a normal file system, a path to 
	// store new component licenses
    static public String pathForComponentLicenses() {
	    return fileForComponentLicenses().getAbsolutePath();
	}
	
	// A URL to store new component licenses
    static public Uri urlForComponentLicenses() {
        return Uri.fromFile(fileForComponentLicenses());
    }
	
	private static File fileForDocuments() {
		return new File(FMSApplication.appContext().getFilesDir(), "Documents");
    }
	
	// On devices which have a normal file system, the root
	// of the documents directory
	static public String pathForDocuments() {
	    return fileForDocuments().getAbsolutePath();
	}
	
	// The root of the documents directory
	static public Uri urlForDocuments() {
        return Uri.fromFile(fileForDocuments());
    }
	
	// A path to the Caches directory
	static public String pathForCaches() {
	    return FMSApplication.appContext().getCacheDir().getAbsolutePath();
	}
	
	// A URL to the Caches directory
	static public Uri urlForCaches() {
        return Uri.fromFile(FMSApplication.appContext().getCacheDir());
    }
	
	// A URL to the Prompts directory
	static public Uri uriForPrompts() {
	    return Uri.withAppendedPath(urlForDocuments(), "PromptsData");
	}
		
	// A directory to store installed components
	private static File fileForInstalledComponents() {
		return new File(fileForDocuments(), "Components");
    }
	
	// The directory to store installed components
	static public Uri urlForInstalledComponents() {
		return Uri.fromFile(fileForInstalledComponents());
    }
	
	// Opens an InputStream for a file URL. URLs under /android_asset/
	// are read from the application's assets.
	static public InputStream inputStreamForURL(Uri url) throws Exception {
		// normalizeScheme lowercases the scheme, so "FILE:" matches too.
		url = url.normalizeScheme();
		String inputScheme = url.getScheme();
		String fileName = url.getPath();
		
		InputStream inputStream;
		if (inputScheme.equals("file")) {			
			if (fileName.startsWith("/android_asset/")) {
				fileName = fileName.replaceFirst("/android_asset/", "");
				inputStream = FMSApplication.appContext().getAssets().open(fileName);
			} else {
				inputStream = new FileInputStream(fileName);
			} 
		} else {
			// Only file URLs are supported. Any other scheme throws.
			throw new Exception("Unexpected URL scheme: " + inputScheme);
		}

		return inputStream;
	}
	
	// Returns true if Android knows a suitable handler for this URL.
	static public boolean canOpenURL(Uri url) {
		Intent openUrlHandlerIntent = new Intent(Intent.ACTION_VIEW);
		openUrlHandlerIntent.setData(url);
		List<ResolveInfo> urlResources = FMSApplication.appContext().getPackageManager().queryIntentActivities(openUrlHandlerIntent, 0);
		boolean hasUrlHandlerActivity = (urlResources.size() > 0);
		return hasUrlHandlerActivity;
	}

	// Returns true if an embedded WebView can reasonably display this
	// URL.
	static public boolean isURLDisplayableInWebview(Uri url) {
		String scheme = url.getScheme();
		// Scheme comparison is case-sensitive, so "HTTP" returns false.
		if(scheme.equals("file")) return true;
		if(scheme.equals("http")) return true;
		if(scheme.equals("https")) return true;
		if(scheme.equals("about")) return true;
		
		return false;
	}
		
	// Creates the user info file and returns it.
	public static File getUserInfoFile(Context context, File parentDir) {
		// Returns null if writing fails or the package lookup fails.
		File file = null;
		try {
			// Content is built before the file is opened, so a lookup failure creates no file.
			String content = getUserInfoContent(context) + getInstalledComponentContent(context);

			file = new File(parentDir, "userInfo.txt");
			FileWriter writer = new FileWriter(file);
			writer.write(content);
			writer.close();
			// ownerOnly false makes the file readable by all, not just this app.
			file.setReadable(true, false);

		} catch (IOException e) {
			e.printStackTrace();

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return file;
	}

	// Returns the device and user part of the user info file
	public static String getUserInfoContent(Context context) throws PackageManager.NameNotFoundException {
		String newline = System.getProperty("line.separator");

		String deviceId = FMSDevice.getSubscriptionId();
		String model = Build.MODEL;
		String operatingSystem = "Android_" + Build.VERSION.RELEASE;

		PackageInfo package_info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		String appVersion = package_info.versionName;

		String content = "Device id:" + deviceId + newline
				+ "Model:" + model + newline
				+ "Operating system:" + " " + operatingSystem + newline
				+ "App version:" + appVersion + " / 512940ed[" + ApplicationPDB.BUILD_MODE_APP + "]" + newline;

		String username = AccountClass.getInstance(context.getApplicationContext()).getEmail();
		// The line is omitted when the email is empty.
		if (username.length() != 0) {
			content += "Netupdate user: " + username + newline;
		}

		return content;
	}
	
	public static String getInstalledComponentContent(Context context) throws PackageManager.NameNotFoundException {
		String newline = System.getProperty("line.separator");
		String content = "Installed components:" + newline;

		ArrayList<MOBLComponent> components = BaseTargetFactory.getInstance().componentManager().components();
		Date now = new Date();
		for (MOBLComponent c : components) {
			// Bundled and unknown-location components are left out.
			if (c.location() == ComponentLocation.ComponentLocationInstalled) {
				String id = c.identifier();
				String name = c.name();
				MOBLComponentLicense license = c.license();

				content += "    " + name + "(" + id + ")";

				if (license != null) {
					boolean expired = false;
					String licenseType = license.licenseType().toString();
					Date expiry = null;
					
					// For LicenseTypeUnknown, expiry stays null and prints as "null", never marked
					// expired.
					if (license.licenseType() != LicenseTypes.LicenseTypeUnknown) {
						expiry = license.subscriptionEnd();
						// Expired only if now is strictly after subscriptionEnd.
						expired = now.after(expiry);
					}
					
					content += "[license type:" + licenseType + ", expiry date: " + expiry;
					if(expired) content += " (expired)";
					content += "]" + newline;
										
				} else {
					content += "[no license]" + newline;
				}
			}
		}

		return content;
	}
	
	// Returns a boolean from the app configuration or the default.
	// Deprecated: use config() instead.
	@Deprecated
	static public boolean getBooleanFromAppDictionary(String key, boolean defaultValue) {
		Log.d("MOBL", "getBooleanFromAppDictionary is deprecated, use config()");
		return MOBL.config().booleanForKey(key, defaultValue);
	}

	public static MOBLConfig config() {
		// Built once on first use from the same config.plist asset that moblMode() reads.
		if (config == null) {
			config = new MOBLConfig(Uri.parse("file:///android_asset/files/config.plist"));
		}
		return config;
	}
}
