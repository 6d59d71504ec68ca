/*
 * Declares the target-specific values and lookups that a concrete subclass must supply: cache and
 * temp directories, icon width, locale, brand and application names, plist data, component URLs
 * and properties, and boolean switches such as the old tablet UI. Every method is abstract, so
 * each subclass answers all of them, and most receive a Context.
 */
package org.zalvatec.absmodel.target;

import android.content.Context;

import com.zalnolin.fmslib.xml.plist.domain.PList;
import com.zalnolin.fmslib.xml.plist.domain.PListObject;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;

public abstract class AbsDelegateActions {
	public abstract File getSDCardAbsolutePathEnviromentCache();

	public abstract File getSDCardAbsolutePathEnviromentTemp();

	public abstract int getWidthIcon(Context context);

	public abstract String getServerModeState(Context context);

	public abstract void onSearchStart(Context context);

	public abstract int getNewsOnDemand(Context context);

	public abstract Locale getCurrentLocale();
	
	public abstract boolean isDebugVersion(Context context);

	public abstract String getBrandName();

	/**
	 * The two overloads return a PList either from a file name or from an InputStream.
	 */
	public abstract PList getPlistObject(String fileName);

	public abstract PList getPlistObject(InputStream fileName);

	public abstract boolean isVreaderSectionOldStyle(Context context);

	public abstract String getComponentActiveUrl(Context context, String identifier);

	public abstract PListObject getComponentTargetProperty(Context context,
			String identifier);

	public abstract String getApplicationName();

	public abstract String getComponenFilePath();

	public abstract void setVreaderVersion(Integer versionNumber);

	public abstract boolean alwaysUseOldTabletUI(Context context);

	public abstract int getjReaderMultiIssueLibrary(Context context);

	public abstract boolean isTargetLauncherImplementVreader();

	public abstract boolean disableVreaderHyphenation(Context context);

}
