/*
 * Hosts the launcher's tabs, which the DelegatLauncherConfig builds, and routes intents into them.
 * Each tab's content is placed with push(tag, intent), where the tag is the tab index as a decimal
 * string, usually followed by setCurrentTab and setTabColorFace so the selection and its look stay
 * together. onCreate picks the first tab from the first-load state, a pending update call or a
 * deep link in the "dataString" extra; onNewIntent handles links plus update, install and home
 * flags. Two broadcast receivers are registered in onCreate and released in onDestroy: one records
 * a tab chosen in the background, which onStart applies, and the other starts a background
 * update-and-install in NetUpdateService.
 */
package com.zalnolin.mobl.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.TabHost;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSDevice;
import com.zalnolin.fmslib.FMSLog;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.push.FMSGCMManager;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.netUpdate.service.NetUpdateService;
import com.zalnolin.mobl.reminder.ReminderManager;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.target.DelegatLauncherConfig;
import com.zalnolin.mobl.target.config.ConfigFactory;
import com.zalnolin.mobl.ui.fragment.preference.AccountFragment;
import com.zalnolin.mobl.ui.fragment.preference.ActivationFragment;
import com.zalnolin.mobl.ui.fragment.preference.FragmentActivityPreference;
import com.zalnolin.mobl.utils.TosManager;

public class LancherTabActivity extends BaseTabActivity implements TabHost.OnTabChangeListener {
	
	/**
	 * Supplies the tabs, the intent for each tab index and the component-to-tab mapping; assigned
	 * in onCreate before initTabs uses it.
	 */
	public DelegatLauncherConfig delegatLauncherConfig;

	private UpdateTabSelectedResiver updateTabSelectedResiver;
	private InstallUpdateReciver installUpdateReciver;

