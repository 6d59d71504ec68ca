/*
 * Holds the process-wide list of reader issues for one library, loaded from the plist files in a
 * documents folder. The activity calls createJRManager to replace the single instance, then
 * iniContent on a worker thread, which fills issueList and, for libType 3, a grouped cover map
 * built from that list; the getters then read these fields. The constants given at creation decide
 * which folders are scanned, and each JRIssue built here reads them again through getInstance.
 */
package com.zalnolin.mobl.pdf;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.xml.plist.domain.PList;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

public class JRManager {

	private PDFConstants constants;

	/**
	 * Shared instance; null until createJRManager runs and again after destroy.
	 */
	private static JRManager instance;

	private ArrayList<com.zalnolin.jreader.controls.JRIssue> issueList;

	private Context mContext;

	/**
	 * Set by destroyData; isEmptyData reports this flag rather than checking the list.
	 */
	private boolean dataDestroyed = false;

	public JRManager(Context context, PDFConstants constants) {
		this.mContext = context;
		this.constants = constants;
	}

	/**
	 * Maps "volume.issue" section keys to description keys to issue lists; built only when libType
	 * is 3, otherwise null.
	 */
	private LinkedHashMap<String, LinkedHashMap<String, ArrayList<com.zalnolin.jreader.controls.JRIssue>>> treeMapCover;

	public static void createJRManager(Context context, PDFConstants constants) {
		instance = new JRManager(context, constants);
	}

	public static JRManager getInstance() {
		return instance;
	}

	/**
	 * Drops the data, finishes the context given at creation, which must be an Activity for the
	 * cast, and clears the instance so getInstance returns null.
	 */
	public static void destroy() {
		if (instance != null) {
			instance.issueList = null;
			instance.treeMapCover = null;
			((Activity) instance.mContext).finish();
			instance = null;
		}
	}

	public void destroyData() {
		if (treeMapCover != null) {
			treeMapCover.clear();
		}
		// Requires iniContent to have run first, since issueList is used here without a null
		// check.
		issueList.clear();
		dataDestroyed = true;
	}
	
	public boolean isEmptyData() {
		return dataDestroyed;
	}

	public PDFConstants getConstants() {
		return constants;
	}

	public void setData() {
		iniContent();
	}

	public void iniContent() {
		issueList = initIssues(mContext);
		// The cover map is derived from issueList, so it must be built after it.
		if (constants.libType == 3) {
			treeMapCover = initJRCovers();
		}
	}

	private ArrayList<com.zalnolin.jreader.controls.JRIssue> initIssues(Context mContext) {
		ArrayList<com.zalnolin.jreader.controls.JRIssue> issues = new ArrayList<com.zalnolin.jreader.controls.JRIssue>();
		// The installed component folder wins; only when it is absent is the preinstalled
		// componentPath scanned.
		if (constants.getRootFolder(mContext).exists()) {
			File documentFolder = constants.getDocumentsFolder(mContext);
			if (documentFolder.exists()) {
				String[] files = documentFolder.list();
				for (String sFile : files) {
					if (sFile.endsWith(".plist")) {
						File plistPath = new File(documentFolder, sFile);
						PList plist = PDFConstants.loadComponentProperty(plistPath.getAbsolutePath());
						if (plist != null) {
							// Installed issues keep the plist's parent folder as their path and
							// are added even without a uniqueid.
							JRIssue issue = new JRIssue(plist, plistPath.getParent());
							issues.add(issue);
						}
					}
				}
			}
		} else if (constants.getRootPreInstalledFolder().exists()) {
			File documentFolder = constants.getDocumentsFolderPreinstall();
			String[] files = documentFolder.list();
			// A null listing, as File.list returns for a missing or non-directory path, is treated
			// as empty.
			for (String sFile : files != null ? files : new String[0]) {
				if (sFile.endsWith(".plist")) {
					File plistPath = new File(documentFolder.getAbsolutePath(), sFile);
					PList plist = PDFConstants.loadComponentProperty(plistPath.getAbsolutePath());
					if (plist != null) {
						JRIssue issue = new JRIssue(plist, documentFolder.getAbsolutePath());
						// Preinstalled issues need a non-empty uniqueid to be listed.
						if (issue.getUniqueid() != null && issue.getUniqueid().length() > 0) {
							issues.add(issue);
						}
					}
				}
			}
		}
		for (com.zalnolin.jreader.controls.JRIssue iss : issues) {
			Log.i(FMSApplication.APP_LOG_TAG, "issue: vol:" + iss.getVolumeNumber() + " is:" + iss.getIssueNumber() + " sort:" + iss.getSortOrder() + " title:" + iss.getTitle());
		}
		// Sorts with the inherited comparator; the logs before and after show the order change.
		Collections.sort(issues, JRIssue.COMPARATOR);
		for (com.zalnolin.jreader.controls.JRIssue iss : issues) {
			Log.e(FMSApplication.APP_LOG_TAG, "issue: vol:" + iss.getVolumeNumber() + " is:" + iss.getIssueNumber() + " sort:" + iss.getSortOrder() + " title:" + iss.getTitle());
		}

		return issues;
	}

