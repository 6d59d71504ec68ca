package com.zalnolin.mobl.component;

import android.app.Activity;
import android.net.Uri;

import com.zalnolin.mobl.MOBLBookmark;
import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.MOBLComponentManager;
import com.zalnolin.mobl.MOBLLaunchableComponentInterface;
import com.zalnolin.mobl.MOBLSearchResult;

import java.util.Map;

/**
 * A principal class (NSPrincipalClass "ProbeBook") for custom components that tests install: it
 * records the component it was started for, its host activity, and whether it was loaded.
 */
public class ProbeBook implements MOBLLaunchableComponentInterface {
    public static MOBLComponent component;
    public static Activity host;
    public static boolean loaded;

    @Override
    public MOBLLaunchableComponentInterface initWithComponent(MOBLComponent component, Activity parentActivity) {
        ProbeBook.component = component;
        ProbeBook.host = parentActivity;
        return this;
    }

    @Override
    public void componentDidLoad() {
        loaded = true;
    }

    @Override public void applicationDidBecomeActive() { }
    @Override public void componentDidLoadWithSearchResult(MOBLSearchResult searchResult) { }
    @Override public void componentDidLoadWithURL(Uri url) { }
    @Override public void componentDidLoadWithBookmark(MOBLBookmark bookmark) { }
    @Override public void componentWillUnload() { }
    @Override public void setOperationMode(ComponentOperationMode mode) { }
    @Override public void componentWasAddedToComponentManager(MOBLComponentManager manager) { }
    @Override public void componentWasUpdatedByComponentManager(MOBLComponentManager manager) { }
    @Override public String titleForNotificationViewButton() { return null; }
    @Override public void openURL(Uri openedUrl) { }
    @Override public Map componentCapabilities() { return null; }
    @Override public void processRemoteNotification(Map userInfo) { }
}
