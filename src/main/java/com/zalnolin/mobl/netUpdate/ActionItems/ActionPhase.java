/*
 * Holds the ordered ActionItems of one update phase, acting as SAX delegate that turns each
 * recognized child element into an action subclass. OrderingActions moves config.plist downloads
 * to the front and, when any download should perform, rebuilds the list from DownloadItem groups.
 * performWithUpdater applies the updater's dry-run flag, then runs each uncancelled item in list
 * order on the calling thread, posting notifications along the way. It and setCancel both end by
 * shutting down a one-thread pool that is passed to every perform.
 */
package com.zalnolin.mobl.netUpdate.ActionItems;

import com.zalnolin.fmslib.FMSTrace;
import com.zalnolin.mobl.catalog.DownloadItem;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.NUNotificationCenter;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.NotificationParam;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.Notifications;
import com.zalnolin.mobl.netUpdate.Parser.BaseXMLParser;
import com.zalnolin.mobl.netUpdate.Parser.XMLParser;
import com.zalnolin.mobl.netUpdate.Updater;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ActionPhase implements BaseXMLParser.XMLParserInterface{

    public String name;
	private boolean isDryRun;
	/**
	 * Replaced wholesale by OrderingActions; getActions and getOriginalActions return this same
	 * list.
	 */
	private ArrayList<ActionItem> actions_;
	/**
	 * Null until OrderingActions runs, and performWithUpdater reads its size, so OrderingActions
	 * must be called first.
	 */
	private ArrayList<DownloadItem> actionsDownload_;
	/**
	 * One worker thread, handed to each ActionItem.perform and shut down by performWithUpdater or
	 * setCancel.
	 */
	private final ExecutorService installUpdatesPool;

	public ActionPhase(String name_)
	{
		name =name_;
		actions_ = new ArrayList<ActionItem>();
		isDryRun = false;
		installUpdatesPool = Executors.newFixedThreadPool(1);

	}
	
	/**
	 * For example [A, D(config.plist), B] becomes [D, A, B]; since each config.plist download is
	 * inserted at index 0, two of them end up in reverse order.
	 */
	public void OrderingActions(){
		actionsDownload_ = new ArrayList<DownloadItem>();
		ArrayList<ActionItem> tmpItem = new ArrayList<ActionItem>();
		for(ActionItem item : actions_){
			if (item instanceof DownloadAction) {
				if(((DownloadAction) item).file.getPath().endsWith("config.plist"))
					tmpItem.add(0, item);
				else
					tmpItem.add(item);
			}else{
				tmpItem.add(item);
			}
		}
		
		actions_ = tmpItem;
		
		for(ActionItem item : actions_){
			if(item instanceof DownloadAction && ((DownloadAction) item).shouldPerform()){
				// Only DownloadAction items whose shouldPerform() is true are grouped through
				// DownloadItem.addItembyPakageName.
				DownloadItem.addItembyPakageName(actionsDownload_, item);
			}
		}
		
		// When any group exists, the list is rebuilt only from each group's itemProduct,
		// itemLicenes and itemLicenesSignature entries, in group order.
		if (actionsDownload_.size() > 0){
			actions_ = new ArrayList<ActionItem>();
			for(DownloadItem downloadItem : actionsDownload_){
				if(downloadItem.itemProduct != null)
					actions_.addAll(downloadItem.itemProduct);
				if(downloadItem.itemLicenes != null)
					actions_.add(downloadItem.itemLicenes);
				if(downloadItem.itemLicenesSignature != null)
					actions_.add(downloadItem.itemLicenesSignature);
			}
		}
		
	}
	
	public ArrayList<DownloadItem> getActionsDownload() {
		return actionsDownload_;
	}

	public ArrayList<ActionItem> getActions() {
		return actions_;
	}
	
	public ArrayList<ActionItem> getOriginalActions() {
		return actions_;
	}
	
	public boolean isDryRun() {
		return isDryRun;
	}

	/**
	 * Flags every item, then shuts down the pool, waiting up to 2 minutes.
	 */
	public void setCancel(){
		for(ActionItem item : actions_){
			item.cancel();
		}
		awaitTerminationAndShutDownPool();
	}
	
	public void setIsDryRun(boolean isDryRun) {
		this.isDryRun = isDryRun;
		for(ActionItem item : actions_){
			item.setIsDryRun(isDryRun);	
		}
	}
	
	/**
	 * Synchronized so two runs of the same phase cannot interleave; each item's perform result is
	 * ignored, and errors stay in that item's own error list.
	 */
	public synchronized void performWithUpdater(Updater controller){
		String oldItemUUID ="";
		setIsDryRun(controller.isDryRun());
        for(ActionItem item : actions_){
            // Seeded with the first item's uuid, so a uuid change is only detected from the second
            // item onward.
            if(oldItemUUID.length()==0){
                oldItemUUID = item.uuid;
            }


            if(!item.isCansel){
                NotificationParam parm = new NotificationParam();
                parm.obj = this;
                parm.userInfo = new HashMap();
                parm.userInfo.put("actionItem", item);

                // For uuids [a, a, b] the finish notification is posted once, just before b
                // starts; it is posted only when download groups exist.
                if(getActionsDownload().size() > 0 && !oldItemUUID.equals(item.uuid)){
                    oldItemUUID = item.uuid;
                    NUNotificationCenter.SendNotification(Notifications.NUNotificationInstallDownloadItemFinish, parm);
                }

                NUNotificationCenter.SendNotification(Notifications.NUNotificationActionPhaseAddedActionItem, parm);

                item.perform(installUpdatesPool);
            }
        }
        awaitTerminationAndShutDownPool();
	}
	
	/**
	 * shutdown accepts no new tasks, awaitTermination waits up to 2 minutes, and shutdownNow in
	 * finally interrupts anything left, even if the wait was interrupted.
	 */
	private void awaitTerminationAndShutDownPool() {
		FMSTrace.beginSection("ActionPhase.awaitTerminationAndShutDownPool");
	    installUpdatesPool.shutdown();
	    try {
	            installUpdatesPool.awaitTermination(2, TimeUnit.MINUTES);
	    } catch (InterruptedException e) {
	        e.printStackTrace();
	       
		} finally {
	    	installUpdatesPool.shutdownNow();
	    	FMSTrace.endSection();
		}
	}

	@Override
	public void characters(XMLParser parser, char[] ch, int start, int length)
			throws SAXException {

	}

	@Override
	public void endDocument() throws SAXException {

	}

	@Override
	public void endElement(XMLParser parser, String uri, String localName,
			String qName) throws SAXException {
		// The closing "phase" tag hands parsing back by popping this delegate.
		if(localName.equals("phase"))
		{
			parser.PopDelegate();
		}

	}

	@Override
	public void startDocument() throws SAXException {

	}

	/**
	 * Each recognized tag is checked for its required attributes before construction; "upload"
	 * also needs changed and size, and unrecognized tags are ignored.
	 */
	@Override
	public void startElement(XMLParser parser, String uri, String localName,
			String qName, Attributes attributes) throws SAXException {
	
		ActionItem action=null;
		if(localName.equals("enumerate-databases"))
		{
			ArrayList<String> required = new ArrayList<String>();
			required.add("uuid");
			parser.testAttribute(attributes,localName,required);

			action = new EnumerateDatabaseAction(attributes);
		}else if(localName.equals("upload"))
		{
			ArrayList<String> required = new ArrayList<String>();
			required.add("uuid");
			required.add("changed");
			required.add("size");
			parser.testAttribute(attributes,localName,required);
			action = new UploadAction(attributes);
		} else if (localName.equals("download")) {
			ArrayList<String> required = new ArrayList<String>();
			required.add("uuid");
			parser.testAttribute(attributes, localName, required);
			action = new DownloadAction(attributes);
		} else if (localName.equals("delete")) {
			ArrayList<String> required = new ArrayList<String>();
			required.add("uuid");
			parser.testAttribute(attributes, localName, required);
			action = new DeleteAction(attributes);
		} else if (localName.equals("perform-rpc")) {
			ArrayList<String> required = new ArrayList<String>();
			required.add("uuid");
			parser.testAttribute(attributes, localName, required);
			action = new PerformRPCAction(attributes);
		} 
		// The new action takes the phase's current dry-run flag and is pushed as delegate so its
		// nested elements go to it until its closing tag pops it.
		if(action!=null)
		{
			action.setIsDryRun(isDryRun);
			actions_.add(action);
			parser.PushDelegate(action);
		}

	}


}
