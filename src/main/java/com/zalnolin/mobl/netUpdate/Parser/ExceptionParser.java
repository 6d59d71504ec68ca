/*
 * Reads an exception reply: the name attribute of the exception element, the body of the text
 * element, and each control element as an id-to-value entry. The text is gathered through the
 * XMLParser accumulator, which is opened at the text start tag and taken at its end tag.
 */
package com.zalnolin.mobl.netUpdate.Parser;

import com.zalnolin.mobl.netUpdate.Updater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ExceptionParser extends ProtocolParser 
{
	public String name;
	/**
	 * Keyed by control id; a repeated id replaces the earlier value.
	 */
	public Map<String, Object> controls_ = null;
	public String text;

	public ExceptionParser(byte[] xml, Updater upadter) 
	{
		super(xml, upadter);
		name  = null;
		text = null;
		controls_ = new HashMap<String, Object>();
	}
    
	@Override
	public void startElement(XMLParser xmlParser, String namespaceURI,
			String localName, String qName, Attributes atts)
			throws SAXException 
	{
		if (localName.equals("exception")) 
		{
			ArrayList<String> testAtts = new ArrayList<String>();
			testAtts.add("name");
			
	    	// A missing attribute is only recorded as a validation error on the XMLParser, so
	    	// parsing goes on and the value read below may be null.
	    	xmlParser.testAttribute(atts, localName, testAtts);
	    	this.name = atts.getValue("name");
		} 
		
		if (localName.equals("text")) 
		{
			xmlParser.NewAccumulator();
		}
		
		if (localName.equals("control")) 
		{
			ArrayList<String> testAtts = new ArrayList<String>();
			testAtts.add("value");
			testAtts.add("id");
		
	    	xmlParser.testAttribute(atts, localName, testAtts);
	    	controls_.put(atts.getValue("id"), atts.getValue("value"));
		}
	}

    
	
	@Override
	public void endElement(XMLParser xmlParser, String namespaceURI,
			String localName, String qName) throws SAXException 
	{
		if (localName.equals("text")) {
			this.text = xmlParser.CopyAccumulatorAndReset();
		}
	}

	
	@Override
	public void characters(XMLParser xmlParser, char[] ch, int start, int length)
			throws SAXException 
	{
		// Characters outside a text element are dropped, because Accumulate ignores input while no
		// accumulator is open.
		xmlParser.Accumulate(new String(ch).substring(start, start+length));
	}
}
