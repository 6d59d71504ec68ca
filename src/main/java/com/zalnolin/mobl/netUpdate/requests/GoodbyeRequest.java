/*
 * Builds the goodbye request: a goodbye element with update-id and dry-run attributes, optionally
 * holding a log element with the log file's content. The two-argument constructor points xmlPath
 * at a temporary file so xmlPath() can write the XML to disk. The one-argument constructor leaves
 * xmlPath null, which leaves xmlData() as the way to get output. updateLog runs inside
 * _generateXML between the goodbye start and close tags and catches its own failures, writing a
 * short fallback log element instead.
 */
package com.zalnolin.mobl.netUpdate.requests;

import com.zalnolin.mobl.netUpdate.PdavStreamCompressor;
import com.zalnolin.mobl.netUpdate.UpdateEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class GoodbyeRequest extends BaseRequest
{
	/**
	 * Null means no log element is written.
	 */
	private String logFile;

	/**
	 * Creates a new goodbye request.
	 * 
	 * @param updateIdString The update ID for this request.
	 */
	public GoodbyeRequest(String updateIdString)
	{
		this.updateId = updateIdString;
	}
	
	/**
	 * Creates a new goodbye request, sending along a log file.
	 * 
	 * @param logFilePath The path to the log file. May be <code>null</code> to skip the log file.
	 */
	public GoodbyeRequest(String updateIdString, String logFilePath)
	{
		this.updateId = updateIdString;
		this.logFile = logFilePath;
		
		// xmlPath() generates into this file only if nothing exists there yet.
		xmlPath = UpdateEnvironment.getSharedUpdateEnvironment().temporaryFileWithExtension("xml");
	}
	
	/**
	 * Bundles the log file into the request.
	 */
	private void updateLog()
	{		
		
		System.out.println("From updateLog");
		
		try
		{
			// Two temporary files: outputFile takes the compressor's output, and
			// compressedOutputFile is the one whose content is copied into the XML. On the success
			// path both are deleted.
			String outputFile = UpdateEnvironment.getSharedUpdateEnvironment().temporaryFileWithExtension("gz.base64");
			String compressedOutputFile = UpdateEnvironment.getSharedUpdateEnvironment().temporaryFileWithExtension("gz");

			InputStream logInputStream = new FileInputStream(logFile);
			OutputStream logOutputStream = new FileOutputStream(outputFile);
			PdavStreamCompressor compressor = new PdavStreamCompressor(logInputStream, logOutputStream);
			boolean compressed = false;
			// Both streams are closed in the finally block even if compress throws. A false result
			// also deletes the partial output.
			try
			{
				compressed = compressor.compress();
			}
			finally
			{
				logInputStream.close();
				logOutputStream.close();
				if(!compressed)
					new File(outputFile).delete();
			}
			if(!compressed)
			{
				// A bare Exception only routes control to the fallback branch below.
				throw new Exception();
			}
			
			InputStream gzipFileInputStream = new FileInputStream(outputFile);
			OutputStream gisOutputStream = new FileOutputStream(compressedOutputFile);
			
			gzipFileInputStream.close();
			gisOutputStream.close();
			
			new File(outputFile).delete();
			
			InputStream gisInputStream = new FileInputStream(compressedOutputFile);
			xmlWriter.writeStartTag("log", new String[] { "content-type", "application/gzip" });
			xmlWriter.writeString("\n");
			
			byte[] buf = new byte[1024];
			
			int cnt;
			// Reads 1024-byte chunks and writes each one as text decoded with the platform default
			// charset.
			while ((cnt = gisInputStream.read(buf)) != -1) {
				xmlWriter.writeString(new String(buf, 0, cnt));
			}
			
			xmlWriter.writeCloseTag("log");
			
			gisInputStream.close();
			new File(compressedOutputFile).delete();
		}
		catch (Exception e)
		{
			try
			{
				xmlWriter.writeStartTag("log", new String[] { "content-type", "texp/plain" });
				xmlWriter.writeString("Failed to compress and encode the log");
				xmlWriter.writeCloseTag("log");
			}
			catch(IOException ex)
			{
				
			}
		}
	}

	@Override
	public void _generateXML() throws IOException
	{
		xmlWriter.writeXMLHead();
		
		List<String[]> attrs = new ArrayList<String[]>();
		attrs.add(UPDATE_ID_ATTR());
		attrs.add(DRYRUN_ATTR());
		
		xmlWriter.writeStartTag("goodbye", attrs);
		// updateLog handles its own exceptions, so the goodbye close tag is still attempted after
		// a log failure.
		if(logFile != null)
			updateLog();
		xmlWriter.writeCloseTag("goodbye");
	}
}
