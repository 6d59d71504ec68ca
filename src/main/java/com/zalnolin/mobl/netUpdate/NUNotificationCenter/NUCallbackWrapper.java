/*
 * Binds one observer to one notification name and turns a delivery into a call on the observer's
 * handler method of the same name. The center creates one wrapper per registration and calls run
 * with the shared parameter object. run compares the stored name against each constant in turn and
 * invokes the first match. A name with no branch produces no call, and each run is bracketed by a
 * trace section.
 */
package com.zalnolin.mobl.netUpdate.NUNotificationCenter;

import com.zalnolin.fmslib.FMSTrace;

/**
 * Package-private, so only code in this package can build wrappers; AddObserver creates one for
 * each registration.
 */
class NUCallbackWrapper {
	/**
	 * Receives the handler call; deleteObserver also reads it to match a registration by equality.
	 */
	private NUNotificationsBase responder;
	/**
	 * Fixed at construction and equal to the type under which the center stores this wrapper, so
	 * run dispatches the same name the center matched.
	 */
	private String notificationType;
	
	/**
	 * Stores both values as given; AddObserver passes the same name here and as the item's type.
	 */
	public NUCallbackWrapper(NUNotificationsBase responder, String notificationType) {
		this.responder = responder;
		this.notificationType = notificationType;
	}

	/**
	 * Lets deleteObserver find the registration that belongs to a given observer.
	 */
	public NUNotificationsBase getResponder() {
		return responder;
	}
	