	/**
	 * Groups the issues by "volume.issue" and then by description.
	 */
	public LinkedHashMap<String, LinkedHashMap<String, ArrayList<com.zalnolin.jreader.controls.JRIssue>>> initJRCovers() {

		LinkedHashMap<String, LinkedHashMap<String, ArrayList<com.zalnolin.jreader.controls.JRIssue>>> jrCover = new LinkedHashMap<String, LinkedHashMap<String, ArrayList<com.zalnolin.jreader.controls.JRIssue>>>();

		for (com.zalnolin.jreader.controls.JRIssue issue : issueList) {

			// Section keys come from String.format, so volume 2, issue 5 gives "2.5".
			String sectionName = String.format("%s.%s", issue.getVolumeNumber(), issue.getIssueNumber());
			String categoryName = issue.getDescription();

			// LinkedHashMap keeps sections and categories in the sorted order in which they first
			// appear.
			LinkedHashMap<String, ArrayList<com.zalnolin.jreader.controls.JRIssue>> sectionDataSet = new LinkedHashMap<String, ArrayList<com.zalnolin.jreader.controls.JRIssue>>();
			if (jrCover.containsKey(sectionName)) {
				sectionDataSet = jrCover.get(sectionName);
			} else {
				jrCover.put(sectionName, sectionDataSet);
			}

			ArrayList<com.zalnolin.jreader.controls.JRIssue> mData = new ArrayList<com.zalnolin.jreader.controls.JRIssue>();
			if (sectionDataSet.containsKey(categoryName)) {
				mData = sectionDataSet.get(categoryName);
			} else {
				sectionDataSet.put(categoryName, mData);
			}
			// An issue already in the category, by the inherited equals, is not added twice.
			if (!mData.contains(issue)) {
				mData.add(issue);
			}
		}
		return jrCover;
	}

	public ArrayList<com.zalnolin.jreader.controls.JRIssue> getIssuesList() {
		return issueList;
	}

	public LinkedHashMap<String, ArrayList<com.zalnolin.jreader.controls.JRIssue>> getIssuesList(String key) {
		// Null when the map was never built or was dropped by destroy, or when the key is unknown.
		return treeMapCover == null ? null : treeMapCover.get(key);
	}

	public LinkedHashMap<String, LinkedHashMap<String, ArrayList<com.zalnolin.jreader.controls.JRIssue>>> getTreeMapCover() {
		return treeMapCover;
	}

	/**
	 * Looks for cover.<filePath>.png and otherwise returns the .jpg path without checking it
	 * exists; e.g. "a1" gives cover.a1.png or cover.a1.jpg. The installed documents folder is used
	 * when present, else the preinstalled one.
	 */
	public File coverFile(String filePath) {
		File url = null;
		if (constants.getDocumentsFolder(mContext).exists()) {
			url = new File(constants.getDocumentsFolder(mContext), String.format("cover.%s.png", filePath));
			if (url.exists()) {
				return url;
			} else {
				url = new File(constants.getDocumentsFolder(mContext), String.format("cover.%s.jpg", filePath));
			}
		} else {
			url = new File(constants.getDocumentsFolderPreinstall(), String.format("cover.%s.png", filePath));
			if (url.exists()) {
				return url;
			} else {
				url = new File(constants.getDocumentsFolderPreinstall(), String.format("cover.%s.jpg", filePath));
			}
		}
		return url;
	}

}
