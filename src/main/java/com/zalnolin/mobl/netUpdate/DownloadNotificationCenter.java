/*
 * A notification subscriber whose constructor sets both runProgress and isNotCancel to true and
 * touches the shared UpdateEnvironment and a new NUNotificationCenter before any handler runs.
 */
package com.zalnolin.mobl.netUpdate;

import android.content.Context;

import com.zalnolin.mobl.netUpdate.NUNotificationCenter.NUNotificationCenter;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.NUNotificationsBase;

public class DownloadNotificationCenter extends NUNotificationsBase {

	boolean runProgress;
	boolean isNotCancel;
	
	
	public DownloadNotificationCenter(Context context) {
		runProgress = true;
		isNotCancel = true;
		UpdateEnvironment.getSharedUpdateEnvironment();
		new NUNotificationCenter();
	}
	
}
