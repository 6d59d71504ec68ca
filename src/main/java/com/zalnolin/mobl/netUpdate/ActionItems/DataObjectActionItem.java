/*
 * Extends ActionItem with one device file taken from a nested "iphone-file" element; the item
 * stays parser delegate until the closing tag whose name was given at construction. Other nested
 * elements fall through to ActionItem, so "rpc" children are still collected.
 */
package com.zalnolin.mobl.netUpdate.ActionItems;

import com.zalnolin.mobl.netUpdate.Parser.XMLParser;
import com.zalnolin.mobl.netUpdate.iPhoneFile;

import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DataObjectActionItem extends ActionItem {
	protected iPhoneFile file;
	/**
	 * Closing tag that ends this item's parsing, for example "delete" for DeleteAction.
	 */
	private String xmlElementName = null;

	public DataObjectActionItem(Attributes attrs, String  _xmlElementName) {
		super(attrs);
		xmlElementName = _xmlElementName;
	}

	@Override
	public void endElement(XMLParser parser, String uri, String localName,
			String qName) throws SAXException {
		if (localName.equals(xmlElementName)) {
			parser.PopDelegate();
		}
	}

	@Override
	public void startElement(XMLParser parser, String uri, String localName,
			String qName, Attributes attributes) throws SAXException {
		boolean subElementHandled = false;
		// location and name are required; a later "iphone-file" element replaces the earlier file.
		if (localName.equals("iphone-file")) {
			ArrayList<String> required = new ArrayList<String>();
			required.add("location");
			required.add("name");
			parser.testAttribute(attributes, localName, required);
			file = new iPhoneFile(attributes.getValue("location"),
					attributes.getValue("name"));
			String value;
			value = attributes.getValue("install-style"); 
			if (value != null) 
			{
				if (value.equals("zip")) 
				{
					file.installStyle = iPhoneFile.tagFileInstallStyle.FileInstallStyleZip; 
					// Only install-style "zip" reads unzipped-size; Integer.parseInt throws
					// NumberFormatException when that attribute is missing or not a number.
					file.zipSize = Integer.parseInt(attributes.getValue("unzipped-size")); 
				}
			}			
			subElementHandled = true;		
		}

		if (!subElementHandled) {
			super.startElement(parser, uri, localName, qName, attributes);
		}

	}

	public iPhoneFile getFile() {
		return file;
	}

	public void setFile(iPhoneFile file) {
		this.file = file;
	}

	@Override
	public void onResponseReceivedSuccess(InputStream response) {

	}

	@Override
	public void onResponseReceivedError(String result) {

	}

}
