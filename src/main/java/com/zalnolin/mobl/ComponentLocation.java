/*
 * Where a component is stored; the user info report lists only components whose location is
 * ComponentLocationInstalled.
 */
package com.zalnolin.mobl;

public enum ComponentLocation {
	ComponentLocationUnknown,
	ComponentLocationBundled,
	ComponentLocationInstalled;
}
