/*
 * Forwards SAX parse events to one delegate that can be swapped mid-parse, so the content handler
 * on the reader never has to change. Document start and end events pass straight through. Element
 * and character events also pass this handler, cast to XMLParser, so the delegate can use its
 * helpers and replace itself.
 */
package com.zalnolin.mobl.netUpdate.Parser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BaseXMLParser extends DefaultHandler 
{
	/**
	 * This is the current receiver of events; while it is null, every event is dropped silently.
	 */
	public XMLParserInterface delegate = null;
	
	@Override
	public void startDocument() throws SAXException {
		if (delegate != null) {
			delegate.startDocument();
		}
		super.startDocument();
	}

	@Override
	public void endDocument() throws SAXException {
		if (delegate != null) {
			delegate.endDocument();
		}
		super.endDocument();
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException 
	{
		if (delegate != null) {
			// The cast throws ClassCastException unless this handler is an XMLParser.
			delegate.startElement((XMLParser)this, namespaceURI, localName, qName, atts);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException 
	{		
		if (delegate != null) {
			delegate.endElement((XMLParser)this, uri, localName, qName);
		}

	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException 
	{
		if (delegate != null) {
			delegate.characters((XMLParser)this, ch, start, length);
		}
	}

	public interface XMLParserInterface {
		public void startDocument() throws SAXException;
		public void endDocument() throws SAXException;
		public void startElement(XMLParser scrollView, String namespaceURI, String localName,
				String qName, Attributes atts) throws SAXException ;
		public void endElement(XMLParser scrollView, String uri, String localName, String qName)
				throws SAXException;
		public void characters(XMLParser scrollView, char[] ch, int start, int length)
				throws SAXException;
	}
}
