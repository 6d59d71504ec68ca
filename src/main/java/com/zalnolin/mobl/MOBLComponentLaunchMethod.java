/*
 * Each launch method supplies telemetry details and finishes a launch on the component's launched
 * instance.
 */
package com.zalnolin.mobl;

import java.util.Map;

public abstract class MOBLComponentLaunchMethod {

	public abstract Map telemetryDetails();
	
	public abstract void finalizeComponentLaunch(MOBLLaunchableComponent component);
	  
}
