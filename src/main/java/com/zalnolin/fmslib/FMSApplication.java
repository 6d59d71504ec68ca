package com.zalnolin.fmslib;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.zalnolin.fmslib.push.FMSGCMManager;
import com.zalnolin.fmslib.ui.FMSEnterFeedbackDialogFragment;

import java.util.HashSet;
import java.util.Set;

import io.realm.Realm;

import org.json.JSONObject;

/**
 * Base application. Activities report their lifecycle by hand (FMSActivity,
 * BaseAppletFragmentActivity), so it is not registered for the callbacks: the set of started
 * activities tells when the app comes to the foreground and when it leaves it.
 */
public class FMSApplication extends Application implements Application.ActivityLifecycleCallbacks {
    public static String APP_LOG_TAG = "FMS";

    private static FMSApplication instance;

    private final Set<Activity> startedActivities = new HashSet<Activity>();

    public static FMSApplication getInstance() {
        return instance;
    }

    public static Context appContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Realm.init(this);
        registerLocalBroadcastReceivers();
    }

    public void setAppLogTag(String appLogTag) {
        APP_LOG_TAG = appLogTag;
    }

    public String getAppId() {
        return getString(R.string.fms_appid);
    }

    public String getVersionName() {
        PackageInfo info = packageInfo();
        return info == null ? "" : info.versionName;
    }

    public int getVersionCode() {
        PackageInfo info = packageInfo();
        return info == null ? 0 : info.versionCode;
    }

    private PackageInfo packageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The app's flavor; "qa" selects the QA servers. Subclasses name their own.
     */
    public String getApplicationFLAVOR() {
        return "";
    }

    public JSONObject getAdditionalTelemetryInformation() {
        return null;
    }

    public JSONObject getPushNotificationAppData() {
        return null;
    }

    /**
     * Subclasses that show notifications supply the list URL and the push config.
     */
    public String getNotificationsListURL() {
        return null;
    }

    public FMSGCMManager.GCMConfig getGCMConfig() {
        return null;
    }

    public FMSEnterFeedbackDialogFragment getEnterFeedbackDialogFragment() {
        return new FMSEnterFeedbackDialogFragment();
    }

    public void registerLocalBroadcastReceivers() {
    }

    /**
     * Registers a receiver for one of the app's own broadcasts, not exported, so that other apps
     * cannot send it (Android 13 and later take the flag).
     */
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    protected void applicationDidEnterForeground() {
    }

    protected void applicationDidEnterBackground() {
    }

    public boolean isApplicationInForeground() {
        return !startedActivities.isEmpty();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        boolean inBackground = startedActivities.isEmpty();
        if (startedActivities.add(activity) && inBackground) {
            applicationDidEnterForeground();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedActivities.remove(activity) && startedActivities.isEmpty()) {
            applicationDidEnterBackground();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        onActivityStopped(activity);
    }
}
