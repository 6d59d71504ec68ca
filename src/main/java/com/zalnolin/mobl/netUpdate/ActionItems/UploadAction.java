/*
 * Uploads the file at the item's path, tracking bytes sent as progress and optionally deleting the
 * file afterwards. Directories fail with error 603, a missing file fails with 607 only when
 * missing-is-error is yes, and a failed request adds 604 before the request's own errors.
 */
package com.zalnolin.mobl.netUpdate.ActionItems;

import com.zalnolin.mobl.netUpdate.NUNotificationCenter.NotificationParam;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.Notifications;
import com.zalnolin.mobl.netUpdate.NetupdateRequest;

import java.io.File;

import org.xml.sax.Attributes;

public class UploadAction extends DataObjectActionItem {
	public boolean deleteAfterUpload;
	public boolean missingIsError;
	
	
	public UploadAction(Attributes atts)
	{
		super(atts, "upload");
		
		// Deletion is enabled by true, while missing-is-error expects yes.
		this.deleteAfterUpload = "true".equals(atts.getValue("delete"));
		this.missingIsError = "yes".equals(atts.getValue("missing-is-error"));
	}

	public void httpProgress(NotificationParam np)
	{
		if (np.name.equals(Notifications.NUNotificationNetupdateRequestDataSent))
		{
			// processed follows the request's running total of bytes sent.
			processed = ((NetupdateRequest)np.obj).getTotalDataSent();
		}
	}

	/**
	 * A dry run succeeds without checking the file, and a missing file that is not an error
	 * returns true without uploading.
	 */
	public boolean doPerform()
	{
		if (isDryRun)
			return true;
			
		boolean performAction = false;
		boolean result = true;
		
		if (new File(file.getPath()).exists())
	    {
	      // Directories can't be uploaded
	      if (new File(file.getPath()).isDirectory())
	      {
	          addExecutionError(603);
	          result = false;
	      }
	      else
	          performAction = true;
		}
	  else
	  {
	    	if (missingIsError)
	        {
	          addExecutionError(607);
	          result = false;
	        }
	  }

	  if (performAction)
	  {
	    	processed = 0;
	    	// size comes from the file's length so progress has a total.
	    	size = (int)new File(file.getPath()).length();
			state = ActionItemState.ActionItemStateUploading;
			NetupdateRequest request = requestForAction("upload", Notifications.NUNotificationUploadRequest);
			request.uploadFile(file.getPath());
			runNetupdateRequest(request);
		
			if (request.getErrors().size() > 0)
			{
				addExecutionError(604);
				addErrors(request.getErrors());
				result = false;
			}

	    	if (result)
	      	{
		       	// Deletion happens only after a successful upload; a failed delete records an
		       	// error and gives false.
		       	if (deleteAfterUpload)
					if (!new File(file.getPath()).delete())
		          	{
		             	// Error deleting the file
						addError(new Exception("File delete error"));
		            	result = false;
		          	}
	      	}
	  }
	  return result;
	}
	
}
