/*
 * Handles the reply to the hello exchange. It stores the update id on the updater, copies user
 * details into the shared account, and sets the device description. Program and property elements
 * go to the XMLParser helpers. Each element name is tested separately, and the base handler, which
 * does nothing, is called for every element.
 */
package com.zalnolin.mobl.netUpdate.Parser;

import com.zalnolin.mobl.netUpdate.Device;
import com.zalnolin.mobl.netUpdate.NUAccount;
import com.zalnolin.mobl.netUpdate.Updater;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class HelloResponse extends ProtocolParser 
{
	public HelloResponse(byte[] xml, Updater upadter) 
	{
		super(xml, upadter);
	}
    
	@Override
	public void startElement(XMLParser xmlParser, String namespaceURI,
			String localName, String qName, Attributes atts)
			throws SAXException 
	{
		if (localName.equals("hello")) 
		{	    
	    	ArrayList<String> testAtts = new ArrayList<String>();
	    	testAtts.add("update-id");
	    	
	    	// A missing update-id only records a validation error, so setUpdateId may receive
	    	// null.
	    	xmlParser.testAttribute(atts, localName, testAtts);
	    	
	    	this.upadter.setUpdateId(atts.getValue("update-id"));
	    } 
		
	    if (localName.equals("userinfo")) 
	    {
	    	// Each userinfo attribute is copied as it is, and an absent attribute passes null to
	    	// the account setter.
	    	NUAccount.getAccount().phone(atts.getValue("phone"));
	        NUAccount.getAccount().email(atts.getValue("email"));
	        NUAccount.getAccount().realName(atts.getValue("real-name"));
	        NUAccount.getAccount().address1(atts.getValue("address-1"));
	        NUAccount.getAccount().address2(atts.getValue("address-2"));
	        NUAccount.getAccount().address3(atts.getValue("address-3"));
	        NUAccount.getAccount().username(atts.getValue("username"));
	    }
	    if (localName.equals("device")) 
	    {
	    	Device.descr(atts.getValue("type"));        
	    }
	    if (localName.equals("program")) 
	    {
	        xmlParser.ProcessProgram(atts);
	    }
	    if (localName.equals("property")) 
	    { 
	        xmlParser.ProcessProperty(atts, this.upadter);
	    }
	    if (localName.equals("server-time")) {
	        
	    }
	    
	    super.startElement(xmlParser, namespaceURI, localName, qName, atts);
	}
}
