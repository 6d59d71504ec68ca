package com.zalnolin.mobl;

import android.app.Activity;
import android.net.Uri;

import java.util.Map;

/**
 *  The MOBLCustomComponent class is a shim between {@link MOBLComponent} and the "principal class"
 * as specified by the component's {@code Info.plist}. The main use of MOBLCustomComponent is to make
 * component search easier. If a principal class implements
 * {@link MOBLSearchableComponentInterface}, then MOBLCustomComponent can use that to provide
 * {@link MOBLSearchResult}s.
 */
public class MOBLCustomComponent extends MOBLLaunchableComponent implements MOBLSearchableComponentInterface {
    /**
     * Principal-class instance for the current search; null between searches or after a failed
     * start.
     */
    private MOBLSearchableComponentInterface searchInstance;

    @Override
    public MOBLBundle implementationBundle() {
        // Since "pure" MOBLCustomComponents have their principal class in their
        // own bundle, we can return bundle()
        return bundle();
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

    @Override
    public void beginSearchWithSearchTerm(MOBLSearchTerm term) {
        // If the principal class supports component search, then pass on the search term
        try {
            Class<?> cls = principalClass();

            // A fresh principal-class instance is made for each search. A class that does not
            // implement MOBLSearchableComponentInterface fails the cast, and the catch leaves
            // search disabled.
            this.searchInstance = (MOBLSearchableComponentInterface)cls.newInstance();
            // No host activity is passed for a search.
            this.searchInstance.initWithComponent(this, null);
            this.searchInstance.beginSearchWithSearchTerm(term);

        } catch (Exception e) {
            e.printStackTrace();

            this.searchInstance = null;
        }

    }

    @Override
    public MOBLSearchResult pumpSearchResult() {
        MOBLSearchResult searchResult = null;

        if (this.searchInstance != null) {
            // Returns null while no search is active or after the start failed.
            searchResult = this.searchInstance.pumpSearchResult();
        }

        return searchResult;
    }

    @Override
    public void endSearch() {
        if (this.searchInstance != null) {
            this.searchInstance.endSearch();
            // Cleared so later pumpSearchResult calls return null.
            this.searchInstance = null;
        }
    }
}
