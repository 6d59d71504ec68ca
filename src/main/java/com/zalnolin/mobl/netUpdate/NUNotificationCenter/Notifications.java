/*
 * Defines the notification names as public static String fields, each holding a value spelled
 * exactly like its field name. The same 54 names appear as callback methods in
 * NUNotificationsBase, one constant for each method, so a constant and the method of the same name
 * stand for the same event. The class has no behaviour of its own, only these fields.
 */
package com.zalnolin.mobl.netUpdate.NUNotificationCenter;

public class Notifications {
	/**
	 * The fields are static but not final, so any code can reassign them. They are also not
	 * compile-time constants, so they cannot be used as case labels in a switch on a String.
	 */
	public static String NUNotificationNetupdateStarting = "NUNotificationNetupdateStarting";
	/**
	 * These fields are ordered differently from the callbacks in NUNotificationsBase; for example,
	 * NewLogEntry sits near the top here and ActionPhaseAdded comes before ActionPhaseStarting.
	 * The initializers do not depend on each other, so reordering the fields changes nothing.
	 */
	public static String NUNotificationNewLogEntry = "NUNotificationNewLogEntry";
	public static String NUNotificationHelloStarting = "NUNotificationHelloStarting";
	public static String NUNotificationHelloRequest = "NUNotificationHelloRequest";
	public static String NUNotificationHelloEnding = "NUNotificationHelloEnding";
	public static String NUNotificationUpdatesStarting = "NUNotificationUpdatesStarting";
	public static String NUNotificationSingleUpdateStarting = "NUNotificationSingleUpdateStarting";
	public static String NUNotificationUpdatesRequest = "NUNotificationUpdatesRequest";
	public static String NUNotificationActionPhaseAdded = "NUNotificationActionPhaseAdded";
	public static String NUNotificationActionPhaseStarting = "NUNotificationActionPhaseStarting";
	public static String NUNotificationActionPhaseEnding = "NUNotificationActionPhaseEnding";
	public static String NUNotificationSingleUpdateEnding = "NUNotificationSingleUpdateEnding";
	public static String NUNotificationUpdatesEnding = "NUNotificationUpdatesEnding";
	public static String NUNotificationGoodbyeStarting = "NUNotificationGoodbyeStarting";
	public static String NUNotificationGoodbyeRequest = "NUNotificationGoodbyeRequest";
	public static String NUNotificationGoodbyeEnding = "NUNotificationGoodbyeEnding";
	public static String NUNotificationNetupdateEnding = "NUNotificationNetupdateEnding";
	/**
	 * Cancellation and error are plain string values like the rest, and nothing here marks them as
	 * terminal events.
	 */
	public static String NUNotificationUpdateCancelled = "NUNotificationUpdateCancelled";
	public static String NUNotificationUpdateError = "NUNotificationUpdateError";
	/**
	 * Compare a name with these fields using equals. == matches only when the other string is the
	 * very same instance, which holds for interned literals but not for strings built at runtime.
	 */
	public static String NUNotificationNetupdateRequestFailed = "NUNotificationNetupdateRequestFailed";
	public static String NUNotificationNetupdateRequestDataReceived = "NUNotificationNetupdateRequestDataReceived";
	public static String NUNotificationNetupdateRequestResponseReceived = "NUNotificationNetupdateRequestResponseReceived";
	public static String NUNotificationNetupdateRequestFinished = "NUNotificationNetupdateRequestFinished";
	public static String NUNotificationNetupdateRequestDataSent = "NUNotificationNetupdateRequestDataSent";
	public static String NUNotificationActionPhaseAddedActionItem = "NUNotificationActionPhaseAddedActionItem";
	public static String NUNotificationActionPhaseFinished = "NUNotificationActionPhaseFinished";
	public static String NUNotificationActionItemStarting = "NUNotificationActionItemStarting";
	public static String NUNotificationActionItemProcessed = "NUNotificationActionItemProcessed";
	public static String NUNotificationActionItemStartingRPCs = "NUNotificationActionItemStartingRPCs";
	public static String NUNotificationActionItemStartingRPC = "NUNotificationActionItemStartingRPC";
	public static String NUNotificationActionItemEndingRPC = "NUNotificationActionItemEndingRPC";
	public static String NUNotificationActionItemReportingRPCResult = "NUNotificationActionItemReportingRPCResult";
	public static String NUNotificationRPCResultRequest = "NUNotificationRPCResultRequest";
	public static String NUNotificationActionItemEndingRPCs = "NUNotificationActionItemEndingRPCs";
	/**
	 * The completion, failure and processed reports each have a Sending name and a Request name,
	 * stored as separate values.
	 */
	public static String NUNotificationActionItemSendingCompletionReport = "NUNotificationActionItemSendingCompletionReport";
	public static String NUNotificationCompletedRequest = "NUNotificationCompletedRequest";
	public static String NUNotificationActionItemFailed = "NUNotificationActionItemFailed";
	public static String NUNotificationActionItemSendingFailureReport = "NUNotificationActionItemSendingFailureReport";
	public static String NUNotificationFailedRequest = "NUNotificationFailedRequest";
	public static String NUNotificationActionItemSendingProcessedReport = "NUNotificationActionItemSendingProcessedReport";
	public static String NUNotificationProcessedRequest = "NUNotificationProcessedRequest";
	public static String NUNotificationActionItemFinished = "NUNotificationActionItemFinished";
	public static String NUNotificationDownloadActionStartingDownload = "NUNotificationDownloadActionStartingDownload";
	public static String NUNotificationDownloadRequest = "NUNotificationDownloadRequest";
	public static String NUNotificationDownloadActionStartingInstall = "NUNotificationDownloadActionStartingInstall";
	public static String NUNotificationUploadRequest = "NUNotificationUploadRequest";
	/**
	 * UpdatesCount is a name like any other and holds no number. Any count would have to travel in
	 * a NotificationParam's obj or userInfo.
	 */
	public static String NUNotificationUpdatesCount = "NUNotificationUpdatesCount";
	public static String NUNotificationiPhoneFileExtractingFile = "NUNotificationiPhoneFileExtractingFile";
	public static String NUNotificationiPhoneFileUnzippedSomeData = "NUNotificationiPhoneFileUnzippedSomeData";
	public static String NUNotificationiPhoneFileProcessedPath = "NUNotificationiPhoneFileProcessedPath";

	/**
	 * When adding a name, keep its value identical to the field name and add a callback with that
	 * name to NUNotificationsBase, so the one-to-one match between the two classes holds.
	 */
	public static String NUNotificationDownloadItemProcessDownload = "NUNotificationDownloadItemProcessDownload";
	public static String NUNotificationDownloadItemProcessInstall = "NUNotificationDownloadItemProcessInstall";
	
	public static String NUNotificationInstallDownloadItemFinish = "NUNotificationInstallDownloadItemFinish";
	
	/**
	 * This spelling is repeated exactly in the NUNotificationsBase callback, so changing it on
	 * only one side breaks the pairing.
	 */
	public static String NUNotificationDownloadActionCompliteInstall = "NUNotificationDownloadActionCompliteInstall";
	
}
