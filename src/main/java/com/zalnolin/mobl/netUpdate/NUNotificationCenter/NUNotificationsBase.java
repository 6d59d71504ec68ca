/*
 * Gives listeners a base class with one callback per notification event. Each callback takes a
 * NotificationParam and, unless overridden, only writes its own name to the Android log under
 * FMSApplication.APP_LOG_TAG. No method is abstract, so a subclass overrides just the events it
 * handles and the others keep the logging default. Each callback is spelled exactly like a string
 * constant in Notifications, one method for each of the 54 constants. None of the defaults reads
 * its argument or keeps state.
 */
package com.zalnolin.mobl.netUpdate.NUNotificationCenter;

import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;

/**
 * The class is abstract although every method has a body, so new cannot create it directly; even a
 * listener that overrides nothing needs a concrete or anonymous subclass. A callback added here
 * gives every existing subclass the logging default without changing them.
 */
abstract public class NUNotificationsBase {
	/**
	 * Like every default in this class it ignores notify, so a null argument cannot fail here; an
	 * override that reads name, obj or userInfo has to check for null itself.
	 */
	public void NUNotificationNetupdateStarting(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationNetupdateStarting");} 
	/**
	 * The Hello, Updates and Goodbye groups each come as Starting, Request and Ending callbacks.
	 * The base gives all of them the same log-only body, so overriding one member of a group does
	 * not make the others do anything.
	 */
	public void NUNotificationHelloStarting(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationHelloStarting");} 
	public void NUNotificationHelloRequest(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationHelloRequest");} 
	public void NUNotificationHelloEnding(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationHelloEnding");}
	public void NUNotificationUpdatesStarting(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationUpdatesStarting");}
	/**
	 * SingleUpdateStarting and SingleUpdateEnding are placed inside the Updates group. The base
	 * keeps no counter or flag, so a subclass that follows nesting or progress must keep that
	 * state itself.
	 */
	public void NUNotificationSingleUpdateStarting(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationSingleUpdateStarting");}
	public void NUNotificationUpdatesRequest(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationUpdatesRequest");}
	/**
	 * The ActionPhase callbacks log at debug level like the rest. Nothing in the base links
	 * Starting to Ending, so an override cannot rely on the base to pair them.
	 */
	public void NUNotificationActionPhaseStarting(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationActionPhaseStarting");}
	public void NUNotificationActionPhaseAdded(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationActionPhaseAdded");}
	public void NUNotificationActionPhaseEnding(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationActionPhaseEnding");}
	public void NUNotificationSingleUpdateEnding(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationSingleUpdateEnding");}
	public void NUNotificationUpdatesEnding(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationUpdatesEnding");}
	public void NUNotificationGoodbyeStarting(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationGoodbyeStarting");}
	public void NUNotificationGoodbyeRequest(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationGoodbyeRequest");}
	public void NUNotificationGoodbyeEnding(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationGoodbyeEnding");}
	public void NUNotificationNetupdateEnding(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationNetupdateEnding");}

	/**
	 * Cancellation and error get no special handling in the base and only log like the progress
	 * callbacks. A subclass that must stop work or report a failure has to override these two.
	 */
	public void NUNotificationUpdateCancelled(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationUpdateCancelled");}
	public void NUNotificationUpdateError(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationUpdateError");}

	/**
	 * These callbacks cover a single request: failure, data received, response received, finish
	 * and data sent. As elsewhere, the default writes only the method name and none of the content
	 * of notify.
	 */
	public void NUNotificationNetupdateRequestFailed(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationNetupdateRequestFailed");}
	public void NUNotificationNetupdateRequestDataReceived(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationNetupdateRequestDataReceived");}
	public void NUNotificationNetupdateRequestResponseReceived(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationNetupdateRequestResponseReceived");}
	public void NUNotificationNetupdateRequestFinished(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationNetupdateRequestFinished");}
	public void NUNotificationNetupdateRequestDataSent(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationNetupdateRequestDataSent");}

	/**
	 * This is one of only two defaults that use Log.i instead of Log.d; the other is
	 * ActionItemEndingRPC. Their lines therefore still appear in logcat when debug-level output is
	 * filtered out.
	 */
	public void NUNotificationActionPhaseAddedActionItem(NotificationParam notify){Log.i(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationActionPhaseAddedActionItem");}	
	public void NUNotificationActionPhaseFinished(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationActionPhaseFinished");}
	public void NUNotificationActionItemStarting(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationActionItemStarting");}
	public void NUNotificationActionItemProcessed(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationActionItemProcessed");}
	public void NUNotificationActionItemStartingRPCs(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationActionItemStartingRPCs");}
	public void NUNotificationActionItemStartingRPC(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationActionItemStartingRPC");}
	/**
	 * This default logs at info level, matching ActionPhaseAddedActionItem.
	 */
	public void NUNotificationActionItemEndingRPC(NotificationParam notify){Log.i(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationActionItemEndingRPC");}
	public void NUNotificationActionItemReportingRPCResult(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationActionItemReportingRPCResult");}
	public void NUNotificationRPCResultRequest(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationRPCResultRequest");}
	public void NUNotificationActionItemEndingRPCs(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationActionItemEndingRPCs");}
	/**
	 * Reports come as pairs of a Sending callback and a Request callback: completion with
	 * CompletedRequest, failure with FailedRequest, processed with ProcessedRequest. Each default
	 * logs on its own and does not call its partner.
	 */
	public void NUNotificationActionItemSendingCompletionReport(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationActionItemSendingCompletionReport");}
	public void NUNotificationCompletedRequest(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationCompletedRequest");}
	public void NUNotificationActionItemFailed(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationActionItemFailed");}
	public void NUNotificationActionItemSendingFailureReport(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationActionItemSendingFailureReport");}
	public void NUNotificationFailedRequest(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationFailedRequest");}
	public void NUNotificationActionItemSendingProcessedReport(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationActionItemSendingProcessedReport");}
	public void NUNotificationProcessedRequest(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationProcessedRequest");}
	public void NUNotificationActionItemFinished(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationActionItemFinished");}
	/**
	 * The download and install callbacks for an action are separate methods, so a subclass can
	 * react to the download without handling the install, or the other way round.
	 */
	public void NUNotificationDownloadActionStartingDownload(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationDownloadActionStartingDownload");}
	public void NUNotificationDownloadRequest(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationDownloadRequest");}
	public void NUNotificationDownloadActionStartingInstall(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationDownloadActionStartingInstall");}
	public void NUNotificationUploadRequest(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationUploadRequest");}
	public void NUNotificationUpdatesCount(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationUpdatesCount: NUNotificationUpdatesCount");}
	/**
	 * The three iPhoneFile callbacks are kept under these names. Their defaults only log and do
	 * not touch files or paths in notify.
	 */
	public void NUNotificationiPhoneFileExtractingFile(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationiPhoneFileExtractingFile");}
	public void NUNotificationiPhoneFileUnzippedSomeData(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationiPhoneFileUnzippedSomeData");}
	public void NUNotificationiPhoneFileProcessedPath(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationiPhoneFileProcessedPath");}
	/**
	 * The default for a new log entry writes only its own fixed line. It does not forward any
	 * entry text carried in notify.
	 */
	public void NUNotificationNewLogEntry(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationNewLogEntry");}
	
	/**
	 * The DownloadItem callbacks below follow the same pattern. Each is independent, and an
	 * override of the install step does not suppress the download step's log line.
	 */
	public void NUNotificationDownloadItemProcessDownload(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationDownloadItemProcessDownload");}
	public void NUNotificationDownloadItemProcessInstall(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationDownloadItemProcessInstall");}

	public void NUNotificationDownloadActionCompliteInstall(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationDownloadActionCompliteInstall");}

	/**
	 * This is the last callback. A new one added below needs a matching constant in Notifications
	 * to keep the two classes one-to-one.
	 */
	public void NUNotificationInstallDownloadItemFinish(NotificationParam notify){Log.d(FMSApplication.APP_LOG_TAG, "NUNotificationsBase: NUNotificationInstallDownloadItemFinish");}
}
