package com.zalnolin.fmslib.xml.plist.domain;

/**
 * A value in a plist tree. An interface, so that Array can be a java.util.List.
 */
public interface PListObject {

    PListObjectType getType();
}
