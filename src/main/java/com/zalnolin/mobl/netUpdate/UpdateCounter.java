/*
 * Listens for download-start notifications to total the announced sizes and count distinct
 * packages whose download file path contains ".component"; cancel is passed on to updater.
 */
package com.zalnolin.mobl.netUpdate;

import com.zalnolin.mobl.netUpdate.ActionItems.ActionItem;
import com.zalnolin.mobl.netUpdate.ActionItems.DownloadAction;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.NUNotificationsBase;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.NotificationParam;

import java.util.ArrayList;

public class UpdateCounter extends NUNotificationsBase {
	
	private int size;	
	private Updater updater;
	private int count;
	private ArrayList<String> seenPackages = new ArrayList<String>();
	
	@Override
	public void NUNotificationDownloadActionStartingDownload(
			NotificationParam mp) {		{			
			synchronized (this) {
				ActionItem ab = (ActionItem)mp.obj;			
				// Each package counts once; a later notification for the same package adds its
				// size again but does not raise count.
				if (!seenPackages.contains(ab.packageName)) {
					if (((DownloadAction)ab).getFile().getPath().contains(".component")) {
						count++;
						seenPackages.add(ab.packageName);
					}
				}
				size += ab.size;
			}
		}
	}
	
	public void cancel(){
		updater.cancel();
	}
	
	public int getSize() {
		return this.size;
	}
	
	public int getLastCount() {
		return this.count;
	}
}
