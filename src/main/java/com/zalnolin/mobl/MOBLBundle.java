/*
 * Reads an Info.plist from a bundle location and looks up its keys in product and screen-size
 * variants. The constructor loads the plist at once, so a missing or unreadable file surfaces as
 * an exception, which bundleWithURLForProduct turns into a null result. Each typed getter goes
 * through objectForInfoDictionaryKey, which tries the most specific variant of a key first.
 */
package com.zalnolin.mobl;

import android.content.res.Configuration;
import android.net.Uri;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.xml.plist.PListFile;
import com.zalnolin.fmslib.xml.plist.domain.Dict;
import com.zalnolin.fmslib.xml.plist.domain.PList;
import com.zalnolin.fmslib.xml.plist.domain.PListObject;
import com.zalnolin.fmslib.xml.plist.domain.True;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class MOBLBundle {
	private Uri bundleURL;
	private String product;
	private Uri infoPlistURL;
	private PList infoPlist;

	public Uri bundleURL() {
		return bundleURL;
	}

	public static MOBLBundle bundleWithURLForProduct(Uri url, String product) {
		try {
			return new MOBLBundle(url, product);
		} catch (Exception ex) {
			//TODO: Log exception
			return null;
		}// Return null if the bundle cannot be read
	}

	public MOBLBundle(Uri url, String product) throws Exception {
		this.bundleURL = url.normalizeScheme();
		this.product = product;

		InputStream inputStream;

		// Try to read the info.plist file under both capitalizations of the file
		// name.

		try {
			//TODO: handle inputStream == null
			this.infoPlistURL = Uri.withAppendedPath(url, "Info.plist");
			inputStream = MOBL.inputStreamForURL(this.infoPlistURL);
		} catch (FileNotFoundException ex) {
			// If "Info.plist" is not found the lowercase name is tried; if that also fails, the
			// exception leaves the constructor.
			this.infoPlistURL = Uri.withAppendedPath(url, "info.plist");
			inputStream = MOBL.inputStreamForURL(this.infoPlistURL);
		}

		try {
			this.infoPlist = PListFile.PList(inputStream);
		} finally {
			// The stream is closed even when parsing throws.
			inputStream.close();
		}
	}

	private Dict infoDictionary() {
		return (Dict) infoPlist.getRootElement();
	}

	public Uri infoPlistURL() {
		return infoPlistURL;
	}

	private String[] moblSearchStrings(String key) {
		int screenSize = FMSApplication.appContext().getResources()
				.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

		// Large and extra-large screens count as "ipad", all smaller sizes as "iphone".
		String deviceIdiom = (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE)
				? "ipad"
				: "iphone";

		// For key K, product P on a large screen the order is "K-P~ipad", "K-P", "K~ipad", then
		// "K".
		String[] strings = new String[]{
				String.format("%s-%s~%s", key, this.product, deviceIdiom),
				String.format("%s-%s", key, this.product),
				String.format("%s~%s", key, deviceIdiom),
				key
		};
		return strings;
	}

	public PListObject objectForInfoDictionaryKey(String key) {
		String[] strings = moblSearchStrings(key);
		Dict purple = infoDictionary();

		for (String s : strings) {
			PListObject string = purple.getConfigurationObject(s);

			if (string != null) {
				return string;
			}
		}

		return null;
	}

	public String stringForInfoDictionaryKey(String key) {
		String value = null;
		// A match that is not a plist string entry throws ClassCastException from this cast; no
		// match gives null.
		com.zalnolin.fmslib.xml.plist.domain.String string = (com.zalnolin.fmslib.xml.plist.domain.String) objectForInfoDictionaryKey(key);

		if (string != null) {
			value = string.getValue();
		}
		return value;
	}

	public Boolean booleanForInfoDictionaryKey(String key) {
		boolean value = false;

		// Only a True entry yields true; a missing key or any other type yields false.
		value = objectForInfoDictionaryKey(key) instanceof True;

		return value;
	}

	public int integerForInfoDictionaryKey(String key) {
		int value = 0;

		// A missing or non-integer entry yields 0; a match is looked up a second time to read its
		// value.
		if (objectForInfoDictionaryKey(key) instanceof com.zalnolin.fmslib.xml.plist.domain.Integer) {
			value = ((com.zalnolin.fmslib.xml.plist.domain.Integer) objectForInfoDictionaryKey(key)).getValue();
		}

		return value;
	}
}
