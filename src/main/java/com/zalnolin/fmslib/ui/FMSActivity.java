/*
 * Forwards every lifecycle callback of an activity to the FMSApplication singleton and records, in
 * one static field shared by all instances, which activity is in the foreground. onResume takes
 * the field only when it is empty, and onPause clears it only when this instance holds it. Start,
 * stop, pause, resume and save-state notify the application before calling super, while create and
 * destroy notify after.
 */
package com.zalnolin.fmslib.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.zalnolin.fmslib.FMSApplication;

public class FMSActivity extends AppCompatActivity {
    private static FMSActivity foregroundActivity;

    /**
     * Returns the activity recorded by onResume, or null between a pause and the next resume that
     * finds the field empty.
     */
    public static FMSActivity foregroundActivity() {
        return foregroundActivity;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FMSApplication.getInstance().onActivityCreated(this,savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FMSApplication.getInstance().onActivityDestroyed(this);
    }

    @Override
    protected void onStart() {
        FMSApplication.getInstance().onActivityStarted(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        FMSApplication.getInstance().onActivityStopped(this);
        super.onStop();
    }

    @Override
    protected void onPause() {
        FMSApplication.getInstance().onActivityPaused(this);
        super.onPause();
        if (foregroundActivity == this) {
            foregroundActivity = null;
        }
    }

    @Override
    protected void onResume() {
        FMSApplication.getInstance().onActivityResumed(this);
        super.onResume();
        // If another instance still holds the field when this one resumes, this one does not take
        // it, and the field stays null after that other instance pauses until some activity
        // resumes again.
        if (foregroundActivity == null) {
            foregroundActivity = this;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        FMSApplication.getInstance().onActivitySaveInstanceState(this,outState);
        super.onSaveInstanceState(outState);
    }
}
