package com.zalnolin.fmslib.xml.plist.domain;

public class Integer implements PListObject {

    private java.lang.Integer value;

    @Override
    public PListObjectType getType() {
        return PListObjectType.INTEGER;
    }

    public java.lang.Integer getValue() {
        return value;
    }

    /** Throws NumberFormatException for text that is not a decimal int. */
    public void setValue(java.lang.String text) {
        value = java.lang.Integer.valueOf(text.trim());
    }
}
