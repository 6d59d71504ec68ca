/*
 * Holds process-wide device details in static fields (a description, an update token and a
 * free-space figure), read and written through paired accessors, and fetches the subscription id
 * from FMSDevice when asked. Values stay until overwritten; nothing here loads or saves them.
 */
package com.zalnolin.mobl.netUpdate;

import android.content.Context;

import com.zalnolin.fmslib.FMSDevice;

public class Device {

	private static String descr;

	private static int updateToken;

	private static int freeSpace;

	public static String descr() {
		return descr;
	}

	public static void descr(String descr) {
		Device.descr = descr;
	}

	public static int freeSpace() {
		return freeSpace;
	}

	public static void freeSpace(int freeSpace) {
		Device.freeSpace = freeSpace;
	}
	
	public static int updateToken() {
		return updateToken;
	}
	
	public static void updateToken(int updateToken) {
		Device.updateToken = updateToken;
	}
	
	public static void incrementUpdateToken() {
		
	}
	
	public static String subscriptionId(Context context) {
		return FMSDevice.getSubscriptionId();
	}
}
