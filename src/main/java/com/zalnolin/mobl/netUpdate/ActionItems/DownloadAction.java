/*
 * Models one download item from the update XML: it decides whether the file is needed, downloads
 * it into a temporary file on the calling thread, then queues installation, the item's RPCs and
 * the server report on the given executor. doPerform must run before installUpdate, because it
 * sets downloadFile, which installUpdate moves into place. shouldPerform caches
 * needsCompletionMessage for the report step. processed is reset to 0 when the download starts,
 * follows request and unzip notifications, and is set to size at the end.
 */
package com.zalnolin.mobl.netUpdate.ActionItems;

import com.zalnolin.fmslib.FMSTrace;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.NUNotificationCenter;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.NotificationParam;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.Notifications;
import com.zalnolin.mobl.netUpdate.NetupdateRequestSync;
import com.zalnolin.mobl.netUpdate.UpdateEnvironment;
import com.zalnolin.mobl.netUpdate.iPhoneFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

import org.xml.sax.Attributes;

public class DownloadAction extends DataObjectActionItem {
	public boolean isInsalled = false;
	public enum ActionType {
	    ActionTypeInstall,
	    ActionTypeInstallOnce
	};

	public	ActionType actionType;	// enum: install, install-once
	public	boolean isChanged;		// true, false

	private	String downloadFile;
	
	public DownloadAction(Attributes atts)
	{
		super(atts, "download");
		String action = atts.getValue("action");
		String changed = atts.getValue("changed");
		String size = atts.getValue("size");
		
		// Both action and changed must be present, since equals is called on them; any action
		// other than install-once is treated as a plain install.
		actionType = action.equals("install-once") ? ActionType.ActionTypeInstallOnce : ActionType.ActionTypeInstall;
		isChanged = changed.equals("yes");
		// A missing or empty size gives 0; a non-numeric size makes parseInt throw
		// NumberFormatException.
		if (size != null && !size.isEmpty())
			this.size = Integer.parseInt(size);
		else
			this.size = 0;
	}
	
	
	public synchronized void cancel()
	  {
		  super.cancel();
	  }
	
	/**
	 * Net storage change after install: a zip install counts zipSize, other styles count size, and
	 * the existing file is subtracted, e.g. zipSize 300 and existing 100 give 200.
	 */
	public int SpaceDelta()
  	{
  	  int fileSpace = (file.installStyle == iPhoneFile.tagFileInstallStyle.FileInstallStyleZip) ? file.zipSize : size;
  	  return fileSpace - file.existingSize();
  	}

	/**
	 * Worst case while installing, when new data, old file and, for zip, the archive coexist, e.g.
	 * size 500, existing 100 and zipSize 300 give 900.
	 */
	public int peakSpaceRequired()
	{
		int spaceRequired = size + file.existingSize();
		if (file.installStyle == iPhoneFile.tagFileInstallStyle.FileInstallStyleZip)
			spaceRequired += file.zipSize;
		return spaceRequired;
	}

	private boolean needsCompletionMessage = false;

	/**
	 * Work is needed when the item is changed, install-once, or nothing exists at the path; the
	 * answer is cached, so needsCompletionMessage is false before the first call.
	 */
	public boolean shouldPerform()
	{
		needsCompletionMessage = isChanged || actionType == ActionType.ActionTypeInstallOnce || !(new File(this.file.getPath())).exists();
		return needsCompletionMessage;
	}
	
	public boolean needsCompletionMessage()
	{
		return needsCompletionMessage;
	}
	
