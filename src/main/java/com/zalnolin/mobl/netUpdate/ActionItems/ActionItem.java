/*
 * Carries one server-described update action: its identity from XML attributes, the RPCItems
 * collected from nested "rpc" elements, an error list and a progress count. perform drives the
 * lifecycle: it posts notifications through NUNotificationCenter, calls doPerform (which
 * subclasses such as DeleteAction override), runs and reports each RPC, then sends a synchronous
 * "completed", "processed" (dry run) or "failed" request. Cancellation is a volatile flag that
 * cancel() sets and that perform and the polling loop in runNetupdateRequest check between steps.
 * Progress is processed divided by size, with processed refreshed from the bytes each request
 * reports as received.
 */
package com.zalnolin.mobl.netUpdate.ActionItems;

import android.graphics.drawable.Drawable;

import com.zalnolin.fmslib.FMSTrace;
import com.zalnolin.fmslib.net.ResponseListener;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.NUNotificationCenter;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.NotificationParam;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.Notifications;
import com.zalnolin.mobl.netUpdate.NetupdateRequest;
import com.zalnolin.mobl.netUpdate.NetupdateRequestSync;
import com.zalnolin.mobl.netUpdate.Parser.BaseXMLParser;
import com.zalnolin.mobl.netUpdate.Parser.XMLParser;
import com.zalnolin.mobl.netUpdate.UpdateProfile;
import com.zalnolin.mobl.netUpdate.requests.RPCResultReport;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ActionItem implements BaseXMLParser.XMLParserInterface, ResponseListener{

    /**
     * perform assigns Starting, PerformingRPCs, Finishing and then one of Finished, Failed or
     * Cancelled; CreateActionItem sets Unknown; the other values are not assigned in this class.
     */
    public enum ActionItemState {
        ActionItemStateWaitingToStart,
        ActionItemStateStarting,
        ActionItemStateDownloading,
        ActionItemStateInstalling,
        ActionItemStateInstalled,
        ActionItemStateUploading,
        ActionItemStatePerformingRPCs,
        ActionItemStateFinishing,
        ActionItemStateFinished,
        ActionItemStateCancelled,
        ActionItemStateFailed,
        ActionItemStateUnknown
    }
    /**
     * Volatile so that a value set by cancel() on another thread is seen by the perform loop and
     * the polling loop without taking a lock.
     */
    public volatile boolean isCansel =false;
    public float transferRate;
    
	/**
	 * Used as packageName whenever the XML gives no "package-name" attribute.
	 */
	public static String defaultPackageName = "Netupdate";

	/**
	 * When true, reportRPCResult uploads nothing and perform sends a "processed" report instead of
	 * "completed".
	 */
	protected boolean isDryRun;

	public boolean failureIsFatal;
	public String uuid;
	/**
	 * Progress() divides by this, so 0 is handled there as no progress.
	 */
	public int size; // number of bytes to process
	/**
	 * Overwritten with each request's received byte count, and set equal to size once the success
	 * path of perform ends.
	 */
	public int processed;
	public String iconUrl;
	public Drawable icon;
	public Date lastSizeChange;
	public String packageName;
	public String descr;		// some human-readible description of the action
	/**
	 * Filled in document order by startElement and performed in that same order.
	 */
	public ArrayList<RPCItem> rpcs_;
	public ArrayList<Exception> errors_;
	
	/**
	 * The empty string means "use packageName" in getDisplayName.
	 */
	private String displayName;
	
	byte[] iconData;
	
	/**
	 * Names the two fields that Progress() reads; a new set is built on every call.
	 */
	public static  Set<String> KeyPathsForValuesAffectingProgress(){
		Set<String> out = new HashSet<String>();		
		out.add("size");
		out.add("processed");
		return out;
	}
	public ActionItem(String uuid, String description){
		CreateActionItem(uuid,description);
	}
	/**
	 * Shared setup for both constructors: lists start empty, the package name is the default and
	 * the state is Unknown.
	 */
	void CreateActionItem(String uuid, String description)
	{
		this.uuid = uuid;
		this.descr = description;
		packageName = defaultPackageName;
		displayName="";
		rpcs_ = new ArrayList<RPCItem>();
		errors_ = new ArrayList<Exception>();
		transferRate=0;	
		state = ActionItemState.ActionItemStateUnknown;	

	}
	/**
	 *  Initialize ActionItem from parameters in an XML attribute list
	 */
	public ActionItem(Attributes attributes) 
	{
		// A missing description becomes "" so getDescription does not print "null".
		String descripton = attributes.getValue("description");
		if (descripton==null)
			descripton = "";
		// uuid stays null if the attribute is absent; ActionPhase requires it via testAttribute
		// before building any action.
		CreateActionItem(attributes.getValue("uuid"), descripton);

		String p = attributes.getValue("package-name");

		// Only a present attribute replaces the default package name; iconUrl below stays null
		// when absent.
		if (p != null)
			packageName = p;
		displayName = attributes.getValue("display-name");
		if (displayName == null)
			displayName = "";

		iconUrl = attributes.getValue("icon-url");
	}


	/**
	 * Only the empty string falls back to packageName, so a null passed to setDisplayName is
	 * returned as null.
	 */
	public String getDisplayName(){
		if("".equals(displayName))
			return packageName;
		else
			return displayName;

	}

	public void setDisplayName(String name){
		displayName = name;
	}

	public String getDescription(){

		// For example descr "Install" and uuid "A1" give "Install - A1".
		return descr+" - "+uuid;
	}
	public String getUuid(){
		return uuid;
	}

	/**
	 * Updates RPCs already added; an RPC added later keeps its own flag until this is called
	 * again, as ActionPhase.performWithUpdater does before performing.
	 */
	public void setIsDryRun(boolean isDryRun) {
		this.isDryRun = isDryRun;
		for(RPCItem r : rpcs_)
			r.isDryRun = isDryRun;
	}

	public boolean isDryRun() {
		return isDryRun;
	}

	/**
	 * Add RPC item to list of RPCs to perform
	 */
	public void addRPC(RPCItem rpc)
	{
		rpcs_.add(rpc);
	}
	/**
	 * For example processed 250 and size 1000 give 0.25; size 0 returns 0 instead of the NaN or
	 * Infinity that float division would give.
	 */
	public float Progress()
	{
		if (size == 0)
			return .0f;
		else
			return (float)(processed)/(float)(size);
	}
	/**
	 *   Records an error for this action item.
	 */
	public void addError(Exception error)
	{

		errors_.add(error);
	}
	/**
	 * Appends through addError one by one, keeping the input order.
	 */
	public void addErrors(ArrayList<Exception> array)
	{

		for(Exception e :array){			
			addError(e);
		}
	}
	

	/**
	 * Builds an execution error; this action item is put into userInfo
	 * under "actionItem".
	 */
	public Exception executionError(int errorCode, Dictionary<String, Object> userInfo)
	{
		// A null dictionary is replaced by a local Hashtable so the put below cannot fail.
		if (userInfo == null)
		{
			userInfo = new Hashtable<String, Object>();
		}
		userInfo.put( "actionItem", this);
		
		return new Exception();
	}

	public  Exception executionError(int errorCode)
	{
		return executionError(errorCode, null);
	}


	public void addExecutionError(int errorCode,  Dictionary<String, Object> userInfo)
	{
		addError(executionError(errorCode,userInfo));
	}


	/**
	 * Used with codes such as 401 in DeleteAction and 608 in reportRPCResult.
	 */
	public void addExecutionError(int errorCode)
	{
		addError(executionError(errorCode));

	}

	
	/**
	 * ActionItems override <code>doPerform</code> with their own behaviour;
	 * the base implementation reports failure.
	 */
	public boolean doPerform()
	{
		// must be overridden to perform file transfer, install or uninstall behavior.
		return false;
	}
public ActionItemState getState() {
	return state;
}
/**
 * Starts as Unknown; only perform moves it through the lifecycle.
 */
protected ActionItemState state =  ActionItemState.ActionItemStateUnknown;
    /**
	 * Runs the action and its RPCs, posting progress and errors via notifications.
	 */
public boolean perform(ExecutorService installUpdatesPool) {
    if(isCansel){
        state = ActionItemState.ActionItemStateCancelled;
        return true;
    }
    state =  ActionItemState.ActionItemStateStarting;

	/***
	 *  Posted when ActionItem::perform is initially entered and before doPerform() is called
	 */
	FMSTrace.beginSection("ActionItem.perform");
	// One parameter object is reused for most notifications; its userInfo is swapped per RPC and
	// cleared afterwards.
	NotificationParam parm = new NotificationParam();
	parm.obj = this;
	NUNotificationCenter.SendNotification(Notifications.NUNotificationActionItemStarting, parm);

	Exception error=null;
	// The result picks the branch: success runs the RPCs and the completion report, failure sends
	// only the failure report.
	boolean success = doPerform();
	if (success)
	{
		/**
		 *  Posted after doPerform() has succeeded
		 */
		NUNotificationCenter.SendNotification(Notifications.NUNotificationActionItemProcessed, parm);

		/**
		 *  Posted once per ActionItem, just before the RPCs are performed
		 */
		NUNotificationCenter.SendNotification(Notifications.NUNotificationActionItemStartingRPCs, parm);
		state = ActionItemState.ActionItemStatePerformingRPCs;
		// A failed RPC sets success false but later RPCs still run; result reporting happens only
		// while success is still true, so no result is reported after the first failure.
		for ( RPCItem rpc : rpcs_)
		{

			/**
			 *  Posted when a single RPC is about to be executed.
			 *  The userinfo dictionary contains the RPCItem under "rpc".
			 */
			parm.userInfo = new HashMap();
			parm.userInfo.put( "rpc", rpc);
			NUNotificationCenter.SendNotification(Notifications.NUNotificationActionItemStartingRPC, parm);
            // A cancelled item still posts StartingRPC for the current RPC but neither runs it nor
            // reports it.
            if(!isCansel){
			if (!rpc.perform(error)) {
				addError(new Exception("RPC " + rpc.uuid + " failed"));
				success = false;
			}
			/**
			 *  Posted after a single RPC has been executed.
			 *  The userinfo dictionary contains the RPCItem under "rpc".
			 */
			NUNotificationCenter.SendNotification(Notifications.NUNotificationActionItemEndingRPC, parm);


			if ((success) && (! isCansel)) {
				success = reportRPCResult(rpc);
			}
            }
            // Stops the loop after the current RPC, so remaining RPCs are skipped.
            if(isCansel){
                break;
            }
		}


		/**
	   *  Posted after the RPCs are completed
		 */
        state = ActionItemState.ActionItemStateFinishing;
		// Cleared so EndingRPCs listeners do not see the last RPC under "rpc".
		parm.userInfo = null;
		NUNotificationCenter.SendNotification(Notifications.NUNotificationActionItemEndingRPCs, parm);

		// Both reports run synchronously on this thread through runNetupdateRequestSync; a
		// subclass returning false from needsCompletionMessage sends neither.
		if (success && needsCompletionMessage())
		{
			if (isDryRun)
			{
				/**
		   *  Posted during the sending of the completion message or failure message
				 */
				parm.userInfo = null;
				NUNotificationCenter.SendNotification(Notifications.NUNotificationActionItemSendingProcessedReport, parm);

				NetupdateRequestSync request = requestForActionSync("processed", Notifications.NUNotificationProcessedRequest);
				runNetupdateRequestSync(request);
			} else
			{
				parm.userInfo = null;
				NUNotificationCenter.SendNotification(Notifications.NUNotificationActionItemSendingCompletionReport, parm);

				NetupdateRequestSync request = requestForActionSync("completed", Notifications.NUNotificationCompletedRequest);
				runNetupdateRequestSync(request);
			}

		}


		// On this branch Progress() becomes 1 whenever size is nonzero, whatever the RPC outcome.
		processed = size;

	} 
	else
	{
    state = ActionItemState.ActionItemStateFinishing;
		// The failure path uses a fresh parameter named "ActionItem" with no userInfo.
		parm = new NotificationParam();
		parm.name = "ActionItem";
		parm.obj = this;
		NUNotificationCenter.SendNotification(Notifications.NUNotificationActionItemFailed, parm);

		/**
		 *  Posted during the sending of the completion message or failure message
		 */
		NUNotificationCenter.SendNotification(Notifications.NUNotificationActionItemSendingFailureReport, parm);
		NetupdateRequestSync request = requestForActionSync("failed", Notifications.NUNotificationFailedRequest);
		runNetupdateRequestSync(request);

	}

	/***
	 *  Posted when ActionItem::perform is about to return
	 */
	NUNotificationCenter.SendNotification(Notifications.NUNotificationActionItemFinished, parm);

	// Cancellation wins over the outcome for the final state; the returned value is still the
	// success flag.
	if (isCansel) {
    state = ActionItemState.ActionItemStateCancelled;
	} else {
    state = (success ?  ActionItemState.ActionItemStateFinished : ActionItemState.ActionItemStateFailed);
	}
	FMSTrace.endSection();
	return success;
}

	/**
	 * Shares this object's monitor with runNetupdateRequest, whose wait(300) releases it, so a
	 * cancel can land during a transfer.
	 */
	public synchronized void cancel(){
    isCansel = true;
	}

	/**
	 * Hook for subclasses; returning false skips the completed or processed report in perform.
	 */
	protected boolean needsCompletionMessage() {
		return true;
	}


	/**
	 * Starts the request on its own thread and blocks the caller, polling about every 300 ms until
	 * the thread ends or a cancel is seen.
	 */
	public synchronized void runNetupdateRequest(NetupdateRequest request) {
		FMSTrace.beginSection("ActionItem.runNetupdateRequest");
		Thread requestThread = new Thread(request, "runNetupdateRequest");
		requestThread.start();
		// Built once and reused on each poll; the "process" and "size" entries are overwritten
		// each time.
		NotificationParam parm = new NotificationParam();
		parm.obj = this;
		parm.userInfo = new HashMap();
		parm.userInfo.put( "process", 0);
		parm.userInfo.put( "size", size);
		FMSTrace.endSection();

		FMSTrace.beginSection("ActionItem.runNetupdateRequest while requestThread.isAlive()");
		while (requestThread.isAlive())
		{
			try {
				if(isCansel)
				{
					request.cancel();
					break;
				 }
				processed = request.getTotalDataReceived();

				if(this instanceof DownloadAction)
				{
					parm.userInfo.put("size",size);
					parm.userInfo.put(  "process",processed);						
					NUNotificationCenter.SendNotification(Notifications.NUNotificationDownloadItemProcessDownload, parm);
				}

				// wait rather than sleep releases this object's monitor, which the synchronized
				// method holds, so cancel() can run during the pause.
				wait(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// Catches a cancel that arrives during the pause; the next pass then breaks if the
			// thread is still alive.
			if (isCansel) {
				request.cancel();
			}
		}
		FMSTrace.endSection();
	}


	/**
	 * Runs the request on the calling thread with no cancellation check, then posts one download
	 * progress notification for DownloadAction items.
	 */
	public void runNetupdateRequestSync(NetupdateRequestSync request){
		FMSTrace.beginSection("ActionItem.runNetupdateRequestSync");
		request.run();

		NotificationParam parm = new NotificationParam();
		parm.obj = this;
		parm.userInfo = new HashMap();
		parm.userInfo.put("process", 0);
		parm.userInfo.put( "size",size);
		FMSTrace.endSection();

		FMSTrace.beginSection("ActionItem.runNetupdateRequestSync getTotalDataReceived");
		processed = request.getTotalDataReceived();
		if(this instanceof DownloadAction)
		{
			parm.userInfo.put( "size",size);
			parm.userInfo.put( "process",processed);						
			NUNotificationCenter.SendNotification(Notifications.NUNotificationDownloadItemProcessDownload, parm);
		}
		FMSTrace.endSection();
	}

	/**
	 * Returns true when the RPC wants no report or in a dry run; otherwise success means the
	 * rpc-result request collected no errors, and on failure error 608 is recorded followed by the
	 * request's own errors.
	 */
	public boolean reportRPCResult(RPCItem rpc)	{
		if (rpc.shouldReportResult)
		{
			/**
		   *   Posted when an RPC result is being reported
			 */
			NotificationParam parm = new NotificationParam();
			parm.obj = this;
			parm.userInfo = new HashMap();
			parm.userInfo.put("rpc",rpc);						
			NUNotificationCenter.SendNotification(Notifications.NUNotificationActionItemReportingRPCResult, parm);

			if (!isDryRun)
			{
				boolean success;
				RPCResultReport rptr = new RPCResultReport(rpc);
				NetupdateRequest request = requestForAction("rpc-result", Notifications.NUNotificationRPCResultRequest);
				// Attached before runNetupdateRequest starts the request thread so the run sees
				// the upload data.
				request.uploadData(rptr.xmlData());
				runNetupdateRequest(request);
				success = (request.getErrors().size() == 0);
				if (!success)
				{
					addExecutionError(608);
					addErrors(request.getErrors());
				} 

				return success;

			} else
			{
				return true;
			}
		} else
		{
			return true;
		}
	}
	@Override
	public void characters(XMLParser parser, char[] ch, int start, int length) throws SAXException {

	}
	@Override
	public void endDocument() throws SAXException {

	}
	@Override
	public void startDocument() throws SAXException {

	}
	@Override
	public void endElement(XMLParser parser, String uri, String localName, String qName)
	throws SAXException {
		// Closing tags of "perform-rpc" and "enumerate-databasses" pop this delegate; other
		// closing tags are ignored here.
		if (localName.equals("perform-rpc"))
		{
			parser.PopDelegate();
		} else if (localName.equals("enumerate-databasses"))
		{
			parser.PopDelegate();
		}
	}
	@Override
	public void startElement(XMLParser parser, String uri, String localName,
			String qName, Attributes attributes) throws SAXException {
		// Each nested "rpc" must carry uuid; the new RPCItem is appended and pushed as delegate so
		// its own child elements go to it.
		if (localName.equals("rpc"))
		{
			ArrayList<String> required = new ArrayList<String>();
			required.add("uuid");
			parser.testAttribute(attributes,localName,required);

			RPCItem rpc = new RPCItem(attributes);
			addRPC(rpc);
			parser.PushDelegate(rpc);
		}
	}
	/**
	 * The uuid is the only request parameter; when a notification name is given, listeners receive
	 * the new request under "netupdateRequest" before any caller in this class runs it.
	 */
	public NetupdateRequest requestForAction(String action, String notificationName){

		FMSTrace.beginSection("requestForAction "+action);
		Map<String, String> parms = new HashMap<String, String>();
		parms.put("uuid",uuid);
		NetupdateRequest request = new NetupdateRequest(UpdateProfile.getSharedUpdateProfile(),action,parms);
		if (notificationName!= null) {
			NotificationParam parm = new NotificationParam();
			parm.obj =  this;
			parm.userInfo = new HashMap();
			parm.userInfo.put("netupdateRequest", request);

			NUNotificationCenter.SendNotification(notificationName,parm);
		}
		FMSTrace.endSection();
		return request;
	}

	/**
	 * Same as requestForAction but builds the synchronous request type that
	 * runNetupdateRequestSync runs on the calling thread.
	 */
	public NetupdateRequestSync requestForActionSync(String action, String notificationName){
		FMSTrace.beginSection("requestForActionSync "+action);
		Map<String, String> parms = new HashMap<String, String>();
		parms.put("uuid",uuid);
		NetupdateRequestSync requestSync = new NetupdateRequestSync(UpdateProfile.getSharedUpdateProfile(),action,parms);
		if (notificationName != null) {
			NotificationParam parm = new NotificationParam();
			parm.obj = this;
			parm.userInfo = new HashMap();
			parm.userInfo.put("netupdateRequest", requestSync);

			NUNotificationCenter.SendNotification(notificationName, parm);
		}
		FMSTrace.endSection();
		return requestSync;
	}
	@Override
	public void onResponseReceivedSuccess(InputStream response) {

	}
	@Override
	public void onResponseReceivedError(String result) {

	}
}