	/**
	 * param already has its name set, and the same instance goes to every observer of that
	 * notification, so a change made by one handler is seen by later handlers.
	 */
	public void run(NotificationParam param) {
		{
		// Opens a trace section that the endSection after the chain closes; if a handler throws,
		// that call is not reached and the exception propagates back to SendNotification.
		FMSTrace.beginSection("NUNotificationsBase.run");
		// String equals compares text, so any string equal to a constant matches. The chain stops
		// at the first match, so if two constants shared a value the earlier branch would win.
		if (notificationType.equals(Notifications.NUNotificationActionItemEndingRPC)){
			// Action item events follow: RPC ending, failure, finish, processing, result reporting
			// and report sending.
			responder.NUNotificationActionItemEndingRPC(param);
        } else if (notificationType.equals(Notifications.NUNotificationActionItemEndingRPCs)){
        	responder.NUNotificationActionItemEndingRPCs(param);
        } else if (notificationType.equals(Notifications.NUNotificationActionItemFailed)){
        	responder.NUNotificationActionItemFailed(param);
        } else if (notificationType.equals(Notifications.NUNotificationActionItemFinished)){
        	responder.NUNotificationActionItemFinished(param);
        } else if (notificationType.equals(Notifications.NUNotificationActionItemProcessed)){
        	responder.NUNotificationActionItemProcessed(param);
        } else if (notificationType.equals(Notifications.NUNotificationActionItemReportingRPCResult)){
        	responder.NUNotificationActionItemReportingRPCResult(param);
        } else if (notificationType.equals(Notifications.NUNotificationActionItemSendingCompletionReport)){
        	responder.NUNotificationActionItemSendingCompletionReport(param);
        } else if (notificationType.equals(Notifications.NUNotificationActionItemSendingFailureReport)){
        	responder.NUNotificationActionItemSendingFailureReport(param);
        } else if (notificationType.equals(Notifications.NUNotificationActionItemSendingProcessedReport)){
        	responder.NUNotificationActionItemSendingProcessedReport(param);
        } else if (notificationType.equals(Notifications.NUNotificationActionItemStarting)){
        	// Action item start events, one for a single RPC and one for several.
        	responder.NUNotificationActionItemStarting(param);
        } else if (notificationType.equals(Notifications.NUNotificationActionItemStartingRPC)){
        	responder.NUNotificationActionItemStartingRPC(param);
        } else if (notificationType.equals(Notifications.NUNotificationActionItemStartingRPCs)){
        	responder.NUNotificationActionItemStartingRPCs(param);
        } else if (notificationType.equals(Notifications.NUNotificationActionPhaseAdded)){
        	// Action phase events: phase added, item added to a phase, ending, finished and
        	// starting.
        	responder.NUNotificationActionPhaseAdded(param);
        } else if (notificationType.equals(Notifications.NUNotificationActionPhaseAddedActionItem)){
        		responder.NUNotificationActionPhaseAddedActionItem(param);
        } else if (notificationType.equals(Notifications.NUNotificationActionPhaseEnding)){
        		responder.NUNotificationActionPhaseEnding(param);
        } else if (notificationType.equals(Notifications.NUNotificationActionPhaseFinished)){
        		responder.NUNotificationActionPhaseFinished(param);
        } else if (notificationType.equals(Notifications.NUNotificationActionPhaseStarting)){
        	responder.NUNotificationActionPhaseStarting(param);
        } else if (notificationType.equals(Notifications.NUNotificationCompletedRequest)){
        	// Request completion and the start of download and install steps for a download
        	// action.
        	responder.NUNotificationCompletedRequest(param);
        } else if (notificationType.equals(Notifications.NUNotificationDownloadActionStartingDownload)){
        	responder.NUNotificationDownloadActionStartingDownload(param);
        } else if (notificationType.equals(Notifications.NUNotificationDownloadActionStartingInstall)){
        	responder.NUNotificationDownloadActionStartingInstall(param);
        } else if (notificationType.equals(Notifications.NUNotificationDownloadRequest)){
        	responder.NUNotificationDownloadRequest(param);
        } else if (notificationType.equals(Notifications.NUNotificationFailedRequest)){
        	responder.NUNotificationFailedRequest(param);
        } else if (notificationType.equals(Notifications.NUNotificationGoodbyeEnding)){
        	// Goodbye and hello exchanges, each with ending, request and starting events.
        	responder.NUNotificationGoodbyeEnding(param);
        } else if (notificationType.equals(Notifications.NUNotificationGoodbyeRequest)){
        	responder.NUNotificationGoodbyeRequest(param);
        } else if (notificationType.equals(Notifications.NUNotificationGoodbyeStarting)){
        	responder.NUNotificationGoodbyeStarting(param);
        } else if (notificationType.equals(Notifications.NUNotificationHelloEnding)){
        	responder.NUNotificationHelloEnding(param);
        } else if (notificationType.equals(Notifications.NUNotificationHelloRequest)){
        	responder.NUNotificationHelloRequest(param);
        } else if (notificationType.equals(Notifications.NUNotificationHelloStarting)){
        	responder.NUNotificationHelloStarting(param);
        } else if (notificationType.equals(Notifications.NUNotificationiPhoneFileExtractingFile)){
        	// File extraction, processed path and unzip progress events.
        	responder.NUNotificationiPhoneFileExtractingFile(param);
        } else if (notificationType.equals(Notifications.NUNotificationiPhoneFileProcessedPath)){
        	responder.NUNotificationiPhoneFileProcessedPath(param);
        } else if (notificationType.equals(Notifications.NUNotificationiPhoneFileUnzippedSomeData)){
        	responder.NUNotificationiPhoneFileUnzippedSomeData(param);
        } else if (notificationType.equals(Notifications.NUNotificationNetupdateEnding)){
        	// Netupdate request events covering data sent and received, failure, finish and
        	// response receipt, plus the overall ending and starting events.
        	responder.NUNotificationNetupdateEnding(param);
        } else if (notificationType.equals(Notifications.NUNotificationNetupdateRequestDataReceived)){
        	responder.NUNotificationNetupdateRequestDataReceived(param);
        } else if (notificationType.equals(Notifications.NUNotificationNetupdateRequestDataSent)){
        	responder.NUNotificationNetupdateRequestDataSent(param);
        } else if (notificationType.equals(Notifications.NUNotificationNetupdateRequestFailed)){
        	responder.NUNotificationNetupdateRequestFailed(param);
        } else if (notificationType.equals(Notifications.NUNotificationNetupdateRequestFinished)){
        	responder.NUNotificationNetupdateRequestFinished(param);
        } else if (notificationType.equals(Notifications.NUNotificationNetupdateRequestResponseReceived)){
        	responder.NUNotificationNetupdateRequestResponseReceived(param);
        } else if (notificationType.equals(Notifications.NUNotificationNetupdateStarting)){
        	responder.NUNotificationNetupdateStarting(param);
        } else if (notificationType.equals(Notifications.NUNotificationNewLogEntry)){
        	responder.NUNotificationNewLogEntry(param);
        } else if (notificationType.equals(Notifications.NUNotificationProcessedRequest)){
        	// Processed-request and RPC-result request events.
        	responder.NUNotificationProcessedRequest(param);
        } else if (notificationType.equals(Notifications.NUNotificationRPCResultRequest)){
        	responder.NUNotificationRPCResultRequest(param);
        } else if (notificationType.equals(Notifications.NUNotificationSingleUpdateEnding)){
        	// Single update boundaries and the update cancel and error events.
        	responder.NUNotificationSingleUpdateEnding(param);
        } else if (notificationType.equals(Notifications.NUNotificationSingleUpdateStarting)){
        	responder.NUNotificationSingleUpdateStarting(param);
        } else if (notificationType.equals(Notifications.NUNotificationUpdateCancelled)){
        	responder.NUNotificationUpdateCancelled(param);
        } else if (notificationType.equals(Notifications.NUNotificationUpdateError)){
        	responder.NUNotificationUpdateError(param);
        } else if (notificationType.equals(Notifications.NUNotificationUpdatesEnding)){
        	// Update batch ending, request and starting events, and the upload request.
        	responder.NUNotificationUpdatesEnding(param);
        } else if (notificationType.equals(Notifications.NUNotificationUpdatesRequest)){
        	responder.NUNotificationUpdatesRequest(param);
        } else if (notificationType.equals(Notifications.NUNotificationUpdatesStarting)){
        	responder.NUNotificationUpdatesStarting(param);
        } else if (notificationType.equals(Notifications.NUNotificationUploadRequest)){
        	responder.NUNotificationUploadRequest(param);
        } else if (notificationType.equals(Notifications.NUNotificationUpdatesCount)){
        	// These branches are tested last, so their names cost the most comparisons; the final
        	// name needs all 54 equals checks.
        	responder.NUNotificationUpdatesCount(param);
        } else if (notificationType.equals(Notifications.NUNotificationDownloadItemProcessDownload)){
        	responder.NUNotificationDownloadItemProcessDownload(param);
        } else if (notificationType.equals(Notifications.NUNotificationDownloadItemProcessInstall)){
            	responder.NUNotificationDownloadItemProcessInstall(param);
        } else if (notificationType.equals(Notifications.NUNotificationDownloadActionCompliteInstall)){
        	responder.NUNotificationDownloadActionCompliteInstall(param);
        } else if (notificationType.equals(Notifications.NUNotificationInstallDownloadItemFinish)){
        	// Last branch; a name matching none of the 54 constants passes through without any
        	// handler call.
        	responder.NUNotificationInstallDownloadItemFinish(param);
        }
		// Reached when no branch matched or the chosen handler returned normally.
		FMSTrace.endSection();
		}
	}
}