	/**
	 * Returns true at once when cancelled. Otherwise doPerform runs on the calling thread and on
	 * success the install and RPC steps are queued, so true here only means the download step
	 * succeeded; the final outcome arrives through setActionStateFinished. On download failure the
	 * failure report and finished state are sent here and false is returned.
	 */
	public boolean perform(ExecutorService executor)
	{
		boolean result = true;

		if (isCansel)
		{
			state = ActionItemState.ActionItemStateCancelled;
			return true;
		}
		
		final DownloadAction currObj = this;
		
		state = ActionItemState.ActionItemStateStarting;
		
		FMSTrace.beginSection("ActionItem.perform");

		
		NotificationParam np = new NotificationParam();
		
		np.obj = currObj;
		
		NUNotificationCenter.SendNotification(Notifications.NUNotificationActionItemStarting, np);
		
		boolean fileIsInstalled = doPerform();
		if (fileIsInstalled)
		{
					// Install and run the RPCs on the executor
					Thread installThread = new Thread()
					{
						public void run()
						{
							FMSTrace.beginSection("ActionItem.perform install thread");

							boolean obResult = false;
							NotificationParam np = new NotificationParam();
							np.obj = currObj;
														
							// shouldPerform is evaluated again on the pool thread; when it is
							// false obResult stays false and the failure path runs.
							if (currObj.shouldPerform())
							{
								// A dry run counts as installed without touching files; otherwise
								// doPerform must have set downloadFile and the install must
								// succeed.
								obResult = isDryRun || (downloadFile != null && installUpdate(np));
							}
							
							if (obResult)
							{
								NUNotificationCenter.SendNotification(Notifications.NUNotificationActionItemProcessed, np);
								
								// Do RPCs..
								NUNotificationCenter.SendNotification(Notifications.NUNotificationActionItemStartingRPCs, np);
	
								state = ActionItemState.ActionItemStatePerformingRPCs;
								
								// Each RPC gets a fresh userInfo map naming it. A failing RPC
								// clears obResult but later RPCs still run; results are reported
								// only while all so far succeeded. Cancellation stops the loop
								// after the current RPC.
								for (RPCItem ri : rpcs_) 
								{
									np.userInfo = new HashMap<String, Object>();
									np.userInfo.put("rpc", ri);
									NUNotificationCenter.SendNotification(Notifications.NUNotificationActionItemStartingRPC, np);
									if (!isCansel)
									{
										if (!ri.perform(null))
										{
											addError(null);
											obResult = false;
										}
										
										NUNotificationCenter.SendNotification(Notifications.NUNotificationActionItemEndingRPC, np );
	
										if (obResult && !isCansel)
										{
											obResult = reportRPCResult(ri);
										}
									}
									
									if (isCansel)
	                                    break;
								}
	
								state = ActionItemState.ActionItemStateFinishing;
	
								np.userInfo = null;
								NUNotificationCenter.SendNotification(Notifications.NUNotificationActionItemEndingRPCs, np);
								
								// Go ahead and do a request notifying the server that we've finished
								if (obResult && needsCompletionMessage())
								{
									if (isDryRun)
									{
										np.userInfo = null;
										NUNotificationCenter.SendNotification(Notifications.NUNotificationActionItemSendingProcessedReport, np);
										runNetupdateRequestSync(requestForActionSync("processed", Notifications.NUNotificationProcessedRequest));
									}
									else
									{
										np.userInfo = null;
										NUNotificationCenter.SendNotification(Notifications.NUNotificationActionItemSendingCompletionReport, np);
										runNetupdateRequestSync(requestForActionSync("completed", Notifications.NUNotificationCompletedRequest));
									}
								}
								
								
	
								processed = size;
							}
							if (!obResult)
							{
								// A fresh parameter named ActionItem drops any userInfo left over
								// from the RPC loop.
								np = new NotificationParam();
								np.name = "ActionItem";
								np.obj = currObj;
								currObj.setActionStateFailed(np);
							}
	
							// Runs on both paths after any failure report, so the finished
							// notification and final state come last.
							currObj.setActionStateFinished(np, obResult);
							
							FMSTrace.endSection();
						}
					};
					if (!executor.isShutdown())
						executor.execute(installThread );
		}
		else
		{
			result = false;
			NotificationParam np_ = new NotificationParam();
			np_.name = "ActionItem";
			np_.obj = currObj;
			currObj.setActionStateFailed(np_);
			currObj.setActionStateFinished(np_, result);
		}

		FMSTrace.endSection();

		return result;
	}

	
	/**
	 * The Finishing state set here is replaced afterwards by setActionStateFinished.
	 */
	public void setActionStateFailed(NotificationParam np)
	{
		state = ActionItemState.ActionItemStateFinishing;
		NUNotificationCenter.SendNotification(Notifications.NUNotificationActionItemFailed, np);

		NUNotificationCenter.SendNotification(Notifications.NUNotificationActionItemSendingFailureReport, np);
		runNetupdateRequestSync(requestForActionSync("failed", Notifications.NUNotificationFailedRequest));
	}
	
