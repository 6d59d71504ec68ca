/*
 * Keeps one process-wide update environment that owns a scratch folder under the shared profile's
 * product folder, hands out numbered paths in it and, when enabled, writes copies of XML request
 * and response bodies there. UpdateProfile.setSharedUpdateProfile must run before the first
 * getSharedUpdateEnvironment call, since the constructor reads the profile's product folder path.
 * It is also its own default delegate, making RPCHandler targets.
 */
package com.zalnolin.mobl.netUpdate;

import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.fmslib.FMSTrace;
import com.zalnolin.mobl.netUpdate.requests.BaseRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class UpdateEnvironment implements UpdateEnvironmentDelegate {

	/**
	 * Starts out as this instance; being public, a caller can swap it to change how RPC targets
	 * are made.
	 */
	public UpdateEnvironmentDelegate delegate;
	private static UpdateEnvironment updateEnvironment;
	private String tempDir;
	private int tempFileIndex;
	private boolean shouldSaveXMLResponseFiles;
	private boolean shouldSaveXMLRequestFiles;
	private boolean shouldKeepTemporaryFiles;
	
	private UpdateEnvironment() {
		
		delegate = this;
		tempDir = UpdateProfile.getSharedUpdateProfile().getProductFolderPath() + "/tmp";
		
		// Remove all the old temp files
		File tmpDir = new File(tempDir);
		// Clearing files from earlier runs keeps the numbered names, which restart at 0, from
		// landing on old files.
		if (tmpDir.exists()) {
			
			FMSFile.deleteFiles(tmpDir);
			
		}
		
		// Create a temp directory
		tmpDir.mkdirs();
		tempFileIndex = 0;
		// All three flags start false, so XML copies are written only after a caller opts in.
		shouldSaveXMLResponseFiles = false;
		shouldSaveXMLRequestFiles = false;
		shouldKeepTemporaryFiles = false;
		
	}
	
	/**
	 * Synchronized so two threads arriving first at once cannot both run the constructor and wipe
	 * the folder twice.
	 */
	public synchronized static UpdateEnvironment getSharedUpdateEnvironment() {
		
		if (updateEnvironment == null) {
			
			updateEnvironment = new UpdateEnvironment();
						
		}
		return updateEnvironment;
	}

	/** UpdateEnvironmentDelegate methods **/
	
	@Override
	public RPCTarget newRPCTarget(String targetName) {
		
		return new RPCHandler(targetName);
	}

	public boolean isShouldKeepTemporaryFiles() {
		return shouldKeepTemporaryFiles;
	}

	public void setShouldKeepTemporaryFiles(boolean shouldKeepTemporaryFiles) {
		this.shouldKeepTemporaryFiles = shouldKeepTemporaryFiles;
	}

	public boolean isShouldSaveXMLRequestFiles() {
		return shouldSaveXMLRequestFiles;
	}

	public void setShouldSaveXMLRequestFiles(boolean shouldSaveXMLRequestFiles) {
		this.shouldSaveXMLRequestFiles = shouldSaveXMLRequestFiles;
	}

	public boolean isShouldSaveXMLResponseFiles() {
		return shouldSaveXMLResponseFiles;
	}

	public void setShouldSaveXMLResponseFiles(boolean shouldSaveXMLResponseFiles) {
		this.shouldSaveXMLResponseFiles = shouldSaveXMLResponseFiles;
	}

	/**
	 * Uses a zero-padded five-digit counter: tempDir "/p/tmp", counter 7, ext "xml" gives
	 * "/p/tmp/00007.xml" and leaves the counter at 8. A null ext becomes "tmp".
	 */
	public synchronized String temporaryFileWithExtension(String ext) {
		
		if (ext == null) {
			
			ext = "tmp";
			
		}
		
		return String.format("%s/%05d.%s", tempDir, tempFileIndex++, ext);
		
	}
	
	public void saveXMLRequest(BaseRequest request) {
		
		FMSTrace.beginSection("Updater.saveXMLRequest)");
		
		if (shouldSaveXMLRequestFiles) {
			
			String xmlRequestFilePath = temporaryFileWithExtension("xml");			
			try {
				// With no in-memory body the request is copied from its file at xmlPath in
				// 4096-byte chunks; otherwise its bytes are written directly.
				if (request.xmlData() == null) {
					
					try (FileInputStream fin = new FileInputStream(request.xmlPath());
							FileOutputStream fos = new FileOutputStream(xmlRequestFilePath)) {
					
						int b;
						byte[] buf = new byte[4096];
						while ( (b = fin.read(buf)) != -1 ) {
							
							fos.write(buf, 0, b);
							
						}
					}
					
				} else {
					
					try (FileOutputStream fos = new FileOutputStream(xmlRequestFilePath)) {
						fos.write(request.xmlData());
					}
					
				}
				
			} catch (IOException e) {
				
			}
			
		}
		
		FMSTrace.endSection();
		
	}
	
	public void saveXMLResponse(byte[] xmlData) {
		
		FMSTrace.beginSection("Updater.saveXMLResponse)");
		
		if (shouldSaveXMLResponseFiles) {
			
			// A null body is only reported on standard output and takes no file number.
			if (xmlData == null) {
				
				System.out.println("Warning: trying to save xml response with nil NSData pointer");
				
			} else {
				
				String xmlResponseFilePath = temporaryFileWithExtension("xml");
				
				System.out.println("Saved XML request to " + xmlResponseFilePath);
				
				try {
					
					try (FileOutputStream fos = new FileOutputStream(xmlResponseFilePath)) {
						fos.write(xmlData);
					}
					
				} catch (IOException e) {
					
				}
			}			
		}
		
		FMSTrace.endSection();
		
	}
	
}
