/*
 * Deletes the file or directory named by its iphone-file when performed, removing a directory only
 * when delete-directory is "yes". A dry run returns success without touching the disk, and a
 * missing target is logged and counts as success.
 */
package com.zalnolin.mobl.netUpdate.ActionItems;

import com.zalnolin.fmslib.FMSFile;
import com.zalnolin.mobl.netUpdate.NULog.NULog;

import java.io.File;

import org.xml.sax.Attributes;

public class DeleteAction extends DataObjectActionItem
{

  /***
   *  Does this delete action delete folders too, or just files
   * 
   *  Set from the "delete-directory" attribute ("yes") on instantiation,
   *   defaults to false
   */
  public boolean shouldDeleteDirectoryTree;



  public DeleteAction(Attributes node)
  {
    super(node,"delete");
    String val = node.getValue("delete-directory");
    // An absent attribute leaves the default false, and any value other than "yes" also gives
    // false.
    if (val!=null)
    {
      shouldDeleteDirectoryTree = val.equals("yes");
    }
  }


  @Override
  public boolean doPerform()
  {
	  if (isDryRun)
	  {
		  return true;
	  }
	  
	  boolean success = true;
	  // Relies on file having been set from an "iphone-file" element during parsing.
	  File fileManager = new File(file.getPath()); 

	  if (fileManager.exists())
	  {
		  /***
	   *    Directories are only deleted when shouldDeleteDirectoryTree is set.
		   */
		  if (fileManager.isDirectory())
		  {
			  if (shouldDeleteDirectoryTree)
			  {
				  // Contents go through FMSTrace-free FMSFile.deleteFiles first; only the result
				  // of deleting the directory itself decides success, and File.delete fails on a
				  // directory that still holds entries.
				  File[] _array_files = fileManager.listFiles();
				  for (File subFileManager : _array_files) {
					  FMSFile.deleteFiles(subFileManager);
				  }
				  success = fileManager.delete();
				  if (!success)
				  {
					  NULog.NULogWriter("Delete failed");
					  addError(new Exception("Delete failed"));
				  }
				 
			  } else 
			  {
				  // Deletes nothing and records execution error 401.
				  NULog.NULogWriter("Not deleting because target is a directory and shouldDeleteDirectoryTree is not set");
				  addExecutionError(401);
			  }
		  } else 
		  {
			  success = fileManager.delete();
			  if (!success)
			  {
				  NULog.NULogWriter("Delete failed");
				  addError(new Exception("Delete failed"));
			  }
		  }
	  } else 
	  {
		  NULog.NULogWriter("Skipping because target does not exist");
	  }

	  return success;
  }
}
