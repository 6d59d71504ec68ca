package com.zalnolin.mobl;

/**
 * A logged-out state is reported as null from both accessors, not as an exception.
 */
public interface MOBLMemberInterface {

	/**
	 * @return An authorization token currently assigned to the logged in user, or null whenever the user isn't logged in
	 */
	String authorizationToken();

	/**
	 * @return Username of the user currently logged in, or null if not logged in
	 */
	String username();

	/**
	 * Logs-out the currently logged in user, if applicable.
	 */
	void logout();
}
