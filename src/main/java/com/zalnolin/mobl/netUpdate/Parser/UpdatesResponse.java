/*
 * Parses an updates reply into an ordered list of action phases; program and property elements go
 * to the same XMLParser helpers the hello reply uses. Each phase element creates a phase, copies
 * the dry-run flag into it, and pushes it as the delegate.
 */
package com.zalnolin.mobl.netUpdate.Parser;

import com.zalnolin.mobl.netUpdate.ActionItems.ActionPhase;
import com.zalnolin.mobl.netUpdate.Updater;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class UpdatesResponse extends ProtocolParser 
{
	private ArrayList<ActionPhase> actionPhases = null;
	
	public ArrayList<ActionPhase> getActionPhases() {
		return actionPhases;
	}

	public UpdatesResponse(byte[] xml, Updater updater) 
	{
		super(xml, updater);
		actionPhases = new ArrayList<ActionPhase>();
	}
	
	@Override
	public void startElement(XMLParser xmlParser, String namespaceURI,
			String localName, String qName, Attributes atts)
			throws SAXException 
	{
		if (localName.equals("program")) 
	    {
	        xmlParser.ProcessProgram(atts);
	    } else if (localName.equals("property")) 
	    {
	        xmlParser.ProcessProperty(atts, this.upadter);
	    } else if (localName.equals("phase")) 
	    {
	        ArrayList<String> testAtts = new ArrayList<String>();
	    	testAtts.add("name");
   
	    	xmlParser.testAttribute(atts, localName, testAtts);
	    	
	    	ActionPhase nextPhase = new ActionPhase(atts.getValue("name"));
	    	nextPhase.setIsDryRun(this.isDryRun);
	    	
	    	actionPhases.add(nextPhase);
	    	
	    	// From here on every event, including this phase's own end tag, goes to the new phase
	    	// until a delegate is popped.
	    	xmlParser.PushDelegate(nextPhase);
	    }
	    
	    super.startElement(xmlParser, namespaceURI, localName, qName, atts);
	}
}
