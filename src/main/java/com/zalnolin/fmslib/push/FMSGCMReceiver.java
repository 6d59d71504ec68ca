/*
 * Directs GCM broadcasts received by the library base receiver to FMSGCMIntentService by returning
 * that service's class name.
 */
package com.zalnolin.fmslib.push;

import android.content.Context;

import com.zalnolin.fmslib.FMSLog;
import com.google.android.gcm.GCMBroadcastReceiver;

public class FMSGCMReceiver extends GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		FMSLog.v("GCMReceiver: GCMReceiver get class name for service");
		return FMSGCMIntentService.class.getName();
	}
}
