/*
 * Holds a library's settings (id, component path, title, type and download URL template) and
 * resolves from them the installed and preinstalled folders. It also parses plist files, reads
 * library.plist to override title, type and URL, and offers helpers to copy a stream to a file and
 * delete a folder tree. Fields are public and are set directly by callers before the folder
 * methods are used.
 */
package com.zalnolin.mobl.pdf;

import android.content.Context;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.xml.plist.domain.Dict;
import com.zalnolin.fmslib.xml.plist.domain.PList;
import com.zalnolin.fmslib.xml.plist.util.Stringer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.zalvatec.absmodel.target.AbsTargetFactory;

public class PDFConstants {

	/**
	 * Template whose "<uid>" is replaced per issue by JRIssue.
	 */
	public String BASE_URL_TO_DOWNLOAD = "http://download.publisher.example/jreader/lib/doc/<uid>/document.pdf";

	public String uniqID;

	public String componentPath;

	public String libTitle;

	public int libType;

	public static PList loadComponentProperty(String path) {
		PList plistObject = null;
		try {
			Stringer stringer = Stringer.convert(new FileInputStream(path), "UTF-8");
			String s = stringer.getBuilder().toString();

			// Re-read the file with the charset declared in the XML header, if it is not UTF-8
			String keyStart = " encoding=\"";
			// The file is first decoded as UTF-8 only to find the encoding attribute.
			int found = s.indexOf(keyStart);
			int start = found + keyStart.length();
			if (found >= 0) {
				// end is counted from start; e.g. ' encoding="ISO-8859-1"' gives charSet
				// ISO-8859-1, while an empty value gives end 0 and is ignored.
				int end = s.substring(start).indexOf("\"");
				if (end > 0) {
					String charSet = s.substring(start, end + start);
					// Hyphens and case are ignored, so "UTF-8" and "utf8" both skip the second
					// read.
					if (!charSet.replace("-", "").toLowerCase().equals("utf8")) {
						stringer = Stringer.convert(new FileInputStream(path), charSet);
						s = stringer.getBuilder().toString();
					}
				}
			}

			plistObject = AbsTargetFactory.getAbsInstance().getDelegateActions().getPlistObject(s);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return plistObject;
	}

	public final File getRootFolder(Context mContext) {
		// Installed folder <uniqID>.component under the delegate's component path; the context is
		// not used.
		return new File(AbsTargetFactory.getAbsInstance().getDelegateActions().getComponenFilePath(), uniqID + ".component");
	}

	public final File getDocumentsFolder(Context mContext) {
		return new File(getRootFolder(mContext), "documents");
	}

	public final File getRootPreInstalledFolder() {
		return new File(this.componentPath);
	}

	public final File getDocumentsFolderPreinstall() {
		return new File(getRootPreInstalledFolder(), "documents");
	}

	public void initjReaderComponentInformation(Context mContext) {
		String plistPath = "";
		if (getRootFolder(mContext).exists()) {
			plistPath = getRootFolder(mContext).getAbsolutePath() + "/library.plist";
		} else {
			plistPath = getRootPreInstalledFolder().getAbsolutePath() + "/library.plist";
		}
		
		if((new File(plistPath)).exists()){
		PList plistObject = null;
		try {
			plistObject = AbsTargetFactory.getAbsInstance().getDelegateActions().getPlistObject(new FileInputStream(plistPath));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		if (plistObject != null) {
			Dict plistDict = (Dict) plistObject.getRootElement();
			com.zalnolin.fmslib.xml.plist.domain.String title = plistDict.getConfiguration("title");
			com.zalnolin.fmslib.xml.plist.domain.Integer libraryType = plistDict.getConfigurationInteger("libraryType");
			if (title != null) {
				this.libTitle = title.getValue();
			}
			if (libraryType != null) {
				this.libType = libraryType.getValue();
			}
			// downloadBaseURL is appended to directly, e.g. ".../doc/" gives
			// ".../doc/<uid>/document.pdf", and is read without a null check.
			this.BASE_URL_TO_DOWNLOAD = plistDict.getConfiguration("downloadBaseURL").getValue() + "<uid>/document.pdf";
		}
		}
	}

	public void saveFile(InputStream input, FileOutputStream output) {
		if (input != null) {
			byte[] buffer = new byte[1024];

			try {
				int readCount = 0;
				// Copies in 1 KB chunks until read returns no bytes; output is closed in every
				// case, input never.
				while ((readCount = input.read(buffer)) > 0) {
					output.write(buffer, 0, readCount);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void deleteFiles(File rootFile) {
		// Children go first, depth first, since a directory must be empty before its delete
		// succeeds.
		if (rootFile.isDirectory()) {
			String[] files = rootFile.list();
			for (String sFile : files) {
				Log.i(FMSApplication.APP_LOG_TAG, "filePath: " + sFile);
				File path = new File(rootFile.getAbsolutePath() + "/" + sFile);
				if (path.isDirectory()) {
					deleteFiles(path);
				}
				path.delete();
			}
		}
		rootFile.delete();
	}

}
