/*
 * Base for the protocol reply parsers: it holds the raw XML bytes and the updater, runs a SAX
 * parse over them, and supplies empty event handlers for subclasses to override. Parse makes this
 * object the first delegate of a fresh XMLParser, so events reach the subclass until it pushes
 * another delegate. Read and syntax errors are kept and reported through the return value instead
 * of being thrown.
 */
package com.zalnolin.mobl.netUpdate.Parser;

import com.zalnolin.mobl.netUpdate.Updater;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public abstract class ProtocolParser implements BaseXMLParser.XMLParserInterface 
{
	private byte[] xml;
	public Updater upadter = null;
	/**
	 * UpdatesResponse copies this into each phase it creates, so it must be set before Parse is
	 * called.
	 */
	public boolean isDryRun = false;
	private Exception parseError;
	
	public ProtocolParser(byte[] xml, Updater upadter) {
		this.xml = xml;
		this.upadter = upadter;
	}
	
	public Exception getParserError() {
		return this.parseError;
	}
	
	/**
	 * Returns true when the whole input parsed. After an IOException or SAXException it returns
	 * false, and getParserError then gives the cause. Parser configuration failures still
	 * propagate to the caller.
	 */
	public boolean Parse() throws SAXException, ParserConfigurationException 
	{
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Do not resolve external entities; ignored where the parser lacks the features
		try {
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
		}
		SAXParser sp = null;
		
		sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();

        XMLParser xmlParser = new XMLParser();
        xmlParser.PushDelegate(this);
	    xr.setContentHandler(xmlParser);
	    
	    try {
			xr.parse(new InputSource(new ByteArrayInputStream(this.xml)));
		} catch (IOException e) {
			this.parseError = e;
			e.printStackTrace();
			return false;
		}catch (SAXException e) {
			this.parseError = e;
			e.printStackTrace();
			return false;
		}
		
	    return true;
	}

	
	public void startDocument() throws SAXException {

	}

	
	public void endDocument() throws SAXException {

	}

	
	public void startElement(XMLParser scrollView, String namespaceURI,
			String localName, String qName, Attributes atts)
			throws SAXException {

	}

	
	public void endElement(XMLParser scrollView, String uri,
			String localName, String qName) throws SAXException {

	}

	
	public void characters(XMLParser scrollView, char[] ch, int start, int length)
			throws SAXException {

	}
}
