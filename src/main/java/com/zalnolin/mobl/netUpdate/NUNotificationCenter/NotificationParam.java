/*
 * One notification's data: name defaults empty, obj and userInfo null.
 */
package com.zalnolin.mobl.netUpdate.NUNotificationCenter;

import java.util.Map;

public class NotificationParam {
	public String name = "";
	public Object obj = null;
	public Map<String,Object> userInfo = null;
}
