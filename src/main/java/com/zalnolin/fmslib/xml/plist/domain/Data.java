package com.zalnolin.fmslib.xml.plist.domain;

/**
 * A plist data element. Nothing reads its bytes, so the base64 text is kept as it appears.
 */
public class Data implements PListObject {

    private java.lang.String value;

    @Override
    public PListObjectType getType() {
        return PListObjectType.DATA;
    }

    public java.lang.String getValue() {
        return value;
    }

    public void setValue(java.lang.String value) {
        this.value = value;
    }
}
