/*
 * Plist array: an ArrayList of PListObject values that reports ARRAY as its type, so
 * PListXMLHandler can append parsed children to it directly.
 */
package com.zalnolin.fmslib.xml.plist.domain;

import java.util.ArrayList;

public class Array extends ArrayList<PListObject> implements PListObject {

    public Array() {
        super();
    }

    public Array(int capacity) {
        super(capacity);
    }

    @Override
    public PListObjectType getType() {
        return PListObjectType.ARRAY;
    }
}
