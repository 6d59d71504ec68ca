/*
 * Asks a launched component to load content from a URL and report the outcome through the stored
 * callback. Telemetry records the URL under "url".
 */
package com.zalnolin.mobl;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class MOBLComponentLaunchMethodGetContent extends MOBLComponentLaunchMethod {
	
	private Uri url;
	public Uri url()
	{
		return url;
	}
	
	private MOBLComponentLaunchHtmlContentInterface.LaunchHtmlCallback callback;

	public MOBLComponentLaunchMethodGetContent(Uri url, MOBLComponentLaunchHtmlContentInterface.LaunchHtmlCallback callback)
	{
		this.url = url;
		this.callback = callback;
	}
	
	@Override
	public Map telemetryDetails() {
		Map details = new HashMap();
		details.put("url", url);
		return details;
	}

	@Override
	public void finalizeComponentLaunch(MOBLLaunchableComponent component) {
		// Only instances that implement MOBLComponentLaunchHtmlContentInterface get the URL and
		// callback. Any other instance gets no call, and the callback's onError receives the
		// component name plus a message instead, so the callback must be non-null on that path.
		if (component.launchedInstance() instanceof MOBLComponentLaunchHtmlContentInterface) {
			((MOBLComponentLaunchHtmlContentInterface) component.launchedInstance()).launchHtmlByUri(this.url, callback);
		} else {
			callback.onError(component.name()+": component is not support loading content by URL");
		}
	}

}
