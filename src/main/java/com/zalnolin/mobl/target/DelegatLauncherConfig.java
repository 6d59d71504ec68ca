/*
 * Drives the tabbed launcher: it picks the preference controller for the current container mode,
 * adds and relabels the tabs, maps tab ids to the activity each one starts, and keeps the
 * launcher's stack of embedded activities in step with what is on screen. push and pop work on the
 * same stack, whose items pair a string id with an intent. Each id is also parsed as the tab
 * index, so every id must be a numeric string. makereSize scales layout parameters to fit a
 * drawable to the screen.
 */
package com.zalnolin.mobl.target;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;

import com.zalnolin.mobl.MOBL;
import com.zalnolin.mobl.R;
import com.zalnolin.mobl.target.config.ConfigFactory;
import com.zalnolin.mobl.ui.activity.ActivityStackCatalog;
import com.zalnolin.mobl.ui.activity.ActivityStackSearch;
import com.zalnolin.mobl.ui.activity.BaseActivityStack;
import com.zalnolin.mobl.ui.activity.BaseTabActivity;
import com.zalnolin.mobl.ui.activity.LibraryActivity;
import com.zalnolin.mobl.ui.activity.UpdateActivity;
import com.zalnolin.mobl.ui.activity.UpdateActivityFirstBoot;
import com.zalnolin.mobl.ui.fragment.preference.FragmentActivityPreference;
import com.zalnolin.mobl.ui.fragment.preference.MOBLPreferenceBakerViewController;
import com.zalnolin.mobl.ui.fragment.preference.MOBLPreferenceRainierViewController;
import com.zalnolin.mobl.ui.fragment.preference.MOBLPreferenceViewController;

public class DelegatLauncherConfig {

    public boolean isRainierUI() {
        return MOBL.moblMode() == MOBL.MOBLMode.MOBLModeRainierContainer;
    }

    /**
     * Rainier container mode gets the Rainier controller; every other mode gets the Baker one.
     */
    public MOBLPreferenceViewController getPreferenceViewController() {
        MOBLPreferenceViewController ma = null;
        if (isRainierUI()) {
            ma = MOBLPreferenceRainierViewController.getInstance();
        } else {
            ma = MOBLPreferenceBakerViewController.getInstance();
        }

        return ma;
    }

    /**
     * Tabs 0 to 3 are always added; tab 4 appears only when the config enables the update tab.
     */
    public void addLauncherTabs(BaseTabActivity lancher) {
        lancher.addTab(0, R.string.lancher_tab_Library, R.drawable.lancher_tab_home);
        lancher.addTab(1, R.string.lancher_tab_Search, R.drawable.lancher_tab_search);
        lancher.addTab(2, R.string.lancher_tab_Add_ons, R.drawable.lancher_tab_catalog);
        lancher.addTab(3, R.string.lancher_tab_Settings, R.drawable.lancher_tab_pref);
        if (ConfigFactory.getInstance(lancher).isShowUpdateTab())
            lancher.addTab(4, R.string.lancher_tab_Update, R.drawable.lancher_tab_update);
    }

    /**
     * Uses the same indices as addLauncherTabs, but tab 3 gets the Account string instead of
     * Settings.
     */
    public void refreshTabStrings(BaseTabActivity lancher) {
        lancher.refreshTab(0, R.string.lancher_tab_Library, R.drawable.lancher_tab_home);
        lancher.refreshTab(1, R.string.lancher_tab_Search, R.drawable.lancher_tab_search);
        lancher.refreshTab(2, R.string.lancher_tab_Add_ons, R.drawable.lancher_tab_catalog);
        lancher.refreshTab(3, R.string.lancher_tab_Account, R.drawable.lancher_tab_pref);
        if (ConfigFactory.getInstance(lancher).isShowUpdateTab())
            lancher.refreshTab(4, R.string.lancher_tab_Update, R.drawable.lancher_tab_update);
    }

    public void onStartLauncherConfigTarget(BaseTabActivity lancher) {

    }

    public void onStopLauncherConfigTarget(BaseTabActivity lancher) {

    }

