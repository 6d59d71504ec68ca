/*
 * Home screen with a search button, a horizontal strip of component categories, a horizontal strip
 * of favourite components and a one-time tutorial overlay. onCreate registers five broadcast
 * receivers; their handlers refresh adapter data, rebuild the screen or send events to
 * NetUpdateService. onDestroy unregisters all five and sends a cancel event to that service. A
 * configuration change, or a locale broadcast turned into a Configuration, rebuilds the layout by
 * repeating onCreate's init calls in the same order, and isTutorialVisible carries the overlay
 * state across that rebuild. onNewIntent routes a "dataString" URI by host, then acts on boolean
 * extras.
 */
package com.zalnolin.mobl.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalnolin.fmslib.FMSApplication;
import com.zalnolin.fmslib.FMSPreferences;
import com.zalnolin.fmslib.bll.ApplicationPDB;
import com.zalnolin.fmslib.push.FMSGCMManager;
import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.MOBLComponent;
import com.zalnolin.mobl.MOBLComponentCategory;
import com.zalnolin.mobl.MOBLComponentLaunchMethodNormal;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.netUpdate.service.NetUpdateService;
import com.zalnolin.mobl.reminder.ReminderManager;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.target.DelegatLauncherConfig;
import com.zalnolin.mobl.ui.controls.ComponentActionListener;
import com.zalnolin.mobl.ui.controls.ItemTouchHelperCallback;
import com.zalnolin.mobl.ui.controls.RainierCategoryGridAdapter;
import com.zalnolin.mobl.ui.controls.RainierComponentsGridAdapter;
import com.zalnolin.mobl.ui.fragment.preference.ActivationFragment;
import com.zalnolin.mobl.ui.fragment.preference.FragmentActivityPreference;
import com.zalnolin.mobl.utils.TosManager;

import java.util.ArrayList;

public class LauncherRainierActivity extends BaseActionBarActivity {

	/**
	 * Kept because inside anonymous classes such as searchBarClickListener, "this" is the listener
	 * rather than the activity.
	 */
	final Context context = this;

	/**
	 * Read by onBackPressed to close the overlay first, and by onConfigurationChanged to show it
	 * again in the new layout.
	 */
	private boolean				isTutorialVisible	= false;

	/**
	 * Filled once in onCreate from the factory singleton.
	 */
	public DelegatLauncherConfig delegatLauncherConfig;

	private Button searchBar;
	private RecyclerView gridCategories;
	private RecyclerView gridFavourites;
	private TextView	   titleNoLinks;
	/**
	 * The receivers are kept so onDestroy can unregister the same instances; its null checks skip
	 * any that were never created.
	 */
	private ConfigurationChangeReciver	configurationChangeReciver;
	private InstallUpdateReciver		installUpdateReciver;
	private UpdateBadgeTextReciver		updateBadgeTextReciver;
	private UpdateComponentsListReciver updateComponentsListReciver;
	private BroadcastReceiver			updateFavoritesListReciver;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Only phones are locked to portrait; other device classes keep the default orientation.
		if (MOBL.deviceClass() == MOBL.DeviceClass.DeviceClassPhone) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// inject the layout!
		setContentView(R.layout.rainier_lancher_main_layout);

		delegatLauncherConfig = BaseTargetFactory.getInstance().getDelegatLauncherConfig();

		// The return value is discarded, so only the side effect of getInstance with this context
		// matters here.
		ApplicationPDB.getInstance(this);

		// start Google push manager
		@SuppressWarnings("unused")
		FMSGCMManager gcm = FMSGCMManager.getInstance();

		updateComponentsListReciver = new UpdateComponentsListReciver();
		// Each receiver listens for one custom action string; the handlers are the inner classes
		// at the end of this class.
		FMSApplication.registerAppReceiver(this, updateComponentsListReciver,new IntentFilter("UPDATE_COMPONENT_LIST_UI"));

		installUpdateReciver = new InstallUpdateReciver();
		FMSApplication.registerAppReceiver(this, installUpdateReciver, new IntentFilter("INSTALL_UPDATE_IN_BACKGROUND"));

