/*
 * Base screen that replaces the support action bar with a custom view, fills it with four icon
 * menu items, and restyles the toolbar so the menu sits centered and the up button uses its own
 * icon. Menu choices start the search, bookmarks, news or settings modules through the target
 * factory's delegate. Up navigation always aims at LauncherRainierActivity. The menu built in
 * onCreateOptionsMenu is kept in mMenu, which setVisibleMenuItem reads.
 */
package com.zalnolin.mobl.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.zalnolin.mobl.R;
import com.zalnolin.mobl.target.BaseTargetFactory;
import com.zalnolin.mobl.ui.DialogHelper;

import org.zalvatec.absmodel.ui.activity.BaseAppletActivity;

public class BaseActionBarActivity extends BaseAppletActivity {

	/**
	 * These serve both as item ids and as menu positions. The items are added in this order, so
	 * setVisibleMenuItem can look them up with getItem by index.
	 */
	public static final int MENU_ITEM_SEARCH = 0;
	public static final int MENU_ITEM_BOOKMARKS = 1;
	public static final int MENU_ITEM_NEWS = 2;
	public static final int MENU_ITEM_SETTINGS = 3;

	private Menu mMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setCustomView(R.layout.rainier_launcher_actionbar);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;

		addMenuItem(MENU_ITEM_SEARCH, "search", R.drawable.launcher_rainier_search);
		addMenuItem(MENU_ITEM_BOOKMARKS, "bookmarks", R.drawable.launcher_rainier_bookmarks);
		addMenuItem(MENU_ITEM_NEWS, "news", R.drawable.launcher_rainier_news);
		addMenuItem(MENU_ITEM_SETTINGS, "settings", R.drawable.launcher_rainier_settings);

		// Search and news start hidden; callers can show them again with setVisibleMenuItem.
		setVisibleMenuItem(MENU_ITEM_SEARCH, false);
		setVisibleMenuItem(MENU_ITEM_NEWS, false);

		setActionMenuViewGravity(Gravity.CENTER);

		return true;
	}

	private void addMenuItem(int id, String title, int iconId) {
		final MenuItem item = mMenu.add(0, id, 0, title);
		item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		// With an action view set, taps land on the view instead of the item, so the icon's
		// listener forwards them to onOptionsItemSelected.
		item.setActionView(R.layout.rainier_launcher_actionview);

		ImageView icon = (ImageView) item.getActionView().findViewById(R.id.actionIcon);
		icon.setImageDrawable(ContextCompat.getDrawable(this, iconId));

		icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOptionsItemSelected(item);
			}
		});
	}

	/**
	 * The argument is a position, not an id, and it works only after onCreateOptionsMenu has
	 * stored mMenu.
	 */
	public void setVisibleMenuItem(int intem, boolean visible) {
		mMenu.getItem(intem).setVisible(visible);
	}

	private void setActionMenuViewGravity(int position) {
		final Resources res = getResources();
		// The custom view's parent is taken to be the Toolbar. Each ActionMenuView child gets the
		// requested gravity and a right margin. The ImageButton child, the up button, is centered,
		// sized from dimension resources and given the home icon.
		Toolbar toolbar = ((Toolbar) getSupportActionBar().getCustomView().getParent());

		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof ActionMenuView) {
				Toolbar.LayoutParams lParam = ((Toolbar.LayoutParams) toolbar.getChildAt(i)
						.getLayoutParams());
				lParam.gravity = position;
				lParam.rightMargin = res.getDimensionPixelSize(R.dimen.actionbar_margin_right);
			} else if (toolbar.getChildAt(i) instanceof ImageButton) { //home button for navigation up
				Toolbar.LayoutParams lParam = ((Toolbar.LayoutParams) toolbar.getChildAt(i)
						.getLayoutParams());
				lParam.gravity = Gravity.CENTER;
				lParam.leftMargin = res.getDimensionPixelSize(R.dimen.actionbar_margin_left);
				lParam.bottomMargin = res.getDimensionPixelSize(R.dimen.actionbar_margin_left);
				lParam.height = res.getDimensionPixelSize(R.dimen.actionbar_home_size);
				((ImageButton) toolbar.getChildAt(i)).setImageResource(R.drawable.launcher_rainier_home);
				((ImageButton) toolbar.getChildAt(i)).setLayoutParams(lParam);
				((ImageButton) toolbar.getChildAt(i)).setAdjustViewBounds(true);
				((ImageButton) toolbar.getChildAt(i)).setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final Intent intent = new Intent(this, LauncherRainierActivity.class);

		switch (item.getItemId()) {
			case android.R.id.home:
				// When going up would leave the app's task, a fresh task is built from the
				// launcher's parent stack. Otherwise the screen navigates up to the launcher,
				// except on the launcher itself, where up does nothing.
				if (NavUtils.shouldUpRecreateTask(this, intent)) {
					TaskStackBuilder.create(this)
							.addNextIntentWithParentStack(intent)
							.startActivities();
				} else if (!(this instanceof LauncherRainierActivity)) {
					NavUtils.navigateUpTo(this, intent);
				}
				return true;

			case MENU_ITEM_SEARCH:
				BaseTargetFactory.getInstance().getDelegateStartApplicationModules().startSearchActivity(this, null);
				return true;

			case MENU_ITEM_BOOKMARKS:
				BaseTargetFactory.getInstance().getDelegateStartApplicationModules().startBookmarkActivity(this, null);
				return true;

			case MENU_ITEM_NEWS:
				BaseTargetFactory.getInstance().getDelegateStartApplicationModules().startNewsActivity(this, null);
				return true;

			case MENU_ITEM_SETTINGS:
				// Going back to the launcher first puts the settings screen on top of the launcher
				// rather than on top of this screen.
				navigateToTop();
				BaseTargetFactory.getInstance().getDelegateStartApplicationModules().startSettingsActivity(this, null);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	public void exitApplication(DialogInterface.OnClickListener onPossitiveOnClick) {
		DialogHelper.ShowMessageWindowExit(this, getString(R.string.splash_screen_Do_you_exit));
	}

	public void exitApplication() {
		System.exit(0);
		finish();
	}

	/**
	 * Does nothing on the launcher itself; anywhere else it navigates up to the launcher.
	 */
	public void navigateToTop() {
		if (this instanceof LauncherRainierActivity) {
			return;
		}

		final Intent intent = new Intent(this, LauncherRainierActivity.class);
		NavUtils.navigateUpTo(this, intent);
	}
}