    /**
     * With one item or none left, popping exits the application instead.
     */
    public void pop(BaseTabActivity lancher) {
        if (lancher.stack.size() <= 1) {
            lancher.exitApplication(null);
        } else {
            Window w;
            LocalActivityManager lam = lancher.getLocalActivityManager();
            // The top activity is always destroyed, whatever its type, before the item below it is
            // restarted.
            lam.destroyActivity(lancher.stack.pop().id, false);
            Object a = lam.getActivity(lancher.stack.peek().id);
            // An activity that is not a BaseActivityStack is restarted with CLEAR_TOP; a stack
            // activity gets SINGLE_TOP so its existing instance is reused.
            if (!(a instanceof BaseActivityStack)) {
                w = lancher.getLocalActivityManager().startActivity(lancher.stack.peek().id, lancher.stack.peek().intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

            } else {
                w = lancher.getLocalActivityManager().startActivity(lancher.stack.peek().id, lancher.stack.peek().intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }

            if (w != null && w.getDecorView() != null) {
                // Throws NumberFormatException if the item id is not a number.
                lancher.getTabHost().setCurrentTab(Integer.parseInt(lancher.stack.peek().id));
                lancher.setContentView(w.getDecorView());
                a = lam.getActivity(lancher.stack.peek().id);

                lancher.setTtitleOnTabChenged((Activity) a);
            } else {
                // If the restarted activity gave no window or decor view, pops again to fall back
                // to the next item down, ending in exit when one item remains.
                pop(lancher);
            }
        }

    }

    /**
     * Pushing the id already on top does nothing, so repeated taps on the current tab add no
     * duplicates.
     */
    public void push(BaseTabActivity lancher, String id, Intent intent) {
        BaseTabActivity.ActivityStackItem item = new BaseTabActivity.ActivityStackItem();
        item.id = id;
        item.intent = intent;

        LocalActivityManager lam = lancher.getLocalActivityManager();
        Object a;

        if (lancher.stack.size() == 0) {
            lancher.setContentView(lam.startActivity(id, item.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
            lancher.stack.push(item);
            a = lam.getActivity(item.id);
            lancher.setTtitleOnTabChenged((Activity) a);
        } else if (lancher.stack.size() != 0 && !lancher.stack.peek().id.equals(id)) {

            // The outgoing activity is destroyed unless it is a BaseActivityStack, which stays
            // alive so it can be shown again later.
            if (!((a = lam.getActivity(lancher.stack.peek().id)) instanceof BaseActivityStack))
                lam.destroyActivity(lancher.stack.peek().id, false);

            lancher.setContentView(lancher.getLocalActivityManager().startActivity(id, item.intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).getDecorView());
            lancher.stack.push(item);
            a = lam.getActivity(item.id);
            lancher.setTtitleOnTabChenged((Activity) a);
        }
    }

    /**
     * Always returns -1 here, whatever the component id.
     */
    public int getTabIdForComponentId(String componentId) {

        return -1;
    }

    /**
     * Returns null for any id outside 0 to 4, and for tab 4 when the update tab is turned off.
     */
    public Intent getIntentForTabId(Context mContext, int tabId) {
        Intent intent = null;

        switch (tabId) {
            case 0:
                intent = new Intent(mContext, LibraryActivity.class);
                break;

            case 1:
                intent = new Intent(mContext, ActivityStackSearch.class);
                break;

            case 2:
                intent = new Intent(mContext, ActivityStackCatalog.class);
                break;

            case 3:
                intent = new Intent(mContext, FragmentActivityPreference.class);
                break;
            case 4:
                if (ConfigFactory.getInstance(mContext).isShowUpdateTab())
                    intent = new Intent(mContext, UpdateActivity.class);

                break;
        }

        return intent;
    }

    public Class getUpdateActivityClass() {
        return UpdateActivityFirstBoot.class;
    }

    public boolean isTargetLauncherImplementVreader() {
        return false;
    }

    /**
     * The context must be an Activity, or the cast throws. Only the drawable's bounds are decoded,
     * and the params are scaled so its aspect ratio is kept.
     */
    public void makereSize(Context _mContext, int _layoutID, ViewGroup.LayoutParams _params) {

        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;

        Display display = ((Activity) _mContext).getWindowManager().getDefaultDisplay();


        BitmapFactory.decodeResource(_mContext.getResources(), _layoutID, options);

        // In landscape the height is set to the screen height minus 55 dp and the width is scaled
        // to match. Example: height 480, density 1.5 gives 397; a 300x200 image gives scale
        // 200/397, about 0.504, so the width is 595.
        if (display.getWidth() > display.getHeight()) {

            int cross_screen = (int) (display.getHeight() - (55 * _mContext.getResources().getDisplayMetrics().density));

            if (cross_screen != options.outHeight) {
                float newScale = (float) options.outHeight / cross_screen;
                _params.height = cross_screen;
                _params.width = (int) ((float) options.outWidth / newScale);

            } else {
                _params.width = options.outWidth;
                _params.height = options.outHeight;
            }
        } else {

            // In portrait the width is set to the screen width and the height is scaled. Example:
            // a 960x640 image on a screen 480 wide gives scale 2, so the params become 480x320.
            if (display.getWidth() != options.outWidth) {
                float newScale = (float) options.outWidth / display.getWidth();

                _params.width = display.getWidth();
                _params.height = (int) ((float) options.outHeight / newScale);


            } else {
                _params.width = options.outWidth;
                _params.height = options.outHeight;
            }
        }
    }
}
