package com.zalnolin.mobl;

/**
 * A class that can be extended by the container app to implement custom functionality and to
 * receive callbacks about general events.
 *
 */
public class MOBLCustomizations {

    /**
     * Must stay public and take no arguments: MOBLConfig creates subclasses by class name through
     * newInstance.
     */
    public MOBLCustomizations() {

    }

    /**
     * Return a {@link String} containing an email address for the current user of the app.
     *
     * @return A {@link String} containing an email address to use for the current user
     */
    public String userEmail() {
        // Default is null; a subclass overrides this to supply the address.
        return null;
    }

    /**
     * Return a {@link String} containing a unique user identifier for the user of the app.
     *
     * @return A {@link String} containing a unique user identifier for the current user
     */
    public String userIdentifier() {
        // Default is null; a subclass overrides this.
        return null;
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // MOBLComponentManager callbacks

    /**
     * An optional callback called by {@link MOBLComponentManager} after
     * {@code refreshComponentsInDirectories} has refreshed the components in all of the
     * given directories.
     * This callback allows the MOBL component model to be customized.
     *
     * @param componentManager The just-refreshed {@link MOBLComponentManager}
     */
    public void componentManagerDidRefreshComponents(MOBLComponentManager componentManager) {
    }
}
