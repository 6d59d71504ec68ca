package com.zalnolin.mobl.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.zalnolin.mobl.R;

import java.util.Locale;

/**
 * Applies the app language saved under "app_lang". With nothing saved, the system locale decides.
 */
public class LocaleManager {
	private Locale currentLocale;
	
	/**
	 * Sets the locale saved in the user preferences.
	 * If no locale was saved, the system locale is used when its language is "fr", otherwise English (US).
	 * 
	 * @param context usually application context, used to get things like configuration, resources, sharedPreferences, etc
	 * 
	 */
	public static void setSavedLocale(Context context) {
		SharedPreferences settings = getSharedPreferencesForLang(context);
		Resources res = context.getApplicationContext().getResources();
		Configuration config;
		boolean isAppLang = isApplangSet(settings);
		if (isAppLang) {
			String str = settings.getString("app_lang", "");
			Locale locale = Locale.US;
			// Any saved value other than "fr" maps to Locale.US.
			if (str.equals("fr")) {
				locale = Locale.FRENCH;
			}
			// Updates only when the locale differs. Locale.FRENCH has no country, so a system
			// fr_FR is replaced by plain "fr".
			if (!res.getConfiguration().locale.equals(locale)) {
				Locale.setDefault(locale);
				config = new Configuration();
				config.locale = locale;
				res.updateConfiguration(config, res.getDisplayMetrics());
			}
			// else no language changed
		} else {
			// Set French locale if locale is of French - doesn't matter which french
			Locale locale = Locale.US;
			String lang = res.getConfiguration().locale.getLanguage();
			// Keeps the full system locale, e.g. fr_CA stays fr_CA. Anything else becomes en_US.
			locale =  lang.startsWith("fr") ? res.getConfiguration().locale : locale;
			Locale.setDefault(locale);
			config = new Configuration();
            config.locale = locale;
            res.updateConfiguration(config, res.getDisplayMetrics());		    
		}

	}
	public boolean isApplangSet(Context context) {
		return isApplangSet(getSharedPreferencesForLang(context));
	}
	
	private static SharedPreferences getSharedPreferencesForLang(Context context) {
		// The preference file is named by the Brand_Name string. Changing that string loses the
		// saved language.
		String brandName = context.getResources().getString(R.string.Brand_Name);
		return context.getApplicationContext().getSharedPreferences(brandName, Context.MODE_PRIVATE);
	}
	private static boolean isApplangSet(SharedPreferences pref) {		
		return pref != null && pref.contains("app_lang");
	}
	public Locale getLocale() {
		return currentLocale;
	}
	public void setLocale(Locale currentLocale) {
		this.currentLocale = currentLocale;
	}
	
	/**
	 * Set new locale and save its language in the preferences.
	 * 
	 * @param context Context usually application context, used to get things like configuration, resources, sharedPreferences, etc
	 * @param newLocale new locale which should be set
	 * 
	 */
	public void setNewLocale(Context context, Locale newLocale) {
		currentLocale = newLocale;
		
		SharedPreferences pref = getSharedPreferencesForLang(context);
		SharedPreferences.Editor ed = pref.edit(); 
		// Only the language code is stored, e.g. fr_CA saves "fr". setSavedLocale later restores
		// Locale.FRENCH, not fr_CA.
		ed.putString("app_lang", newLocale.getLanguage());
		ed.commit();

		Resources res = context.getApplicationContext().getResources();
		Configuration config;
		config = new Configuration();
		// Unlike setSavedLocale, this does not call Locale.setDefault.
		config.locale = newLocale;
		res.updateConfiguration(config, res.getDisplayMetrics());
		// Since Android 7 an activity's resources are apart from the application's.
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
	}

}
