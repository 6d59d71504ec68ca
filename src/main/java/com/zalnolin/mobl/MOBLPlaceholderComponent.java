/*
 * Shows a placeholder alert for a component and then completes its launch. The title, message and
 * button text come from the bundle's info dictionary: a key with a language suffix is tried first,
 * then the plain key. The language is the user language, or the interface language if that is null
 * or empty. The dialog appears only when all three strings resolve, but finalizeLaunch runs in
 * every case.
 */
package com.zalnolin.mobl;

import android.app.AlertDialog;
import android.content.DialogInterface;

public class MOBLPlaceholderComponent extends MOBLComponent {

	private static final String kTitleKey = "MOBL-PlaceholderTitle";
	private static final String kMessageKey = "MOBL-PlaceholderMessage";
	private static final String kButtonKey = "MOBL-PlaceholderButton";

	private String language() {
		String language = MOBL.userLanguage();

		// An empty user language is treated the same as a missing one, so the lookup never builds
		// a key ending in a bare hyphen from it.
		if ((language == null) || (language.length() == 0)) {
			language = MOBL.interfaceLanguage();
		}

		return language;
	}

	private String title() {

		String language = language();

		// For example, with language "de" this looks up "MOBL-PlaceholderTitle-de" and falls back
		// to "MOBL-PlaceholderTitle" only when that key is absent.
		Object obj = bundle().objectForInfoDictionaryKey(kTitleKey + "-" + language);
		if (obj == null) {
			obj = bundle().objectForInfoDictionaryKey(kTitleKey);
		}
		return (obj != null) ? ((com.zalnolin.fmslib.xml.plist.domain.String) obj)
				.getValue() : null;
	}

	private String message() {

		String language = language();

		Object obj = bundle().objectForInfoDictionaryKey(kMessageKey + "-" + language);
		if (obj == null) {
			obj = bundle().objectForInfoDictionaryKey(kMessageKey);
		}
		return (obj != null) ? ((com.zalnolin.fmslib.xml.plist.domain.String) obj)
				.getValue() : null;
	}

	private String button() {

		String language = language();

		Object obj = bundle().objectForInfoDictionaryKey(kButtonKey + "-" + language);
		if (obj == null) {
			obj = bundle().objectForInfoDictionaryKey(kButtonKey);
		}
		return (obj != null) ? ((com.zalnolin.fmslib.xml.plist.domain.String) obj)
				.getValue() : null;
	}

	@Override
	void finalLaunchStep() {

		final String title = title();
		final String message = message();
		final String button = button();

		if ((title != null) && (message != null) && (button != null)) {
			// The loader field is copied into a final local so the anonymous Runnable can capture
			// it.
			final MOBLComponentLoaderInterface finalLoader = loader;
			// Building and showing the dialog is posted to the activity's UI thread, because
			// Android view work must happen there.
			loader.launchingActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(finalLoader.launchingActivity()).setTitle(title)
							.setMessage(message)
							.setPositiveButton(button, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							}).setIcon(android.R.drawable.ic_dialog_alert).show();
				}
			});
		}
		// This is reached right after the dialog is posted, without waiting for it to close, so
		// the launch completes whether or not the dialog was shown.
		finalizeLaunch();
	}
}
