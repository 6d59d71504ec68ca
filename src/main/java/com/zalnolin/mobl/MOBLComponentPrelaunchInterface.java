package com.zalnolin.mobl;

import android.app.Activity;

/**
 * Implemented by objects that run work before a component launches. The launch proceeds once the
 * given LaunchCompletion is called.
 */
public interface MOBLComponentPrelaunchInterface {
    /**
     * Invoked just before a {@link MOBLComponent} is launched. The host activity is provided as
     * the context in which the component is being launched, and a {@link LaunchCompletion}
     * handler is provided to be called when the component may be launched. The
     * {@link LaunchCompletion} completion handler must be called, regardless of whether or not
     * prelaunch operations were actually performed.
     *
     * @param completion A completion handler for use at the component's discretion.
     * @param hostActivity hostActivity
     */
    void prelaunchWithCompletion(LaunchCompletion completion, final Activity hostActivity);

    /**
     * Set the {@link MOBLComponent} for this handler to use when reporting success/failure.
     * @param component The component that was launched
     */
    void setComponent(MOBLComponent component);
}
