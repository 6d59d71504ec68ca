/*
 * Builds a request's XML once through the subclass hook _generateXML, either into memory (xmlData)
 * or into a file at xmlPath. Both entry points first install a fresh xmlWriter over their own
 * stream, so subclasses write through whichever target the caller picked.
 */
package com.zalnolin.mobl.netUpdate.requests;

import com.zalnolin.mobl.netUpdate.XMLWriter.XMLWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class BaseRequest
{
	public boolean isDryRun;
	protected String xmlPath;
	protected String updateId;
	
	/**
	 * Replaced on every generation call, so _generateXML may only use it while xmlData or xmlPath
	 * is running.
	 */
	protected XMLWriter xmlWriter;
	protected byte[] xmlData;
	
	/**
	 * Returns the XML for this request as a {@link String}.
	 */
	public String xml()
	{
		byte[] xml = xmlData();
		if(xml != null)
		{
			// Decodes with the platform default charset.
			return new String(xml);
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Returns the XML for this request as raw data.
	 */
	public byte[] xmlData()
	{
		// After an IOException xmlData is still null, so this call returns null and the next call
		// tries again.
		if(xmlData == null)
		{
			try
			{				
				ByteArrayOutputStream memoryStream = new ByteArrayOutputStream();			
				
				xmlWriter = new XMLWriter(memoryStream);
				_generateXML();
				
				xmlData = memoryStream.toByteArray();
				memoryStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return xmlData;
	}
	
	public String xmlPath()
	{
		if(xmlPath != null)
		{
			// An existing file is returned untouched without regenerating. A failed write deletes
			// the partial file.
			if( new File(xmlPath).exists() == false )
			{
				try
				{
					FileOutputStream xmlStream = new FileOutputStream(xmlPath);				
					try
					{
						xmlWriter = new XMLWriter(xmlStream);
						_generateXML();
					}
					finally
					{
						xmlStream.close();
					}
				}
				catch(IOException ex)
				{
					ex.printStackTrace();
					new File(xmlPath).delete();
				}
			}
		}
		return xmlPath;
	}
	
	public abstract void _generateXML() throws IOException;
	
	protected String[] DRYRUN_ATTR()
	{
		// For example, isDryRun true gives {"dry-run", "yes"}.
		return new String[] { "dry-run", isDryRun ? "yes" : "no" };
	}
	
	protected String[] UPDATE_ID_ATTR()
	{
		return new String[] { "update-id", updateId };
	}
}
