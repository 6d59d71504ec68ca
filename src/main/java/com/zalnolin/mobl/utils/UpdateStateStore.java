package com.zalnolin.mobl.utils;

/**
 * Holds the number of available updates found by the last check. NetUpdateService writes it and
 * the launcher's update tab mark reads it.
 */
public class UpdateStateStore {

    public int updateCount = 0;

    public UpdateStateStore() {
    }
}
