/*
 * Copies everything from the input stream into a ZipOutputStream wrapped around the output stream,
 * 4096 bytes at a time, then closes the zip stream, which also closes the output stream; the input
 * stream stays open.
 */
package com.zalnolin.mobl.netUpdate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

public class PdavStreamCompressor {
	
	private OutputStream out;
	
	private InputStream in;
	
	public PdavStreamCompressor(InputStream in, OutputStream out){
		this.out = out;
		this.in = in;
		
	}
	
	/** start the compression  */
	public boolean compress() throws IOException, ZipException{
		
		ZipOutputStream zipout = new ZipOutputStream(out);
		byte[] buf = new byte[4096];
		int numRead = 0;
        while((numRead = in.read(buf)) != -1) {
        	zipout.write(buf, 0, numRead);
        }
		
      
		zipout.close();
		return true;
	}
	
}
