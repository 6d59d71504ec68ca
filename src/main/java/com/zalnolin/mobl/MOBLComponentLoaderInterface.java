/*
 * Callbacks a component uses while launching: showing trial alerts, URLs, information and view
 * controllers, and the feedback prompt. Outcomes go back through LaunchCompletion.
 */
package com.zalnolin.mobl;

import android.app.Activity;
import android.net.Uri;

import java.util.Map;

public interface MOBLComponentLoaderInterface {
    void alertUserAboutTrialComponent( final MOBLComponent component, final LaunchCompletion completion );
    void launchURL(final MOBLURLComponentURL url, final MOBLComponent component, final LaunchCompletion completion, final Map<String, Object> options );
    void uninstallComponentViewController( final MOBLComponent component, final Map<String, Object> options );
    void installComponentViewController(final MOBLComponent component, final LaunchCompletion completion, final Map<String, Object> options);
    void presentInformationForComponent( final MOBLComponent component, final Uri uri, final LaunchCompletion completion);
    /**
     * Activity on which launch intents and dialogs are shown.
     */
    Activity launchingActivity();
    void presentViewController();
    void presentPromptForFeedback( final Uri uri );
}
