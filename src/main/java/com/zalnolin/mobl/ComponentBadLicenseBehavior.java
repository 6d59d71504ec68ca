package com.zalnolin.mobl;

// A list of ways MOBL might behave if asked to load a component for which it doesn't have a valid
// license.
public class ComponentBadLicenseBehavior {
	/**
	 * Plain int constants, not an enum. Callers compare against these values.
	 */
	public static final int ComponentBadLicenseBehaviorDoNotLaunch					= 0;
	
	public static final int ComponentBadLicenseBehaviorLaunchAsPartiallyRestricted	= 1;
	
	public static final int ComponentBadLicenseBehaviorLaunchAsFullyRestricted		= 2;
}
