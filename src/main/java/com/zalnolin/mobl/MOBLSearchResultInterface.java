package com.zalnolin.mobl;

/**
 * Interface class that MOBLSearchResultProviders use to provide results back to
 * the MOBLSearchWindowController
 */
public interface MOBLSearchResultInterface {

	public String text();

	/**
	 * A higher weight sorts earlier in MOBLSearchResult.compareTo.
	 */
	public double weight();

}
