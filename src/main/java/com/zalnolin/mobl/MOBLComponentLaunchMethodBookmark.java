/*
 * Launches a component at a stored bookmark. The telemetry map holds the bookmark under
 * "bookmark".
 */
package com.zalnolin.mobl;

import java.util.HashMap;
import java.util.Map;

public class MOBLComponentLaunchMethodBookmark extends
		MOBLComponentLaunchMethod {

	private MOBLBookmark bookmark;
	public MOBLBookmark bookmark()
	{
		return bookmark;
	}
	
	public MOBLComponentLaunchMethodBookmark(MOBLBookmark bookmark)
	{
		this.bookmark = bookmark;
	}
	
	@Override
	public Map telemetryDetails() {
		Map details = new HashMap();
		details.put("bookmark", bookmark);
		return details;
	}

	@Override
	public void finalizeComponentLaunch(MOBLLaunchableComponent component) {
		// The bookmark given at construction is passed unchanged to the launched instance.
		component.launchedInstance().componentDidLoadWithBookmark(this.bookmark);
	}

}
