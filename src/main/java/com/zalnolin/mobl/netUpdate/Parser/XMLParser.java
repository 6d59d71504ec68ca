/*
 * SAX handler that keeps a stack of delegates, with the top one receiving events. It also holds
 * helpers shared by the reply parsers: a text accumulator, attribute presence checks, and
 * conversion of program and property attributes into account and updater settings.
 */
package com.zalnolin.mobl.netUpdate.Parser;

import com.zalnolin.mobl.netUpdate.NUAccount;
import com.zalnolin.mobl.netUpdate.Updater;

import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;

public class XMLParser extends BaseXMLParser {
	/**
	 * The last entry is the current delegate, and the inherited delegate field mirrors it.
	 */
	private ArrayList<Object> delegateStack_ = new ArrayList<Object>();
	private StringBuilder accumulator_;
	private Exception validationError_;
	
	public Exception GetValidationError() {
		return this.validationError_;
	}
	
	public void PushDelegate(XMLParserInterface delegate) {
		this.delegateStack_.add(delegate);
		this.delegate = delegate;
	}
	
	/**
	 * Removes the top delegate and makes the one below current, or sets null when none remain; on
	 * an empty stack it only sets delegate to null.
	 */
	public void PopDelegate() 
	{
		if (this.delegateStack_.size() != 0) {
			this.delegateStack_.remove(this.delegateStack_.size() - 1);
		}
		if (this.delegateStack_.size() != 0) {
			this.delegate = (XMLParserInterface) this.delegateStack_.get(this.delegateStack_.size() - 1);
		} else {
			this.delegate = null;
		}
	}
	
	private Date getProgramExpiration(String expDate) 
	{
		Date e = null;
		String[] parts = expDate.split("-");
		if (parts.length != 3) {
			return null;
		}
		
		// Date counts years from 1900 and months from zero, hence the offsets. A value that does
		// not have exactly three dash-separated parts yields null, and non-numeric parts throw
		// NumberFormatException.
		e = new Date(Integer.parseInt(parts[0])-1900, Integer.parseInt(parts[1])-1, Integer.parseInt(parts[2]));
		
		return e;
	}
	
	public void ProcessProgram(Attributes atts) 
	{        
        NUAccount.getAccount().programName(atts.getValue("name"));
        String rDate = atts.getValue("renewal-date");
        // An empty renewal date is treated as no expiry and replaced with a far-future date.
        if ("".equals(rDate)) {
        	rDate = "2099-12-31";
        }
        Date tempDate = this.getProgramExpiration(rDate);
        NUAccount.getAccount().programExpiration(tempDate);
	}
	
	public void ProcessProperty(Attributes atts, Updater updater) 
	{
        updater.setPropertyForKeyInSet(atts.getValue("value"), atts.getValue("name"), atts.getValue("type"));
	}
	
	public void NewAccumulator() {
		accumulator_ = new StringBuilder();
	}
	
	public String CopyAccumulatorAndReset() {
		String retStr = accumulator_.toString();
		accumulator_ = null;
		return retStr;
	}
	
	public void Accumulate(String input) {
		if (accumulator_ != null) {
			accumulator_.append(input);
		}
	}
	
	public void testAttribute(Attributes atts, String eleName, ArrayList<String> atributeList) {
		for (String s : atributeList) {
			String attStr = atts.getValue(s);
			if (attStr == null) {
				this.validationError_ = new Exception( "code:nuerrInvalidXMLMissingAttribute");
			}
		}
	}
}
