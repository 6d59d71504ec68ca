/*
 * Declares the single callback that log watchers implement to record an entry.
 */
package com.zalnolin.mobl.netUpdate.NULog;

import com.zalnolin.mobl.netUpdate.NUNotificationCenter.NotificationParam;

public interface NetupdateLog {
    public void AddLogEntry(NotificationParam param);
}
