package com.zalnolin.fmslib.xml.plist.domain;

public class Real implements PListObject {

    private Float value;

    @Override
    public PListObjectType getType() {
        return PListObjectType.REAL;
    }

    public Float getValue() {
        return value;
    }

    /** Throws NumberFormatException for text that is not a number. */
    public void setValue(java.lang.String text) {
        value = Float.valueOf(text.trim());
    }
}
