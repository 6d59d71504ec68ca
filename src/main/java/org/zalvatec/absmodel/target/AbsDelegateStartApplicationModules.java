/*
 * Declares the navigation and dialog operations that a concrete subclass must implement: starting
 * the launcher, search, settings, bookmark, news, update and web screens, and showing error or
 * confirmation dialogs. Every method is abstract, so the subclass decides which screens and dialog
 * styles are used. Callers pass a Context and either a Bundle of extras or the specific values a
 * screen needs.
 */
package org.zalvatec.absmodel.target;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

public abstract class AbsDelegateStartApplicationModules {
	public abstract void startLauncherActivityInNewTask(Context context, Bundle extras);
	public abstract void startSearchActivity(Context context, Bundle extras);
	public abstract void startSettingsActivity(Context context, Bundle extras);
	public abstract void startBookmarkActivity(Context context, Bundle extras);
	public abstract void startJreaderActivity(Context context, String component, String issueId);
	public abstract void startNewsActivity(Context context, Bundle extras);
	public abstract void startLauncherActivityClearTop(Context context, Bundle extras);
	public abstract void startUpdateActivity(Context context, Bundle extras);
	public abstract void startWebInternalWidgetBaseAnimation(Context context, String url);
	public abstract void startWebInternalWidget(Context context, String url);
	/**
	 * The second startPritDialog overload also takes extras and a request code.
	 */
	public abstract void startPritDialog(Context context, String dialogTitle,Uri uri, String data);
	public abstract void startPritDialog(Context context, String id,Uri uri, String type, Bundle extras, int requestCode);
	/**
	 * Of the three startErrorDialog overloads, only this one returns a Dialog; another takes a
	 * Handler, and the third takes only the title and the text.
	 */
	public abstract Dialog startErrorDialog(Context context, String errorTitle,String errorText, String valueRightButton);
	public abstract void hideTitleBar(Context context);
	public abstract void startErrorDialog(Context context,String errorTitle, String errorText, Handler handler);
	public abstract void startErrorDialog(Context context, String errorTitle,String errorText);
	/**
	 * startDialog returns nothing, while createDialog returns a Dialog and takes listeners for the
	 * positive and negative buttons.
	 */
	public abstract void startDialog(Context context, String title,String textTitle, String negativeButtonKey, String positiveButtonKey);
	public abstract Dialog createDialog(Context context, String title,String textTitle, String negativeButtonKey, String positiveButtonKey,  DialogInterface.OnClickListener positiveListner, DialogInterface.OnClickListener negativeLisner);
	

}
