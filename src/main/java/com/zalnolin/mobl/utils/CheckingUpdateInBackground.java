/*
 * Implements the update-factory callback interface with no user interface, for update checks run
 * in the background. Almost every callback is empty. When the check reports at least one update to
 * install, it takes a Wi-Fi lock and starts NetUpdateService with the INSTALL_UPDATES event. When
 * installation reports completion, it releases that lock. The lock is static, so every instance
 * shares it.
 */
package com.zalnolin.mobl.utils;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.zalnolin.mobl.catalog.DownloadItem;
import com.zalnolin.mobl.netUpdate.ActionItems.ActionItem;
import com.zalnolin.mobl.netUpdate.UpdateFactory;
import com.zalnolin.mobl.netUpdate.service.NetUpdateService;

import java.util.ArrayList;

public class CheckingUpdateInBackground implements UpdateFactory.onInterfaceChangeForUpdates {
	
	Context context;

	// Lock kept between enableWakeMode and disWakeMode so it can be released
	private static WifiManager.WifiLock wfl;

	public CheckingUpdateInBackground(Context context) {
		this.context = context;
	}

	@Override
	public Context getContext() {
		return null;
	}


	@Override
	public void hideCansel() {
		
	}

	@Override
	public void hideConfigurateUpdates() {
		
	}

	@Override
	public void showCansel() {
		
	}

	@Override
	public void showConfigurateUpdates() {
		
	}

	@Override
	public void setVisibleCheckForUpdates() {
		
	}

	@Override
	public void setVisibleNoUpdates() {
		
	}

	@Override
	public void setVisibleInstallComplite() {
		// Install completion is the point where the lock taken in setVisibleInstallCount is
		// released.
		disWakeMode(context);
		
	}

	@Override
	public void setVisibleDefault() {
		
	}

	@Override
	public void setVisibleInstallingPrepare() {
		
	}

	@Override
	public void setVisibleInstallingStart() {
		
	}

	@Override
	public void setVisibleStateDownload(ActionItem actionItem, float current,
			float max) {
		
	}

	@Override
	public void setVisibleStateInstall(ActionItem actionItem, float current,
			float max) {
		
	}

	@Override
	public void showError(String error) {
		
	}

	@Override
	public void showError(int indexId) {
		
	}

	@Override
	public void showMessage(String title, String message) {
		
	}

	@Override
	public void showMessage(int titleId, int messageId) {
		
	}

	@Override
	public void hideAuthenticate() {
		
	}

	@Override
	public void showAuthenticate() {
		
	}

	@Override
	public void showPruposeLoginDialog() {
		
	}

	@Override
	public void setVisibleInstallCount(int value1, double value2, String value3) {
		// Only a positive update count triggers an install; with zero updates no lock is taken and
		// no service is started.
		if(value1>0) { //If we have some update we can wake up device for install them
			enableWakeMode(context);
			Intent intent = new Intent(context, NetUpdateService.class);
			intent.putExtra("event", NetUpdateService.ServiceEvent.INSTALL_UPDATES);
			context.startService(intent);
		}	
	}
	
	public static void enableWakeMode(Context context) {
		// The lock is created once, tagged with the package name, in full Wi-Fi mode.
		if (wfl == null) {
			wfl = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE))
					.createWifiLock(WifiManager.WIFI_MODE_FULL, context.getPackageName());
		}
		// The isHeld check means a second call does not acquire again, so one release is enough to
		// free the lock.
		if (wfl != null && !wfl.isHeld()) {
			wfl.acquire();
		}
	}
	
	public static void disWakeMode(Context context) {
		// Safe to call when no lock was ever created or it is already released; it then does
		// nothing.
		if (wfl != null && wfl.isHeld()) {
			wfl.release();
		}
	}


	@Override
	public void showListProducts(ArrayList<DownloadItem> listProducts) {
		
	}

}
