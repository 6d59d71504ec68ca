/*
 * Captures the app id, label, version name and version code when constructed, then getAsJson turns
 * them into one JSON object under fixed keys.
 */
package com.zalnolin.fmslib.net.feedback;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zalnolin.fmslib.FMSApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application facts reported with feedback. Like Device, the values are read once in the
 * constructor.
 */
public class ApplicationInfo {
    String identifier;
    String name;
    String version;
    String build;

    public ApplicationInfo(Context context) {
        // This comes from the application singleton, not from the context argument, so
        // FMSApplication.onCreate must already have run.
        identifier = FMSApplication.getInstance().getAppId();
        name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        // If the package lookup fails, version and build stay null.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
            // The int is stored as decimal text, so 42 becomes "42".
            build = String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public JSONObject getAsJson() {
        JSONObject ret = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so a missing version or build is
            // left out rather than written as null.
            ret.put("identifier", identifier);
            ret.put("name", name);
            ret.put("version", version);
            ret.put("build", build);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
