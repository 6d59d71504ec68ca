package com.zalnolin.mobl;

import android.app.Activity;
import android.net.Uri;

import java.util.Map;

/**
 * An interface for launchable components
 *
 */
public interface MOBLLaunchableComponentInterface {
	/**
	 * instantiate calls this right after construction and ignores the returned value.
	 */
	MOBLLaunchableComponentInterface initWithComponent(MOBLComponent component,
			Activity parentActivity);

	/**
	 * instantiate sets this once, after initWithComponent. The mode is Unrestricted only when the
	 * component is unlocked or its license validates.
	 */
	enum ComponentOperationMode {
		ComponentOperationModePartiallyRestricted, ComponentOperationModeFullyRestricted, ComponentOperationModeUnrestricted
	};

	/**
	 * Called when the application has been unlocked.
	 */
	void applicationDidBecomeActive();

	/**
	 * Called to finish maybe setting-up database, network client, etc.
	 *
	 */
	void componentDidLoad();

	void componentDidLoadWithSearchResult(MOBLSearchResult searchResult);

	void componentDidLoadWithURL(Uri URL);

	void componentDidLoadWithBookmark(MOBLBookmark bookmark);

	/**
	 * Called right before the component is unloaded
	 */
	void componentWillUnload();

	/**
	 * Sets the operation mode of the component
	 * @param mode
	 */
	void setOperationMode(ComponentOperationMode mode);

	/**
	 * A subclass of MOBLComponentInterface can choose to override this to
	 * tell when a new component is added to the managed components list.
	 *
	 * @param manager
	 */
	void componentWasAddedToComponentManager(MOBLComponentManager manager);

    /**
     * A subclass of MOBLComponentInterface can choose to override this to
     * tell when component is updated by component manager
     *
     * @param manager
     */
    void componentWasUpdatedByComponentManager(MOBLComponentManager manager);

	/**
	 * A component can provide text to be used in the push notification view.
	 *
	 * @return the button title
	 */
	String titleForNotificationViewButton();

	/**
	 * A component can implement this to handle URLs instead of opening an
	 * external browser.
	 *
	 * @param openedUrl
	 */
	void openURL(Uri openedUrl);

	/**
	 * A component can implement this to specify additional capabilities. For
	 * example, this could be used by a social networking component to specify
	 * what services, such as Twitter, Facebook, etc. are supported.
	 */
	Map componentCapabilities();

	void processRemoteNotification(Map userInfo);

}
