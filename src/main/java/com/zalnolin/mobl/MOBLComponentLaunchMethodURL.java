/*
 * Launches a component at a URL. Telemetry records the URL under "url", and finishing the launch
 * passes it to the launched instance's componentDidLoadWithURL.
 */
package com.zalnolin.mobl;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class MOBLComponentLaunchMethodURL extends MOBLComponentLaunchMethod {

	private Uri url;
	public Uri url()
	{
		return url;
	}
	
	public MOBLComponentLaunchMethodURL(Uri url)
	{
		this.url = url;
	}
	
	@Override
	public Map telemetryDetails() {
		Map details = new HashMap();
		details.put("url", url);
		return details;
	}

	@Override
	public void finalizeComponentLaunch(MOBLLaunchableComponent component) {
		component.launchedInstance().componentDidLoadWithURL(url);
	}

}
