/*
 * Reacts to a broadcast by adopting the device's current locale, but only once ApplicationPDB
 * already has an instance and the app has no language of its own set.
 */
package com.zalnolin.mobl.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.mobl.target.BaseTargetFactory;

import java.util.Locale;

public class LanguageChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {

		if (ApplicationPDB.getInstance() != null) {

			final Locale newLocale = context.getResources().getConfiguration().locale;

			// Only system languages whose code starts with "en" or "fr" are followed; any other
			// language leaves the app's locale unchanged.
			if ((newLocale.getLanguage().startsWith("en") || newLocale.getLanguage().startsWith("fr")))
				if (!BaseTargetFactory.getInstance().localeManager.isApplangSet(context)) {
					// The JVM default is set first, so code run by the following calls that reads
					// Locale.getDefault() sees the new locale.
					Locale.setDefault(newLocale);
					ApplicationPDB.getInstance(context);
					BaseTargetFactory.getInstance().localeManager.setLocale(newLocale);
					BaseTargetFactory.getInstance().refreshComponentManagerComponents();
				}

		}
	}
}
