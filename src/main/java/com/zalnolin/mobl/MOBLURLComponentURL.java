/*
 * Reads one URL description of a URL component from its plist dictionary. It gives the "url" entry
 * as a Uri, the confirmation message formatted with the component name, the confirmation title
 * with a resource fallback, and whether "force-external" is set.
 */
package com.zalnolin.mobl;

import android.net.Uri;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.xml.plist.domain.Dict;
import com.zalnolin.fmslib.xml.plist.domain.True;

/**
 * A single URL description of a URL component
 */
public class MOBLURLComponentURL {

	MOBLURLComponent component;
	com.zalnolin.fmslib.xml.plist.domain.Dict dictionary;

	MOBLURLComponentURL(Dict dictionary, MOBLURLComponent component) {
		this.dictionary = dictionary;
		this.component = component;
	}

	public Uri url() {
		com.zalnolin.fmslib.xml.plist.domain.String str = (com.zalnolin.fmslib.xml.plist.domain.String) dictionary
				.getConfiguration("url");
		if (str != null) {
			String url = str.getValue();
			if (url != null) {
				// A missing "url" entry or a null value gives null.
				return Uri.parse(url);
			}
		}
		return null;
	}

	// Message format
	// Formatted with the component's name as its argument.
	public String launchConfirmationMessage() {
		com.zalnolin.fmslib.xml.plist.domain.String str = (com.zalnolin.fmslib.xml.plist.domain.String) dictionary
				.getConfiguration("confirm-message");
		if (str != null) {
			String mess = str.getValue();
			if (mess != null) {
				// The stored message is a format string. For example, "Open %s?" with component
				// name "News" gives "Open News?".
				return String.format(mess, component.name());
			}
		}

		return null;
	}

	public String launchConfirmationTitle() {
		com.zalnolin.fmslib.xml.plist.domain.String str = (com.zalnolin.fmslib.xml.plist.domain.String) dictionary
				.getConfiguration("confirm-title");
		String title = (str != null) ? str.getValue() : null;

		// A missing or empty title falls back to the url_component_confirm_launch string resource,
		// so this never returns null.
		if ((title == null) || (title.length() == 0)) {
			title = FMSApplication.appContext().getResources()
					.getString(R.string.url_component_confirm_launch);
		}

		return title;
	}

	public boolean forceExternalViewer() {
		// Only a plist True counts as forcing; an absent entry or False gives false.
		return dictionary.getConfigurationObject("force-external") instanceof True;
	}

}
