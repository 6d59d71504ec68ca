/*
 * Presents another component under a separate entry point. The target is named by the
 * PDAV-TargetComponent key, read when the bundle is loaded, and looked up lazily through the
 * shared component manager; its bundle then serves as this component's implementation bundle.
 * Search is delegated to a new instance of the principal class created on each
 * beginSearchWithSearchTerm, polled through pumpSearchResult and released by endSearch. The other
 * lifecycle callbacks do nothing.
 */
package com.zalnolin.mobl;

import android.app.Activity;
import android.net.Uri;

import com.zalnolin.mobl.target.BaseTargetFactory;

import java.util.Map;

/**
 * <p>This component can be used to create an alternate {@link MOBLComponent} launching point for another component. The target component is identified by its unique ID, and its bundle is used as this component's implementation bundle.</p>
 *
 */
public class MOBLIndirectComponent extends MOBLLaunchableComponent implements MOBLSearchableComponentInterface {
    /**
     * Info.plist key whose string value is the unique ID of the component being launched
     * indirectly.
     */
    private static final String kTargetComponentID = "PDAV-TargetComponent";
    private MOBLComponent target;
    private String targetIdentifier;
    private MOBLSearchableComponentInterface searchInstance;

    public MOBLComponent target() {
        if (target == null) {
            // The result is cached only once found; a null lookup is retried on the next call, so
            // a target added later is still picked up. Before updateInformationFromBundle runs,
            // the identifier is null and nothing matches.
            target = BaseTargetFactory.getInstance().componentManager().componentWithIdentifier(targetIdentifier);
        }

        return target;
    }

    @Override
    public void updateInformationFromBundle(MOBLBundle bundle, ComponentLocation location) {
        super.updateInformationFromBundle(bundle, location);

        // Only the identifier is stored here; resolving it is deferred to target(), since the
        // target may not be in the manager yet.
        this.targetIdentifier = bundle.stringForInfoDictionaryKey(kTargetComponentID);
    }

    @Override
    public MOBLBundle implementationBundle() {
        // Return the target component
        MOBLComponent component = this.target();
        // Null while the target cannot be found, so callers must handle a missing implementation
        // bundle.
        return component != null ? component.bundle() : null;
    }

    @Override
    public void beginSearchWithSearchTerm(MOBLSearchTerm term) {
        // If the principal class supports component search, then pass on the search term
        try {
            Class<?> cls = principalClass();

            this.searchInstance = (MOBLSearchableComponentInterface)cls.newInstance();
            this.searchInstance.initWithComponent(this, null);
            this.searchInstance.beginSearchWithSearchTerm(term);

        } catch (Exception e) {
            // Any failure, such as a class that cannot be instantiated or does not implement the
            // search interface, ends with no active search, so pumpSearchResult returns null and
            // endSearch does nothing.
            this.searchInstance = null;
        }
    }

    @Override
    public MOBLSearchResult pumpSearchResult() {
        MOBLSearchResult searchResult = null;

        if (this.searchInstance != null) {
            searchResult = this.searchInstance.pumpSearchResult();
        }

        return searchResult;
    }

    @Override
    public void endSearch() {
        if (this.searchInstance != null) {
            this.searchInstance.endSearch();
            // Clearing the instance makes a repeated endSearch harmless and ensures the next
            // search starts with a new instance.
            this.searchInstance = null;
        }
    }

    @Override
    public void applicationDidBecomeActive() {

    }

    @Override
    public Map componentCapabilities() {
        return null;
    }

    @Override
    public void componentDidLoad() {

    }

    @Override
    public void componentDidLoadWithBookmark(MOBLBookmark bookmark) {

    }

    @Override
    public void componentDidLoadWithSearchResult(MOBLSearchResult searchResult) {

    }

    @Override
    public void componentDidLoadWithURL(Uri url) {

    }

    @Override
    public void componentWasAddedToComponentManager(MOBLComponentManager componentManager) {

    }

    @Override
    public void componentWasUpdatedByComponentManager(MOBLComponentManager componentManager) {

    }

    @Override
    public void componentWillUnload() {

    }

    @Override
    public MOBLLaunchableComponentInterface initWithComponent(MOBLComponent component, Activity hostActivity) {
        return null;
    }

    @Override
    public void openURL(Uri url) {

    }

    @Override
    public void processRemoteNotification(Map userInfo) {

    }

    @Override
    public void setOperationMode(MOBLLaunchableComponentInterface.ComponentOperationMode operationMode) {

    }

    @Override
    public String titleForNotificationViewButton() {
        return null;
    }
}
