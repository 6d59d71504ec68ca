package com.zalnolin.fmslib.xml.plist.domain;

/**
 * A parsed plist document: the single value inside the &lt;plist&gt; element.
 */
public class PList {

    private PListObject rootElement;

    public PListObject getRootElement() {
        return rootElement;
    }

    public void setRootElement(PListObject rootElement) {
        this.rootElement = rootElement;
    }
}
