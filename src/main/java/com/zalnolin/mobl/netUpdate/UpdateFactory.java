/*
 * Runs a two-stage software update: a dry run counts the pending download items and their total
 * size, and a second, real run installs them. The factory subscribes itself to the update
 * notification center, first for the check notifications and then, when installation starts, for
 * the install notifications. Each incoming notification moves the shared state field and the
 * counters. setVisibleStateForUpdates then maps that state onto the optional screen callback and
 * count callback. Calls are accepted only in the idle-like states, so a check cannot start while
 * another check or an install is running.
 */
package com.zalnolin.mobl.netUpdate;

import android.content.Context;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSTrace;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.net.OkhttpClientServerFactory;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.catalog.AccountClass;
import com.zalnolin.mobl.catalog.DownloadItem;
import com.zalnolin.mobl.netUpdate.ActionItems.ActionItem;
import com.zalnolin.mobl.netUpdate.ActionItems.ActionPhase;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.NUNotificationCenter;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.NUNotificationsBase;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.NotificationParam;
import com.zalnolin.mobl.netUpdate.NUNotificationCenter.Notifications;
import com.zalnolin.mobl.reminder.ReminderManager;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.target.config.ConfigFactory;

import java.util.ArrayList;
import java.util.Map;

/**
 * Acts as the notification receiver. Every handler below is reached only while the matching
 * observer set is registered.
 */
public class UpdateFactory extends NUNotificationsBase{