	/**
	 * Set together with newTabSelectedinBg by UpdateTabSelectedResiver and consumed in onStart; -1
	 * means no tab was recorded.
	 */
	private boolean updateTabSelected = false;
	private int newTabSelectedinBg = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.lancher_tab_layout);
		
		// Must run before initTabs, because addLauncherTabs is called on this object.
		delegatLauncherConfig = BaseTargetFactory.getInstance().getDelegatLauncherConfig();	
		
		ApplicationPDB.getInstance(this);

		initTabs();

		FMSGCMManager.getInstance();

		updateTabSelectedResiver = new UpdateTabSelectedResiver();
		FMSApplication.registerAppReceiver(this, updateTabSelectedResiver,
				new IntentFilter("UPDATE_TAB_SELECTED"));

		installUpdateReciver = new InstallUpdateReciver();
		FMSApplication.registerAppReceiver(this, installUpdateReciver,
				new IntentFilter("INSTALL_UPDATE_IN_BACKGROUND"));

		// Rebinds the reminder manager to this activity when it currently holds another context.
		if (ReminderManager.getInstance(this).getmContext() != this)
			ReminderManager.getInstance().setmContext(this);

 		Intent tabIntent = null;		
		
		// On first load, tab 0 is pushed and selected first, so a tab has content even if the
		// updates tab is selected afterwards.
		if (BaseTargetFactory.getInstance().getTargetConfig().isApplicationFirstLoad()) {
			
			
			tabIntent = delegatLauncherConfig.getIntentForTabId(this, 0);
			push(String.valueOf(0), tabIntent);	
			getTabHost().setCurrentTab(0);
			setTabColorFace(0);
			
			ReminderManager.getInstance(this).setFirstAppInstallData();
			
			// With terms of service, reminder checking starts only when the user agrees;
			// cancelling does nothing and the first-load flag is not cleared on this path.
			if(BaseTargetFactory.getInstance().getTargetConfig().isShowTos()){
				TosManager.showTermOfService(this, new TosManager.OnTosDialogPostback() {
					
					@Override
					public void onTosCancel() {
						
					}
					
					@Override
					public void onTosAgree() {	
						ReminderManager.getInstance(LancherTabActivity.this).startCheckingLastUpdatesTime();
					}
				});		
			}
			else{
				// Without terms of service, the first-load flag is cleared so the next launch
				// takes the other branch, and the updates tab is opened unless the target is a
				// single-instance book.
				BaseTargetFactory.getInstance().getTargetConfig().setFirstLoad(false);		
				ReminderManager.getInstance(this.getCurrentActivity()).startCheckingLastUpdatesTime();			
				if (!ConfigFactory.getInstance(this).isSingleInstanceBookTarget()) {
					getTabHost().setCurrentTab(indexUpdates);
					setTabColorFace(indexUpdates);
				}				
			}			
		} else {
			
			ReminderManager.getInstance(this).startCheckingLastUpdatesTime();
			if (BaseTargetFactory.getInstance().getTargetConfig().isApplicationUpdateWasCall()) {				
				getTabHost().setCurrentTab(indexUpdates);
				setTabColorFace(indexUpdates);
			} else {
				Bundle extras = getIntent().getExtras();
				String urlLink = null;
				if (extras != null && extras.containsKey("dataString")) { 
					urlLink = extras.getString("dataString");
				}
				if(urlLink!=null && urlLink.length() > 0){		
					Uri dataLink = Uri.parse(urlLink);
					if("register".equals(dataLink.getHost())){
						String activationKey = "";					
						if(dataLink.getPathSegments().size()>0) activationKey = dataLink.getPathSegments().get(0);							
						this.startActivationActivity(activationKey);
						return;
					}
					else{
						// Other hosts go to the component loader, and the library tab is still
						// pushed and selected below.
						BaseTargetFactory.getInstance().getComponentLoader().externalLinkLaunchComponentInside(dataLink, this);
					}
				}	
				Intent libraryIntent = delegatLauncherConfig.getIntentForTabId(this, 0);
				push(String.valueOf(0), libraryIntent);
				getTabHost().setCurrentTab(0);
				setTabColorFace(0);
			}
		}
				
		
	}
	/**
	 * Handles links like onCreate, but the "search" host opens the search screen with all extras,
	 * and "register" returns before the update mark is refreshed; otherwise the mark is refreshed
	 * even when there are no extras.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		Log.i(FMSApplication.APP_LOG_TAG, "LancherTabActivity: onNewIntent");
		Bundle extras = intent.getExtras();	
		if(extras != null){
			String urlLink = null;
			
			if (extras != null && extras.containsKey("dataString")) { 
				urlLink = extras.getString("dataString");
			}
			
			if(urlLink!=null && urlLink.length() > 0){		
				Uri dataLink = Uri.parse(urlLink);
				
				if("register".equals(dataLink.getHost())){
					String activationKey = "";					
					if(dataLink.getPathSegments().size()>0) activationKey = dataLink.getPathSegments().get(0);							
					this.startActivationActivity(activationKey);
					return;
				}else if ("search".equals(dataLink.getHost())) {
					this.startSearchActivity(extras);
				}
				else{
					BaseTargetFactory.getInstance().getComponentLoader().externalLinkLaunchComponentInside(dataLink, this);
				}
			}
			// DialogActivity.returnResult sets this extra; the value 2 is passed on as
			// "flag_to_update".
			if (extras.containsKey("redirectToUpdate") && extras.getBoolean("redirectToUpdate"))
				this.startUpdateActivity(2);
			// The key is spelled "satrtInstall", so senders must use that exact spelling.
			if (extras.containsKey("satrtInstall") && extras.getBoolean("satrtInstall")) {
				Intent startInstall = new Intent(this, NetUpdateService.class);
				startInstall.putExtra("event", NetUpdateService.ServiceEvent.INSTALL_UPDATES);
				startService(startInstall);
			}			
			if (extras.containsKey("startHome") && extras.getBoolean("startHome")) {
				if(getTabHost().getCurrentTab() != 0){
					getTabHost().setCurrentTab(0);
					setTabColorFace(0);
				}
			}
		}
		showMarkOnUpdate(BaseTargetFactory.getInstance().updateStateStore.updateCount);
		super.onNewIntent(intent);
	}

	@Override	
	public void onConfigurationChanged(Configuration newConfig) {
	  super.onConfigurationChanged(newConfig);
	  // Reloads the tab labels after a configuration change, such as a new locale.
	  delegatLauncherConfig.refreshTabStrings(this);
	}

	@Override
	protected void onStart() {
		super.onStart();				
		// if has new tab which need to be selected comming from update service, then show the new update tab selected.
		if (updateTabSelected && newTabSelectedinBg >= 0) {
			if(getTabHost().getCurrentTab() != newTabSelectedinBg){
				getTabHost().setCurrentTab(newTabSelectedinBg);
				setTabColorFace(newTabSelectedinBg);
			}
			updateTabSelected = false;
		}
		
		// show the new update mark on the corresponding tab.
		showMarkOnUpdate(BaseTargetFactory.getInstance().updateStateStore.updateCount);
		
		delegatLauncherConfig.onStartLauncherConfigTarget(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		delegatLauncherConfig.onStopLauncherConfigTarget(this);
	}

	protected void initTabs() {
		// Clearing first means a second call does not add duplicate tabs.
		getTabHost().clearAllTabs(); // just in case.
		getTabHost().setup();
		delegatLauncherConfig.addLauncherTabs(this);	
		getTabHost().setOnTabChangedListener(this);
	}

	@Override
	public void onTabChanged(String tabTag) {
		Log.i(FMSApplication.APP_LOG_TAG, "onTabChanged: " + tabTag);
		// Tags are decimal tab indices, so a non-numeric tag throws NumberFormatException here,
		// outside the try block.
		int tabId = Integer.parseInt(tabTag, 10);
		FMSDevice.hideVirtualKeyboard(this, getTabHost().getWindowToken());
		setTabColorFace(tabId);
		Intent intent = delegatLauncherConfig.getIntentForTabId(this, tabId);		
		try {
			// If pushing the tab's intent fails, the library activity is shown in tab 0 instead.
			push(String.valueOf(tabId), intent);
		} catch (Exception e) {
			e.printStackTrace();
			Intent intentError = new Intent(this, LibraryActivity.class);
			push(String.valueOf(0), intentError);	
			getTabHost().setCurrentTab(0);
			setTabColorFace(0);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back pops the tab's own activity stack instead of the default back behaviour.
		pop();
	}

	@Override
	public boolean onSearchRequested() {
		// The search key always selects tab 1 before the default search handling runs.
		getTabHost().setCurrentTab(1);
		return super.onSearchRequested();
	}

	public void startAccountActivity(int flagGoToUpdate) {
		Intent goAccount = new Intent(this, FragmentActivityPreference.class);  
		goAccount.putExtra("redirectTo", AccountFragment.class); 
		goAccount.putExtra("keyEntry", this.getString(R.string.account_label)); 
		goAccount.putExtra("flag_go_to_update", flagGoToUpdate);
		// Account settings go into the second-to-last tab; with 5 tabs that is index 3.
		push(String.valueOf(getTabWidget().getTabCount() -2), goAccount);	
		getTabHost().setCurrentTab(getTabWidget().getTabCount() -2);
		setTabColorFace(getTabWidget().getTabCount() -2);
	}
	public void startSearchActivity(Bundle extras) {
		Intent searchTabIntent = new Intent(this, SearchScreenActivity.class);
		if (extras != null)
		searchTabIntent.putExtras(extras);
		startActivity(searchTabIntent);
	}
	
	public void startLibraryActivity(){
		Intent libraryTabIntent = new Intent(this, LibraryActivity.class);
		push(String.valueOf(0), libraryTabIntent);	
		getTabHost().setCurrentTab(0);
		setTabColorFace(0);
	}
	
	public void startActivationActivity(String regKey) {
		Intent goActivation = new Intent(this, FragmentActivityPreference.class); 
        goActivation.putExtra("redirectTo", ActivationFragment.class);           // Tell the preference screen which fragment to show first
        goActivation.putExtra("keyEntry", this.getString(R.string.activation_button_soft_actiovation)); 
        goActivation.putExtra("activationKey", regKey); 
        // Activation always goes into tab 3, and unlike the other start methods it does not call
        // setTabColorFace.
        push(String.valueOf(3), goActivation);	
        getTabHost().setCurrentTab(3);
    }	
	public void startUpdateActivity(int fmlTOupdate) {
		// Does nothing when the updates tab is already current, so an open update screen is not
		// replaced.
		if(getTabHost().getCurrentTab() != indexUpdates){		
			Intent updateTabIntent = new Intent(this, UpdateActivity.class);
			updateTabIntent.putExtra("flag_to_update", fmlTOupdate);
			push(String.valueOf(indexUpdates), updateTabIntent);	
			getTabHost().setCurrentTab(indexUpdates);
			setTabColorFace(indexUpdates);
		}
	}

	public void startCatalogDetailBayActivity(String pdavUniqueId) {
		Intent goCatalogIntent = new Intent(this, ActivityStackCatalog.class);  
		goCatalogIntent.putExtra("redirectTo", DetailBayActivity.class); 
		goCatalogIntent.putExtra("pdav-uniqueid", pdavUniqueId); 
        push(String.valueOf(2), goCatalogIntent);	
        getTabHost().setCurrentTab(2);
	}

	public void startComponentActivity(Intent intent) {
		if (intent.hasExtra("componentId")) {
			// Pushes only when the component maps to a tab index of 0 or more; the current tab is
			// not changed.
			if (delegatLauncherConfig.getTabIdForComponentId(intent.getStringExtra("componentId")) >= 0) {
				push(
					String.valueOf(
						delegatLauncherConfig.getTabIdForComponentId(
							intent.getStringExtra("componentId")
						)
					),
					intent
				);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Both receivers are unregistered before the cancel event is sent to the update service.
		if (updateTabSelectedResiver != null) 
			unregisterReceiver(updateTabSelectedResiver);
		if (installUpdateReciver != null)
			unregisterReceiver(installUpdateReciver);
		stopAllUpdates();
		super.onDestroy();
	}

	private class InstallUpdateReciver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			startUpdateInBackground();
		}
	}

	public void startUpdateInBackground() {
		Intent intentToStartInner = new Intent(LancherTabActivity.this, NetUpdateService.class);
		intentToStartInner.putExtra("event", NetUpdateService.ServiceEvent.START_CHECK_UPDATE_AND_INSTALL);
		startService(intentToStartInner);
	}

	public class UpdateTabSelectedResiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Relies on the broadcast having extras; getInt returns 0 when the key is missing.
			newTabSelectedinBg = intent.getExtras().getInt("UPDATE_TAB_SELECTED");
			updateTabSelected = true;
		}
	}

	/**
	 * Sends CANCEL_UPDATE to NetUpdateService; any Throwable from startService is only logged, so
	 * onDestroy still reaches super.onDestroy.
	 */
	private void stopAllUpdates(){
		try {
			Intent netUpdateService = new Intent(this, NetUpdateService.class);
			netUpdateService.putExtra("event", NetUpdateService.ServiceEvent.CANCEL_UPDATE);
			this.startService(netUpdateService);	
		} catch (Throwable e) {
			FMSLog.v("Caught an exception while trying to startService from stopAllUpdates.");
		}		
	}
}
