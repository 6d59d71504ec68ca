/*
 * Contract for an object that can perform a log-out through logOut().
 */
package com.zalnolin.mobl.ui.activity;

public interface LogOutInterface {
	public void logOut();
}
