/*
 * Launches a component at a search result. Telemetry stores the result under "searchResult", and
 * finishing the launch passes the same object to the launched instance's
 * componentDidLoadWithSearchResult.
 */
package com.zalnolin.mobl;

import java.util.HashMap;
import java.util.Map;

public class MOBLComponentLaunchMethodSearchResult extends MOBLComponentLaunchMethod
{
	private MOBLSearchResult searchResult;
	public MOBLSearchResult searchResult()
	{
		return searchResult;
	}
	
	public MOBLComponentLaunchMethodSearchResult(MOBLSearchResult searchResult)
	{
		this.searchResult = searchResult;
	}

	@Override
	public Map telemetryDetails() {
		Map details = new HashMap();
		details.put("searchResult", searchResult);
		return details;
	}

	@Override
	public void finalizeComponentLaunch(MOBLLaunchableComponent component)
	{
		component.launchedInstance().componentDidLoadWithSearchResult(this.searchResult);
	}
}
