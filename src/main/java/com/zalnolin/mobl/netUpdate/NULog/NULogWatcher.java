/*
 * Registers itself for new-log-entry notifications when constructed and writes each entry's text
 * to the Android log. The delivered call runs the base handler first and then the logging step.
 */
package com.zalnolin.mobl.netUpdate.NULog;

import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.NUNotificationCenter;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.NUNotificationsBase;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.NotificationParam;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.Notifications;

public class NULogWatcher extends NUNotificationsBase implements NetupdateLog {

    public NULogWatcher() {
        NUNotificationCenter.AddObserver(this, Notifications.NUNotificationNewLogEntry);
    }

    @Override
    public void AddLogEntry(NotificationParam param) {
        // param.name holds the notification name set by SendNotification; a missing "entry" key
        // casts to null and prints as the text null.
        Log.i(FMSApplication.APP_LOG_TAG, param.name + ": " + (String) param.userInfo.get("entry"));
    }
    
    @Override
    public void NUNotificationNewLogEntry(NotificationParam param){
        super.NUNotificationNewLogEntry(param);
        AddLogEntry(param);
    }

}
