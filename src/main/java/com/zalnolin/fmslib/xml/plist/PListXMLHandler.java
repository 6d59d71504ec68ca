/*
 * Turns SAX callbacks for plist XML into a tree of PListObject values. startElement opens a Dict
 * or Array on the containers stack, characters collects element text, and endElement turns that
 * text into a typed value and passes it to add. add places the value in the innermost open
 * container or makes it the root. The key from the last <key> element is shared state that the
 * next value uses up; a container's key waits in containerKeys until its closing tag. A
 * NumberFormatException or ParseException from setValue becomes a SAXException.
 */
package com.zalnolin.fmslib.xml.plist;

import com.zalnolin.fmslib.xml.plist.domain.Array;
import com.zalnolin.fmslib.xml.plist.domain.Data;
import com.zalnolin.fmslib.xml.plist.domain.Date;
import com.zalnolin.fmslib.xml.plist.domain.Dict;
import com.zalnolin.fmslib.xml.plist.domain.False;
import com.zalnolin.fmslib.xml.plist.domain.PList;
import com.zalnolin.fmslib.xml.plist.domain.PListObject;
import com.zalnolin.fmslib.xml.plist.domain.Real;
import com.zalnolin.fmslib.xml.plist.domain.True;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * SAX handler that builds a PList tree. A new PList is started with each document, so after a
 * failed parse getPlist() holds what was built up to the error.
 */
public class PListXMLHandler extends DefaultHandler {

    /**
     * startDocument replaces this, so each parse builds a fresh tree.
     */
    private PList plist;
    /** Open dicts and arrays, innermost first. */
    private final Deque<PListObject> containers = new ArrayDeque<PListObject>();
    /** For each open container, the key it will be stored under in its parent dict. */
    private final Deque<String> containerKeys = new ArrayDeque<String>();
    /**
     * Key from the most recent <key> element, waiting for the value that follows it; null when
     * none is pending.
     */
    private String key;
    /**
     * SAX may deliver one element's text in several characters calls, so the pieces are gathered
     * here.
     */
    private final StringBuilder text = new StringBuilder();

    public PList getPlist() {
        return plist;
    }

    /** The plist DTD is never fetched. */
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        // Returning an empty source resolves the DOCTYPE's external DTD to nothing, so parsing
        // never reaches out for it.
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startDocument() {
        plist = new PList();
        // Clearing matters when the handler is reused after a parse that failed with containers
        // still open.
        containers.clear();
        containerKeys.clear();
        key = null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Resetting at every start drops whitespace between elements, so a value's text is only
        // what lies inside its own tags.
        text.setLength(0);
        String name = elementName(localName, qName);
        if (name.equals("dict") || name.equals("array")) {
            // The pending key belongs to this container: for example, <key>grid</key><dict> pushes
            // "grid". It is saved here because the children's own <key> elements overwrite the
            // field, and it is cleared so the first child does not inherit it; a container with no
            // key records "".
            containerKeys.push(key == null ? "" : key);
            key = null;
            containers.push(name.equals("dict") ? new Dict() : new Array());
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String name = elementName(localName, qName);
        // For dict and array this is only the whitespace before the closing tag, and it goes
        // unused.
        String value = text.toString();
        text.setLength(0);
        try {
            switch (name) {
                case "key":
                    key = value;
                    break;
                case "dict":
                case "array":
                    // Restores the key saved when the container opened, so in the example add
                    // stores the finished dict under "grid" in its parent.
                    key = containerKeys.pop();
                    add(containers.pop());
                    break;
                case "string": {
                    com.zalnolin.fmslib.xml.plist.domain.String o = new com.zalnolin.fmslib.xml.plist.domain.String();
                    o.setValue(value);
                    add(o);
                    break;
                }
                case "integer": {
                    com.zalnolin.fmslib.xml.plist.domain.Integer o = new com.zalnolin.fmslib.xml.plist.domain.Integer();
                    o.setValue(value);
                    add(o);
                    break;
                }
                case "real": {
                    Real o = new Real();
                    o.setValue(value);
                    add(o);
                    break;
                }
                case "date": {
                    Date o = new Date();
                    o.setValue(value);
                    add(o);
                    break;
                }
                case "data": {
                    Data o = new Data();
                    o.setValue(value);
                    add(o);
                    break;
                }
                case "true":
                    add(new True());
                    break;
                case "false":
                    add(new False());
                    break;
                default:
                    // <plist> and unknown elements carry no value
                    break;
            }
        } catch (NumberFormatException | ParseException e) {
            // Throwing stops the SAX parse; PListXMLParser turns this into IllegalStateException.
            throw new SAXException("Bad <" + name + "> value: " + value, e);
        }
    }

    /** Puts a finished value into the open container, or makes it the root. */
    private void add(PListObject o) {
        PListObject parent = containers.peek();
        // With no open container, the value sits directly inside <plist> and becomes the root.
        if (parent == null) {
            plist.setRootElement(o);
        } else if (parent instanceof Dict) {
            ((Dict) parent).putConfig(key, o);
        } else {
            ((Array) parent).add(o);
        }
        // Each key applies to one value only.
        key = null;
    }

    private static String elementName(String localName, String qName) {
        // The default SAXParserFactory is not namespace aware, so it fills qName and may leave
        // localName empty; qName is preferred for that reason, with localName as the fallback.
        return (qName == null || qName.length() == 0) ? localName : qName;
    }
}
