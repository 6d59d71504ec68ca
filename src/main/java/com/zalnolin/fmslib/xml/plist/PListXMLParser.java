package com.zalnolin.fmslib.xml.plist;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Parses plist XML with the handler set by setHandler; the result is read back from
 * getHandler().getPlist(). Malformed XML or a bad value throws IllegalStateException.
 */
public class PListXMLParser {

    private PListXMLHandler handler;

    public void setHandler(PListXMLHandler handler) {
        this.handler = handler;
    }

    public PListXMLHandler getHandler() {
        return handler;
    }

    public void parse(String xml) {
        try {
            parse(new InputSource(new StringReader(xml)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void parse(InputStream is) throws IOException {
        parse(new InputSource(is));
    }

    private void parse(InputSource source) throws IOException {
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(source, handler);
        } catch (SAXException | ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }
}
