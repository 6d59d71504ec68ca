/*
 * Holds one RPC read from an rpc element: the constructor takes uuid, action code, base64 data and
 * report flag from attributes, and as parser delegate it reads the nested iphone-target, handing
 * control back when rpc closes. perform asks the shared update environment's delegate for a target
 * object and stores its return code in result.
 */
package com.zalnolin.mobl.netUpdate.ActionItems;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.mobl.netUpdate.NULog.NULog;
import com.zalnolin.mobl.netUpdate.Parser.BaseXMLParser;
import com.zalnolin.mobl.netUpdate.Parser.XMLParser;
import com.zalnolin.mobl.netUpdate.RPCTarget;
import com.zalnolin.mobl.netUpdate.UpdateEnvironment;
import com.zalnolin.mobl.netUpdate.UpdateEnvironmentDelegate;
import com.zalnolin.mobl.netUpdate.iPhoneRPCTarget;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class RPCItem implements BaseXMLParser.XMLParserInterface {
	// target, uuid, action-code, data
	public iPhoneRPCTarget target;
	
	public String uuid;
	
	public int actionCode;
	public byte[] data;
	public int result;
	public byte[] resultData;
	public boolean isDryRun;
	public boolean shouldReportResult;
	
	Context mContext; 
	
	/**
	 * Only context and uuid are set; target, actionCode and data stay unset until assigned.
	 */
	public RPCItem(Context mContext, String uuid)
	{
		super();
		this.mContext = mContext;
		this.uuid = uuid;
	}

	@SuppressLint("InlinedApi")
	public RPCItem(Attributes atts)
	{
		String data;
		
		this.uuid = atts.getValue("uuid");
		// action-code is required: a missing or non-numeric value makes parseInt throw.
		this.actionCode = Integer.parseInt(atts.getValue("action-code"));
		
		data = atts.getValue("data");
		if (data != null && data != "")
		{
			// Flags 0 is Base64.DEFAULT; the decoded bytes are also logged as UTF-8 text.
			this.data = Base64.decode(atts.getValue("data"), 0);
			try {
				String s = new String(this.data, "UTF-8");
				Log.i(FMSApplication.APP_LOG_TAG, "RPC: s:" + s);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// Only yes enables reporting; a missing attribute leaves it false.
		data = atts.getValue("report-result");
		if (data != null)
			shouldReportResult = data.equals("yes");
	}

	public void startDocument() throws SAXException
	{
		
	}
	
	public void endDocument() throws SAXException
	{
		
	}
	
	/**
	 * target is the required attribute; each iphone-target element replaces any earlier target.
	 */
	public void startElement(XMLParser parser, String uri, String localName, String name, Attributes attributes) throws SAXException 
	{
		if (localName.equals("iphone-target"))
		{
			ArrayList<String> requiredProperty = new ArrayList<String>();
			requiredProperty.add("target");
			
			parser.testAttribute(attributes, localName, requiredProperty);

			target = new iPhoneRPCTarget(attributes.getValue("target"));
		}
	}
	
	/**
	 * Popping on the qualified name rpc returns parsing to the handler that pushed this item.
	 */
	public void endElement(XMLParser parser, String uri, String localName, String name) throws SAXException
	{
		if ("rpc".equals(name))
		{
			parser.PopDelegate();
		}
	}
	
	public void characters(XMLParser parser, char[] ch, int start, int length) throws SAXException
	{
		// Do nothing..
	}

	/**
	 * result is reset to 0, so it stays 0 when no target object is created; false is returned only
	 * when no environment delegate is set, and target must already be parsed.
	 */
	public boolean perform(Exception outError)
	{
		boolean performed = true;
		NULog.NULogWriter("Performing RPC %@", uuid);
		
		RPCTarget targetObject = null;
		result = 0;
		
		UpdateEnvironmentDelegate delegate = UpdateEnvironment.getSharedUpdateEnvironment().delegate;
		if (delegate == null)
		{
			performed = false;
			NULog.NULogWriter("RPC failed because updater delegate is not set");
		}
		else
		{
			targetObject = delegate.newRPCTarget(this.target.getTargetID());
			if (targetObject == null)
			{
				NULog.NULogWriter("RPC failed because updater delegate did not instantiate a target");
			}
			if (targetObject != null)
			{
				result = targetObject.performRPC(actionCode, data, resultData, null);
			}
		}
		return performed;
	}
}
