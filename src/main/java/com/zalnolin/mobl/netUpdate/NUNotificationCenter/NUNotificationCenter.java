/*
 * Keeps one static list of name and wrapper registrations and delivers a named notification to
 * each registration with that name, in registration order. Every access to the list is
 * synchronized on the list itself, and delivery holds that lock while handlers run.
 */
package com.zalnolin.mobl.netUpdate.NUNotificationCenter;

import com.zalnolin.fmslib.FMSTrace;

import java.util.ArrayList;

public class NUNotificationCenter {
	
	static class NUNotificationItem {
		public String type;
		public NUCallbackWrapper callback;
		
		public NUNotificationItem(String type, NUCallbackWrapper callback) {
			this.type = type;
			this.callback = callback;
		}
	}
	
	/**
	 * Duplicates are allowed: registering an observer twice for a name makes it receive each
	 * notification twice.
	 */
	private static ArrayList<NUNotificationItem> observers = new ArrayList<NUNotificationItem>();

	public static void SendNotification(String notificationName, NotificationParam params) {
		{
		FMSTrace.beginSection("NUNotificationsBase.SendNotification");
		// A null params gets a fresh object so each handler still sees the name.
		if(params==null)
			params = new NotificationParam();
		params.name = notificationName;
		synchronized (observers) {
			try {
				for (NUNotificationItem o : observers) {
					if (o.type.equals(notificationName)) {
						try {
							o.callback.run(params);
						}
						catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			catch (Exception e) {
				// A failure while iterating the list ends delivery silently.
			}
		}
		FMSTrace.endSection();
		}
	}
	
	public static void AddObserver(NUNotificationsBase observer, String notificationName) {
		synchronized (observers) {
			observers.add(new NUNotificationItem(notificationName, new NUCallbackWrapper(observer, notificationName)));
		}
	}
	
	public static void removeAllObserver(){
		synchronized (observers) {
			observers.clear();
		}	
	}
	
	public static void deleteObserver(NUNotificationsBase observer, String notificationName) {
		synchronized (observers) {
			for (NUNotificationItem o : observers) {
				// Removes only the first matching registration; the break stops iteration right
				// after the list changes.
				if (o.type.equals(notificationName) && o.callback.getResponder().equals(observer)) {
					observers.remove(o);
					break;
				}
			}
		}
	}

}
