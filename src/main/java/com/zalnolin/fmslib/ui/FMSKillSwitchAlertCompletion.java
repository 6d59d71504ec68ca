package com.zalnolin.fmslib.ui;

/**
 * Called when the user has answered a kill switch alert.
 */
public interface FMSKillSwitchAlertCompletion {
    void completion();
}
