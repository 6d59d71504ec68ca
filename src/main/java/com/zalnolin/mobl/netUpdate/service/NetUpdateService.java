/*
 * Android service that drives updates through an UpdateFactory. It reacts to start commands that
 * carry a ServiceEvent under KEY_EVENT, and to callbacks from the factory through
 * onUpdateCountChenged. Count changes and completion reach the UI as broadcasts, and when the app
 * is not in the foreground notifications are posted instead of dialogs. Bound clients reach the
 * instance through NetUpdateBind to set the UI listener or start checks. onCreate must run first
 * because it creates the factory and the notification manager. updateStateStore.updateCount on the
 * BaseTargetFactory singleton is shared state that checks and completion reset.
 */
package com.zalnolin.mobl.netUpdate.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.mobl.MOBLApplication;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.netUpdate.UpdateFactory;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.activity.DialogActivity;
import com.zalnolin.mobl.ui.activity.LancherTabActivity;
import com.zalnolin.mobl.utils.CheckingUpdateInBackground;

import org.json.JSONObject;

public class NetUpdateService extends	Service  
										implements UpdateFactory.onUpdateCountChenged
{
	/**
	 * onCreate overwrites this with the package name's hash. Both notifications post under this
	 * one id, so the completion notice replaces the available-updates notice.
	 */
	public static int NOTIFICATION_UPDATE_ID			= 0;
	/**
	 * The two request codes differ, so the two notifications' PendingIntents stay separate.
	 */
	public static int NOTIFICATION_REQESTCODE_AVALIBLE_UPDATES	= 101;
	public static int NOTIFICATION_REQESTCODE_UPDATE_CONTINUE	= 102;
	/*
	 * UPDATE EVENTS
	 */
	public static final String KEY_EVENT = "event";
	/**
	 * Sent as an intent extra, and onStartCommand casts the extra straight back to this enum.
	 */
	public static enum ServiceEvent {
		START_CHECK_UPDATE, CANCEL_UPDATE, INSTALL_UPDATES, CANCEL_UPDATE_START_CHECK, START_CHECK_UPDATE_AND_INSTALL
		
	};
	NetUpdateBind netUpdateBind =  new NetUpdateBind();
	private UpdateFactory updateFactory;
	private NotificationManager notificationManager;
	
	public static final String UPDATE_COMPONENTS_LIST_UI = "UPDATE_COMPONENT_LIST_UI";
	public static final String UPDATE_TAB_SELECTED = "UPDATE_TAB_SELECTED";
	public static final String UPDATE_COUNT_CHENGED = "UPDATE_COUNT_CHENGED";
	
	@Override
	public void setCountUpdates(int countUpadtetes)
	{
		//INFORM UI THREAD ABOUT THE ABILABLE UPDATES
		Intent i = new Intent(UPDATE_COUNT_CHENGED );
		// Receivers must read the extra under this exact key spelling.
		i.putExtra("countUpadtetes", countUpadtetes);
		sendBroadcast(i);
	
		// A zero count stores nothing. A prompt is shown only when no UI listener is registered.
		// For example, count 3 with no listener shows the prompt and stores 3.
		if(countUpadtetes > 0)
		{
			if(updateFactory.getOnInterfaceChangeForUpdates() == null)
			{
				showAvalibleUpdates();
			}
			BaseTargetFactory.getInstance().updateStateStore.updateCount = countUpadtetes;
		}
	}
	
	@Override
	public void setUpdateFinish()
	{
		// reset the update count
		if (null != BaseTargetFactory.getInstance()) {
			BaseTargetFactory.getInstance().updateStateStore.updateCount = 0;
		}
		
		// redraw component manager
		if (null != BaseTargetFactory.getInstance()) {
			BaseTargetFactory.getInstance().refreshComponentManagerComponents();
		}
		
		Intent i = new Intent(UPDATE_COMPONENTS_LIST_UI);
		sendBroadcast(i);
		
		i = new Intent(UPDATE_TAB_SELECTED);
		// Receivers get tab index 0 under the same key as the action.
		i.putExtra(UPDATE_TAB_SELECTED, 0);
		sendBroadcast(i);
		
		// The completion notification is posted only when the factory instance is missing or the
		// app is in the background. Otherwise the broadcasts above inform the UI.
		if(null == BaseTargetFactory.getInstance()
				|| !((MOBLApplication) BaseTargetFactory.getInstance().getApplicationContext()).isApplicationInForeground()) {
			showNotificationInstallComplite();
		}
	}
	
	@Override
	public void setUpdateOneItemFinish()
	{
	}
	
	@Override
	public Context getContext()
	{
		return null;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.d(FMSApplication.APP_LOG_TAG, NetUpdateService.class.getName() + ": ON CREATE: SERVICE HASH IS " + this.hashCode());
		updateFactory = new UpdateFactory();
		updateFactory.setUpdateCountChenged(this);
		// The same package always yields the same id, so reposts replace rather than stack.
		NOTIFICATION_UPDATE_ID = this.getPackageName().hashCode();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Intents without the event extra, including a null intent, skip all handling, but the
		// super call below still runs.
		if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey(KEY_EVENT))
		{
			ServiceEvent event = (ServiceEvent) intent.getExtras().get(KEY_EVENT);
			String payload;
			switch (event)
			{
				case START_CHECK_UPDATE:
					BaseTargetFactory.getInstance().updateStateStore.updateCount = 0;
					updateFactory.startCheckForUpdates(this, null);
					Log.d(FMSApplication.APP_LOG_TAG, "START_CHECK_UPDATE");
					break;
					
				case START_CHECK_UPDATE_AND_INSTALL:
					BaseTargetFactory.getInstance().updateStateStore.updateCount = 0;
					// A non-null listener makes setCountUpdates skip the prompt, so this check
					// proceeds without asking the user.
					this.setInterfaceChangeForUpdates(new CheckingUpdateInBackground(this));
					payload = null;
					try {
						// For example, content {"component-id":"abc"} gives payload "abc". Missing
						// content or a parse failure leaves payload null, the same argument
						// START_CHECK_UPDATE passes.
						String content = intent.getStringExtra("content");
						if (null != content) {
							payload = (new JSONObject(content)).optString("component-id", null);
						}
					} catch (Exception e) { // fall on through
					}
					updateFactory.startCheckForUpdates(this, payload);
					Log.d(FMSApplication.APP_LOG_TAG, "START_CHECK_UPDATE_AND_INSTALL");
					break;
					
				case CANCEL_UPDATE:
					BaseTargetFactory.getInstance().updateStateStore.updateCount = 0;
					updateFactory.cancelCurrentUpdates();
					Log.d(FMSApplication.APP_LOG_TAG, "CANCEL_UPDATE");
					
				    //redraw component manager
					if (null != BaseTargetFactory.getInstance()) {
						BaseTargetFactory.getInstance().refreshComponentManagerComponents();
					}
					break;
				case INSTALL_UPDATES:
					updateFactory.installCurrentUpdates();
					Log.d(FMSApplication.APP_LOG_TAG, "INSTALL_UPDATES");
					break;
				// Cancels, refreshes the component list, then starts a new check, all in this one
				// order.
				case CANCEL_UPDATE_START_CHECK:
					BaseTargetFactory.getInstance().updateStateStore.updateCount = 0;
				    updateFactory.cancelCurrentUpdates();
					
					//redraw component manager
					if (null != BaseTargetFactory.getInstance()) {
						BaseTargetFactory.getInstance().refreshComponentManagerComponents();
					}
					
					updateFactory.startCheckForUpdates(this, null);
					Log.d(FMSApplication.APP_LOG_TAG, "CANCEL_UPDATE_START_CHECK");
					break;

				default:
					break;
			}
		}

		// The return value is the default start mode from the base Service.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Every binding receives the same binder instance created with the service.
		return netUpdateBind;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		return super.onUnbind(intent);
	}
	

	public class NetUpdateBind extends Binder
	{
		public NetUpdateService getService()
		{
			return NetUpdateService.this;
		}
	}
	
	public void setInterfaceChangeForUpdates(UpdateFactory.onInterfaceChangeForUpdates onInterfaceChangeForUpdates)
	{
		// The listener set here decides whether setCountUpdates shows a prompt, since the prompt
		// appears only while this is null.
		updateFactory.setOnInterfaceChangeForUpdates(onInterfaceChangeForUpdates);
	}
	
	public void startCheckingUpdates()
	{
		 // Calls the factory's startCheckingUpdates, a separate method from the
		 // startCheckForUpdates used by the start commands.
		 updateFactory.startCheckingUpdates(this, null);
	}
	public void setVisibleStateForUpdates()
	{
		updateFactory.setVisibleStateForUpdates();
	}
	
	/**
	 * Show UI element to prompt user to install available updates
	 */
	public void showAvalibleUpdates() 
	{
		// In the foreground a dialog activity opens. FLAG_ACTIVITY_NEW_TASK is needed because it
		// is started from a service context. Otherwise a notification is posted.
		if(null != BaseTargetFactory.getInstance()
				&& ((MOBLApplication) BaseTargetFactory.getInstance().getApplicationContext()).isApplicationInForeground())
		{
			Intent intent = new Intent(this, DialogActivity.class);
			intent.putExtra("org.programus.android.floatings.SourceClass",
					LancherTabActivity.class.getCanonicalName());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			getApplicationContext().startActivity(intent);
		}
		else
			showNotificationAvalibleUpdates();
	}
	
	/**
	 * Show a notification in the notification bar to prompt user to install
	 * available updates.
	 */
	public void showNotificationAvalibleUpdates() {
		String content = null;

		// More than one update picks the plural string, otherwise the singular one. Both are
		// formatted with the count and the size, so a count of 2 uses updater_text_install_counts.
		if (updateFactory.getUpdateCount() > 1) {

			content = String.format(
					getApplicationContext().getString(
							R.string.updater_text_install_counts), updateFactory.getUpdateCount(),
					updateFactory.getUpdateSize());

		} else {
			content = String.format(
					getApplicationContext().getString(
							R.string.updater_text_install_count), updateFactory.getUpdateCount(),
					updateFactory.getUpdateSize());
			
		}

		NotificationCompat.Builder builder =new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.icon)
				.setContentTitle(
						getApplicationContext().getString(
								R.string.update_available_title))
				.setContentText(content);

		Intent intent = new Intent(this, LancherTabActivity.class);
		// LancherTabActivity reads these extras under these exact spellings.
		intent.putExtra("redirectToUpdate", true);
		intent.putExtra("satrtInstall", true);

		// With no update flag and the same request code, Android reuses a matching existing
		// PendingIntent and keeps its original extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_REQESTCODE_AVALIBLE_UPDATES,
				intent, PendingIntent.FLAG_IMMUTABLE);
		builder.setContentIntent(pendingIntent);
		// Cancels and then reposts under the shared id, so only one update notification is shown
		// at a time.
		notificationManager.cancel(NOTIFICATION_UPDATE_ID);
		notificationManager.notify(NOTIFICATION_UPDATE_ID, builder.build());
	}
	
	/**
	 * Show a notification in the notification bar to prompt user to redirect
	 * to a page other than the update's page.
	 */
	public void showNotificationInstallComplite() {
		String intallComplitedText = getApplicationContext().getString(R.string.updater_button_Install_colmplite);

		NotificationCompat.Builder builder =new NotificationCompat.Builder(this);
		builder.setSmallIcon(R.drawable.icon).setContentTitle(intallComplitedText);

		Intent intent = new Intent(this, LancherTabActivity.class);
		// Tapping the completion notice opens LancherTabActivity with the startHome extra instead
		// of the update extras.
		intent.putExtra("startHome", true);

		PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_REQESTCODE_UPDATE_CONTINUE,
				intent, PendingIntent.FLAG_IMMUTABLE);
		builder.setContentIntent(pendingIntent);
		notificationManager.cancel(NOTIFICATION_UPDATE_ID);
		notificationManager.notify(NOTIFICATION_UPDATE_ID, builder.build());
	}
	
}
