/*
 * A plain launch with no target: telemetry details are an empty map, and finishing the launch just
 * calls componentDidLoad on the launched instance.
 */
package com.zalnolin.mobl;

import java.util.HashMap;
import java.util.Map;

public class MOBLComponentLaunchMethodNormal extends MOBLComponentLaunchMethod {

	@Override
	public Map telemetryDetails() {
		Map details = new HashMap();
		return details;
	}

	@Override
	public void finalizeComponentLaunch(MOBLLaunchableComponent component) {
		component.launchedInstance().componentDidLoad();
	}

}
