/*
 * Runs one network update session with a server in three stages: a hello exchange, a loop that
 * fetches and applies numbered batches of update phases, and a goodbye exchange. In the
 * asynchronous path, makeUpdateAsync starts SendHelloRequestAndStartUpdate. Only a successful
 * hello starts MakeUpdates, which on completion starts SendGoodbyeRequest, and every ending route
 * calls sendNetupdateEndingNotifications. Each stage checks the shared volatile isCansel flag,
 * adds failures to updateErrors and reads isDryRun. Whether updateErrors is empty decides the form
 * of the goodbye and whether an error notification is sent at the end. Progress is reported
 * through NUNotificationCenter notifications.
 */
package com.zalnolin.mobl.netUpdate;

import android.os.AsyncTask;

import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.FMSTrace;
import com.zalnolin.mobl.netUpdate.ActionItems.ActionPhase;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.NUNotificationCenter;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.NotificationParam;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.Notifications;
import com.zalnolin.mobl.netUpdate.Parser.HelloResponse;
import com.zalnolin.mobl.netUpdate.Parser.ProtocolParser;
import com.zalnolin.mobl.netUpdate.Parser.UpdatesResponse;
import com.zalnolin.mobl.netUpdate.requests.GoodbyeRequest;
import com.zalnolin.mobl.netUpdate.requests.HelloRequest;
import com.zalnolin.mobl.netUpdate.requests.UpdateRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Updater {
	
	/**
	 * Set by cancel(), possibly from another thread, and polled by every stage and by the wait
	 * loop in peformRequest; no code here sets it back to false, so an instance stays cancelled.
	 */
	private volatile boolean isCansel = false;
	private boolean isSuspended = false;
	/**
	 * Two-level map, set name then key to value, read and written only through the synchronized
	 * property accessors.
	 */
	private Map<String, Map<String, String>> properties = new HashMap<String, Map<String, String>>();
	/**
	 * Accumulates errors from hello, updates and goodbye; when non-empty, the goodbye uploads a
	 * file built with logFile and the ending notifications include an error notification.
	 */
	private ArrayList<Exception> updateErrors = new ArrayList<Exception>();
	
	private boolean isDryRun;
	/**
	 * Preference key under which sendGoodbyeRequestSync stores the current time in epoch
	 * milliseconds after a goodbye without errors.
	 */
	public static String kLastSuccessfulNetUpdateDate = "LastSuccessfulNetUpdateDate";
	
	private String logFile;
	private String updateId;
	/**
	 * Holds the phase being applied by updatesSync so that cancel() can forward the cancellation
	 * to it.
	 */
	private ActionPhase curentActionPhase;
	
	/**
	 * Leaves the updater in dry-run mode, since nothing resets the flag, and blocks the caller
	 * while each request runs on its own thread; goodbye is sent only if the hello parsed
	 * successfully.
	 */
	public void sendFirstTimeReqest()
	{
		FMSTrace.beginSection("Updater.sendFirstTimeReqest");
		setIsDryRun(true);
		
		if(this.sendHelloRequest())
			this.sendGoodbyeRequest();
		FMSTrace.endSection();
	}
	
	/**
	 * Returns at once; the stages run in the AsyncTask chain, with the started notification sent
	 * first on the calling thread.
	 */
	public void makeUpdateAsync()
	{
		FMSTrace.beginSection("Updater.makeUpdateAsync");
		if (isCansel)
		{
			FMSTrace.endSection();
			return;
		}
		
		// This param object is handed down the whole task chain, so every stage notification
		// carries this updater as obj.
		NotificationParam param = new NotificationParam();
		param.obj = this;
		
		NUNotificationCenter.SendNotification(Notifications.NUNotificationNetupdateStarting, param);
		
		SendHelloRequestAndStartUpdate sendHelloRequestAndStartUpdate = new SendHelloRequestAndStartUpdate();
		sendHelloRequestAndStartUpdate.setNotificationParam(param);
		sendHelloRequestAndStartUpdate.execute();
		
		FMSTrace.endSection();
	}
	
	/**
	 * Returns true only when the transport reported no errors and the parser returned true; in
	 * every other case the failure is recorded and false is returned.
	 */
	private boolean sendHelloRequest()
	{
		FMSTrace.beginSection("Updater.sendHelloRequest");
		
		if (isCansel)
		{
			FMSTrace.endSection();
			return false;
		}

		boolean helloCompleteWithResult = false;
		
		NotificationParam param = new NotificationParam();
		param.obj = this;
		
		NUNotificationCenter.SendNotification(Notifications.NUNotificationHelloStarting, param);
		HelloRequest request = new HelloRequest();
		request.isDryRun = isDryRun;
		UpdateEnvironment.getSharedUpdateEnvironment().saveXMLRequest(request);
		// The hello body is sent as in-memory XML bytes, so no file path is passed.
		NetupdateRequest httpRequest = peformRequest("hello", null, request.xmlData(), null, Notifications.NUNotificationHelloRequest);
		
		if(httpRequest.getErrors().size() > 0)
		{
			addErrors(httpRequest.getErrors());
		}
		else
		{
			UpdateEnvironment.getSharedUpdateEnvironment().saveXMLResponse(httpRequest.getResponseData());
			ProtocolParser response = new HelloResponse(httpRequest.getResponseData(), this);
			
			try
			{
				if(!response.Parse())
					addError(response.getParserError());
				else
					helloCompleteWithResult = true;
			}
			catch (Exception ex)
			{
				
				// A parse exception raised after cancellation is dropped rather than recorded,
				// since the cancel path already suppresses error reporting.
				if (isCansel)
					helloCompleteWithResult = false;
				else
					addError(ex);
			}
		}
		
		// Sent on success and failure alike, so listeners can pair it with the starting
		// notification.
		NUNotificationCenter.SendNotification(Notifications.NUNotificationHelloEnding, param);

		FMSTrace.endSection();
		return helloCompleteWithResult;
	}
	
	/**
	 * Same steps as sendHelloRequest, but the request runs on the calling thread; used from the
	 * background thread of SendHelloRequestAndStartUpdate.
	 */
	private boolean sendHelloRequestSync()
	{
		FMSTrace.beginSection("Updater.sendHelloRequestSync");
		if (isCansel)
		{
			FMSTrace.endSection();
			return false;
		}
		
		boolean helloCompleteWithResult = false;
		
		NotificationParam param = new NotificationParam();
		param.obj = this;
		
		NUNotificationCenter.SendNotification(Notifications.NUNotificationHelloStarting, param);
		HelloRequest request = new HelloRequest();
		request.isDryRun = isDryRun;
		UpdateEnvironment.getSharedUpdateEnvironment().saveXMLRequest(request);
		NetupdateRequestSync httpRequest = peformRequestSync("hello", null, request.xmlData(), null, Notifications.NUNotificationHelloRequest);
		
		if(httpRequest.getErrors().size() > 0)
		{
			addErrors(httpRequest.getErrors());
		}
		else
		{
			UpdateEnvironment.getSharedUpdateEnvironment().saveXMLResponse(httpRequest.getResponseData());
			ProtocolParser response = new HelloResponse(httpRequest.getResponseData(), this);
			
			try
			{
				if(!response.Parse())
					addError(response.getParserError());
				else
					helloCompleteWithResult = true;
			}
			catch (Exception ex)
			{
				
				if (isCansel)
					helloCompleteWithResult = false;
				else
					addError(ex);
			}
		}
		
		NUNotificationCenter.SendNotification(Notifications.NUNotificationHelloEnding, param);
		
		FMSTrace.endSection();
		return helloCompleteWithResult;
	}
	
	/**
	 * Requests update batches with sequence ids 1, 2, 3, and so on, and applies each returned
	 * phase in order. It stops on an empty response, a transport or parse error, or cancellation.
	 * Example: responses with 2, 1 and 0 phases produce three requests, and the loop ends after
	 * the third.
	 */
	private void updatesSync()
	{
		FMSTrace.beginSection("Updater.updatesSync");
		if (isCansel)
		{
			FMSTrace.endSection();
			return;
		}
		
		NotificationParam param = new NotificationParam();
		param.obj = this;
		NUNotificationCenter.SendNotification(Notifications.NUNotificationUpdatesStarting, param);
		
		boolean requestFailed = false;
		boolean updatesComplete = false;
		int sequenceId = 1;
		
		while (!updatesComplete)
		{
			if (isCansel)
				break;
			
			// A new map each round, so a listener still holding the previous map does not see its
			// sequence id change.
			param.userInfo = new HashMap<String, Object>();
			param.userInfo.put("sequence-id", Integer.toString(sequenceId));
			
			NUNotificationCenter.SendNotification(Notifications.NUNotificationSingleUpdateStarting, param);
			
			// Post-increment: this request carries the current id and the next round sends the id
			// plus one.
			UpdateRequest updateRequest = new UpdateRequest(sequenceId++, updateId);
			updateRequest.isDryRun = isDryRun;
			UpdateEnvironment.getSharedUpdateEnvironment().saveXMLRequest(updateRequest);
			NetupdateRequestSync httpUpdateRequest = peformRequestSync("updates", null, updateRequest.xmlData(), null, Notifications.NUNotificationUpdatesRequest);
			
			if(httpUpdateRequest.getErrors().size() > 0)
			{
				addErrors(httpUpdateRequest.getErrors());
				updatesComplete = true;
				requestFailed = true;
			}
			else
			{
				UpdateEnvironment.getSharedUpdateEnvironment().saveXMLResponse(httpUpdateRequest.getResponseData());
				UpdatesResponse updatesResponse = new UpdatesResponse(httpUpdateRequest.getResponseData(), this);
				
				try
				{
					if(updatesResponse.Parse())
					{
						Iterator<ActionPhase> iterator =  updatesResponse.getActionPhases().iterator();
						while(iterator.hasNext())
						{
							curentActionPhase = iterator.next();
							// update() returns at once after cancellation, so any remaining phases
							// of this batch are skipped.
							update(curentActionPhase);
						}
						
						// an empty response means there is nothing more to fetch
						updatesComplete = updatesResponse.getActionPhases().size() == 0;
					}
					else
					{
						addError(updatesResponse.getParserError());
						updatesComplete = true;
						requestFailed = true;
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					addError(ex);
					updatesComplete = true;
					requestFailed = true;
				}
			}
		}
		
		// When cancelled, isError is left out and listeners receive only isDryRun.
		param.userInfo = new HashMap<String, Object>();
		if (!isCansel)
			param.userInfo.put("isError", requestFailed);
		
		param.userInfo.put("isDryRun", isDryRun);
		NUNotificationCenter.SendNotification(Notifications.NUNotificationUpdatesEnding, param);
		FMSTrace.endSection();
	}


	/**
	 * Has two forms. With errors recorded, the goodbye includes logFile and is uploaded from the
	 * file at xmlPath. Without errors, its XML bytes are uploaded. A transport-level success
	 * increments the device update token.
	 */
	private void sendGoodbyeRequest()
	{
		if (isCansel)
			return;
		
		FMSTrace.beginSection("Updater.sendGoodbyeRequest");
		
		NotificationParam param = new NotificationParam();
		param.obj = this;
		
		NUNotificationCenter.SendNotification(Notifications.NUNotificationGoodbyeStarting, param);
		GoodbyeRequest goodbye = null;
		byte[] data = null;
		String backup = null;
		
		if (updateErrors.size() > 0)
		{
			goodbye = new GoodbyeRequest(updateId, logFile);
			goodbye.isDryRun = isDryRun;
			backup = goodbye.xmlPath();
		}
		else
		{
			goodbye = new GoodbyeRequest(updateId);
			goodbye.isDryRun = isDryRun;
			data = goodbye.xmlData();
		}
		
		UpdateEnvironment.getSharedUpdateEnvironment().saveXMLRequest(goodbye);
		// Exactly one of data and backup is non-null, which selects uploadData or uploadFile in
		// peformRequest.
		NetupdateRequest dequest = peformRequest("goodbye", null, data, backup, Notifications.NUNotificationGoodbyeRequest);
		
		if(dequest.getErrors().size() == 0)
		{
			Device.incrementUpdateToken();
		}

		NUNotificationCenter.SendNotification(Notifications.NUNotificationGoodbyeEnding, param);
		FMSTrace.endSection();
	}

	/**
	 * Same as sendGoodbyeRequest, but the request runs on the calling thread; a success also
	 * records the last successful update time.
	 */
	private void sendGoodbyeRequestSync()
	{
		FMSTrace.beginSection("Updater.sendGoodbyeRequestSync");
		if (isCansel)
		{
			FMSTrace.endSection();
			return;
		}
		

		NotificationParam param = new NotificationParam();
		param.obj = this;
		
		NUNotificationCenter.SendNotification(Notifications.NUNotificationGoodbyeStarting, param);
		GoodbyeRequest goodbye = null;
		byte[] data = null;
		String backup = null;
		
		if (updateErrors.size() > 0)
		{
			goodbye = new GoodbyeRequest(updateId, logFile);
			goodbye.isDryRun = isDryRun;
			backup = goodbye.xmlPath();
		}
		else
		{
			goodbye = new GoodbyeRequest(updateId);
			goodbye.isDryRun = isDryRun;
			data = goodbye.xmlData();
		}
		
		UpdateEnvironment.getSharedUpdateEnvironment().saveXMLRequest(goodbye);
		NetupdateRequestSync dequest = peformRequestSync("goodbye", null, data, backup, Notifications.NUNotificationGoodbyeRequest);
		
		if(dequest.getErrors().size() == 0)
		{
			Device.incrementUpdateToken();
			
			//success
			FMSPreferences.setPreferenceLong(FMSPreferences.DEFAULT_PREFERENCES_NAME, kLastSuccessfulNetUpdateDate, Calendar.getInstance().getTimeInMillis());
		}
		
		NUNotificationCenter.SendNotification(Notifications.NUNotificationGoodbyeEnding, param);
		FMSTrace.endSection();
	}
	
	/*
	 * Perform updates of files. In "dryRun" mode just provide information about files.
	 */
	private void update(ActionPhase phase)
	{
		if (isCansel)
			return;
		
		FMSTrace.beginSection("Updater.update");
		
		phase.setIsDryRun(isDryRun);
		
		NotificationParam param = new NotificationParam();
		param.obj = this;
		
		// Actions are ordered before any notification, so listeners receive the phase in its final
		// order.
		phase.OrderingActions();
		
		param.name = phase.name;
		
		param.userInfo = new HashMap<String, Object>();
		param.userInfo.put("phase", phase);
		param.userInfo.put("isDryRun", isDryRun);
		
		NUNotificationCenter.SendNotification(Notifications.NUNotificationUpdatesCount, param);
		
		// Starting is sent only outside dry run and only when the phase has download actions,
		// while Ending is always sent, so listeners can get an Ending without a Starting.
		if(!isDryRun)
		{
			if (phase.getActionsDownload().size() > 0)
				NUNotificationCenter.SendNotification(Notifications.NUNotificationActionPhaseStarting, param);
		}

		if(!isDryRun)
			phase.performWithUpdater(this);

		// Cleared so the Ending notification carries only obj and the phase name.
		param.userInfo = null;
		NUNotificationCenter.SendNotification(Notifications.NUNotificationActionPhaseEnding, param);
		FMSTrace.endSection();
	}
	
	/**
	 * Names of the two property sets used as the set argument of the property accessors.
	 */
	public static String textProperlySet(){return "text-properties";}
	public static String urlProperlySet(){return "url-properties";}
	
	public void setIsDryRun(boolean isDryRun)
	{
		this.isDryRun = isDryRun;
	}
	
	public boolean isDryRun()
	{
		return isDryRun;
	}
	
	/**
	 * Returns null for an unknown set, because the resulting exception is caught, and also for an
	 * unknown key.
	 */
	public synchronized String propertyForKeyInSet(String key, String set)
	{
		try	{return properties.get(set).get(key);}
		catch(Exception e) { return null; }
	}
	
	/**
	 * Creates the set on first use; a later value for the same key replaces the earlier one.
	 */
	public synchronized void setPropertyForKeyInSet(String value, String key, String set)
	{
		if (!properties.containsKey(set))
			properties.put(set, new HashMap<String, String>());
		
		if (properties.get(set).containsKey(key))
			properties.get(set).remove(key);
		
		properties.get(set).put(key, value);
	}
	
	/**
	 * Runs the request on a new thread and polls it every 300 ms. The method must be synchronized
	 * for this.wait to be legal, and wait releases the monitor during each pause, so other
	 * synchronized methods can run meanwhile. It returns only after the thread ends, so the errors
	 * and response data are final.
	 */
	private synchronized NetupdateRequest peformRequest(String requestKey, Map<String, String> parameters, byte[] bundle, String bundlePath, String notification)
	{
		FMSTrace.beginSection("Updater.peformRequest create and start request");
		//create request
		NetupdateRequest httpRequest = new NetupdateRequest(UpdateProfile.getSharedUpdateProfile(), requestKey, parameters);
		
		// In-memory bytes take precedence; the file path is used only when bundle is null.
		if (bundle != null)
			httpRequest.uploadData(bundle);
		else
			httpRequest.uploadFile(bundlePath);
		
		NotificationParam param = new NotificationParam();
		param.userInfo = new HashMap<String, Object>();
		param.userInfo.put("netupdateRequest", httpRequest);
		param.obj = this;
		
		// Sent before the request starts, so listeners receive the request object before any
		// transfer begins.
		NUNotificationCenter.SendNotification(notification, param);
		
		//start request
		Thread requestThread = new Thread(httpRequest, "requestThread");
		requestThread.start();
		FMSTrace.endSection();
		
		
		while (requestThread.isAlive())
		{
			FMSTrace.beginSection("Updater.peformRequest while requestThread.isAlive())");
			try {
				// An interrupt is only printed, and the loop keeps polling until the thread ends.
				this.wait(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// interrupt the download if the update was cancelled
			if (isCansel)
				httpRequest.cancel();
			FMSTrace.endSection();
		}
		
		return httpRequest;
	}
	
	/**
	 * Runs the request on the calling thread while holding the monitor for its whole duration, so
	 * other synchronized methods such as addErrors and the property accessors block until it
	 * returns.
	 */
	private synchronized NetupdateRequestSync peformRequestSync(String requestKey, Map<String, String> parameters, byte[] bundle, String bundlePath, String notification)
	{
		FMSTrace.beginSection("Updater.peformRequestSync create and start request");
		//create request
		NetupdateRequestSync httpRequest = new NetupdateRequestSync(UpdateProfile.getSharedUpdateProfile(), requestKey, parameters);
		
		if (bundle != null)
			httpRequest.uploadData(bundle);
		else
			httpRequest.uploadFile(bundlePath);
		
		NotificationParam param = new NotificationParam();
		param.userInfo = new HashMap<String, Object>();
		param.userInfo.put("netupdateRequest", httpRequest);
		param.obj = this;
		
		NUNotificationCenter.SendNotification(notification, param);
		
		//start request
		httpRequest.run();
				
		FMSTrace.endSection();
		return httpRequest;
	}

	/**
	 * Notifies listeners before setting the flag. The current phase is cancelled on a new thread
	 * so the caller is not blocked.
	 */
	public void cancel()
	{
		NUNotificationCenter.SendNotification(Notifications.NUNotificationUpdateCancelled, null);
		
		isCansel = true;
		
		if(curentActionPhase != null)
		{
			new Thread()
			{
				@Override
				public void run() { 
					curentActionPhase.setCancel();
				}
			}.start();
		}
	}

	/**
	 * Synchronized because errors can arrive from background task threads; an empty list changes
	 * nothing.
	 */
	private synchronized void addErrors(ArrayList<Exception> errors)
	{
		if(errors.size() == 0)
			return;
		
		updateErrors.addAll(errors);
	}

	/**
	 * A null exception is ignored, so a parse failure that reports no parser error leaves
	 * updateErrors unchanged.
	 */
	private void addError(Exception exception)
	{
		if (exception != null)
		{
			ArrayList<Exception> errors = new ArrayList<Exception>();
			errors.add(exception);

			addErrors(errors);
		}
	}

	/**
	 * Second task in the chain. It runs the update loop in the background and then, on the UI
	 * thread, starts the goodbye task.
	 */
	class MakeUpdates extends AsyncTask<Void, Integer, Void>
	{
		NotificationParam param;
		
		public void setNotificationParam(NotificationParam param)
		{
			this.param = param;
		}
		
		@Override
		protected void onPreExecute()
		{
			// cancel(true) here means onCancelled is delivered instead of onPostExecute, and with
			// a null param that callback sends nothing.
			if (param == null)
				this.cancel(true);
			
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params)
		{
			FMSTrace.beginSection("MakeUpdates.doInBackground");
			updatesSync();
			FMSTrace.endSection();
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... params)
		{
			super.onProgressUpdate(params);
		}

		@Override
		protected void onPostExecute(Void voids)
		{
			FMSTrace.beginSection("MakeUpdates.onPostExecute");
			SendGoodbyeRequest sendGoodbyeRequest = new SendGoodbyeRequest();
			sendGoodbyeRequest.setNotificationParam(param);
			sendGoodbyeRequest.execute();
			FMSTrace.endSection();
			
			super.onPostExecute(voids);
		}
		
		@Override
		protected void onCancelled(Void result)
		{
			super.onCancelled(result);
		}
		
		@Override
		protected void onCancelled()
		{
			if (param != null)
				sendNetupdateEndingNotifications(param);

			super.onCancelled();
		}
	}
	
	/**
	 * Third task in the chain. It sends the goodbye in the background and then sends the ending
	 * notifications.
	 */
	class SendGoodbyeRequest extends AsyncTask<String, Integer, Void>
	{
		NotificationParam param;
		
		public void setNotificationParam(NotificationParam param)
		{
			this.param = param;
		}
		
		@Override
		protected void onPreExecute()
		{
			if (param == null)
				this.cancel(true);
			
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(String... params)
		{	
			FMSTrace.beginSection("SendGoodbyeRequest.doInBackground");
			sendGoodbyeRequestSync();
			FMSTrace.endSection();
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... params)
		{
			super.onProgressUpdate(params);
		}

		@Override
		protected void onPostExecute(Void voids)
		{
			super.onPostExecute(voids);

			FMSTrace.beginSection("SendGoodbyeRequest.onPostExecute");
			// Ending notifications follow the goodbye whatever its result, because the outcome is
			// only reflected in updateErrors and the stored date.
			sendNetupdateEndingNotifications(param);
			FMSTrace.endSection();
		}

		@Override
		protected void onCancelled()
		{
			if (param != null)
				sendNetupdateEndingNotifications(param);

			super.onCancelled();
		}
	}
	
	/**
	 * First task in the chain. It runs the hello in the background and decides whether the update
	 * stage runs at all.
	 */
	class SendHelloRequestAndStartUpdate extends AsyncTask<String, Integer, Boolean>
	{
		NotificationParam param;
		
		public void setNotificationParam(NotificationParam param)
		{
			this.param = param;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			if (param == null)
				this.cancel(true);
		}
		
		@Override
		protected Boolean doInBackground(String... params)
		{
			boolean sendHelloResult = false;
			try
			{
				FMSTrace.beginSection("SendHelloRequestAndStartUpdate.doInBackground");
				// Exceptions are caught and printed here, so a failure becomes a false result
				// instead of reaching the task framework.
				sendHelloResult = sendHelloRequestSync();
				FMSTrace.endSection();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return sendHelloResult;
		}

		@Override
		protected void onProgressUpdate(Integer... params)
		{
			super.onProgressUpdate(params);
		}

		@Override
		protected void onPostExecute(Boolean sendHelloResult)
		{
			super.onPostExecute(sendHelloResult);
			
			FMSTrace.beginSection("SendHelloRequestAndStartUpdate.onPostExecute");
			// Only a successful hello proceeds; after a failed hello, both updates and goodbye are
			// skipped and the ending notifications go out directly.
			if(sendHelloResult)
			{
				MakeUpdates makeUpdates = new MakeUpdates();
				makeUpdates .setNotificationParam(param);
				makeUpdates.execute();
			}
			else
				sendNetupdateEndingNotifications(param);

			FMSTrace.endSection();
		}
		
		@Override
		protected void onCancelled()
		{
			if (param != null)
				sendNetupdateEndingNotifications(param);

			super.onCancelled();
		}
		
		@Override
		protected void onCancelled(Boolean result)
		{
			super.onCancelled(result);
		}
	}
	
	public ActionPhase getCurentActionPhase()
	{
		return curentActionPhase;
	}

	public String getUpdateId()
	{
		return updateId;
	}

	public void setUpdateId(String updateId)
	{
		this.updateId = updateId;
	}
	
	/**
	 * When not cancelled and errors exist, first sends an error notification carrying the live
	 * updateErrors list itself. The ending notification with isDryRun is always sent. Each
	 * notification gets a new userInfo map.
	 */
	public void sendNetupdateEndingNotifications(NotificationParam param)
	{
		if (!isCansel)
			if (updateErrors.size() > 0)
			{
				param.userInfo = new HashMap<String, Object>();
				param.userInfo.put("errors", updateErrors);
				NUNotificationCenter.SendNotification(Notifications.NUNotificationUpdateError, param);
			}
	
		param.userInfo = new HashMap<String, Object>();
		param.userInfo.put("isDryRun", isDryRun);
		NUNotificationCenter.SendNotification(Notifications.NUNotificationNetupdateEnding, param);
		
	}
	
	/**
	 * Has an empty body, so calling it has no effect.
	 */
	public void observeValueForKeyPathofObjectChangeContext(String keyPath, Object object, Map<String, String> change, Object context)
	{
	}
	
	/**
	 * Only stored and returned here; none of the update stages read it.
	 */
	public boolean isSuspended()
	{
		return isSuspended;
	}

	public void setSuspended(boolean isSuspended)
	{
		this.isSuspended = isSuspended;
	}
}
