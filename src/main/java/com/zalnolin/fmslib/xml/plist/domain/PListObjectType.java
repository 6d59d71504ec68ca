/*
 * The kind of each plist value, as reported by getType on the value classes.
 */
package com.zalnolin.fmslib.xml.plist.domain;

public enum PListObjectType {
    ARRAY, DATA, DATE, DICT, REAL, INTEGER, STRING, TRUE, FALSE
}
