/*
 * A plist true element, which carries no value beyond its type.
 */
package com.zalnolin.fmslib.xml.plist.domain;

public class True implements PListObject {

    @Override
    public PListObjectType getType() {
        return PListObjectType.TRUE;
    }
}
