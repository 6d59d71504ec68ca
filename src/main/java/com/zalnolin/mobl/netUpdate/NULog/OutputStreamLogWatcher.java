/*
 * Forwards each new-log-entry notification's text to a caller-supplied output stream, registering
 * for that notification when constructed.
 */
package com.zalnolin.mobl.netUpdate.NULog;

import com.zalnolin.mobl.netUpdate.NUNotificationCenter.NUNotificationCenter;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.NUNotificationsBase;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.NotificationParam;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.Notifications;

import java.io.IOException;
import java.io.OutputStream;

public class OutputStreamLogWatcher extends NUNotificationsBase implements NetupdateLog {

    /**
     * Never flushed or closed by this class.
     */
    private OutputStream out;

    public OutputStreamLogWatcher(OutputStream out) {
        this.out = out;
        NUNotificationCenter.AddObserver(this, Notifications.NUNotificationNewLogEntry);
    }

    @Override
    public void AddLogEntry(NotificationParam param) {
        try {
            // Bytes use the platform default charset and no separator is added. A missing "entry"
            // key throws NullPointerException here, which SendNotification catches and prints;
            // IOException is dropped.
            out.write(((String)param.userInfo.get("entry")).getBytes());
        } catch (IOException e) {
        }
    }
    
    @Override
    public void NUNotificationNewLogEntry(NotificationParam param){
        super.NUNotificationNewLogEntry(param);
        AddLogEntry(param);
    }

}
