/*
 * Represents one target file on the device, whose location is set by a directory type string and a
 * file name, and installs a downloaded temporary file there. A direct install copies the bytes. A
 * zip install unpacks the archive into a temporary directory and moves its single top-level item
 * onto the target path. installFileFromSource must run first because it stores the action item
 * that zip progress notifications carry as obj. Failures are returned as false and reported
 * through a caller-supplied error list, which each install clears first.
 */
package com.zalnolin.mobl.netUpdate;

import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.netUpdate.ActionItems.ActionItem;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.NUNotificationCenter;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.NotificationParam;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.Notifications;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class iPhoneFile
{
	private ActionItem actionItem;
	
	public int zipSize;
	
	/**
	 * Public and set to direct by the constructor; a caller sets it to zip to have the source
	 * extracted instead of copied.
	 */
	public tagFileInstallStyle installStyle;
	
	private String name;
	private String path;
	
	/**
	 * A type of NSLibraryDirectory maps to Library under the documents path, NSCachesDirectory
	 * maps to the caches path, and any other string maps to the documents path. Example:
	 * ("NSCachesDirectory", "a.db") gives the absolute path of a.db inside the caches directory.
	 */
	public iPhoneFile(String type, String fileName)
	{
		if(type.equals("NSLibraryDirectory"))
			path = new File(new File(MOBL.pathForDocuments(), "Library"), fileName).getAbsolutePath();
		else
		{
			if(type.equals("NSCachesDirectory"))
				path = new File(MOBL.pathForCaches(), fileName).getAbsolutePath();
			else
				path = new File(MOBL.pathForDocuments(), fileName).getAbsolutePath();
		}

		installStyle = tagFileInstallStyle.FileInstallStyleDirect;

		name = fileName;
	}
	
	/**
	 * Deletes the file or directory now and also registers the path for deletion when the JVM
	 * exits.
	 */
	public void removeComponent()
	{
		File file = new File(path);
		FMSFile.deleteFiles(file);
		file.deleteOnExit();
	}
	
	public String getName()
	{
		return name;
	}

	/**
	 * Returns 0 when nothing exists at the path, because File.length does so.
	 */
	public int existingSize()
	{
		File file = new File(path);
		
		return (int) file.length();
	}
	
	public String getPath()
	{
		return path;
	}
	
	/**
	 * Sends a progress notification with process 0, then one after each entry with the running
	 * count and the total entry count. Example: entries "pkg/" and "pkg/a.txt" give progress 0, 1
	 * and 2, leave only "pkg" in the temp directory, and rename it to path.
	 */
	private synchronized boolean installZip(String tempPath, ArrayList<Exception> errors)
	{
		errors.clear();
		
		ZipFile zipFile = null;
		try
		{
			zipFile = new ZipFile(tempPath);
			File tmpDir = new File(UpdateEnvironment.getSharedUpdateEnvironment().temporaryFileWithExtension("dir"));

			tmpDir.mkdirs();

			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			
			NotificationParam param = new NotificationParam();
			param.obj = actionItem;
			
			param.userInfo = new HashMap<String, Object>();
			param.userInfo.put("size", zipFile.size());
			param.userInfo.put("process", 0);
			
			NUNotificationCenter.SendNotification(Notifications.NUNotificationDownloadItemProcessInstall, param);
			
			int process = 0;
			while (entries.hasMoreElements())
			{
				ZipEntry entry = entries.nextElement();
				
				if (!entry.isDirectory())
				{
			        // Entry names that resolve outside tmpDir raise an IOException, which the
			        // catch below records as an error.
			        File entryFile = entryFile(tmpDir, entry.getName());
			        entryFile.getParentFile().mkdirs();
			        try (InputStream is = zipFile.getInputStream(entry);
			                OutputStream fos = new FileOutputStream(entryFile))
			        {
					
					byte[] buf = new byte[1024];
					int len;
					// read returns -1 at the end of the entry, and a zero-length read writes
					// nothing.
					while ((len = is.read(buf)) >= 0) {
						fos.write(buf, 0, len);
					}
			        }
				}
				else
				{
					entryFile(tmpDir, entry.getName()).mkdirs();
				}
				
				param.userInfo.put("size", zipFile.size());
				param.userInfo.put("process", ++process);
				
				NUNotificationCenter.SendNotification(Notifications.NUNotificationDownloadItemProcessInstall, param);
			}
			
			zipFile.close();

			// the archive must unpack to exactly one top-level entry
	        File[] files = tmpDir.listFiles();
			// Zero or several top-level items return false without adding an error, so the caller
			// sees an empty error list.
			if(files.length == 0)
				return false;
			else if (files.length > 1)
				return false;
			

			// The temp directory is empty after the rename moves its only child, which lets delete
			// succeed.
			boolean success = files[0].renameTo(new File(path));
			tmpDir.delete();

			return success;
		}
		catch(IOException e)
		{
			e.printStackTrace();
			errors.add(e);
		}
		finally
		{
			// Also closes the archive on the exception path; on the normal path it runs after the
			// explicit close above.
			FMSFile.closeQuietly(zipFile);
		}

		return false;
	}

	/**
	 * Compares canonical paths. Example: base /t/d with entry "../x" resolves to /t/x, which is
	 * not under /t/d/, so it throws. Appending the separator stops a sibling such as /t/dx from
	 * passing as inside /t/d.
	 */
	private static File entryFile(File baseDir, String entryName) throws IOException
	{
		File target = new File(baseDir, entryName);
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator))
			throw new IOException("Zip entry outside of target directory: " + entryName);
		return target;
	}

	/**
	 * Removes any existing target, ensures the parent directory exists, then installs according to
	 * installStyle. Failing to delete the target or to create the parent returns false with no
	 * error added.
	 */
	public boolean installFileFromSource(String tempPath, ActionItem item, ArrayList<Exception> errors)
	{
		actionItem = item;
		
		errors.clear();

		boolean success = true;

		File targetFile = new File(path);
		
		if (targetFile.exists())
		{
			FMSFile.deleteFiles(targetFile);
			
			if (targetFile.exists())
			{
				Log.e(FMSApplication.APP_LOG_TAG, FMSApplication.APP_LOG_TAG + ": iphoneFile: Failed to remove " + path);
				success = false;
			}
		}

		// mkdirs decides success only when the parent is missing; an existing parent leaves
		// success unchanged.
		if (!(new File(targetFile.getParent())).exists())
			success = (new File(targetFile.getParent())).mkdirs();


		if (success)
		{
			switch (installStyle)
			{
				case FileInstallStyleZip:
				{
					success = installZip(tempPath, errors);
				}
				break;
				case FileInstallStyleDirect:
				{
					try
					{
				        // A copy failure records the exception and returns false at once; any
				        // partly written target is left in place.
				        try (InputStream is = new FileInputStream(tempPath);
				                OutputStream fos = new FileOutputStream(targetFile))
				        {
						
						byte[] buf = new byte[1024];
						int len;
						while ((len = is.read(buf)) >= 0){ fos.write(buf, 0, len); }
				        }
					}
					catch(Exception e)
					{
						e.printStackTrace();
						errors.add(e);
						
						return false;
					}
				}
				break;
				default:
				break;
			}
		}

		return success;
	}
	
	/**
	 * Selects how installFileFromSource treats the source: a byte copy or zip extraction.
	 */
	public enum tagFileInstallStyle
	{
		FileInstallStyleDirect,
		FileInstallStyleZip
	}

}