		updateBadgeTextReciver = new UpdateBadgeTextReciver();
		FMSApplication.registerAppReceiver(this, updateBadgeTextReciver, new IntentFilter("UPDATE_BADGE_TEXT_UI"));

		updateFavoritesListReciver = new UpdateFavoritesListReciver();
		FMSApplication.registerAppReceiver(this, updateFavoritesListReciver, new IntentFilter("UPDATE_FAVOURITES_UI"));

		configurationChangeReciver = new ConfigurationChangeReciver();
		FMSApplication.registerAppReceiver(this, configurationChangeReciver, new IntentFilter(FragmentActivityPreference.UPDATE_CONFIGURATION));

		// The reminder singleton holds a context and is pointed at this activity whenever it holds
		// a different one.
		if (ReminderManager.getInstance(this).getmContext() != this) {
			ReminderManager.getInstance().setmContext(this);
		}

		// A launch extra "redirectToUpdate" set to true opens the update screen at once; the rest
		// of onCreate still runs.
		final Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("redirectToUpdate")
				&& bundle.getBoolean("redirectToUpdate")) {
			startUpdateActivity();
		}

		// On first load, install data is recorded. With terms of service enabled, reminder checks
		// start only when the user agrees, and the first-load flag is not cleared in this method.
		// Without them, the flag is cleared and checks start at once. Later launches start the
		// checks directly.
		if (BaseTargetFactory.getInstance().getTargetConfig().isApplicationFirstLoad()) {
			ReminderManager.getInstance(this).setFirstAppInstallData();
			if (BaseTargetFactory.getInstance().getTargetConfig().isShowTos()) {
				TosManager.showTermOfService(this, new TosManager.OnTosDialogPostback() {

					@Override
					public void onTosCancel() {
					}

					@Override
					public void onTosAgree() {

						ReminderManager.getInstance(LauncherRainierActivity.this).startCheckingLastUpdatesTime();
					}
				});
			} else {
				BaseTargetFactory.getInstance().getTargetConfig().setFirstLoad(false);
				ReminderManager.getInstance(this).startCheckingLastUpdatesTime();
			}

		} else {
			ReminderManager.getInstance(this).startCheckingLastUpdatesTime();
		}

		// Each init looks up views in the current layout, so onConfigurationChanged repeats this
		// sequence right after its own setContentView.
		initSearchContainer();
		initCategoriesContainer();
		initFavouritesContainer();
		setBuildtext();

		initTutorialScreen();
	}

	private void initSearchContainer() {
		searchBar = (Button) findViewById(R.id.searchBar);
		searchBar.setOnClickListener(searchBarClickListener);
	}

	private void initCategoriesContainer() {
		// Screen width and height in pixels are handed to the item decoration together with the
		// card spacing and card width dimensions.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		gridCategories = (RecyclerView) findViewById(R.id.gridCategories);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		gridCategories.setLayoutManager(layoutManager);
		gridCategories.setHasFixedSize(true);
		// Spaces around categories grid items
		RainierCategoryGridAdapter.ItemOffsetDecoration itemDecoration = new RainierCategoryGridAdapter.ItemOffsetDecoration(this, R.dimen.container_categories_card_spacing, R.dimen.container_categories_card_width, displayMetrics.widthPixels, displayMetrics.heightPixels);
		gridCategories.addItemDecoration(itemDecoration);
		ArrayList<MOBLComponentCategory> categoriesList =  MOBLComponentCategory.categoriesList();
		RainierCategoryGridAdapter adapter = new RainierCategoryGridAdapter(LauncherRainierActivity.this, categoriesList);
		gridCategories.setAdapter(adapter);
		// Centering is scheduled only after the adapter is set, because it reads the item count
		// and child views.
		setCategoriesCentered();
	}

	/**
	 * Scrolls the category strip so its middle item sits near the screen center. The 500 ms delay
	 * gives the children time to be laid out; until then getChildAt returns null and the offset
	 * falls back to 0. Odd count, e.g. 5: position 2, offset = width/2 - childWidth/2. Even count,
	 * e.g. 4 with width 1080, child width 300, itemWidth 300 and spacing 10: position 1, offset
	 * 540-150 = 390, minus 150 = 240, minus 10*3 = 210.
	 */
	private void setCategoriesCentered() {
		if (gridCategories == null) return;
		gridCategories.postDelayed(new Runnable() {
			@Override
			public void run() {
				final DisplayMetrics displayMetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

				final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) gridCategories.getLayoutManager();
				final RainierCategoryGridAdapter adapter = (RainierCategoryGridAdapter) gridCategories.getAdapter();
				// With no adapter attached, nothing is scrolled.
				if (null != adapter) {

					final int itemCount = adapter.getItemCount();

					final int itemWidth = getResources().getDimensionPixelSize(R.dimen.container_categories_card_width);
					final int spacingWidth = getResources().getDimensionPixelSize(R.dimen.container_categories_card_spacing);

					int middleElementPos;
					int offset;
					if (itemCount % 2 == 0) {
						middleElementPos = (itemCount / 2) - 1;
						offset = getCenterOffsetForPosition(linearLayoutManager.getOrientation(), middleElementPos, displayMetrics.widthPixels);

						offset = offset - (itemWidth / 2);
						offset = offset - (spacingWidth * (itemCount - 1));
					} else {
						middleElementPos = (itemCount - 1) / 2;
						offset = getCenterOffsetForPosition(linearLayoutManager.getOrientation(), middleElementPos, displayMetrics.widthPixels);
					}

					linearLayoutManager.scrollToPositionWithOffset(middleElementPos, offset);
				}
			}
		}, 500);

	}

	/**
	 * Returns the start offset that puts the child's center at containerWidth/2, e.g. 1080/2 -
	 * 200/2 = 440 for a 200 px wide child. getChildAt indexes attached children, not adapter
	 * positions, so the two match only while the first item is the first child. The vertical
	 * branch still halves containerWidth but uses the child height. With no such child the result
	 * is 0.
	 */
	private int getCenterOffsetForPosition(int linearLayoutManagerOrientationType, int elementPosition, int containerWidth){
		View view = gridCategories.getChildAt(elementPosition);
		if (null == view) {
			return 0;
		}
		if (linearLayoutManagerOrientationType == LinearLayoutManager.HORIZONTAL) {
			return (containerWidth / 2) - (view.getWidth() / 2);
		} else {
			return (containerWidth / 2) - (view.getHeight() / 2);
		}
	}

	/**
	 * Builds a new adapter each time, so a rebuild after a configuration change starts from fresh
	 * favourites data.
	 */
	private void initFavouritesContainer() {
		gridFavourites = (RecyclerView) findViewById(R.id.gridFavourites);
		titleNoLinks = (TextView) findViewById(R.id.tvFavouritesTitleNoLinks);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		layoutManager.scrollToPosition(0);
		gridFavourites.setLayoutManager(layoutManager);
		gridFavourites.setHasFixedSize(true);
		ArrayList<MOBLComponent> favouritesLinks = BaseTargetFactory.getInstance().componentManager().favouriteComponents();
		if( favouritesLinks.isEmpty() ){
			// INVISIBLE, rather than GONE, keeps the empty grid's space in the layout while the
			// "no links" title shows in its place.
			gridFavourites.setVisibility( View.INVISIBLE );
			titleNoLinks.setVisibility( View.VISIBLE );
		} else {
			gridFavourites.setVisibility( View.VISIBLE );
			titleNoLinks.setVisibility( View.INVISIBLE );
		}

		int iconWidth = getResources().getDimensionPixelSize(R.dimen.container_favourites_icon_width);
		final RainierComponentsGridAdapter adapter = new RainierComponentsGridAdapter(this, favouritesLinks, iconWidth);
		// Tapping a favourite launches it through the component loader with the normal launch
		// method.
		adapter.setComponentActionListener(new ComponentActionListener() {
			@Override
			public void openComponent(MOBLComponent component) {
				BaseTargetFactory.getInstance().getComponentLoader().launchComponent(component, new MOBLComponentLaunchMethodNormal(), LauncherRainierActivity.this);
			}
		});
		gridFavourites.setAdapter(adapter);
		// Starts at the middle of the list by integer division: 7 items scroll to position 3,
		// while 0 or 1 items stay at 0.
		gridFavourites.getLayoutManager().scrollToPosition(adapter.getItemCount() / 2);


		// The callback wraps the adapter, so gestures that ItemTouchHelper detects on this grid
		// are passed on to it.
		ItemTouchHelper.Callback callback =
				new ItemTouchHelperCallback(adapter);
		ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
		touchHelper.attachToRecyclerView(gridFavourites);
		// Every touch event is reported to the adapter. Returning false lets the same event
		// continue to scrolling and to the touch helper.
		gridFavourites.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				adapter.onTouch();
				return false;
			}
		});
	}

	/**
	 * Replaces data in the existing adapter. It needs initCategoriesContainer to have run first,
	 * because the grid and its adapter are only set there.
	 */
	private void updateCategoriesGridAdapterData() {
		ArrayList<MOBLComponentCategory> categoriesList =  MOBLComponentCategory.categoriesList();
		RainierCategoryGridAdapter adapter = (RainierCategoryGridAdapter) gridCategories.getAdapter();
		adapter.updateData(categoriesList);
	}

	/**
	 * Applies the same empty-list visibility rule as initFavouritesContainer, then swaps the data
	 * in the existing adapter.
	 */
	private void updateFavouritesGridAdapterData() {
		ArrayList<MOBLComponent> favouritesLinks =  BaseTargetFactory.getInstance().componentManager().favouriteComponents();
		if( favouritesLinks.isEmpty() ){
			gridFavourites.setVisibility( View.INVISIBLE );
			titleNoLinks.setVisibility( View.VISIBLE );
		} else {
			gridFavourites.setVisibility( View.VISIBLE );
			titleNoLinks.setVisibility( View.INVISIBLE );
		}
		RainierComponentsGridAdapter adapter = (RainierComponentsGridAdapter) gridFavourites.getAdapter();
		adapter.updateData(favouritesLinks);
	}

	//#################### Tutorial ####################

	public void tutorialCloseButtonClick(View button) {
		closeTutorial();
	}

	/**
	 * Two gates apply. The config key "home/needToShowTutorial" must be true. The stored
	 * preference must then be either missing or true. The preference is written false before the
	 * overlay is shown, so it appears at most once until that preference is reset.
	 */
	public void initTutorialScreen() {
		if (!MOBL.config().booleanForKey("home/needToShowTutorial", false)) {
			return;
		}
		if ( !FMSPreferences.preferenceExists( FMSPreferences.DEFAULT_PREFERENCES_NAME,
											   "RainierNeedToShowTutorial" )
			 ||
			 FMSPreferences.preferenceBoolean( FMSPreferences.DEFAULT_PREFERENCES_NAME,
											   "RainierNeedToShowTutorial" ) ) {
			// was not shown yet
			FMSPreferences.setPreferenceBoolean( FMSPreferences.DEFAULT_PREFERENCES_NAME,
												 "RainierNeedToShowTutorial" ,
												 /* boolean */ false );

			showTutorial();
		}
	}

	/**
	 * Sets the flag together with the visibility, so back handling and configuration rebuilds see
	 * the overlay as open.
	 */
	public void showTutorial() {
		findViewById(R.id.rlTutorialScreen).setVisibility(View.VISIBLE);
		isTutorialVisible = true;
	}

	private void closeTutorial() {
		findViewById(R.id.rlTutorialScreen).setVisibility(View.GONE);
		isTutorialVisible = false;
	}

	//#################### Basic ####################

	public void startComponentPopUpActivity( MOBLComponentCategory category, int requestCode ) {
		// The category is passed by its identifier under "categoryId". With request code -1,
		// Android delivers no result back to this activity.
		Intent intent = new Intent(LauncherRainierActivity.this, ComponentGridRainierActivity.class);
		intent.putExtra("categoryId", category.identifier());
		startActivityForResult(intent,-1 );
	}

	View.OnClickListener searchBarClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A click on the search button starts search without extras; onNewIntent's "search"
			// host passes the whole bundle instead.
			BaseTargetFactory.getInstance().getDelegateStartApplicationModules().startSearchActivity(context, null);
		}
	};

	@Override
	protected void onNewIntent(Intent intent) {
		Log.i(FMSApplication.APP_LOG_TAG, "LancherTabActivity: onNewIntent");

		// Extras are read from the new intent; getIntent() still returns the one the activity was
		// created with.
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			String dataString = null;
			if (bundle != null && bundle.containsKey("dataString")) dataString = bundle.getString("dataString");
			if (dataString != null && dataString.length() > 0) {
				Uri uri = Uri.parse(dataString);
				// For host "register", the first path segment becomes the activation key, e.g.
				// path "/ABC" gives "ABC", and no segment gives "". The early return skips the
				// flag checks below and super.onNewIntent.
				if ("register".equals(uri.getHost())) {
					if (uri.getPathSegments().size() > 0)
						startActivationActivity(uri.getPathSegments().get(0));
					else startActivationActivity("");
					return;
				} else if ("search".equals(uri.getHost())) {
					BaseTargetFactory.getInstance().getDelegateStartApplicationModules().startSearchActivity(context, bundle);
				} else if ("bookmark".equals(uri.getHost())) {
					BaseTargetFactory.getInstance().getDelegateStartApplicationModules().startBookmarkActivity(context, null);
				} else if (BaseTargetFactory.getInstance().getComponentLoader().externalLinkLaunchComponentInside(uri, this)) {
					try {
						Thread.sleep(500);
					} catch (Exception e) {
					}
				}
			}
			if (bundle.containsKey("redirectToUpdate")
					&& bundle.getBoolean("redirectToUpdate")) {
				startUpdateActivity();
			}
			// The key is spelled "satrtInstall"; senders must use that exact spelling for the
			// service to receive INSTALL_UPDATES.
			if (bundle.containsKey("satrtInstall")
					&& bundle.getBoolean("satrtInstall")) {
				Intent serviceIntent = new Intent(this, NetUpdateService.class);
				serviceIntent.putExtra("event", NetUpdateService.ServiceEvent.INSTALL_UPDATES);
				startService(serviceIntent);
			}
			if (bundle.containsKey("startHome")) {
				bundle.getBoolean("startHome");
			}
			// A true "LOGOUT" extra finishes the launcher after any earlier action in this method
			// has started.
			if (bundle.containsKey("LOGOUT")
					&& bundle.getBoolean("LOGOUT", false)) {
				finish();
			}
		}

		super.onNewIntent(intent);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// A locale different from the current resources' locale first reloads the components, then
		// refreshes the category data, before the views are rebuilt.
		if( !newConfig.locale.equals(getResources().getConfiguration().locale) ){
			BaseTargetFactory.getInstance().refreshComponentManagerComponents();
			componentListChanged();
		}

		// Replacing the content view discards all old views, so every view field and adapter is
		// recreated by the init calls below.
		setContentView(R.layout.rainier_lancher_main_layout);
		initSearchContainer();
		initCategoriesContainer();
		initFavouritesContainer();
		setBuildtext();
		// The new layout's overlay takes the visibility set in its layout file, so it is shown
		// again if it was open before the rebuild.
		if (isTutorialVisible) {
			showTutorial();
		}
	}

	@Override
	public void onBackPressed() {
		// While the tutorial is open, Back only closes it and leaves the activity running.
		if (isTutorialVisible) {
			closeTutorial();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public boolean onSearchRequested() {
		return super.onSearchRequested();
	}

	/**
	 * Opens the preferences activity on the activation fragment, passing the soft-activation label
	 * and the given key, which may be "".
	 */
	public void startActivationActivity(String key) {
		Intent intent = new Intent(this, FragmentActivityPreference.class);
		intent.putExtra("redirectTo", ActivationFragment.class);
		intent.putExtra("keyEntry", getString(R.string.activation_button_soft_actiovation));
		intent.putExtra("activationKey", key);
		startActivity(intent);
	}

	public void startUpdateActivity() {
		Bundle bundle = new Bundle();
		// The bundle tells the update module not to start the launcher in a new task.
		bundle.putBoolean("startLauncherInNewTask", false);
		BaseTargetFactory.getInstance().getDelegateStartApplicationModules().startUpdateActivity(LauncherRainierActivity.this, bundle);
	}

	public void setBuildtext() {
		TextView buildtext = (TextView) findViewById(R.id.TextViewBuild);
		// In debug builds the label reads the account_build string followed by "name (code)", e.g.
		// versionName 1.2 and versionCode 34 give "1.2 (34)". In other modes the label is hidden.
		if (ApplicationPDB.BUILD_MODE_APP.equals("debug")) {
			String text = getString(R.string.account_build) + " " + "%s (%s)";
			try {
				buildtext.setText(String.format(text, getPackageManager().getPackageInfo(getPackageName(), 0).versionName, getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		} else {
			buildtext.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		if (configurationChangeReciver != null) unregisterReceiver(configurationChangeReciver);
		if (updateComponentsListReciver != null) unregisterReceiver(updateComponentsListReciver);
		if (updateBadgeTextReciver != null) unregisterReceiver(updateBadgeTextReciver);
		if (installUpdateReciver != null) unregisterReceiver(installUpdateReciver);
		if( updateFavoritesListReciver != null ) unregisterReceiver(updateFavoritesListReciver);
		// After unregistering, a CANCEL_UPDATE event is sent to NetUpdateService through
		// startService.
		stopAllUpdate();
		super.onDestroy();
	}

	public void startUpdateInBackground() {
		Intent intent = new Intent(this, NetUpdateService.class);
		intent.putExtra("event", NetUpdateService.ServiceEvent.START_CHECK_UPDATE_AND_INSTALL);
		startService(intent);
	}

	private void stopAllUpdate() {
		Intent intent = new Intent(this, NetUpdateService.class);
		intent.putExtra("event", NetUpdateService.ServiceEvent.CANCEL_UPDATE);
		startService(intent);
	}


	/**
	 * Refreshes only the category strip; favourites change through favouritesListChanged.
	 */
	public void componentListChanged() {
		Log.d(FMSApplication.APP_LOG_TAG, "LibraryActivity.componentListChanged()");
		updateCategoriesGridAdapterData();
	}
	public void favouritesListChanged() {
		Log.d(FMSApplication.APP_LOG_TAG, "LibraryActivity.favouritesListChanged()");
		updateFavouritesGridAdapterData();
	}

	/**
	 * Refreshes the categories without reloading components first, unlike
	 * UpdateComponentsListReciver.
	 */
	private class UpdateBadgeTextReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(FMSApplication.APP_LOG_TAG, "UpdateBadgeTextReciver");
			componentListChanged();
		}

	}

	private class InstallUpdateReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(FMSApplication.APP_LOG_TAG, "InstallUpdateReciver");
			startUpdateInBackground();
		}
	}

	private class UpdateComponentsListReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(FMSApplication.APP_LOG_TAG, "UpdateComponentsListReciver");
			// Components are reloaded before the category strip reads the list again.
			BaseTargetFactory.getInstance().refreshComponentManagerComponents();
			componentListChanged();
		}
	}

	private class UpdateFavoritesListReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(FMSApplication.APP_LOG_TAG, "UpdateFavoritesListReciver");
			favouritesListChanged();
		}
	}

	private class ConfigurationChangeReciver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(FMSApplication.APP_LOG_TAG, "ConfigurationChangeReciver");
			// The Configuration carries only the locale from the locale manager. When that locale
			// differs from the resources' locale, onConfigurationChanged reloads components, and
			// it always rebuilds the views.
			Configuration newConfig = new Configuration();
			newConfig.locale = BaseTargetFactory.getInstance().localeManager.getLocale();
			onConfigurationChanged(newConfig);
		}

	}
}
