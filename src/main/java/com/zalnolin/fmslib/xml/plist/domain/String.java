/*
 * A plist string element that keeps its text exactly as given, without the trimming that Integer
 * and Real apply.
 */
package com.zalnolin.fmslib.xml.plist.domain;

public class String implements PListObject {

    private java.lang.String value;

    @Override
    public PListObjectType getType() {
        return PListObjectType.STRING;
    }

    public java.lang.String getValue() {
        return value;
    }

    public void setValue(java.lang.String value) {
        this.value = value;
    }
}
