/*
 * Completes the prelaunch step at once and on the calling thread. It passes the same
 * UnlaunchableComponentReason constant to the completion callback whatever component or activity
 * is given. The completion and activity are stored in fields before the callback runs.
 */
package com.zalnolin.mobl.component.prelaunch;

import android.app.Activity;

import com.zalnolin.mobl.LaunchCompletion;
import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.MOBLComponentPrelaunchInterface;
import com.zalnolin.mobl.UnlaunchableComponentReason;

/**
 * Represents a component that is members only
 */
public class DynamedMembersOnlyPrelaunch implements MOBLComponentPrelaunchInterface {

	private MOBLComponent component;
	private LaunchCompletion completion;
	@SuppressWarnings("unused")
	private Activity launchingActivity;

	@Override
	public void setComponent(MOBLComponent component) {
		this.component = component;
	}

    @Override
    public void prelaunchWithCompletion(LaunchCompletion completion,
                                        Activity launchingActivity) {
        this.completion = completion;
        this.launchingActivity = launchingActivity;

        // No check is made before choosing the reason, so every call reports this constant.
        UnlaunchableComponentReason reason = UnlaunchableComponentReason.componentUnlaunchableNotUnlaunchable;

        completion.completion(reason);
    }
		
}
