/*
 * Valueless marker for a plist <false/> element, told apart only by its FALSE type.
 */
package com.zalnolin.fmslib.xml.plist.domain;

public class False implements PListObject {

    @Override
    public PListObjectType getType() {
        return PListObjectType.FALSE;
    }
}