	/**
	 * Number of downloadable items from the latest count notification. It is cleared by the
	 * NOT_CALL, CALLING and CUNSEL refreshes, by cancelCurrentUpdates and by a failed space check.
	 */
	private int coutUpdates=0;
	private String sizeUpdates="";
	private Updater currentUpdater;
	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so the factory must
	 * be created on a thread that has one, normally the main thread.
	 */
	private Handler handlerForThreadCollback=new Handler();
	/**
	 * Gates which calls are accepted and selects what setVisibleStateForUpdates shows.
	 */
	private State state=State.UPDATE_NOT_CALL;
	/**
	 * Optional screen callback. When it is null, errors are not shown and an offline check falls
	 * back to the reminder check instead.
	 */
	private onInterfaceChangeForUpdates mInterfaceChenge;
	private onUpdateCountChenged updateCountChenged;
	/**
	 * Summed raw size of the pending items, treated as bytes. The space check and the count screen
	 * both read it.
	 */
	private double sizeDownload;
	/**
	 * Computes free bytes on the files-directory volume and requires 30% headroom over the
	 * requested size. For example, 100 MB to download passes only with more than 130 MB free.
	 */
	public static boolean isAvalibleSize(double size){
		StatFs stat = new StatFs(FMSApplication.appContext().getFilesDir().getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		long availbleSize=blockSize*availableBlocks;
		Log.i(FMSApplication.APP_LOG_TAG, ApplicationPDB.LOG_TAG + ": size:" + size/(1024*1024)+"Available MB :"+availbleSize/(1024*1024));
		if((size*1.3)>availbleSize)
			return false;
		return true;
	}
	
	public int getUpdateCount(){
		return coutUpdates;
	}

	public String getUpdateSize(){
		return sizeUpdates;
	}

	/**
	 * Repeatedly divides by 1024 to pick a unit. For example, 2621440 becomes 2560 and then 2.5,
	 * two divisions, giving "2.5 MB". Exactly 1024 is not divided, because the test is strictly
	 * greater, and stays "1024.0 B". String.format uses the default locale, so the decimal
	 * separator can be a comma.
	 */
	public void setUpdateSize(double size){
		int dividersChange=0;
		while(size>1024){
			size/=1024;
			dividersChange++;
		}
		if(dividersChange==0)
			sizeUpdates=String.format("%.1f B", size);
		if(dividersChange==1)
			sizeUpdates=String.format("%.1f KB", size);
		if(dividersChange==2)
			sizeUpdates=String.format("%.1f MB", size);
		if(dividersChange==3)
			sizeUpdates=String.format("%.1f GB", size);

	}

	public State getUpdateState(){
		return state;
	}

	public void setUpdateState(State state){
		this.state=state;
	}

	public onUpdateCountChenged getUpdateCountChenged(){
		return updateCountChenged;
	}

	public void setUpdateCountChenged(onUpdateCountChenged updateCountChenged){
		this.updateCountChenged=updateCountChenged;
	}	

	public onInterfaceChangeForUpdates getOnInterfaceChangeForUpdates(){
		return mInterfaceChenge;
	}

	public void setOnInterfaceChangeForUpdates(onInterfaceChangeForUpdates interfaceChenge){
		this.mInterfaceChenge=interfaceChenge;
	}

	public State getState(){
		return state;
	}

	/**
	 * Entry point for a user or automatic check. It handles the offline case, a one-time first
	 * request, and a login prompt before delegating to startCheckingUpdates.
	 */
	public void startCheckForUpdates(final Context mContext, final String componentId){
		// Installs a fresh shared profile before the online test, so it is replaced even when the
		// check stops here.
		UpdateProfile.setSharedUpdateProfile(new UpdateProfile(mContext, componentId));
		if (OkhttpClientServerFactory.isOnline(mContext)==false){

			if(mInterfaceChenge!=null){
				state=State.UPDATE_NOT_CALL;
				setVisibleStateForUpdates();
				mInterfaceChenge.showError(mContext.getString(R.string.error_connection));
			}else{
				// With no screen attached, an offline check only asks the reminder manager whether
				// to show its reminder.
				final ReminderManager manager=ReminderManager.getInstance(mContext);
				manager.checkNeedReminderShow();
			}
			return;
		}

		// The first-send flag is persisted in the target config. Only the first check ever takes
		// this branch; later checks skip straight to the account test.
		if(BaseTargetFactory.getInstance().getTargetConfig().getUpdaterFirstSend()==false){
			final Updater updater=new Updater();
			state=State.CONFIGURE_UPDATE;
			setVisibleStateForUpdates();
			// Set before the request goes out, so a check asked for meanwhile does not send it again.
			BaseTargetFactory.getInstance().getTargetConfig().setUpdaterFirstSend(true);

			Thread updateSend = new Thread() {
				@Override
				public void run() {
					// Runs the blocking first request off the calling thread. The configure state
					// set above keeps startCheckingUpdates from accepting a check meanwhile.
					updater.sendFirstTimeReqest();
					if(mInterfaceChenge!=null)
						mInterfaceChenge.hideConfigurateUpdates();
					// qualified: inside a Thread subclass, State means Thread.State
					state=com.zalnolin.mobl.netUpdate.State.UPDATE_NOT_CALL;
					// Re-enters with the flag now true, so this second pass goes on to the account
					// test and the real check.
					startCheckForUpdates(mContext, componentId);
				}
			};
			updateSend.start();
			return;
		}
		if(BaseTargetFactory.getInstance().getTargetConfig().isAllowAccountInSystem()){
			// A screen is attached, no auth token is stored and login-on-start is off: the user is
			// offered login instead of a check, and no check starts here.
			if(mInterfaceChenge!=null&&AccountClass.getInstance(mContext).getAuthen_token().length()==0&&ConfigFactory.getInstance(mContext).isAccounOnStart()==false){
				handlerForThreadCollback.post(new Runnable() {

					@Override
					public void run() {
						// Re-tests the state when the posted runnable runs, because a check may
						// have started in between.
						if((state==State.UPDATE_NOT_CALL||state==State.UPDATE_GET_COUNT||state==State.UPDATE_CONTINUE)){
							mInterfaceChenge.showPruposeLoginDialog();
						}
					}
				});

				return;
			}
		}
		startCheckingUpdates(mContext, componentId);
	}

	/**
	 * Starts a dry-run Updater, but only from NOT_CALL, GET_COUNT or CONTINUE. In any other state
	 * the call is ignored.
	 */
	public void startCheckingUpdates(final Context context, final String componentId){
		FMSTrace.beginSection("UpdateFactory.startCheckingUpdates");
		if((state==State.UPDATE_NOT_CALL||state==State.UPDATE_GET_COUNT||state==State.UPDATE_CONTINUE)){
			// A repeated check after a count was shown cancels the previous updater first.
			if(state==State.UPDATE_GET_COUNT&&currentUpdater!=null){
				deleteObserverInstalUpdates();
				currentUpdater.cancel();
			}
			UpdateProfile.setSharedUpdateProfile(new UpdateProfile(context, componentId));
			if (OkhttpClientServerFactory.isOnline(context)==true){
				// Observers are registered before the updater starts so that none of its
				// notifications are missed.
				addObserverCheckUpdates();
				state=State.UPDATE_CALLING;
				// The CALLING refresh also zeroes the count and reports 0 to the count listener.
				setVisibleStateForUpdates();
				currentUpdater = new Updater();
				currentUpdater.setIsDryRun(true);
				currentUpdater.makeUpdateAsync();
			}else {
				// Offline with no screen attached leaves the state untouched and reports nothing.
				if(mInterfaceChenge!=null){
					state=State.UPDATE_NOT_CALL;
					setVisibleStateForUpdates();
					mInterfaceChenge.showError(context.getString(R.string.error_connection));
				}
			}
		}	
		FMSTrace.endSection();
	}

	/**
	 * Second stage: installs what the dry run found, using sizeDownload from the last count
	 * notification.
	 */
	public void installCurrentUpdates(){
		FMSTrace.beginSection("UpdateFactory.installCurrentUpdates");
		// On too little space the state becomes CONTINUE with no UI refresh, so the next
		// startCheckingUpdates call is still accepted.
		if(isAvalibleSize(sizeDownload)==false){
			coutUpdates=0;
			state=State.UPDATE_CONTINUE;
			if(mInterfaceChenge!=null){
				mInterfaceChenge.showError(R.string.error_no_spcae);
			}
			
			if(currentUpdater!=null)
				currentUpdater.cancel();
		}else{
			// Requires a prior check; with no updater yet nothing happens.
			if(currentUpdater!=null){
				// Swaps check observers for install observers before the real run starts, so its
				// progress reaches the install handlers.
				deleteObserverCheckUpdates();				
				addObserverinstalUpdates();
				state=State.UPDATE_INSTALLING_PREPARE;
				currentUpdater = new Updater();
				currentUpdater.setIsDryRun(false);
				currentUpdater.makeUpdateAsync();
				setVisibleStateForUpdates();
			}
		}
		FMSTrace.endSection();


	}

	/**
	 * Cancels and zeroes the count but leaves the state and the observer registrations as they
	 * are.
	 */
	public void cancelCurrentUpdates(){

		if(currentUpdater!=null){
			currentUpdater.cancel();
		}
		coutUpdates=0;
	}



	/**
	 * Subscribes to the nine dry-run notifications. Error, count, updates-ending, netupdate-ending
	 * and item-ending-RPC are also in the install set.
	 */
	synchronized public void addObserverCheckUpdates(){
		FMSTrace.beginSection("UpdateFactory.addObserverCheckUpdates");
		NUNotificationCenter.AddObserver(this, Notifications.NUNotificationUpdateError);
		NUNotificationCenter.AddObserver(this, Notifications.NUNotificationHelloRequest);
		NUNotificationCenter.AddObserver(this, Notifications.NUNotificationHelloStarting);
		NUNotificationCenter.AddObserver(this, Notifications.NUNotificationHelloEnding);
		NUNotificationCenter.AddObserver(this, Notifications.NUNotificationUpdatesCount);
		NUNotificationCenter.AddObserver(this, Notifications.NUNotificationActionItemStarting);
		NUNotificationCenter.AddObserver(this, Notifications.NUNotificationUpdatesEnding);
		NUNotificationCenter.AddObserver(this, Notifications.NUNotificationNetupdateEnding);
		NUNotificationCenter.AddObserver(this, Notifications.NUNotificationActionItemEndingRPC);
		FMSTrace.endSection();
	}

	/**
	 * Subscribes to the twenty-one notifications of a real run.
	 */
	synchronized public void addObserverinstalUpdates(){
		FMSTrace.beginSection("UpdateFactory.addObserverinstalUpdates");
		NUNotificationCenter.AddObserver(this, Notifications.NUNotificationUpdateError);
		NUNotificationCenter.AddObserver(this, Notifications.NUNotificationUpdatesStarting);
		NUNotificationCenter.AddObserver(this, Notifications.NUNotificationSingleUpdateStarting);
		NUNotificationCenter.AddObserver(this, Notifications.NUNotificationUpdatesRequest);
		NUNotificationCenter.AddObserver(this, Notifications.NUNotificationSingleUpdateEnding);
		NUNotificationCenter.AddObserver(this, Notifications.NUNotificationActionPhaseStarting);
		NUNotificationCenter.AddObserver(this, Notifications.NUNotificationUpdatesEnding);
		NUNotificationCenter.AddObserver(this, Notifications.NUNotificationDownloadActionStartingDownload);
		NUNotificationCenter.AddObserver(this, Notifications.NUNotificationDownloadItemProcessDownload);
		NUNotificationCenter.AddObserver(this, Notifications.NUNotificationDownloadItemProcessInstall);
		NUNotificationCenter.AddObserver(this, Notifications.NUNotificationDownloadActionCompliteInstall);
		NUNotificationCenter.AddObserver(this, Notifications.NUNotificationActionItemProcessed);
		NUNotificationCenter.AddObserver(this, Notifications.NUNotificationDownloadActionStartingInstall);
		NUNotificationCenter.AddObserver(this, Notifications.NUNotificationUpdateCancelled);
		NUNotificationCenter.AddObserver(this, Notifications.NUNotificationGoodbyeRequest);
		NUNotificationCenter.AddObserver(this, Notifications.NUNotificationGoodbyeStarting);
		NUNotificationCenter.AddObserver(this, Notifications.NUNotificationGoodbyeEnding);
		NUNotificationCenter.AddObserver(this, Notifications.NUNotificationNetupdateEnding);
		NUNotificationCenter.AddObserver(this, Notifications.NUNotificationInstallDownloadItemFinish);
		NUNotificationCenter.AddObserver(this, Notifications.NUNotificationUpdatesCount);
		NUNotificationCenter.AddObserver(this, Notifications.NUNotificationActionItemEndingRPC);
		FMSTrace.endSection();
	}

	/**
	 * Must list exactly the notifications of addObserverCheckUpdates, or a subscription is left
	 * behind.
	 */
	synchronized public void deleteObserverCheckUpdates() {
		FMSTrace.beginSection("UpdateFactory.deleteObserverCheckUpdates");
		NUNotificationCenter.deleteObserver(this, Notifications.NUNotificationUpdateError);
		NUNotificationCenter.deleteObserver(this, Notifications.NUNotificationHelloRequest);
		NUNotificationCenter.deleteObserver(this, Notifications.NUNotificationHelloStarting);
		NUNotificationCenter.deleteObserver(this, Notifications.NUNotificationHelloEnding);
		NUNotificationCenter.deleteObserver(this, Notifications.NUNotificationUpdatesCount);
		NUNotificationCenter.deleteObserver(this, Notifications.NUNotificationActionItemStarting);
		NUNotificationCenter.deleteObserver(this, Notifications.NUNotificationUpdatesEnding);
		NUNotificationCenter.deleteObserver(this, Notifications.NUNotificationNetupdateEnding);
		NUNotificationCenter.deleteObserver(this, Notifications.NUNotificationActionItemEndingRPC);
		FMSTrace.endSection();
	}

	/**
	 * Must mirror addObserverinstalUpdates entry for entry.
	 */
	synchronized public void deleteObserverInstalUpdates() {
		FMSTrace.beginSection("UpdateFactory.deleteObserverInstalUpdates");
		NUNotificationCenter.deleteObserver(this, Notifications.NUNotificationUpdateError);
		NUNotificationCenter.deleteObserver(this, Notifications.NUNotificationUpdatesStarting);
		NUNotificationCenter.deleteObserver(this, Notifications.NUNotificationSingleUpdateStarting);
		NUNotificationCenter.deleteObserver(this, Notifications.NUNotificationUpdatesRequest);
		NUNotificationCenter.deleteObserver(this, Notifications.NUNotificationSingleUpdateEnding);
		NUNotificationCenter.deleteObserver(this, Notifications.NUNotificationActionPhaseStarting);
		NUNotificationCenter.deleteObserver(this, Notifications.NUNotificationUpdatesEnding);
		NUNotificationCenter.deleteObserver(this, Notifications.NUNotificationDownloadActionStartingDownload);
		NUNotificationCenter.deleteObserver(this, Notifications.NUNotificationDownloadItemProcessDownload);
		NUNotificationCenter.deleteObserver(this, Notifications.NUNotificationDownloadItemProcessInstall);
		NUNotificationCenter.deleteObserver(this, Notifications.NUNotificationDownloadActionCompliteInstall);
		NUNotificationCenter.deleteObserver(this, Notifications.NUNotificationActionItemProcessed);
		NUNotificationCenter.deleteObserver(this, Notifications.NUNotificationDownloadActionStartingInstall);
		NUNotificationCenter.deleteObserver(this, Notifications.NUNotificationUpdateCancelled);
		NUNotificationCenter.deleteObserver(this, Notifications.NUNotificationGoodbyeRequest);
		NUNotificationCenter.deleteObserver(this, Notifications.NUNotificationGoodbyeStarting);
		NUNotificationCenter.deleteObserver(this, Notifications.NUNotificationGoodbyeEnding);
		NUNotificationCenter.deleteObserver(this, Notifications.NUNotificationNetupdateEnding);
		NUNotificationCenter.deleteObserver(this, Notifications.NUNotificationInstallDownloadItemFinish);
		NUNotificationCenter.deleteObserver(this, Notifications.NUNotificationUpdatesCount);
		NUNotificationCenter.deleteObserver(this, Notifications.NUNotificationActionItemEndingRPC);
		FMSTrace.endSection();
	}

	/**
	 * Pushes the current state to both callbacks. Every state change that should be visible must
	 * be followed by this call.
	 */
	public void setVisibleStateForUpdates(){
		FMSTrace.beginSection("UpdateFactory.setVisibleStateForUpdates");
		Log.i(FMSApplication.APP_LOG_TAG, ApplicationPDB.LOG_TAG + ": State:"+state+" countUpdates:"+coutUpdates);
		switch (state) {
		case CONFIGURE_UPDATE:
			if(mInterfaceChenge!=null){
				mInterfaceChenge.showConfigurateUpdates();
			}
			break;
		// Idle resets the count and the badge.
		case UPDATE_NOT_CALL:
			coutUpdates=0;
			if(mInterfaceChenge!=null){
				mInterfaceChenge.setVisibleDefault();
			}
			if(updateCountChenged!=null){
				updateCountChenged.setCountUpdates(0);
			}
			break;
		case UPDATE_CALLING:
			coutUpdates=0;
			if(mInterfaceChenge!=null){
				mInterfaceChenge.setVisibleCheckForUpdates();
			}
			if(updateCountChenged!=null){
				updateCountChenged.setCountUpdates(0);
			}
			break;
		// A count of 0 here shows "no updates" rather than an install offer.
		case UPDATE_GET_COUNT:
			if(mInterfaceChenge!=null){
				if(coutUpdates>0)
				mInterfaceChenge.setVisibleInstallCount(coutUpdates,sizeDownload, sizeUpdates);
				else
					mInterfaceChenge.setVisibleNoUpdates();	
			}
			break;
		case UPDATE_INSTALLING_PREPARE:
			if(mInterfaceChenge!=null){
				mInterfaceChenge.setVisibleInstallingPrepare();
			}
			break;
		// Also lists the download items of the updater's current action phase when it has one.
		case UPDATE_INSTALLING:
			if(mInterfaceChenge!=null){
				mInterfaceChenge.setVisibleInstallingStart();
				ActionPhase phase = currentUpdater.getCurentActionPhase();
				if (null != phase){
					mInterfaceChenge.showListProducts(phase.getActionsDownload());
				}
			}
			break;
		// CONTINUE is transient: it reports 0 to the badge, shows completion only when items were
		// counted, then falls back to NOT_CALL.
		case UPDATE_CONTINUE:
			if(updateCountChenged!=null){
				updateCountChenged.setCountUpdates(0);
			}
			if(mInterfaceChenge!=null&&coutUpdates>0)
				mInterfaceChenge.setVisibleInstallComplite();
			state=State.UPDATE_NOT_CALL;
			break;
		// Clears the count without touching the screen callback.
		case UPDATE_CUNSEL:
			if(updateCountChenged!=null){
				updateCountChenged.setCountUpdates(0);
			}
			coutUpdates=0;
			break;
		default:
			break;
		}
		FMSTrace.endSection();
	}

	/**
	 * Listener for an update badge. It receives the found count, or 0 on reset, a whole-run finish
	 * and a per-item finish.
	 */
	public interface onUpdateCountChenged{
		void setCountUpdates(int count);
		void setUpdateFinish();
		void setUpdateOneItemFinish();
		Context getContext();
	}

	/**
	 * Screen that follows the update flow, from idle and checking through the count offer and
	 * install progress to errors and prompts.
	 */
	public interface onInterfaceChangeForUpdates{
		Context getContext();
		void setVisibleDefault();
		void setVisibleCheckForUpdates();
		void setVisibleInstallCount(int count, double sizeDownloads,String sizeUpdates);
		void setVisibleInstallingPrepare();
		void setVisibleInstallingStart();
		void setVisibleInstallComplite();
		void setVisibleNoUpdates();
		void setVisibleStateInstall(ActionItem item, float size, float proc);
		void setVisibleStateDownload(ActionItem item, float size, float proc);
		void showConfigurateUpdates();
		void hideConfigurateUpdates();
		void showError(String error);
		void showError(int err_resid);
		void showPruposeLoginDialog();
		void showCansel();
		void hideCansel();
		void showAuthenticate();
		void hideAuthenticate();
		void showMessage(String title, String message);
		void showMessage(int title_resource, int message_resource);
		void showListProducts(ArrayList<DownloadItem> arrayList);
	}



	/**
	 * Fires per finished item in both runs and forwards it to the badge listener.
	 */
	@Override
	public void NUNotificationActionItemEndingRPC(NotificationParam notificationParam) {
		if(updateCountChenged!=null){
			updateCountChenged.setUpdateOneItemFinish();
		}
	}

	/**
	 * Expects an isDryRun Boolean in userInfo. Unboxing throws if it is absent.
	 */
	@Override
	public void NUNotificationNetupdateEnding(NotificationParam notificationParam) {
		Boolean isDryRun = (Boolean) notificationParam.userInfo.get("isDryRun");
		// Only a real run that had items reports a whole-run finish.
		if((!isDryRun)&&coutUpdates>0){
			if(updateCountChenged!=null){
				updateCountChenged.setUpdateFinish();
			}
		}
		// A dry run with items keeps its state and check observers so that installCurrentUpdates
		// can follow. For example, a dry run with 3 items skips this block, while a real run with
		// 3 items, or any run with 0 items, returns to idle and unsubscribes both sets.
		if(!isDryRun||coutUpdates==0){
			state=State.UPDATE_NOT_CALL;			
			setVisibleStateForUpdates();
			deleteObserverInstalUpdates();
			deleteObserverCheckUpdates();
		}

	}

	/**
	 * Resets the state and cancels the updater without a UI refresh or unsubscribing. Each
	 * exception in the list yields its own error message.
	 */
	@Override
	public void NUNotificationUpdateError(NotificationParam notificationParam) {
		@SuppressWarnings("unchecked")
		ArrayList<Exception> exs = (ArrayList<Exception>) notificationParam.userInfo.get("errors");
		state=State.UPDATE_NOT_CALL;
		if(currentUpdater!=null)
			currentUpdater.cancel();
		for (Exception e : exs){
			e.printStackTrace();
			if (null != mInterfaceChenge){
				mInterfaceChenge.showError(e.getMessage());
			}
		}		
	}

	/**
	 * Receives the action phase from either run and derives the count and size from its download
	 * items.
	 */
	@Override
	public void NUNotificationUpdatesCount(NotificationParam notificationParam) {
		FMSTrace.beginSection("UpdateFactory.NUNotificationUpdatesCount");
		if(notificationParam!=null&&notificationParam.userInfo!=null){
			ActionPhase phase = (ActionPhase) notificationParam.userInfo.get("phase");
			// Parsing through toString accepts either a Boolean or the text "true" in any case;
			// anything else counts as a real run.
			boolean send=Boolean.valueOf(notificationParam.userInfo.get("isDryRun").toString());
			Log.i(FMSApplication.APP_LOG_TAG, ApplicationPDB.LOG_TAG + ": isDryRun d:"+send);


			// A missing phase leaves everything unchanged.
			if (null == phase){ 
				FMSTrace.endSection();
				return;
			}
			ArrayList<DownloadItem> items = phase.getActionsDownload();
			if (items.size() > 0){
				// Only the dry run moves to GET_COUNT. During a real run the state stays as the
				// install set it, and only the count and size refresh.
				if (send)
					state=State.UPDATE_GET_COUNT;
				coutUpdates=items.size();
				// Recomputed from zero each time, so repeated notifications do not accumulate. For
				// example, items of 2097152 and 524288 give 2621440, shown as "2.5 MB".
				sizeDownload=0;
				for (DownloadItem item : items) {
					sizeDownload+=item.getSizeDownloadItem();
				}
				setUpdateSize(sizeDownload);
				if(send==true){
					if(updateCountChenged!=null){
						updateCountChenged.setCountUpdates(coutUpdates);
					}
				}
			}else{
				// Actions without downloadable items are not treated as "no updates", and nothing
				// changes.
				if(phase.getOriginalActions().size()>0){	
					FMSTrace.endSection();
					return;
				}
				// Nothing at all to do: the updater is cancelled and "no updates" is shown before
				// the refresh returns to idle.
				state=State.UPDATE_CONTINUE;
				if(currentUpdater!=null)
				currentUpdater.cancel();
				if(mInterfaceChenge!=null){
					mInterfaceChenge.setVisibleNoUpdates();
				}		
			}

		}
		setVisibleStateForUpdates();
		FMSTrace.endSection();
	}

	/**
	 * Both flags are unboxed, so the notification must carry them.
	 */
	@Override
	public void NUNotificationUpdatesEnding(NotificationParam notificationParam) {
		boolean isError = (Boolean) notificationParam.userInfo.get("isError");
		boolean isDryRun= (Boolean) notificationParam.userInfo.get("isDryRun");

		// A clean dry run that found items keeps GET_COUNT for the user to confirm the install.
		if(isDryRun && !isError && coutUpdates > 0){
			return;
		}
		state=State.UPDATE_NOT_CALL;
		// An error with zero items just returns to idle without recording an update time.
		if (coutUpdates==0&&!isError){
			if(mInterfaceChenge!=null){
				mInterfaceChenge.setVisibleNoUpdates();
			}
			Log.e(FMSApplication.APP_LOG_TAG, ApplicationPDB.LOG_TAG + ": NO UPDATES");
			if(ReminderManager.getInstance()!=null)
				ReminderManager.getInstance().setLastUpdatesTime(System.currentTimeMillis());	
		}
		else if(coutUpdates>0){
			// Items were processed, so the state goes to CONTINUE. The refresh below shows
			// completion and then returns to idle.
			state=State.UPDATE_CONTINUE;
			Log.e(FMSApplication.APP_LOG_TAG, "Updates ENDed");
			if(ReminderManager.getInstance()!=null)
				ReminderManager.getInstance().setLastUpdatesTime(System.currentTimeMillis());
		}
		setVisibleStateForUpdates();
	}

	/**
	 * Marks the real run as installing and shows the phase's download list; the state change is
	 * not refreshed here.
	 */
	@Override
	public void NUNotificationActionPhaseStarting(NotificationParam notificationParam) {
		if(notificationParam!=null&&notificationParam.userInfo!=null){
			final ActionPhase phase = (ActionPhase) notificationParam.userInfo.get("phase");
			if(mInterfaceChenge!=null){
				mInterfaceChenge.showListProducts(phase.getActionsDownload());			
			}
			state=State.UPDATE_INSTALLING;
		}

	}

	@Override
	public void NUNotificationDownloadItemProcessDownload(
			NotificationParam notificationParam) {
		if(notificationParam.userInfo!=null){
			ActionItem item = (ActionItem) notificationParam.obj;
			// Progress values arrive as Integer and are widened to float for the screen callback.
			float size = (Integer) notificationParam.userInfo.get("size");
			float process = (Integer) notificationParam.userInfo.get("process");
			if(mInterfaceChenge!=null){
				mInterfaceChenge.setVisibleStateDownload(item, size,process);			
			}
		}
	}

	@Override
	public void NUNotificationDownloadItemProcessInstall(
			NotificationParam notificationParam) {
		if(notificationParam.userInfo!=null){
			ActionItem item = (ActionItem) notificationParam.obj;
			float size = (Integer) notificationParam.userInfo.get("size");
			float process = (Integer) notificationParam.userInfo.get("process");
			if(mInterfaceChenge!=null){
				mInterfaceChenge.setVisibleStateInstall(item, size,process);			
			}
		}	
	}
	@Override
	public void NUNotificationDownloadActionCompliteInstall(
			NotificationParam notificationParam) {
		Map<String, Object> aUserInfo = notificationParam.userInfo;
		
	}

	/**
	 * Item-level finish for installs, reported the same way as the RPC item ending.
	 */
	@Override
	public void NUNotificationInstallDownloadItemFinish(
			NotificationParam notificationParam) {
		if(updateCountChenged!=null){
			updateCountChenged.setUpdateOneItemFinish();
		}
	}

	@Override
	public void NUNotificationActionItemStarting(NotificationParam notificationParam) {
		if(updateCountChenged!=null){
			updateCountChenged.getContext();
		}else{
			if(mInterfaceChenge!=null){
				mInterfaceChenge.getContext();
			}
		}		
	}
}