	/**
	 * Cancellation wins: a cancelled item ends as Cancelled even if every step succeeded.
	 */
	public void setActionStateFinished(NotificationParam np, boolean result)
	{
		NUNotificationCenter.SendNotification(Notifications.NUNotificationActionItemFinished, np);
		if (isCansel)
			state = ActionItemState.ActionItemStateCancelled;
		else
			state = result ? ActionItemState.ActionItemStateFinished : ActionItemState.ActionItemStateFailed;
	}

	/**
	 * installFileFromSource fills errors on failure, and those are copied into this item. The
	 * temporary file is deleted only after a successful install.
	 */
	public boolean installUpdate(NotificationParam np)
	{
		// Install the downloaded file into place
		
		FMSTrace.beginSection("DownloadAction.installUpdate");
		
		boolean result = true;
		
		FMSTrace.beginSection("DownloadAction.doPerform installFileFromSource");
		
		state = ActionItemState.ActionItemStateInstalling;
		np.userInfo = new HashMap<String, Object>();
		np.userInfo.put("file", file);
		NUNotificationCenter.SendNotification(Notifications.NUNotificationDownloadActionStartingInstall, np);

		ArrayList<Exception> errors = new ArrayList<Exception>();

		result = file.installFileFromSource(downloadFile, this, errors);
		if (!result)
		{
			addErrors(errors);
		}
		else
		{
			np.userInfo = new HashMap<String, Object>();
			NUNotificationCenter.SendNotification(Notifications.NUNotificationDownloadActionCompliteInstall, np);
		}

		FMSTrace.endSection();
		
		// Clean up the downloaded file
		FMSTrace.beginSection("DownloadAction.doPerform installFileFromSource");
		if (result)
			new File(downloadFile).delete();
		FMSTrace.endSection();

		FMSTrace.endSection();

		return result;
	}
	
	/**
	 * Returns true without downloading when nothing is needed, in a dry run, or when cancelled,
	 * leaving downloadFile unset. Request errors are copied into this item and give false.
	 */
	public boolean doPerform()
	{
		if (!shouldPerform())
			return true;
		
		boolean result = true;
		
		// do a space test
		if (!isSpaceAvaliableForAction() && !isDryRun)
		{
			addExecutionError(402);
			result = false;
		}
		else
		{
			FMSTrace.beginSection("DownloadAction.doPerform");

			NotificationParam np = new NotificationParam();
			np.obj = this;
			np.userInfo = new HashMap<String, Object>();
			np.userInfo.put("size", this.size);
			NUNotificationCenter.SendNotification(Notifications.NUNotificationDownloadActionStartingDownload, np);
			
			FMSTrace.endSection();

			if (!isDryRun)
			{
				if (isCansel)
					return true;
				
				FMSTrace.beginSection("DownloadAction.doPerform create request and download file");
				
				state = ActionItemState.ActionItemStateDownloading;
				
				String extension;
				
				extension = this.file.installStyle == iPhoneFile.tagFileInstallStyle.FileInstallStyleZip ? "zip" : "dat"; 
				
				NetupdateRequestSync request = requestForActionSync("download", Notifications.NUNotificationDownloadRequest);
		
				// The path is stored before the request runs, so installUpdate later finds the
				// file the request writes.
				this.downloadFile = UpdateEnvironment.getSharedUpdateEnvironment().temporaryFileWithExtension(extension);
				request.downloadFile(this.downloadFile);
				
				// Set processed to 0 for the progress bar so we can have a new baseline
				this.processed = 0;

				FMSTrace.endSection();

				FMSTrace.beginSection("DownloadAction.doPerform run request");

				runNetupdateRequestSync(request);

				FMSTrace.endSection();

				if (request.getErrors().size() > 0)
				{
					this.addErrors(request.getErrors());
					result = false;
				}
			}
		}
		return result;
	}
	
	public void fileActivity(NotificationParam np)
	{
		// Track how much data has been unzipped so far
		if (np.name.equals(Notifications.NUNotificationiPhoneFileUnzippedSomeData))
		{
			// totalUnzipped arrives as a String in userInfo, so it is cast and parsed; any other
			// type makes the cast throw.
			processed = Integer.parseInt((String)np.userInfo.get("totalUnzipped"));
		}
	}
	
	public void httpRequestActivity(NotificationParam np)
	{
		// Track how much data has been received so far
		if (np.name.equals(Notifications.NUNotificationNetupdateRequestDataReceived))
		{
			processed = Integer.parseInt((String)np.userInfo.get("totalDataReceived"));
		}
		
	}
	
	public boolean isSpaceAvaliableForAction() { return true; }
}
